/*
 * Shows a sliding panel with the current channel's programme guide, split into seven day tabs.
 * showEpgFragment reads the receiver's UTC seconds from the activity's DVBClient and fills the
 * date header and weekday button labels. It then checks the first button, and the radio listener
 * turns each checked button into a day offset for parseEPG. parseEPG works out a second-based time
 * window and starts an asynchronous event-table query. EPGQueryHandler refills the shared
 * mArrayEPG list and posts MSG_EPG_UPDATED so mUpdateUIHandler tells the adapter to redraw.
 * onCreateView must have run first, since every other method uses the views it binds.
 */
package com.Syvorix.hdapp;

import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.Syvorix.tvservice.DVBClient;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class EpgFragment extends Fragment {
	private ListView   mListEPG;
	private LinearLayout mLayoutEPG;
	private TextView mTextEPGName;
	private TextView mTextEPGDate;
	/**
	 * Passed to startQuery and checked again in onQueryComplete, so only results of the full-day
	 * EPG query touch the list.
	 */
	private final int TOKEN_FULL_EPG = 1; 
	private RadioButton mBtnDay1;
	private RadioButton mBtnDay2;
	private RadioButton mBtnDay3;
	private RadioButton mBtnDay4;
	private RadioButton mBtnDay5;
	private RadioButton mBtnDay6;
	private RadioButton mBtnDay7;
	private RadioGroup mRadioGroup;
	private EPGAdapter  mAdapterEPG;
	/**
	 * Shared by the adapter and the query handler; it is cleared and refilled in place, never
	 * replaced, so the adapter keeps reading the same list object.
	 */
	private ArrayList<HashMap<String, Object>> mArrayEPG;
	private final int MSG_EPG_UPDATED = 9;
	/**
	 * Stays null until the first parseEPG call, which builds it from the activity's
	 * ContentResolver and then reuses it.
	 */
	private EPGQueryHandler mEPGQueryHandler;
	
	private static String TAG = "EpgFragment";
	public EpgFragment() {
		mEPGQueryHandler= null;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
    {
    	super.onActivityCreated(savedInstanceState);
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.epg, container, false);
		
		mLayoutEPG = (LinearLayout)view.findViewById(R.id.layout_epg);
        mTextEPGName = (TextView)view.findViewById(R.id.text_ch_name);
        mTextEPGDate = (TextView)view.findViewById(R.id.text_date);
        
        mListEPG = (ListView)view.findViewById(R.id.list_epg);
        mBtnDay1 = (RadioButton)view.findViewById(R.id.button_day1);
        mBtnDay2 = (RadioButton)view.findViewById(R.id.button_day2);
        mBtnDay3 = (RadioButton)view.findViewById(R.id.button_day3);
        mBtnDay4 = (RadioButton)view.findViewById(R.id.button_day4);
        mBtnDay5 = (RadioButton)view.findViewById(R.id.button_day5);
        mBtnDay6 = (RadioButton)view.findViewById(R.id.button_day6);
        mBtnDay7 = (RadioButton)view.findViewById(R.id.button_day7);	
        
        mRadioGroup = (RadioGroup)view.findViewById(R.id.group_date);
        mRadioGroup.setOnCheckedChangeListener(mCheckedListener);
        
        mListEPG.setOnItemClickListener(mEPGClickListener);
        
        // The adapter receives this list reference, and its key array matches the keys
        // onQueryComplete puts in each row map.
        mArrayEPG=new ArrayList<HashMap<String, Object>>();
		mAdapterEPG=new EPGAdapter(getActivity(), mArrayEPG, R.layout.epg_item,
				new String[]{"epg_time", "epg_content", "epg_description"},
				new int[]{R.id.text_epg_time,R.id.text_epg_name, R.id.text_epg_desc});			
		mListEPG.setAdapter(mAdapterEPG); 
        
        // The panel stays hidden until showEpgFragment makes it visible.
        mLayoutEPG.setVisibility(View.GONE);
		
		return view;
	}
	public void showEpgFragment() 
	{	 
		// 获取当前时间
        int time = ((MainActivity)getActivity()).mDVBClient.epg_get_utc_time();
        // The client reports seconds since the epoch; formate_event_time scales to milliseconds,
        // e.g. 1700000000 becomes 1700000000000.
        Date date = formate_event_time(time);
        Log.d(TAG, "date="+(new SimpleDateFormat("yyyy-MM-dd-EE")).format(date));
        mTextEPGDate.setText((new SimpleDateFormat("yyyy-MM-dd")).format(date));
        
        // 设置按钮日期
        Calendar mCalendar = Calendar.getInstance(); 
        // Each later button moves the calendar one day on; a lenient Calendar rolls DATE past
        // month end into the next month, so day 31 plus one gives day 1 of the following month.
        mCalendar.setTime(date);
        // "EE" yields the short weekday name in the default locale, which is upper-cased for the
        // button label.
        String strDate = (new SimpleDateFormat("EE")).format(mCalendar.getTime());
        Log.d(TAG, "strDate="+strDate);
        mBtnDay1.setText(strDate.toUpperCase());
        mCalendar.set(Calendar.DATE, mCalendar.get(Calendar.DATE) + 1);
        strDate = (new SimpleDateFormat("EE")).format(mCalendar.getTime());
        mBtnDay2.setText(strDate.toUpperCase());
        mCalendar.set(Calendar.DATE, mCalendar.get(Calendar.DATE) + 1);
        strDate = (new SimpleDateFormat("EE")).format(mCalendar.getTime());
        mBtnDay3.setText(strDate.toUpperCase());
        mCalendar.set(Calendar.DATE, mCalendar.get(Calendar.DATE) + 1);
        strDate = (new SimpleDateFormat("EE")).format(mCalendar.getTime());
        mBtnDay4.setText(strDate.toUpperCase());
        mCalendar.set(Calendar.DATE, mCalendar.get(Calendar.DATE) + 1);
        strDate = (new SimpleDateFormat("EE")).format(mCalendar.getTime());
        mBtnDay5.setText(strDate.toUpperCase());
        mCalendar.set(Calendar.DATE, mCalendar.get(Calendar.DATE) + 1);
        strDate = (new SimpleDateFormat("EE")).format(mCalendar.getTime());
        mBtnDay6.setText(strDate.toUpperCase());
        mCalendar.set(Calendar.DATE, mCalendar.get(Calendar.DATE) + 1);
        strDate = (new SimpleDateFormat("EE")).format(mCalendar.getTime());
        mBtnDay7.setText(strDate.toUpperCase());
        
        // This check change fires mCheckedListener, which loads today's events. It only counts as
        // a change because hideEpgFragment cleared the group; re-checking a button that is already
        // checked fires nothing.
        mBtnDay1.setChecked(true);
        // 设置节目名
        mTextEPGName.setText(((MainActivity)getActivity()).mDVBClient.getChannelName(
        		((MainActivity)getActivity()).mDVBClient.getCurrentChannelIndex()));  
        
        // The panel is made visible before the slide-in animation starts, so the animation has
        // something to draw.
        mLayoutEPG.setVisibility(View.VISIBLE);
        mLayoutEPG.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_in));
	}
	public void hideEpgFragment() 
	{
        mLayoutEPG.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.left_out));
        mLayoutEPG.setVisibility(View.GONE);
        // clearCheck reports id -1 to mCheckedListener, which matches no button, so no query runs
        // while the panel is hidden.
        mRadioGroup.clearCheck();
	}
	private AdapterView.OnItemClickListener mEPGClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// Hands the tapped row position to the adapter, and the invalidate call makes the list
			// rebuild its rows.
			mAdapterEPG.setSelected(position);
			mAdapterEPG.notifyDataSetInvalidated();
		}
	};
	RadioGroup.OnCheckedChangeListener mCheckedListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
			// Buttons map to day offsets 0 to 6; any other id, such as -1 from clearCheck, is
			// ignored.
			if (checkedId == mBtnDay1.getId()) {
				parseEPG(0);
			} else if (checkedId == mBtnDay2.getId()) {
				parseEPG(1);
			} else if (checkedId == mBtnDay3.getId()) {
				parseEPG(2);
			} else if (checkedId == mBtnDay4.getId()) {
				parseEPG(3);
			} else if (checkedId == mBtnDay5.getId()) {
				parseEPG(4);
			} else if (checkedId == mBtnDay6.getId()) {
				parseEPG(5);
			} else if (checkedId == mBtnDay7.getId()) {
				parseEPG(6);
			} 
		}
	};
	/**
	 * Binds to the looper of the thread that creates the fragment, so notifyDataSetChanged runs
	 * there whatever thread sends the message.
	 */
	Handler mUpdateUIHandler = new Handler() {
        @Override
        public void handleMessage(Message m) 
        { 
            switch (m.what) 
            {
            case MSG_EPG_UPDATED: 
            	mAdapterEPG.notifyDataSetChanged();
                break; 
            }
        };
	};
	private void parseEPG(int day){
		
		// With no channels, nothing is queried and the list keeps whatever it showed before.
		if (((MainActivity)getActivity()).mDVBClient.getChannelSize() <= 0)
			return;
		final int index = ((MainActivity)getActivity()).mDVBClient.getCurrentChannelIndex();
		Bundle bundle = ((MainActivity)getActivity()).mDVBClient.get_channel_info(index);
		// The service id and transport stream id identify the current channel's events in the
		// event table.
		final int db_id = bundle.getInt("ServiceId");
		final int i_ts_id =bundle.getInt("ts_id");
			
		// 获取当前时间
    	int time = ((MainActivity)getActivity()).mDVBClient.epg_get_utc_time();
    	Log.d(TAG, "time1="+time);
    	
		Calendar mCalendar = Calendar.getInstance();
		// The value is cast to long before multiplying, because 1700000000*1000 would overflow an
		// int.
		mCalendar.setTimeInMillis((long)time*1000);
		// 选择的不是当天，则从0点开始获取
		if (day != 0)
		{
			// Later days start at midnight of that day, while today starts at the current time.
			// For example, day=2 at 15:30 starts at 00:00:00 two days ahead.
			mCalendar.set(Calendar.DATE, mCalendar.get(Calendar.DATE) + day);
			mCalendar.set(Calendar.HOUR_OF_DAY, 0);
			mCalendar.set(Calendar.MINUTE, 0);
			mCalendar.set(Calendar.SECOND, 0);
		}
		time = (int)(mCalendar.getTime().getTime()/1000); 
		// 第二天0点
		mCalendar.set(Calendar.DATE, mCalendar.get(Calendar.DATE) + 1);
		// After adding one day, today's window is cut back to the next midnight, e.g. 15:30 to
		// 00:00. Other days were already at midnight, so their window ends at the following
		// midnight.
		if (day == 0)// 从当前时间开始获取
		{
			mCalendar.set(Calendar.HOUR_OF_DAY, 0);
			mCalendar.set(Calendar.MINUTE, 0);
			mCalendar.set(Calendar.SECOND, 0);
		}
		final int endTime = (int)(mCalendar.getTime().getTime()/1000);     
		
		if(mEPGQueryHandler==null)
			mEPGQueryHandler = new EPGQueryHandler(getActivity().getContentResolver());
		 
		// The filter keeps events that overlap the window: one running from 15:00 to 16:00 is
		// included at 15:30. Rows come back sorted by start time.
		mEPGQueryHandler.startQuery(TOKEN_FULL_EPG, null, DVBClient.TABLE_EVENT,
			                    null, "db_srv_id=" + db_id + " and db_ts_id=" + i_ts_id +" and end>="+time+" and start<="+endTime,
			                    null, "start ASC");	
	}
	
		/**
		 * Receives the query result and turns each named event into a row map in mArrayEPG.
		 */
		private class EPGQueryHandler extends AsyncQueryHandler {
		public EPGQueryHandler(ContentResolver cr) {
			super(cr);
		}
			
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			super.onQueryComplete(token, cookie, cursor);
		    if(token == TOKEN_FULL_EPG) {
		    	
		    	// The list is cleared before the null check, so a failed query shows an empty list
		    	// rather than the previous day's events.
		    	mArrayEPG.clear();
		    	if(cursor==null) { // 查询失败，则发送空数据
		    		mUpdateUIHandler.sendEmptyMessage(MSG_EPG_UPDATED);
		    		return;
		    	}
		    	if (cursor.getCount() == 0) {
		    		Log.d(TAG, "EPG getCount() == 0 ");
		    	} else if (cursor.moveToFirst()){
		    		
		    		do {
		    			int numColumn = cursor.getColumnIndex("start");
						int evt_start = cursor.getInt(numColumn);
		    			numColumn = cursor.getColumnIndex("end");
						int evt_end = cursor.getInt(numColumn);
						numColumn = cursor.getColumnIndex("name");
						String evt_name = cursor.getString(numColumn);
						numColumn = cursor.getColumnIndex("ext_descr");
						String evt_desc = cursor.getString(numColumn);
							
						// Events without a name are skipped. The description key is added only
						// when a description exists.
						if(evt_name!=null)
						{
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("epg_time", refresh_event_time(evt_start, evt_end));
							map.put("epg_content", evt_name);
							if(evt_desc!=null)
								map.put("epg_description", evt_desc);
	
							mArrayEPG.add(map);
							SystemClock.sleep(10);
						}
		    		}while (cursor.moveToNext());
		    	}
		    	// Closed once rows are copied; the null path returns earlier and has nothing to
		    	// close.
		    	cursor.close();
		    	// The adapter refresh goes through mUpdateUIHandler instead of being called
		    	// directly here.
		    	mUpdateUIHandler.sendEmptyMessage(MSG_EPG_UPDATED);
		    }
		}
	}
	
	private Date formate_event_time(int time){
		// Converts seconds to milliseconds; SimpleDateFormat later renders the value in the
		// default time zone.
		Date date = new Date((long)time*1000);
		return date;
	}
	
	/**
	 * Formats an event span as start and end clock times, e.g. 20:00 to 21:30 gives
	 * "20:00--21:30".
	 */
	private String refresh_event_time(int start, int end){
		Date event_start = formate_event_time(start);
		Date event_end = formate_event_time(end);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String S_start = sdf.format(event_start);
		String S_end = sdf.format(event_end);
		String time = S_start + "--" + S_end;
		return time;
	}
}
