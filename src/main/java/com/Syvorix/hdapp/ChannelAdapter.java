/*
 * Binds channel rows through SelectedRowAdapter and takes over binding of the favourite image, so
 * the row value sets its visibility instead of its picture.
 */
package com.Syvorix.hdapp;

import android.content.Context;
import android.view.View;

import java.util.List;
import java.util.Map;

/**
 * Channel list rows: the name, and the favourite mark shown when "channel_fav" is 1.
 */
public class ChannelAdapter extends SelectedRowAdapter {

	public ChannelAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if (view.getId() == R.id.image_favorite) {
					// Integer.valueOf(1).equals(data) is false for null and for any non-Integer,
					// such as a Long 1 or the string "1", so those rows stay INVISIBLE and keep
					// their space.
					view.setVisibility(Integer.valueOf(1).equals(data) ? View.VISIBLE : View.INVISIBLE);
					return true;
				}
				return false;
			}
		});
	}
}
