/*
 * Renders rows of a media list from maps keyed by the ITEM_MEDIA constants, always inflating
 * R.layout.media_item. Each row's delete area carries the item name as its tag, and tapping it
 * broadcasts a delete intent with that name. A selected position can be set and read by callers;
 * getView does not consult it.
 */
package com.Syvorix.hdapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class MediaAdapter extends SimpleAdapter {
	
	/**
	 * Name, date and duration must be non-null in every row, because getView calls toString on
	 * them. The icon entry may be absent.
	 */
	public static final String ITEM_MEDIA_ICON         = "media_icon";
	public static final String ITEM_MEDIA_NAME         = "media_name";
	public static final String ITEM_MEDIA_DURATION     = "media_duration";
	public static final String ITEM_MEDIA_DATE         = "media_date";	
	public static final String ITEM_MEDIA_PATH         = "media_path";	
	private static final String TAG="MeidaAdapter";
	
	public class ViewHolder {
		
		public RelativeLayout layoutItem;
		public ImageView imageIcon;
		public TextView textName;
		public TextView textDate;
		public TextView textDuration;
		public ImageView imagePlay;
		public RelativeLayout layoutDelete;
		public ImageView imageDelete;
	}

	private ViewBinder mViewBinder;
	/**
	 * -1 means no row is selected.
	 */
	private int mSelected = -1;
	private List<? extends Map<String, ?>> mData;
	private LayoutInflater mInflater; 	
	private int mResource; 
	private int[] mTo; 
	private String[] mFrom;
	private Context mContext;

	public MediaAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);

		mContext = context;
		// Keeps the caller's list reference, so getView reads the list's current contents.
		mData=data;  
		mResource=resource;  
		mFrom=from;  
		mTo=to;  
		mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
	}
	
	public void setSelected(int position) {
		mSelected = position;
	}
	
	public int getSelected() {
		return mSelected;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// A newly inflated row gets a ViewHolder through its tag. Recycled rows reuse that holder,
		// but its views are still looked up again on every call.
		if(convertView==null) {
			holder=new ViewHolder();
			convertView=mInflater.inflate(R.layout.media_item, null);
			convertView.setTag(holder);
		} else {
			holder=(ViewHolder)convertView.getTag();
		}
		
		holder.layoutItem=(RelativeLayout)convertView.findViewById(R.id.layout_media_item);
		holder.imageIcon=(ImageView)convertView.findViewById(R.id.image_media);
		holder.textName=(TextView)convertView.findViewById(R.id.text_media_name);
		holder.textDuration=(TextView)convertView.findViewById(R.id.text_media_duration);
		holder.textDate=(TextView)convertView.findViewById(R.id.text_media_time);
		holder.imagePlay=(ImageView)convertView.findViewById(R.id.image_media_play);
		
		holder.layoutDelete=(RelativeLayout)convertView.findViewById(R.id.layout_media_delete);
		holder.imageDelete=(ImageView)convertView.findViewById(R.id.image_media_delete);
		
		// A missing or null icon falls back to the default drawable.
		Bitmap bitmap = (Bitmap)mData.get(position).get(ITEM_MEDIA_ICON);
		if(bitmap==null)
			holder.imageIcon.setImageResource(R.drawable.media_image_default);
		else
			holder.imageIcon.setImageBitmap(bitmap);
		holder.textName.setText(mData.get(position).get(ITEM_MEDIA_NAME).toString());
		holder.textDate.setText(mData.get(position).get(ITEM_MEDIA_DATE).toString());
		holder.textDuration.setText(mData.get(position).get(ITEM_MEDIA_DURATION).toString());
		// The click handler reads the name back from the tag instead of capturing position, so a
		// recycled row always reports the name it is currently bound to.
		holder.layoutDelete.setTag(mData.get(position).get(ITEM_MEDIA_NAME).toString());
        holder.layoutDelete.setOnClickListener(new View.OnClickListener() {  
            public void onClick(final View v) {
            	Log.d(TAG, "layoutDelete onClick tag="+v.getTag());
            	// Receivers of this action find the item name in the extra keyed by
            	// ITEM_MEDIA_NAME.
            	Intent intent = new Intent("com.example.padtv.media.delete");
            	intent.putExtra(MediaAdapter.ITEM_MEDIA_NAME, v.getTag().toString());
            	mContext.sendBroadcast(intent);                  
            }
		});

		return convertView;
	}
}
