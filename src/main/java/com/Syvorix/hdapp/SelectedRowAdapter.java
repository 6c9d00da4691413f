/*
 * Extends SimpleAdapter with one selected position, stored by setSelected and read in getView to
 * give that row a highlight background.
 */
package com.Syvorix.hdapp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter whose selected row is marked; -1 means no row is selected.
 */
public class SelectedRowAdapter extends SimpleAdapter {
	private int mSelected = -1;

	public SelectedRowAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	public void setSelected(int position) {
		// Only the field changes; nothing refreshes the list here, so rows already drawn keep
		// their old background until they are next drawn.
		mSelected = position;
	}

	public int getSelected() {
		return mSelected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Setting 0 on every other row clears a highlight that a recycled view would otherwise
		// carry over from the row it showed before.
		view.setBackgroundResource(position == mSelected ? R.drawable.item_selected : 0);
		return view;
	}
}
