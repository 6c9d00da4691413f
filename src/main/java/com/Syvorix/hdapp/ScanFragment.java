/*
 * Shows a scan settings screen where the user picks a country and a starting frequency, then
 * starts or stops a channel scan through the activity's client. One page id records which panel is
 * open: the country list, the frequency list, the running scan, or none. Click handlers switch
 * panels by calling the matching init and hide methods, and each hide method acts only when its
 * own page is current. The chosen country and frequency positions are saved to a private
 * preferences file and read back when the view is built, when a list opens and when a scan starts.
 * The frequency list for the selected country comes from the activity's asset data and is cached
 * by that country's index.
 */
package com.Syvorix.hdapp;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ScanFragment extends Fragment {
	private static String TAG = "ScanFragment";
	
	/**
	 * Values for mPageID; PAGE_NULL means no list or scan panel is open.
	 */
	private final int PAGE_SCAN_COUNTRIES = 3;
	private final int PAGE_SCAN_FREQS = 4;
	private final int PAGE_SCAN_START = 5;
	private final int PAGE_NULL = 255;
	
	//shared preferences file and keys
	private final String SHARE_FILE = "config";
    private final String SHARE_COUNTRY = "share_country";
    private final String SHARE_FREQ = "share_freq";

	private View mView;
	private LinearLayout mLayoutCountry;
	private ImageView mImageCountry;
	private TextView mTextCountry; 
	private Button mBtnFreq;

	private ListView mListCountry;
	private CountryAdapter mAdapterCountry;
	private ArrayList<HashMap<String, Object>> mArrayCountry;

	private ListView mListFreq;
	private ArrayList<HashMap<String, Object>> mArrayFreq;
	private ArrayList<HashMap<String, Object>> mFreqList;
	private FreqAdapter mAdapterFreq;

	private TextView mTextScanState;
	private TextView mTextChNum;
	private TextView mTextScanFreq;
	private ProgressBar mProgressBar;
	private Button mBtnScan;
	
	public ScanFragment() {
		mPageID = PAGE_NULL;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.setting_scan, null);
		mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mLayoutCountry = (LinearLayout) mView.findViewById(R.id.layout_country);
		mLayoutCountry.setOnClickListener(mClickListener);
		
		mImageCountry = (ImageView) mView.findViewById(R.id.image_flag);
		mTextCountry = (TextView) mView.findViewById(R.id.text_country_name);
		mBtnFreq = (Button) mView.findViewById(R.id.button_freq);
        mBtnFreq.setOnClickListener(mClickListener);
        
		mBtnScan = (Button) mView.findViewById(R.id.button_scan);
        mBtnScan.setOnClickListener(mClickListener);
        mBtnScan.setText(R.string.scan_start);
        
        //set data as latest
		SharedPreferences sp = getActivity().getSharedPreferences(SHARE_FILE, getActivity().MODE_PRIVATE);
        // The saved country, defaulting to the first entry, is pushed to the client before
        // getFreqList runs, because that method reads the country back from the client.
        int countryIndex = sp.getInt(SHARE_COUNTRY, 0);
        ((MainActivity)getActivity()).mDVBClient.setCountryIndex(countryIndex);
        
        // The saved frequency position indexes the list of the saved country; it is reset to 0
        // whenever the country changes, so it refers to that country's list.
        int freqIndex = sp.getInt(SHARE_FREQ, 0);

        HashMap<String, Object> map = ((MainActivity)getActivity()).mAssetsUtil.getCountryList().get(countryIndex);
        mImageCountry.setBackgroundResource((Integer)map.get("country_flag"));
        mTextCountry.setText(map.get("country_name").toString());
        
        map = getFreqList().get(freqIndex);
        mBtnFreq.setText(map.get("freq_item").toString());
        
		return mView;
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView");
		// A running scan is stopped here, so the client does not keep searching once this screen's
		// view is gone.
		if (mPageID == PAGE_SCAN_START) {
			hideStartFreq();
			
			//stop scan
			((MainActivity)getActivity()).mDVBClient.stopSeachChannel();
		}
		super.onDestroyView();
	}
	
	/**
	 * Picking a country closes the list, shows the new flag and name, and makes the first
	 * frequency of that country the current one.
	 */
	private AdapterView.OnItemClickListener mCountryClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			hideCountryList();
			
			mImageCountry.setBackgroundResource((Integer)mArrayCountry.get(position).get("country_flag"));
	        mTextCountry.setText(mArrayCountry.get(position).get("country_name").toString());
	        
	        //set new data
	        ((MainActivity)getActivity()).mDVBClient.setCountryIndex(position);
	        // setCountryIndex must run before getFreqList, or the label would come from the
	        // previous country's list.
	        mBtnFreq.setText(getFreqList().get(0).get("freq_item").toString());
	        
	        //set share data 
            SharedPreferences sp = getActivity().getSharedPreferences(SHARE_FILE, getActivity().MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // The frequency position is saved as 0 because the old position belonged to the
            // previous country's list.
            editor.putInt(SHARE_FREQ, 0);
            editor.putInt(SHARE_COUNTRY, position);
            editor.commit();
		}
	};
	
	/**
	 * Replaces the country row with the full country list, marks the country page as current and
	 * highlights the saved country.
	 */
	private void initCountryList(View view) {
		mPageID = PAGE_SCAN_COUNTRIES;
		
		mListCountry = (ListView) view.findViewById(R.id.list_country);
		mLayoutCountry.setVisibility(View.INVISIBLE);
		mListCountry.setVisibility(View.VISIBLE);

		mListCountry.setOnItemClickListener(mCountryClickListener);

		mArrayCountry = ((MainActivity)getActivity()).mAssetsUtil.getCountryList();
		mAdapterCountry = new CountryAdapter(this.getActivity(), 
				mArrayCountry, 
				R.layout.country_item,			
				new String[]{"country_flag", "country_name"}, 
				new int[]{R.id.image_country ,R.id.text_country});

		mListCountry.setAdapter(mAdapterCountry);
		
        //set last selection
        SharedPreferences sp = getActivity().getSharedPreferences(SHARE_FILE, getActivity().MODE_PRIVATE);
        int countryIndex = sp.getInt(SHARE_COUNTRY, 0);
        ((MainActivity)getActivity()).mDVBClient.setCountryIndex(countryIndex);
        mAdapterCountry.setSelected(countryIndex);
        mAdapterCountry.notifyDataSetChanged();
	}

	/**
	 * Does nothing unless the country page is current, so callers may call it without checking the
	 * page first.
	 */
	public void hideCountryList(){
		if(mPageID == PAGE_SCAN_COUNTRIES) {
			mPageID = PAGE_NULL;
			mListCountry.setVisibility(View.GONE);
			mLayoutCountry.setVisibility(View.VISIBLE);
		}		
	}

	
	/**
	 * Picking a frequency only changes and saves the frequency position; the country stays as it
	 * was.
	 */
	private AdapterView.OnItemClickListener mFreqClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			hideFreqList();
	        mBtnFreq.setText(mArrayFreq.get(position).get("freq_item").toString());
	        
	        //set share data 
	        SharedPreferences sp = getActivity().getSharedPreferences(SHARE_FILE, getActivity().MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit(); 
            editor.putInt(SHARE_FREQ, position);  
            editor.commit();
		}
	};

	/**
	 * Replaces the frequency button with the frequency list of the current country and highlights
	 * the saved position.
	 */
	private void initFreqList(View view) {
		mPageID = PAGE_SCAN_FREQS;
		
		mListFreq = (ListView) view.findViewById(R.id.list_freq);
		mListFreq.setVisibility(View.VISIBLE);
		mBtnFreq.setVisibility(View.INVISIBLE);

		mListFreq.setOnItemClickListener(mFreqClickListener);
		
		 

		// The list follows the client's current country, which the country listener or
		// onCreateView has already set.
		mArrayFreq = getFreqList();
		mAdapterFreq = new FreqAdapter(this.getActivity(), 
				mArrayFreq, 
				R.layout.freq_item,			
				new String[]{"freq_item"}, 
				new int[]{R.id.text_freq});

		mListFreq.setAdapter(mAdapterFreq);
        //set last selection
        SharedPreferences sp = getActivity().getSharedPreferences(SHARE_FILE, getActivity().MODE_PRIVATE);
        int freqIndex = sp.getInt(SHARE_FREQ, 0);
        mAdapterFreq.setSelected(freqIndex);
        mAdapterFreq.notifyDataSetChanged();
	}

	public void hideFreqList(){
		if(mPageID == PAGE_SCAN_FREQS) {
			mPageID = PAGE_NULL;
			mListFreq.setVisibility(View.GONE);
			mBtnFreq.setVisibility(View.VISIBLE);
		}		
	}
	
	/**
	 * Switches to the scan page: the button now reads stop, the progress bar is reset to 0 of 100,
	 * any open list is closed, and the country row and frequency button stop taking clicks so the
	 * selection cannot change mid-scan.
	 */
	private void initStartFreq(View view) {
		mPageID = PAGE_SCAN_START;
		mBtnScan.setText(R.string.scan_stop);
		
		mTextChNum = (TextView) view.findViewById(R.id.text_scan_number);
		mTextChNum.setText("");
		mTextScanState = (TextView) view.findViewById(R.id.text_scan_state);
		mTextScanState.setText(R.string.scan_state_start);
		mTextScanFreq = (TextView) view.findViewById(R.id.text_scan_freq);
		mTextScanFreq.setText("");
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress_scan);
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		
		mTextChNum.setVisibility(View.VISIBLE);
		mTextScanState.setVisibility(View.VISIBLE);
		mTextScanFreq.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);
		
		// mListCountry and mListFreq stay null until their list has been opened once, hence the
		// checks.
		if(mListCountry != null){
			mListCountry.setVisibility(View.GONE);
			mLayoutCountry.setVisibility(View.VISIBLE);
		}
		if(mListFreq != null){
			mListFreq.setVisibility(View.GONE);
			mBtnFreq.setVisibility(View.VISIBLE);
		}
		
		mLayoutCountry.setClickable(false);
		mBtnFreq.setClickable(false);
	}

	/**
	 * Acts only on the scan page: hides the progress widgets, restores the start label and lets
	 * the country and frequency controls take clicks again.
	 */
	public void hideStartFreq(){
		if(mPageID == PAGE_SCAN_START) {
			mPageID = PAGE_NULL;
			mTextChNum.setVisibility(View.INVISIBLE);
			mTextScanState.setVisibility(View.INVISIBLE);
			mTextScanFreq.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.INVISIBLE);
			mBtnScan.setText(R.string.scan_start);

			mLayoutCountry.setClickable(true);
			mBtnFreq.setClickable(true);
		}		
	}
	
	/**
	 * True only while the scan page is current; ScanFinished and hideStartFreq both clear it.
	 */
	public boolean isStartScan() {
		if(mPageID == PAGE_SCAN_START)
			return true;
		return false;
	}
    
    /**
     * Values above 100 are dropped, so a call with 150 changes nothing; before the scan panel is
     * first opened mProgressBar is null and the call is ignored.
     */
    public void UpdateScanProgress(int per, String msg) {
    	if(mProgressBar != null) {
    		if(per <= 100) {
    			mProgressBar.setProgress(per);
    			if(mTextScanFreq != null) {
    				mTextScanFreq.setText(msg);
    			}
    		}
    	}
    }
    
	/**
	 * Fills the scan_channel format string with the channel count.
	 */
	public void UpdateScanChannelNum(int num) {
		String text = String.format(getResources().getString(R.string.scan_channel), num);
		mTextChNum.setText(text); 
	}
	
	/**
	 * Clearing the page id means the next press of the scan button starts a new scan instead of
	 * stopping one. The finished-state text stays on screen, and the selection controls are turned
	 * back on.
	 */
	public void ScanFinished(){
		// Only the frequency text is hidden; the channel count and progress bar stay visible with
		// their last values.
		mTextScanFreq.setVisibility(View.INVISIBLE);
		mTextScanState.setText(R.string.scan_state_finish);	
		mBtnScan.setText(R.string.scan_start);
		((MainActivity)getActivity()).mDVBClient.stopSeachChannel();
		mLayoutCountry.setClickable(true);
		mBtnFreq.setClickable(true);
		mPageID = PAGE_NULL;
	}
	
    /**
     * Dispatches by view id to the country row, the frequency button or the scan button.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener(){
  		public void onClick(View v) {
  			// Opening one list closes the other first, so at most one list is shown at a time.
  			if(mLayoutCountry != null && v.getId() == mLayoutCountry.getId()){
  		  		if(mPageID == PAGE_SCAN_FREQS)
  		  			hideFreqList();
  				initCountryList(mView);
  			}else if(mBtnFreq != null && v.getId() == mBtnFreq.getId()){
  	  			if(mPageID == PAGE_SCAN_COUNTRIES)
  	  				hideCountryList();
  				initFreqList(mView);
  			}else if(mBtnScan != null && v.getId() == mBtnScan.getId()){
  				// Any open list is closed before the scan button toggles the scan.
  				if(mPageID == PAGE_SCAN_COUNTRIES || mPageID == PAGE_SCAN_FREQS){
  		  			hideCountryList();
  		  			hideFreqList();
  				}
  				// The scan button toggles: from any page but the scan page it starts a scan,
  				// otherwise it stops the running one.
  				if(mPageID != PAGE_SCAN_START) {
  					initStartFreq(mView);
  					((MainActivity)getActivity()).stopPlay();
  					
  		  	        //start scan
  		            SharedPreferences sp = getActivity().getSharedPreferences(SHARE_FILE, getActivity().MODE_PRIVATE);
  		            // The scan range runs from the saved frequency to the last entry of the
  		            // country's list; with 10 entries and saved position 3, the minimum is entry
  		            // 3's value and the maximum entry 9's.
  		            int nFreqIndex = sp.getInt(SHARE_FREQ, 0);
  		            ArrayList<HashMap<String, Object>> freqList = getFreqList();
  		            // freq_item is read as an Integer here, while the labels elsewhere use its
  		            // toString text.
  		            int nFreqMin = (Integer)freqList.get(nFreqIndex).get("freq_item");
  		            int nFreqMax = (Integer)freqList.get(freqList.size()-1).get("freq_item");
  		            ((MainActivity)getActivity()).mDVBClient.scan_transponder(nFreqMin, nFreqMax, 0, 0);
  				}
  				else {
  					hideStartFreq();
  					//stop scan
  					((MainActivity)getActivity()).mDVBClient.stopSeachChannel();
  					mPageID = PAGE_NULL;
  				}
  			}
  		}
  	};
  	
  	
    /**
     * Current panel; read by onDestroyView, isStartScan, the hide methods and the click listener.
     */
    private int mPageID = PAGE_NULL;
	
	/**
	 * Maps the client's country position to that country's country_index value, then finds the
	 * asset entry whose freq_index matches and caches its freq_list; while the index equals
	 * mFreqIndex the cached list is returned without searching.
	 */
	private ArrayList<HashMap<String, Object>> getFreqList() {
		int countryIndex = ((MainActivity)getActivity()).mDVBClient.getCountryIndex();
		int index = (Integer)((MainActivity)getActivity()).mAssetsUtil.getCountryList().get(countryIndex).get("country_index");
		Log.d(TAG, "countryIndex="+countryIndex+",index="+index+",mFreqIndex="+mFreqIndex);
		if(index != mFreqIndex) {
			ArrayList<HashMap<String, Object>> allFreqList = ((MainActivity)getActivity()).mAssetsUtil.getFreqList();
			// The loop does not stop at a match, so a later entry with the same index replaces an
			// earlier one; with no match, mFreqIndex and the cached list stay as they were.
			for(HashMap<String, Object> map : allFreqList) {
				if(index == (Integer)map.get("freq_index")) {
					mFreqIndex = index;
					mFreqList = (ArrayList<HashMap<String, Object>>)map.get("freq_list");
				}
			}
			return mFreqList;
		}
		else {
			return mFreqList;
		}
	}
	
	/**
	 * Country index of the cached mFreqList; -1 before any list has been loaded.
	 */
	private int mFreqIndex = -1;
}
