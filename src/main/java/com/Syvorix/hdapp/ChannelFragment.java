/*
 * Slide-in channel list showing every channel or only favourites, filled from the host
 * MainActivity's mDVBClient, with a floating bar beside the selected row that toggles the
 * favourite flag or opens the EPG. The host activity must implement ChannelListListener, since
 * clicks cast getActivity() to it to report a chosen channel or an EPG request. mPageID picks
 * which list showChannelFragment builds, mIndexChannel follows the first visible row through the
 * scroll listener, and setExpasionPosition uses both to place the bar over the adapter's selected
 * row.
 */
package com.Syvorix.hdapp;

import android.app.Fragment;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelFragment extends Fragment {

	private static String TAG = ChannelFragment.class.getSimpleName();
	private ImageButton mBtnExFav;
	private ImageButton mBtnExEPG;
	private Button mBtnTV;
	private Button mBtnFav;
	private RelativeLayout mLayoutChannel;
	private LinearLayout mLayoutExpasion;
	private LinearLayout mLayoutChannelTop;
	private ListView mListChannel;

	private ChannelAdapter mAdapterChannel;
	/**
	 * Row maps keyed channel_icon, channel_index, channel_name, channel_fav and channel_hd;
	 * channel_index is the client's index, which differs from the list position on the favourite
	 * page.
	 */
	private ArrayList<HashMap<String, Object>> mArrayChannel;
	
	/**
	 * First visible list row, updated by onScroll and used to turn adapter positions into child
	 * view indexes.
	 */
	private int mIndexChannel = 0;
	private final int PAGE_CHANNEL_LIST = 6;
	private final int PAGE_FAV_LIST = 9;
	/**
	 * Holds PAGE_CHANNEL_LIST or PAGE_FAV_LIST and starts as the full list.
	 */
	private int mPageID;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.channel, container, false);
		mIndexChannel = 0;
		mLayoutChannel = (RelativeLayout) view.findViewById(R.id.layout_channel);
		mLayoutExpasion = (LinearLayout) view.findViewById(R.id.layout_expasion);
		mLayoutChannelTop = (LinearLayout) view.findViewById(R.id.layout_channel_top);
		mBtnTV = (Button) view.findViewById(R.id.button_tv);
		mBtnTV.setOnClickListener(mClickListener);
		mBtnFav = (Button) view.findViewById(R.id.button_fav);
		mBtnFav.setOnClickListener(mClickListener);
		mBtnExFav = (ImageButton) view.findViewById(R.id.button_ex_fav);
		mBtnExFav.setOnClickListener(mClickListener);
		mBtnExEPG = (ImageButton) view.findViewById(R.id.button_ex_epg);
		mBtnExEPG.setOnClickListener(mClickListener);
		mListChannel = (ListView)view.findViewById(R.id.list_channel);		
		
		// The panel and the bar stay hidden until showChannelFragment is called.
		mLayoutChannel.setVisibility(View.GONE);
		mLayoutExpasion.setVisibility(View.GONE);
		mPageID = PAGE_CHANNEL_LIST;
		return view;	
	}
	
	private AdapterView.OnItemClickListener mChannelClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Uses the stored client index rather than the click position, and clicking the
			// channel already playing does nothing.
			int index = (Integer) mArrayChannel.get(position).get("channel_index");
			int curPlayIndex = ((MainActivity) getActivity()).mDVBClient.getCurrentChannelIndex();
			if(index != curPlayIndex){
				int fav = (Integer) mArrayChannel.get(position).get("channel_fav");
				setExpasionPosition(position, mIndexChannel, fav);
				mAdapterChannel.setSelected(position);
				mAdapterChannel.notifyDataSetInvalidated();
				ChannelListListener listener = (ChannelListListener) getActivity();
				listener.onChannelSelected(index);
			}	    		     
		}
	};
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The TV and favourite buttons switch mPageID and rebuild the whole list, while the
			// bar's buttons act on the selected row.
			if (mBtnTV != null && v.getId() == mBtnTV.getId()) {
				if (mPageID != PAGE_CHANNEL_LIST)
					mPageID = PAGE_CHANNEL_LIST;				
				
				showChannelFragment();
			} 
			else if (mBtnFav != null && v.getId() == mBtnFav.getId()) {
				if (mPageID != PAGE_FAV_LIST)
					mPageID = PAGE_FAV_LIST;				
				
				showChannelFragment();
			} 
			else if (mBtnExFav != null && v.getId() == mBtnExFav.getId()){				
				setChannelFav();	
			} 		
			else if (mBtnExEPG != null && v.getId() == mBtnExEPG.getId()){					
				hideChannelFragment();
				ChannelListListener listener = (ChannelListListener) getActivity();
				listener.onShowEPG();
			} 		
		}
		
	};
	
	public void showChannelFragment(){
		if(mPageID == PAGE_FAV_LIST){
			mLayoutChannelTop.setBackgroundResource(R.drawable.ch_top_bg_fav);
		}
		else if(mPageID == PAGE_CHANNEL_LIST){
			mLayoutChannelTop.setBackgroundResource(R.drawable.ch_top_bg_tv);
		}
		
		// Each call replaces the data array and adapter, so the list is rebuilt from the client
		// every time it is shown.
		mListChannel.setOnItemClickListener(mChannelClickListener);
		mArrayChannel = new ArrayList<HashMap<String, Object>>();
		mAdapterChannel = new ChannelAdapter(getActivity(),
				mArrayChannel,
				R.layout.channel_item,
				new String[] { "channel_name", "channel_fav" },
				new int[] { R.id.text_channelname, R.id.image_favorite });
		mListChannel.setAdapter(mAdapterChannel);
		int size = ((MainActivity) getActivity()).mDVBClient.getChannelSize();
		if (size > 0) {
						
			for (int i = 0; i < size; i++) {
				String channelName = ((MainActivity) getActivity()).mDVBClient.getChannelName(i);
				int fav = ((MainActivity) getActivity()).mDVBClient.getChannelfavor(i);
				// On the favourite page, channels with flag 0 are skipped, so list positions no
				// longer equal client indexes.
				if(mPageID == PAGE_FAV_LIST && fav == 0)
					continue;
				int id = setChannelLogo(channelName);				
				
				HashMap<String, Object> item = new HashMap<String, Object>();	
				// A -1 from setChannelLogo means no logo matched, so the generic channel image is
				// used.
				if(id == -1)
					item.put("channel_icon", R.drawable.image_channel);
				else
					item.put("channel_icon", id);
				item.put("channel_index", i);
				item.put("channel_name", channelName);					
				item.put("channel_fav", fav);
				// Every row gets the same SD badge.
				item.put("channel_hd", R.drawable.res_sd);
				mArrayChannel.add(item); // 添加数据源
			}
			
			int currentIndex = ((MainActivity) getActivity()).mDVBClient.getCurrentChannelIndex();	
			
			// On the full list the row position equals the client index, so currentIndex is used
			// directly; the favourite page searches for the row holding that index and passes fav
			// 1 because every row there is a favourite.
			if(mPageID == PAGE_CHANNEL_LIST){
				int fav = (Integer) mArrayChannel.get(currentIndex).get("channel_fav");
				setExpasionPosition(currentIndex, mIndexChannel, fav);
				mAdapterChannel.setSelected(currentIndex);
				mListChannel.setSelection(currentIndex);
			}
			else{
				// If the playing channel is not a favourite, no row is selected or marked.
				for(int i=0; i<mArrayChannel.size(); i++){
					int index = (Integer) mArrayChannel.get(i).get("channel_index");
					if(index == currentIndex){
						setExpasionPosition(i, mIndexChannel, 1);
						mAdapterChannel.setSelected(i);
						mListChannel.setSelection(i);
						break;
					}
				}
			}
						
		}
		
		mListChannel.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// The bar is placed in screen coordinates, so it is hidden while the list moves
				// and placed again over the selected row once scrolling stops.
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					mLayoutExpasion.setVisibility(View.GONE);
					break;

				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					int pos = mAdapterChannel.getSelected();
					if(pos != -1){
						int fav = (Integer) mArrayChannel.get(pos).get("channel_fav");
						setExpasionPosition(pos, mIndexChannel, fav);
					}	
					break;

				default:
					break;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// Records the first visible row for setExpasionPosition.
				mIndexChannel = firstVisibleItem;
			}
		});
		
		mAdapterChannel.notifyDataSetChanged();
		mLayoutChannel.setVisibility(View.VISIBLE);
		// The bar that setExpasionPosition may have shown above is hidden again once the panel
		// slides in.
		mLayoutChannel.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_in));
		mLayoutExpasion.setVisibility(View.GONE);	
	}
	
	public void hideChannelFragment(){
		// The slide-out animation starts before the panel is hidden, and the bar is hidden along
		// with it.
		mLayoutChannel.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_out));
		mLayoutChannel.setVisibility(View.GONE);		
		mLayoutExpasion.setVisibility(View.GONE);				
	}
	
	/**
	 * Implemented by the host activity; onChannelSelected receives the client's channel index.
	 */
	public static interface ChannelListListener {
		public void onChannelSelected(int index);	
		public void onShowEPG();
	}
	
	/**
	 * Normalises the name by lowercasing it and removing spaces, e.g. "News One" becomes
	 * "newsone", finds it in channel_name_array and returns the drawable at the same index of
	 * channel_id_array, or -1 when nothing matches; the loop does not stop, so the last match
	 * wins.
	 */
	private int setChannelLogo(String channelName){
		int drawLogoid = -1;
		String[] stringArray = getActivity().getResources().getStringArray(R.array.channel_name_array);
		channelName = channelName.toLowerCase().replaceAll(" ", "");
		Log.d(TAG, "channelName.toLowerCase().trim()="+channelName);
		for(int i=0; i<stringArray.length; i++){
			
			if(channelName.equals(stringArray[i])){
				Log.d(TAG, channelName+","+stringArray[i]);
				TypedArray ta = getActivity().getResources().obtainTypedArray(R.array.channel_id_array);
				drawLogoid = ta.getResourceId(i, -1); 	
				ta.recycle();
			}
		}
		return drawLogoid;
	}
	
	private void setExpasionPosition(int position, int firstVisibleItem, int fav){
		
		// getChildAt counts only visible children, so the adapter position is shifted by the first
		// visible row: position 12 with row 9 at the top gives child 3. A row scrolled above the
		// top returns without touching the bar.
		if(  position != 0 ||  firstVisibleItem != 0){
			position = position - firstVisibleItem;
			if(position < 0)
				return;
		}
				
		Rect outRect = new Rect();
		mListChannel.getWindowVisibleDisplayFrame(outRect);
		int[] locationOfList = new int[2];
		mListChannel.getLocationOnScreen(locationOfList);
		
		int[] location = new int[2];
		// Null when the row is below the visible children, and the bar is then left as it is.
		View view = mListChannel.getChildAt(position);
		if(view != null){
			view.getLocationOnScreen(location);				
			// The bar is shown only if the row's top lies inside the list with at least the
			// channel_list dimension of space below it, and its top margin is set to the row's
			// screen y.
			if(location[1] >=  locationOfList[1]){
				if( (outRect.bottom - location[1] ) >= (int)(getResources().getDimension(R.dimen.channel_list))){
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mLayoutExpasion.getLayoutParams();
					layoutParams.topMargin = location[1];
					mLayoutExpasion.setLayoutParams(layoutParams);
					// The icon shows the action: remove for a favourite (flag 1), add otherwise.
					if(fav == 1)
						mBtnExFav.setImageResource(R.drawable.expasion_fav_remove);
					else 
						mBtnExFav.setImageResource(R.drawable.expasion_fav_add);
					mLayoutExpasion.setVisibility(View.VISIBLE);	
				}
			}
		}	
	}
	
	/**
	 * Flips the selected row's favourite flag between 0 and 1, updates the button icon, writes the
	 * flag to the client by channel index and refreshes the row; on the favourite page a cleared
	 * row stays listed until the list is rebuilt.
	 */
	private void setChannelFav(){
		int pos = mAdapterChannel.getSelected();
		int fav = (Integer) mArrayChannel.get(pos).get("channel_fav");
		int favFlag = 0;
		if(fav == 1){
			mBtnExFav.setImageResource(R.drawable.expasion_fav_add);
			favFlag = 0;		
		}
		else{
			mBtnExFav.setImageResource(R.drawable.expasion_fav_remove);
			favFlag = 1;
		}
		// list position differs from the channel index on the favourite page
		int channelIndex = (Integer) mArrayChannel.get(pos).get("channel_index");
		((MainActivity) getActivity()).mDVBClient.setChannelfavor(channelIndex, favFlag);
		mArrayChannel.get(pos).put("channel_fav", favFlag);
		mAdapterChannel.notifyDataSetChanged();
	}

	
}
