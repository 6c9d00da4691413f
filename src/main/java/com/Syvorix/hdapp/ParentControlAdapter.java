/*
 * Feeds a grid with one cell per Integer lock state, inflating the given layout only when no
 * recycled cell arrives, and setting the image whose id comes first in to to a lock, unlock or
 * disabled drawable.
 */
package com.Syvorix.hdapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * Rating grid cells over the lock states: 1 locked, 0 allowed, -1 not valid.
 */
public class ParentControlAdapter extends BaseAdapter {
	private List<Integer> mData;
	private LayoutInflater mInflater;
	private int mResource;
	private int mImageId;

	public ParentControlAdapter(Context context, List<Integer> data,
			int resource, String[] from, int[] to) {
		mData = data;
		mResource = resource;
		// Only the first view id is read, so to must hold at least one entry or the constructor
		// throws.
		mImageId = to[0];
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell keeps its inflated layout and only gets its image replaced below.
		if (convertView == null) {
			convertView = mInflater.inflate(mResource, parent, false);
		}
		// Unboxing throws on a null entry, and any value other than 1 or 0 falls through to the
		// disabled drawable, so 2 also shows pg_disable.
		int status = mData.get(position);
		((ImageView) convertView.findViewById(mImageId)).setImageResource(
				status == 1 ? R.drawable.pg_lock : status == 0 ? R.drawable.pg_unlock : R.drawable.pg_disable);
		return convertView;
	}
}
