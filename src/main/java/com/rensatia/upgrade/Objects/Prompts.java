/*
 * Ordered list of Prompt entries; nulls are ignored, and getPrompts returns the live list, so
 * edits by the caller change it.
 */
package com.rensatia.upgrade.Objects;

import java.util.ArrayList;
import java.util.List;

public class Prompts {

	public static final String START_TAG = "Prompts";
	
	private List<Prompt> prompts = new ArrayList<Prompt>();
	
	public void addPromptToList(Prompt pmp){
		if(pmp != null){
			prompts.add(pmp);
		}
	}
	
	public List<Prompt> getPrompts(){
		
		return prompts;
	}
}
