/*
 * Builds a numbered prompt text from a title and from messages added one at a time.
 */
package com.rensatia.upgrade.Objects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Prompt {
	
	public static final String START_TAG = "Prompt";
	public static final String TAG_LANGUAGE = "language";
	public static final String TAG_TITLE = "title";
	public static final String TAG_MSG = "msg";
	
	private String language = null;
	private String title = null;
	private List<String> msgs = new ArrayList<String>();

	public void setLanguage(String value){
		language = value;
	}
	
	public String getLanguage(){
		return language;
	}
	
	public void setTitle(String value){
		// A null value is stored as "null\n".
		title = value + "\n";
	}

	public String getTitle(){
		return title;
	}
	
	public void setMsg(String value){
		// Skips null or empty text, so the numbering counts only stored messages.
		if(value != null && !value.isEmpty()){
			msgs.add(value + "\n");
		}
	}
	
	/**
	 * With title "Hi" and messages "a" and "b" this returns "\n\nHi\n\t1. a\n\t2. b\n".
	 */
	public String getMsg(){
		String str = "\n\n"+title;
		int i = 1;
		Iterator<String> itr = msgs.iterator();
		for(;itr.hasNext();){
			String tmp = itr.next();
			str = str+"\t" +Integer.toString(i)+". " +tmp;
			i++;
		}
		
		return str;
	}
}
