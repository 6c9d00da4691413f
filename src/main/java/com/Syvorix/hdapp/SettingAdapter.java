/*
 * Adds a mode on top of SelectedRowAdapter that, on each getView, hides the name text of every row
 * (GONE, so it frees its space) whenever the mode is not 0.
 */
package com.Syvorix.hdapp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

/**
 * Setting list rows (icon and name); mode 0 shows the names, mode 1 the icons only.
 */
public class SettingAdapter extends SelectedRowAdapter {
	private int mMode = 0;

	public SettingAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	public void setMode(int mode) {
		// Like setSelected, this applies only as rows are next drawn, and any value other than 0
		// hides the names, not just 1.
		mMode = mode;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		view.findViewById(R.id.text_setting).setVisibility(mMode == 0 ? View.VISIBLE : View.GONE);
		return view;
	}
}
