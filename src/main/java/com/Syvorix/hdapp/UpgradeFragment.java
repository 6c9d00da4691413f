/*
 * Shows the app's update screen: with a connected network it asks UpgradeService to check for a
 * new version and registers a receiver for the service's broadcasts. New-version and error
 * broadcasts go through a Handler that fills in the version text, the description and the upgrade
 * button, while download progress updates the progress bar directly. Pressing the button asks the
 * service to download. mIsUpgrading, shared by the receiver, handler and click listener, keeps a
 * second download from starting and decides whether the progress bar is shown when the view is
 * built again.
 */
package com.Syvorix.hdapp;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rensatia.upgrade.UpgradeService;

public class UpgradeFragment extends Fragment {
	private static String TAG = "UpgradeFragment";
    private TextView mTextVersion;
    private TextView mTextDesc;
    private ProgressBar mProgressUpgrade;
    private Button mBtnUpgrade;
    
    /**
     * Message codes for mUpdateUIHandler.
     */
    private final int MSG_NEW_VERSION = 4;
    private final int MSG_UPDATE_ERROR = 5;
    
    /**
     * Kept on the fragment rather than the view, so onCreateView shows the progress bar again if a
     * download was running.
     */
    private boolean mIsUpgrading = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setting_upgrade, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mTextVersion = (TextView) view.findViewById(R.id.text_version);
		mTextDesc = (TextView) view.findViewById(R.id.text_desc);
		mProgressUpgrade = (ProgressBar) view.findViewById(R.id.progress_upgrade);
		mProgressUpgrade.setMax(100);
		mProgressUpgrade.setProgress(0);
		if(mIsUpgrading)
			mProgressUpgrade.setVisibility(View.VISIBLE);

		mBtnUpgrade = (Button) view.findViewById(R.id.button_upgrade);
		mBtnUpgrade.setOnClickListener(mClickListener);

		// The button stays hidden until a new-version message arrives.
		mBtnUpgrade.setVisibility(View.INVISIBLE);

		// The check runs only when there is active network info and it reports connected; with
		// info present but not connected, nothing is checked and no message is shown.
		ConnectivityManager conMan = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(conMan.getActiveNetworkInfo() != null) {
			if(conMan.getActiveNetworkInfo().isConnected()){
				checkUpdate();
			}
		} else {
			mTextVersion.setText(R.string.no_network);
		}
		
		return view;
	}

	@Override
	public void onDestroyView() {
		mProgressUpgrade.setVisibility(View.GONE);
		// a fragment that is gone must not get the next check's broadcasts
		try {
			getActivity().unregisterReceiver(mUpdateReceiver);
		} catch (IllegalArgumentException e) {
			// no check was started, so the receiver was never registered
		}
		// nor the messages of broadcasts it already got
		mUpdateUIHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

    private BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "mUpdateReceiver action="+intent.getAction());				
			if ("com.rensatia.update.newversion".equals(intent.getAction())) {
				String strVerName = intent.getStringExtra("version_name");
				String strDesc = intent.getStringExtra("version_desc");
				Message msg = mUpdateUIHandler.obtainMessage(MSG_NEW_VERSION);
				// Name and description travel as one string split on ';'; with name 2.1 and
				// description a;b the handler gets 2.1;a;b and shows only a. A missing extra
				// becomes the text null.
				String data = strVerName + ";" + strDesc;
				msg.obj = data;
				mUpdateUIHandler.sendMessage(msg);
			} 
			else if ("com.rensatia.update.status.changed".equals(intent.getAction())) {
				int type = intent.getIntExtra("type", 0);
				// Only TYPE_ERROR is treated as an error. Other status types are ignored.
				if(type == UpgradeService.TYPE_ERROR) {
					String strMsg = intent.getStringExtra("msg");
					Message msg = mUpdateUIHandler.obtainMessage(MSG_UPDATE_ERROR);
					msg.obj = strMsg;
					mUpdateUIHandler.sendMessage(msg);
				}
			} 
			else if ("com.rensatia.update.download.progress".equals(intent.getAction())) {
				// Progress is applied in the receiver itself; 100 ends the download, any other
				// value marks it as running.
				int value = intent.getIntExtra("value", 0);
		    	if(value == 100)
		    		mIsUpgrading = false;
		    	else
		    		mIsUpgrading = true;
		    	mProgressUpgrade.setProgress(value);
			}	
		}			
	};
	
	/**
	 * Created with no Looper argument, so it uses the looper of the thread that builds the
	 * fragment.
	 */
	Handler mUpdateUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_NEW_VERSION:
				Log.d(TAG, "MSG_NEW_VERSION="+msg.obj);
				// keep a trailing empty description so strMsg[1] always exists
				String[] strMsg = msg.obj.toString().split(";", -1);
				String curVer = "";
				try {
					// curVer stays empty if the package lookup fails or gives no version name.
					curVer = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
					if(curVer == null || curVer.length() <= 0)
						curVer = "";
				} catch(PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				Log.d(TAG, "cur version " + curVer);
				String newVer = strMsg[0];
				mTextVersion.setText(String.format(getResources().getString(R.string.upgrade_desc), curVer, newVer));
				mTextDesc.setText(strMsg[1]);
				mBtnUpgrade.setVisibility(View.VISIBLE);
				break;
			case MSG_UPDATE_ERROR:
				Log.d(TAG, "MSG_UPDATE_ERROR="+msg.obj);
				// The error text replaces the version line; the progress bar keeps its last value
				// and visibility.
				mTextVersion.setText(msg.obj.toString());
				mIsUpgrading = false;
				break;
			}
		}
	};
	
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mBtnUpgrade != null && v.getId() == mBtnUpgrade.getId()){
				// Guards against starting a second download while one is running. The flag is
				// cleared when progress reaches 100 or an error is reported.
				if(!mIsUpgrading) {
					mIsUpgrading = true;
					mProgressUpgrade.setVisibility(View.VISIBLE);

					Intent service_intent = new Intent(getActivity(), UpgradeService.class);
					service_intent.setAction("com.rensatia.update.download");
					getActivity().startService(service_intent);
				}
			}
		}
	};
	
	/**
	 * Starts the service with the check action, then registers mUpdateReceiver for the three
	 * broadcast actions; onDestroyView unregisters it.
	 */
	private void checkUpdate() {
		Intent service_intent = new Intent(getActivity(), UpgradeService.class);
		service_intent.setAction("com.rensatia.update.check");
		getActivity().startService(service_intent);

		IntentFilter intentFilter = new IntentFilter("com.rensatia.update.newversion");
		intentFilter.addAction("com.rensatia.update.status.changed");
		intentFilter.addAction("com.rensatia.update.download.progress");
		getActivity().registerReceiver(mUpdateReceiver, intentFilter);
	}
}
