/*
 * Adds nothing to SelectedRowAdapter; EPG rows are bound and highlighted exactly as its parent
 * does.
 */
package com.Syvorix.hdapp;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class EPGAdapter extends SelectedRowAdapter {

	public EPGAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
