/*
 * Full-screen player for a USB TV tuner. It connects a DVBClient and opens the device once USB
 * permission exists. startPlay then hands the decoder's pipe to the client so decoded video shows
 * in a VideoGLSurfaceView. Tuner events, battery and USB broadcasts all become messages on
 * mUpdateUIHandler, so UI changes run on the thread that built the activity. The single field
 * mPageID records which overlay is up: the control bar, the setting panel and its scan, upgrade,
 * about and parental pages, or the channel, EPG, audio and media lists. The overlay hide methods
 * act only when mPageID matches their own page, so every show and hide must keep it current.
 * Touches toggle the bar, horizontal flings change channel and vertical scrolls change volume.
 * While a channel plays, an ATSC rating check re-runs every two seconds and stops playback when
 * the current event is blocked.
 */
package com.Syvorix.hdapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareFacade;

import com.Syvorix.tvservice.DVBClient;
import com.Syvorix.tvservice.DVBEvent;
import com.Syvorix.tvservice.tvservice;
import com.Syvorix.util.AssetsUtil;
import com.Syvorix.util.TVDimension;
import com.Syvorix.util.UsbDRV;
import com.rensatia.dvbcodec.ui.VideoGLSurfaceView;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Also receives the rating dialog's password callback (onRatingPwdInput) and the channel
 * fragment's callbacks (onChannelSelected, onShowEPG).
 */
public class MainActivity extends Activity implements RatingDialog.RatingDialogListener, ChannelFragment.ChannelListListener{
	private static String TAG = "MainActivity";
	
	/**
	 * Broadcast action this activity registers in onResume. The receiver reads its "media_name"
	 * extra and passes it, with type 0, to the media fragment's dialog.
	 */
	public final static String ACTION_MEDIA_DELETE = "com.example.padtv.media.delete";
	
	/**
	 * Fling limits used by onFling, in touch pixels. The finger must travel more than 100 along X,
	 * drift less than 100 along Y, and move faster than 10 per second along X.
	 */
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MAX_OFF_PATH = 100;
	private static final int SWIPE_THRESHOLD_VELOCITY = 10;
	
	static {
        // Done in a static initializer, so the native library is loaded once, when the class is
        // first initialized, before any activity method runs.
        System.loadLibrary("DVBCodec");
    }
	
	private boolean m_bIsPlaying = false;
	
	public AssetsUtil mAssetsUtil;
	
	private Context mContext;
	
	/**
	 * Set by the record button. mRecordTime keeps the wall-clock start in milliseconds; the
	 * once-a-second timer measures elapsed time from it and the file name is stamped with it.
	 * Stopping resets it to 0.
	 */
	private boolean mIsRecord = false;
	private long mRecordTime = 0;
	
	private LayoutInflater mLayoutInflater = null;
	private GestureDetector mGestureDetector;
	
	private RelativeLayout mLayoutControlbar;
	private LinearLayout mLayoutLeftbar;
	private LinearLayout mLayoutRightbar;
	private LinearLayout mLayoutNoDevice;
	private LinearLayout mLayoutNoSignal;
	private LinearLayout mLayoutAudio;
	private ImageView mImageLoading;
	private ImageView mImageLoad;
	private AnimationDrawable mAnimationLoading;
	
	private RelativeLayout mLayoutGuide;
	
	private ImageView mImageEnergy;
	private ImageView mImageSignal;
	private ImageView mImageChannelLogo;
	private ImageView mImageFav;
	private ImageView mImageFM;
	private ImageView mImageRecord;
	
	private LinearLayout mLayoutSetting;
	private RelativeLayout mLayoutSettingContent;
	private RelativeLayout mLayoutSettingList;
	private ListView mListSetting;
	
	private TextView mTextChannelName;
	private TextView mTextFirstEPG;
	private TextView mTextSecondEPG;
	private TextView mTextTime;
	private TextView mTextRecord;
	
	private Button mBtnRecord;
	private Button mBtnAdjustPicture;
	private ImageView mBtnScreenMode;
	private ImageView mBtnAudio;
	private ImageView mBtnMedia;
	private ImageView mBtnEPG;
	private ImageView mBtnShare;
	private ImageView mBtnChannelList;
	private ImageView mBtnSetting;
	private Button mBtnAudioTrack0;
	private Button mBtnAudioTrack1;
	private Button mBtnAudioTrack2;
	private Button mBtnAudioTrack3;
	private Button mBtnGuide;
	
	private ImageView mImageAudioDiv1;
	private ImageView mImageAudioDiv2;
	private ImageView mImageAudioDiv3;
	
	private ArrayList<HashMap<String, Object>> mArraySetting;
	private SettingAdapter mAdapterSetting;
	
	private ScanFragment mScanFregment;
	private UpgradeFragment mUpgradeFregment;
	private ParentControlFragment mPGFregment;
	private AboutFragment mAboutFragment;
	
	VideoGLSurfaceView mVideoGLSurfaceView;
	
	private RelativeLayout mLayoutVolume;
	private ImageView mImageVolume;
	private TextView mTextVolume;
	
	SharedPreferences m_Last;
	
	/**
	 * Values stored in mPageID. PAGE_NULL means no overlay is shown and PAGE_BAR means only the
	 * control bar is shown; the back key, onDown and the hide methods all branch on them.
	 */
	private final int PAGE_SETTING = 1;
	private final int PAGE_SCAN = 2;
	private final int PAGE_SCAN_COUNTRIES = 3;
	private final int PAGE_SCAN_FREQS = 4;
	private final int PAGE_SCAN_START = 5;
	private final int PAGE_CHANNEL_LIST = 6;
	private final int PAGE_EPG = 7;
	private final int PAGE_BAR = 8;
	private final int PAGE_FAV_LIST = 9;
	private final int PAGE_MEDIA_LIST = 10;
	private final int PAGE_UPGRADE = 11;
	private final int PAGE_AUDIO_LIST = 12;
	private final int PAGE_ABOUT = 13;
	private final int PAGE_GUIDE = 14;
	private final int PAGE_PARENT_CONTROL = 15;
	private final int PAGE_NULL = 255;
	
	/**
	 * What codes posted to mUpdateUIHandler; handleMessage switches on these values.
	 */
	private final int MSG_UPDATE_ENERGY = 1;
	private final int MSG_HIDE_BAR = 2;
	private final int MSG_NEW_VERSION = 4;
	private final int MSG_UPDATE_ERROR = 5;
	private final int MSG_UPDATE_SCAN = 6;
	private final int MSG_NEW_CHANNEL = 7;
	private final int MSG_SCAN_FINISHED = 8;
	private final int MSG_EPG_UPDATED = 9;
	private final int MSG_SIGNAL_QUALITY = 10;
	private final int MSG_UPDATE_RECORD = 11;
	private final int MSG_NO_SIGNAL = 12;
	private final int MSG_UPDATE_MEDIA_LIST = 13;
	private final int MSG_HIDE_VOLUME = 14;
	
	private final int TOKEN_FULL_EPG = 1;
	private final int TOKEN_NOW_EPG = 2;
	private final int TOKEN_NEXT_EPG = 3;
	
	/**
	 * The same values are written to and read back from DVBClient.SetChannelScreenMode, so each
	 * channel remembers its mode. onSize treats a returned 0 as no stored mode.
	 */
	private final int SCREEN_MODE_4_3 = 1;
	private final int SCREEN_MODE_16_9 = 2;
	private final int SCREEN_MODE_16_10 = 3;
	private final int SCREEN_MODE_FULL_SCREEN = 4;
	
	private int mScreenMode = SCREEN_MODE_4_3;
	
	/**
	 * Preference file and keys. picture_size holds the picture-size toggle and first_run controls
	 * whether the guide is shown.
	 */
	private final String SHARE_FILE="config";
	private final String SHARE_COUNTRY="share_country";
	private final String SHARE_FREQ="share_freq";
	private final String SHARE_HARD_DECODE="share_hard_decode";
	private final String SHARE_FIRST_RUN="first_run";
	private final String SHARE_PARENT_CONTROL="parent_control";
	private final String SHARE_PICTURE_SIZE="picture_size";
	
	/**
	 * Starts at PAGE_NULL, so the first touch shows the bar. TIMEOUT is the auto-hide delay in
	 * milliseconds for both the bar and the volume box.
	 */
	private int mPageID = PAGE_NULL;
	private int TIMEOUT = 3000;
	
	/**
	 * mIsConnected becomes true only after open_device returns something other than 100. A USB
	 * detach clears it.
	 */
	public DVBClient mDVBClient = null;
	private boolean mIsConnected = false;
	/**
	 * Broadcast-standard codes. They are passed to AssetsUtil.initSettingList and compared with
	 * getdvbInfo() in checkProgramBlock, where only DVB_ATSC enables rating checks.
	 */
	private final int DVB_DVBS = 0;
	private final int DVB_ATSC = 1;
	private final int DVB_DVBT = 2;
	private final int DVB_DVBC = 3;
	private final int DVB_CLEAR_QAM = 4;
	
	/**
	 * Set by startPlay when the channel's Video_pid is 0. The no-signal handler reads it to bring
	 * the radio image back when the signal returns.
	 */
	private boolean mIsRaido = false;
	/**
	 * Set just before the share UI opens, so the onPause it causes keeps the tuner open and
	 * playing. onPause clears it again, so only that one pause is skipped.
	 */
	private boolean isPIP = false;
	
	/**
	 * Folder name under external storage where recordings are written.
	 */
	private final String PATH_MEDIA = "PADTV_HD_media";
	
	/**
	 * True while a USB permission request is outstanding. It stops onResume from asking twice and
	 * from connecting before the answer; the ACTION_USB_PERMISSION broadcast clears it.
	 */
	private boolean mIsShowPermission = false;
	private static final String ACTION_USB_PERMISSION = 
		    "com.android.example.USB_PERMISSION";
	
	/**
	 * Registered in onResume and unregistered in onPause, so none of these events arrive while the
	 * activity is paused.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				// Integer percentage, e.g. level 37 of scale 50 gives 74. The scale defaults to
				// 100 when the extra is absent.
				int per = level * 100 / scale;
				String strPercent = per + "%";
				Message msg = mUpdateUIHandler.obtainMessage(MSG_UPDATE_ENERGY);
				msg.obj = strPercent;
				msg.arg1 = per;
				mUpdateUIHandler.sendMessage(msg);
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
				Log.d(TAG, "ACTION_USB_DEVICE_DETACHED "+mIsConnected);
				// Device teardown runs only if a device was open. The no-device screen is shown
				// either way and all overlays are closed.
				if (mIsConnected) {
					mIsConnected = false;
					stopPlay();
					mDVBClient.close_device();
				} 
				hideAllViews();
				hideBar();
				mLayoutNoDevice.setVisibility(View.VISIBLE);
				mLayoutNoSignal.setVisibility(View.GONE);
				mImageFM.setVisibility(View.GONE);
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
				UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
				// Without permission nothing happens here; the permission broadcast path handles
				// connecting instead.
				boolean hasPermission = manager.hasPermission(device);
				Log.d(TAG, "ACTION_USB_DEVICE_ATTACHED hasPermission"+hasPermission);
				if (hasPermission) {
					Log.d(TAG, "ACTION_USB_DEVICE_ATTACHED "+mIsConnected);
					if (!mIsConnected) {
						int ret = mDVBClient.open_device();
						Log.d(TAG, "ACTION_USB_DEVICE_ATTACHED "+ret);
						// A return of 100 is treated as a failed open. The method leaves early, so
						// mIsConnected stays false and the no-device layout stays up.
						if (ret == 100) {
							return;
						}
						mIsConnected = true;
					} 
					mLayoutNoDevice.setVisibility(View.GONE);
					showBar();
				}
			} else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(intent.getAction())) {
				Log.d(TAG, "ACTION_USB_ACCESSORY_ATTACHED");
			} else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(intent.getAction())) {
				Log.d(TAG, "ACTION_USB_ACCESSORY_DETACHED");
			}  else if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
				Log.d(TAG, "ACTION_USB_PERMISSION");
				// Answer to the request made in onResume. On a grant this does the connect that
				// onResume skipped; DVBClient then calls onConnected, which opens the device.
				mIsShowPermission = false;
				boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				if (permission) {
					mDVBClient.connect();
					mDVBClient.setEventListener(mEventListener);
				}
				Log.d(TAG, "ACTION_USB_PERMISSION permission="+permission);
			} else if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				Log.d(TAG, "screen off");
			} else if(Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				Log.d(TAG, "screen on");
			} else if (ACTION_MEDIA_DELETE.equals(intent.getAction())) {
				Log.d(TAG, "ACTION_MEDIA_DELETE name="+intent.getStringExtra("media_name"));
				
				// The media fragment is declared in the layout and found by id; the bundle tells
				// its dialog which file is meant.
				Bundle bundle = new Bundle();
				bundle.putInt("type", 0);
				bundle.putString("media_name", intent.getStringExtra("media_name"));
		
				MediaFragment mMediaFragment = (MediaFragment)getFragmentManager().findFragmentById(R.id.fragment_media);
				
				mMediaFragment.showDialog(bundle);
			}
		}	
	};
	
	/**
	 * Runs on the looper of the thread that created the activity. Receiver, DVB listener and
	 * self-posted timers all reach the UI through here.
	 */
	Handler mUpdateUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(OnekeyShare.debug){
				Log.e("Share", "OnekeyShare--MainActivity msg.what:"+msg.what);
			}

			switch (msg.what) {
			case MSG_UPDATE_ENERGY:
				updateEnergyImage(msg.arg1);
				break;
			case MSG_HIDE_BAR:
				hideBar();
				break;
			case MSG_UPDATE_SCAN:
			{			
				// arg1 is the percent and obj the formatted frequency text built in onEvent.
				mScanFregment.UpdateScanProgress(msg.arg1, msg.obj.toString());
				break;
			}
			case MSG_NEW_CHANNEL:
			{			
				mScanFregment.UpdateScanChannelNum(mDVBClient.getChannelSize());
				break;
			}
			case MSG_SCAN_FINISHED:
				mScanFregment.ScanFinished();
				// Playback starts automatically on the first channel only when the scan found at
				// least one.
				if (mDVBClient.getChannelSize() > 0) {
					startPlay(0);
				}
				break;
			case MSG_SIGNAL_QUALITY:
				// Quality is polled only while the bar is showing; showBar posts this message each
				// time it runs.
				if (mPageID == PAGE_BAR) {
					int quality = mDVBClient.getQuality();
					Log.d(TAG, "MSG_SIGNAL_QUALITY="+quality);
					updateSignalImage(quality);
				}
				break;
			case MSG_UPDATE_RECORD:
			{
				// Elapsed milliseconds are formatted as a Date in mm:ss, so in a time zone with a
				// whole-hour offset 75000 ms shows 01:15. Minutes wrap after an hour.
				long record_time = System.currentTimeMillis() - mRecordTime;
				if (record_time >= 0) {
					Date date = new Date(record_time);
					SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
					String time = formatter.format(date);
					Log.d(TAG, "Record time is "+time);
					mTextRecord.setText(time);
				}
				
				// Re-posts itself every second until the record button's stop branch removes it.
				mUpdateUIHandler.sendEmptyMessageDelayed(MSG_UPDATE_RECORD, 1000);
				break;
			}
			case MSG_NO_SIGNAL:
			{
				// arg1 carries e.value from MSG_FOUND_SIGNAL: 0 shows no-signal, 1 hides it, 5
				// shows no-device, anything else is ignored. The visibility checks make repeated
				// identical reports no-ops, and nothing happens unless a device is connected.
				Log.d(TAG, "MSG_NO_SIGNAL "+msg.arg1);
				if (mIsConnected) {
					switch(msg.arg1) 
					{
					case 0:
						if (mLayoutNoSignal.getVisibility() == View.GONE) {
							mLayoutNoSignal.setVisibility(View.VISIBLE);
							mImageFM.setVisibility(View.GONE);
							hideLoadingView();
						}
						
						break;
					case 1:
						if (mLayoutNoSignal.getVisibility() == View.VISIBLE) {
							mLayoutNoSignal.setVisibility(View.GONE);
							
							// Radio channels have no picture, so the radio image comes back once
							// the signal returns.
							if (mIsRaido) {
								mImageFM.setVisibility(View.VISIBLE);
							} 
						}
						break;
					case 5:
						if (mLayoutNoDevice.getVisibility() == View.GONE) {
							mLayoutNoDevice.setVisibility(View.VISIBLE);
							hideLoadingView();
							hideAllViews();
						}
						break;
					default:
						break;
					}
				}
				
				break;
			}
			case MSG_HIDE_VOLUME:
				hideVolume();
				break;
			}
		}
	};
	
	/**
	 * Started one second after each startPlay and cancelled by stopPlay. It acts only when the
	 * blocked state changes from the last run. Blocking stops playback and asks for the rating
	 * password; unblocking restarts the current channel.
	 */
	private Runnable programBlockCheck = new Runnable() {
		
		@Override
		public void run() {
			boolean isBlock = checkProgramBlock();
			
			if (programBlocked != isBlock) {
				programBlocked = isBlock;
			
				if (programBlocked) {
					stopPlay();
					showRatingDialog();
				} else {
					startPlay(mDVBClient.getCurrentChannelIndex());
				}
			}
			
			// stopPlay inside run() removes pending posts, but this repost runs after it. The
			// check therefore keeps polling while blocked and can notice when the block lifts.
			checkBlockHandler.postDelayed(this, 2000);
		}
	};
	
	/**
	 * Result of the previous checkProgramBlock call, used to detect changes.
	 */
	private boolean programBlocked = false;
	private boolean isDayChanged = false;
	private Handler checkBlockHandler = new Handler();
	
	private RatingDialog ratingDialog;
	
	/**
	 * One listener for every button and the video view, dispatched by view id. The audio-track and
	 * guide buttons are null-checked because they are looked up only when their overlays first
	 * open.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == mBtnSetting.getId()) {
				hideBar();
				initSettingView();
			} else if (v.getId() == mBtnChannelList.getId()) {
				hideBar();
				initChannelList(PAGE_CHANNEL_LIST);
			} else if (v.getId() == mBtnEPG.getId()) {
				hideBar();
				initEPGList();
			} else if (v.getId() == mBtnScreenMode.getId()) {
				// Cycles 4:3, 16:9, 16:10, full screen, then back to 4:3. Each choice is stored
				// for the current channel through SetChannelScreenMode with 1 as the second
				// argument (onSize calls it with 0 and uses the return) and applied with
				// Resize_Video.
				int chIndex = mDVBClient.getCurrentChannelIndex();
				 switch (mScreenMode) {
					 case SCREEN_MODE_4_3:
						 mScreenMode = SCREEN_MODE_16_9;
						 mBtnScreenMode.setImageResource(R.drawable.btn_screen_16_9);
						 mDVBClient.SetChannelScreenMode(chIndex, 1, SCREEN_MODE_16_9);	
						 Resize_Video(16,9);
						 break;
					 case SCREEN_MODE_16_9:
						 mScreenMode = SCREEN_MODE_16_10;
						 mBtnScreenMode.setImageResource(R.drawable.btn_screen_16_10);
						 mDVBClient.SetChannelScreenMode(chIndex, 1, SCREEN_MODE_16_10);
						 Resize_Video(16,10);
						 break;
					 case SCREEN_MODE_16_10:
						 mScreenMode = SCREEN_MODE_FULL_SCREEN;
						 mBtnScreenMode.setImageResource(R.drawable.btn_screen_full);
						 mDVBClient.SetChannelScreenMode(chIndex, 1, SCREEN_MODE_FULL_SCREEN);
						 Resize_Video(0,0);
						 break;
					 case SCREEN_MODE_FULL_SCREEN:
						 mScreenMode = SCREEN_MODE_4_3;
						 mDVBClient.SetChannelScreenMode(chIndex, 1, SCREEN_MODE_4_3);
						 mBtnScreenMode.setImageResource(R.drawable.btn_screen_4_3);
						 Resize_Video(4,3);
						 break;
					 default:
						 break;
				 }
				 showBar();
			} else if(v.getId() == mBtnAdjustPicture.getId()) {
				Log.d(TAG,">>>>>>>>>>>>>>>>>>>>>>>>mBtnAdjustPicture>");
				SharedPreferences sp = getSharedPreferences(SHARE_FILE, MODE_PRIVATE);
				SharedPreferences.Editor editor;
				// Flips the stored picture_size flag and passes 1 or 0 to TestPictureSize.
				// onCreate reapplies the stored value on the next start.
				Boolean bsmall = sp.getBoolean(SHARE_PICTURE_SIZE, false);
				if(!bsmall) {
					mVideoGLSurfaceView.TestPictureSize(1);
					editor = sp.edit();
					editor.putBoolean(SHARE_PICTURE_SIZE, true);
					editor.commit();
					mBtnAdjustPicture.setBackgroundResource(R.drawable.btn_adjust_picture_small);
				}else {
					mVideoGLSurfaceView.TestPictureSize(0);
					editor = sp.edit();
					editor.putBoolean(SHARE_PICTURE_SIZE, false);
					editor.commit();
					mBtnAdjustPicture.setBackgroundResource(R.drawable.btn_adjust_picture);
				}
				// Hiding and reshowing the surface view in one step, as stopPlay and the radio
				// branch of startPlay also do, is how this code refreshes it after a change.
				mVideoGLSurfaceView.setVisibility(View.INVISIBLE);
				mVideoGLSurfaceView.setVisibility(View.VISIBLE);
			} else if(v.getId() == mBtnRecord.getId()) {
				 // Stopping clears the timer and label and calls stopRecord. Starting stamps the
				 // time, starts the one-second label timer, makes the media folder if needed and
				 // asks the client to record to "<channel>-yyyy-MM-dd-HHmmss.ts".
				 if (mIsRecord) {
					 mIsRecord = false;
					 mRecordTime = 0;
					 mBtnRecord.setBackgroundResource(R.drawable.btn_record_default);
					 mTextRecord.setText("");
					 mLayoutRecord.setVisibility(View.INVISIBLE);
					 mUpdateUIHandler.removeMessages(MSG_UPDATE_RECORD);
					 mDVBClient.stopRecord();
				 } else {
					 mIsRecord = true;
					 mRecordTime = System.currentTimeMillis();
					 mBtnRecord.setBackgroundResource(R.drawable.btn_record_active);
					 mLayoutRecord.setVisibility(View.VISIBLE);
					 mUpdateUIHandler.removeMessages(MSG_UPDATE_RECORD);
					 mUpdateUIHandler.sendEmptyMessageDelayed(MSG_UPDATE_RECORD, 1000);
					 
					 String path = Environment.getExternalStorageDirectory()+File.separator+PATH_MEDIA;
					 File file = new File(path);
					 // mkdir creates only the last folder level under external storage.
					 if (!file.exists()) {
						 file.mkdir();
					 }
					 Date date = new Date(mRecordTime);
					 String strDate = new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(date);
					 
					 mDVBClient.startRecord(Environment.getExternalStorageDirectory()+File.separator+PATH_MEDIA+File.separator+
							 				recordFileName(mDVBClient.getChannelName(mDVBClient.getCurrentChannelIndex()))+"-"+strDate+".ts");
				 }
			} else if (v.getId() == mBtnMedia.getId()) {
				hideBar();
				initMediaList();
			} else if (v.getId() == mBtnShare.getId()) {
				// The bar is hidden without animation before sharing. isPIP keeps the next onPause
				// from closing the tuner, and the share call gets the video view and whether it is
				// playing.
				directHideBar();
				isPIP = true;
				ShareFacade inShareFacade = ShareFacade.getInShareFacade();
				String imgePath = inShareFacade.getImageSavePath(MainActivity.this);
				inShareFacade.showShare(MainActivity.this, null, true, imgePath, mVideoGLSurfaceView,mVideoGLSurfaceViewIsPlaying);
			} else if (v.getId() == mBtnAudio.getId()) {
				initAudioList();
			} else if (mBtnAudioTrack0 != null && v.getId() == mBtnAudioTrack0.getId()) {
				// Each track button stops playback, selects track 0 to 3 on the client, restarts
				// the same channel so the track change takes effect, then closes the list and
				// shows the bar.
				stopPlay();
				mDVBClient.set_channel_audiolist(0);
				startPlay(mDVBClient.getCurrentChannelIndex());
				hideAudioList();
				showBar();
			} else if (mBtnAudioTrack1 != null && v.getId() == mBtnAudioTrack1.getId()) {
				stopPlay();
				mDVBClient.set_channel_audiolist(1);
				startPlay(mDVBClient.getCurrentChannelIndex());
				hideAudioList();
				showBar();
			} else if (mBtnAudioTrack2 != null && v.getId() == mBtnAudioTrack2.getId()) {
				stopPlay();
				mDVBClient.set_channel_audiolist(2);
				startPlay(mDVBClient.getCurrentChannelIndex());
				hideAudioList();
				showBar();
			} else if (mBtnAudioTrack3 != null && v.getId() == mBtnAudioTrack3.getId()) {
				stopPlay();
				mDVBClient.set_channel_audiolist(3);
				startPlay(mDVBClient.getCurrentChannelIndex());
				hideAudioList();
				showBar();
			} else if (mBtnGuide != null && v.getId() == mBtnGuide.getId()) {
				// The first-run guide button leads straight to the scan page. initSettingView must
				// run first because it looks up the container that initScanView fills.
				hideGuideView();
				initSettingView();
				initScanView();
			}
		}
	};
	
	/**
	 * String.valueOf turns a null name into "null". The platform separator and '/' become '_', so
	 * "News/24" yields "News_24" and the name cannot add folder levels.
	 */
	private String recordFileName(String channelName) {
		return String.valueOf(channelName).replace(File.separatorChar, '_').replace('/', '_');
	}
	
	/**
	 * Rows are identified by their visible text, not by position, so the matching string array
	 * must list the same entries the adapter shows.
	 */
	private AdapterView.OnItemClickListener mSettingClickListener = new AdapterView.OnItemClickListener () {
		private final int ITEM_SCAN = 0;
		private final int ITEM_PARENT_CONTROL = 1;
		private final int ITEM_UPGRADE = 2;
		private final int ITEM_ABOUT = 3;
		private final int ITEM_EXIT = 4;
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// ignore clicks while a scan is running
			if (PAGE_SCAN == mPageID) {
				if (mScanFregment.isStartScan()) {
					return;
				}
			}
			
			String[] settingNameList;
			UsbDRV usbdrv = new UsbDRV(mContext);
			
			// Product id 42625 selects the ATSC name array, the same test onResume uses to load
			// the ATSC settings list, so the position maps to the row the user sees.
			if(usbdrv.UsbDrv_GetProductId() == 42625) {
				settingNameList	 = mContext.getResources().getStringArray(R.array.setting_name_array_atsc);
			} else {
				settingNameList	 = mContext.getResources().getStringArray(R.array.setting_name_array);
			}
			String strItem = settingNameList[position];
			if (strItem.equals(mContext.getResources().getString(R.string.setting_item_scan))) {
				initScanView();
			} else if (strItem.equals(mContext.getResources().getString(R.string.setting_item_parentControl))) {
				initPGView();
			} else if (strItem.equals(mContext.getResources().getString(R.string.setting_item_upgrade))) {
				initUpgradeView();
			} else if (strItem.equals(mContext.getResources().getString(R.string.setting_item_about))) {
				initAboutView();
			} else if (strItem.equals(mContext.getResources().getString(R.string.setting_item_exit))) {
				hideAllViews();
				showBar();
			}
			
			// Highlights the tapped row, including the exit row.
			mAdapterSetting.setSelected(position);
			mAdapterSetting.notifyDataSetChanged();
		}
	};
	
	/**
	 * Called by DVBClient. Each event becomes a message for mUpdateUIHandler, so the UI is touched
	 * only from that handler.
	 */
	DVBClient.OnEventListener mEventListener = new DVBClient.OnEventListener() {

		@Override
		public void onEvent(DVBClient c, DVBEvent e) {
			switch (e.type) {
			case tvservice.MSG_SCAN_PROGRESS: { // scan progress: "freq;percent"
				// Example: "474000;37" posts 37 percent with 474000 in the text. Any percent above
				// 100 posts scan-finished instead.
				String[] strArray = e.msg.split(";");
				String strfreq = strArray[0];
				int percent = Integer.valueOf(strArray[1]);
				if(percent < 101) {
					Message msg = mUpdateUIHandler.obtainMessage(MSG_UPDATE_SCAN);
					msg.arg1 = percent;
					msg.obj = String.format(getString(R.string.start_scan_freq), strfreq);
					mUpdateUIHandler.sendMessage(msg);
				}else {
					mUpdateUIHandler.sendEmptyMessage(MSG_SCAN_FINISHED);
				}
				break;
			}
			case tvservice.MSG_FOUND_CHANNEL: // new channel found
			{		
				Message msg = mUpdateUIHandler.obtainMessage(MSG_NEW_CHANNEL);
				msg.arg1 = e.value;
				msg.obj = e.msg;
				mUpdateUIHandler.sendMessage(msg);
				break;
			}
			case tvservice.MSG_FOUND_SIGNAL: // signal / device status
			{
				Message msg = mUpdateUIHandler.obtainMessage(MSG_NO_SIGNAL);
				// e.value is the signal/device code that the MSG_NO_SIGNAL case switches on.
				msg.arg1 = e.value;
				mUpdateUIHandler.sendMessage(msg);
				break;
			}
			default:
				break;
			}

			
		}

		@Override
		public void onConnected(DVBClient c) {
			int ret = mDVBClient.open_device();
			mImageLoad.setVisibility(View.GONE);
			if (ret == 100) {
				hideLoadingView();
				mLayoutNoDevice.setVisibility(View.VISIBLE);
				hideBar();
			} else {
				mIsConnected = true;
				mLayoutNoDevice.setVisibility(View.GONE);
				
				if (!initGuideView()) {
					if (mDVBClient.getChannelSize() <= 0) {
						hideLoadingView();
						mLayoutNoSignal.setVisibility(View.VISIBLE);
					} else {
						int index = mDVBClient.getCurrentChannelIndex();

						startPlay(index);
						showBar();
					} 
				} 
			}
		}
		
	};

	/**
	 * logcat child process that writes the log file; onDestroy ends it.
	 */
	private Process mLogcat;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		String filePath=Environment.getExternalStorageDirectory()+"/logcat.txt";
		try {
			File logFile = new File(filePath);
			if(logFile.exists()) {
				logFile.delete();
			}
			Runtime.getRuntime().exec(new String[] { "logcat", "-c" });
			mLogcat = Runtime.getRuntime().exec(new String[] { "logcat", "-f", filePath });
		} catch (IOException e) {
			Toast.makeText(this, "!!Cannot write log", Toast.LENGTH_SHORT).show();
		}
		super.onCreate(savedInstanceState);
		mContext = this;
		Log.d(TAG,"onCreate");
		setContentView(R.layout.activity_main);
		// Keeps the screen on while the player is in front.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mImageLoading = (ImageView) findViewById(R.id.image_loading);
		
		mVideoGLSurfaceView = (VideoGLSurfaceView) findViewById(R.id.videoGLSurfaceViewID);
		// The video view gets both listeners: touches feed the gesture detector, and onSize
		// reports each new picture size and aspect.
		mVideoGLSurfaceView.setOnTouchListener(mTouchListener);
		mVideoGLSurfaceView.setOnClickListener(mClickListener);
		mVideoGLSurfaceView.setEventListener(mOnEventListener);
		mVideoGLSurfaceView.setLongClickable(true);
		
		mLayoutControlbar = (RelativeLayout)findViewById(R.id.control_bar);
		mLayoutLeftbar = (LinearLayout)findViewById(R.id.left_bar);
		mLayoutRightbar = (LinearLayout)findViewById(R.id.right_bar);
		mLayoutNoDevice = (LinearLayout)findViewById(R.id.layout_no_device);
		mLayoutNoSignal = (LinearLayout)findViewById(R.id.layout_no_signal);
		mImageLoad = (ImageView) findViewById(R.id.image_load);
		mImageFM = (ImageView)findViewById(R.id.image_radio);
		mTextChannelName = (TextView)findViewById(R.id.text_channelname);
		mTextFirstEPG = (TextView)findViewById(R.id.text_firstepg);
		mTextSecondEPG = (TextView)findViewById(R.id.text_secondepg);
		mTextTime = (TextView)findViewById(R.id.text_time);
		mImageChannelLogo = (ImageView) findViewById(R.id.image_channelImage);
		mImageFav = (ImageView)findViewById(R.id.image_favorite);
		mImageEnergy = (ImageView)findViewById(R.id.image_energy);
		mImageSignal = (ImageView)findViewById(R.id.image_signal);
		
		mBtnRecord = (Button)findViewById(R.id.button_record);
		mBtnRecord.setOnClickListener(mClickListener);
		mBtnEPG = (ImageView)findViewById(R.id.button_epg);
		mBtnEPG.setOnClickListener(mClickListener);
		mBtnChannelList = (ImageView) findViewById(R.id.button_channellist);
		mBtnChannelList.setOnClickListener(mClickListener);
		mBtnScreenMode = (ImageView) findViewById(R.id.button_screenmode);
		mBtnScreenMode.setOnClickListener(mClickListener);
		// Starts as 4:3 until onSize reports the real picture and picks or restores the channel's
		// mode.
		mScreenMode = SCREEN_MODE_4_3;
		mBtnScreenMode.setImageResource(R.drawable.btn_screen_4_3);
		
		mBtnAudio = (ImageView) findViewById(R.id.button_audio);
		mBtnAudio.setOnClickListener(mClickListener);
		
		mBtnMedia = (ImageView) findViewById(R.id.button_media);
		mBtnMedia.setOnClickListener(mClickListener);
		mBtnShare = (ImageView) findViewById(R.id.button_share);
		mBtnShare.setOnClickListener(mClickListener);
		
		mBtnSetting = (ImageView)findViewById(R.id.button_setting);
		mBtnSetting.setOnClickListener(mClickListener);
		
		mBtnAdjustPicture =(Button)findViewById(R.id.button_adjust_picture);
		mBtnAdjustPicture.setOnClickListener(mClickListener);
		
		mLayoutRecord = (LinearLayout)findViewById(R.id.layout_record);
		mImageRecord = (ImageView)findViewById(R.id.image_record);
		mTextRecord = (TextView)findViewById(R.id.text_record);
		
		mLayoutVolume = (RelativeLayout)findViewById(R.id.layout_volume);
		mImageVolume = (ImageView)findViewById(R.id.image_volume);
		mTextVolume = (TextView)findViewById(R.id.text_volume);
		
		mGestureDetector = new GestureDetector(this, mGestureListener);
		
		String strPath = getFilesDir().getAbsolutePath();
		Log.d(TAG,"path="+strPath);
		// AssetsUtil works in the app's private files folder. The DVB-T settings list loaded here
		// may be replaced by the ATSC one in onResume.
		mAssetsUtil = new AssetsUtil(this, strPath);
        	
		mAssetsUtil.initAssetsResource();
		mAssetsUtil.initCountryList();
		mAssetsUtil.initSettingList(DVB_DVBT);
		mAssetsUtil.initPGList();
        	
		// Only constructed here; connect() happens in onResume or after a USB permission grant.
		mDVBClient = new DVBClient(this);
          
		SharedPreferences sp = getSharedPreferences(SHARE_FILE, MODE_PRIVATE);
		// Reapplies the saved picture-size choice and its matching button image.
		Boolean bsmall = sp.getBoolean(SHARE_PICTURE_SIZE, false);
		if(!bsmall) {
			mVideoGLSurfaceView.TestPictureSize(0);
			mBtnAdjustPicture.setBackgroundResource(R.drawable.btn_adjust_picture);
		}else {
			mVideoGLSurfaceView.TestPictureSize(1);
			mBtnAdjustPicture.setBackgroundResource(R.drawable.btn_adjust_picture_small);
		}
            
		ShareSDK.initSDK(this);
	}
	

	@Override
	protected void onStart() {
		Log.d(TAG,"onStart");
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d(TAG,"onResume");
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
		intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
		intentFilter.addAction(ACTION_USB_PERMISSION);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(ACTION_MEDIA_DELETE);
		
		this.registerReceiver(mBroadcastReceiver, intentFilter);
		
		UsbDRV usbdrv = new UsbDRV(mContext);
		UsbDevice device = usbdrv.UsbDrv_getDevice();
		UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
		if (device != null) {
			boolean hasPermission = manager.hasPermission(device);
			if (!hasPermission && !mIsShowPermission) {
				mIsShowPermission = true;
				PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
				manager.requestPermission(device, pi);
			}
		}
		
		// Product id 42625 loads the ATSC settings list; any other id or no device loads DVB-T.
		if(usbdrv.UsbDrv_GetProductId() == 42625) {
			mAssetsUtil.initSettingList(DVB_ATSC);
		} else {
			mAssetsUtil.initSettingList(DVB_DVBT);
		}
		
		if (!mIsShowPermission) {
			mDVBClient.connect();
			mDVBClient.setEventListener(mEventListener);
		}
		
	}

	@Override
	protected void onPause() {
		Log.d(TAG,"onPause");
		super.onPause();
		unregisterReceiver(mBroadcastReceiver);
		hideAllViews();
		if (!isPIP) {
			stopPlay();
			mDVBClient.close_device();
			mDVBClient.disconnect();
		}
		isPIP = false;
	}
	
	@Override
	protected void onStop() {
		Log.d(TAG,"onStop");
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG,"onDestroy");
		super.onDestroy();
		if (mLogcat != null) {
			mLogcat.destroy();
		}
	}
	
	/**
	 * Marks the bar as the current page and slides in only the parts that are hidden. It refreshes
	 * the clock and the now/next EPG lines, restarts the 3 s auto-hide and asks for a
	 * signal-quality update.
	 */
	private void showBar() {
		mPageID = PAGE_BAR;
		if (mLayoutControlbar.getVisibility() == View.INVISIBLE) {
			mLayoutControlbar.setVisibility(View.VISIBLE);
			mLayoutControlbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_in));
		}
		
		if (mLayoutLeftbar.getVisibility() == View.INVISIBLE) {
			mLayoutLeftbar.setVisibility(View.VISIBLE);
			mLayoutLeftbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.left_in));
		}
		
		if (mLayoutRightbar.getVisibility() == View.INVISIBLE) {
			mLayoutRightbar.setVisibility(View.VISIBLE);
			mLayoutRightbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.right_in));
		}
		
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		String time = formatter.format(date);
		mTextTime.setText(time);
		
		showEPG();
		
		mUpdateUIHandler.removeMessages(MSG_HIDE_BAR);
		mUpdateUIHandler.sendEmptyMessageDelayed(MSG_HIDE_BAR, TIMEOUT);
		
		mUpdateUIHandler.sendEmptyMessage(MSG_SIGNAL_QUALITY);
	}
	
	/**
	 * Same as hideBar but without the slide-out animations. Used before sharing so the bars are
	 * gone at once.
	 */
	private void directHideBar() {
		mPageID = PAGE_NULL;
		mUpdateUIHandler.removeMessages(MSG_HIDE_BAR);
		
		if (mLayoutControlbar.getVisibility() == View.VISIBLE) {
			mLayoutControlbar.setVisibility(View.INVISIBLE);
		}
		
		if (mLayoutLeftbar.getVisibility() == View.VISIBLE) {
			mLayoutLeftbar.setVisibility(View.INVISIBLE);
		}
		
		if (mLayoutRightbar.getVisibility() == View.VISIBLE) {
			mLayoutRightbar.setVisibility(View.INVISIBLE);
		}
		
		if (mLayoutAudio != null) {
			mLayoutAudio.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Clears the page to PAGE_NULL, cancels the pending auto-hide, slides out visible bars and
	 * closes the audio list if it was ever created.
	 */
	private void hideBar() {
		if(OnekeyShare.debug){
			Log.e(TAG,"MainActivity hideBar");
		}
		
		mPageID = PAGE_NULL;
		mUpdateUIHandler.removeMessages(MSG_HIDE_BAR);
		
		if (mLayoutControlbar.getVisibility() == View.VISIBLE) {
			mLayoutControlbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.bottom_out));
			mLayoutControlbar.setVisibility(View.INVISIBLE);
		}
		
		if (mLayoutLeftbar.getVisibility() == View.VISIBLE) {
			mLayoutLeftbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.left_out));
			mLayoutLeftbar.setVisibility(View.INVISIBLE);
		}
		
		if (mLayoutRightbar.getVisibility() == View.VISIBLE) {
			mLayoutRightbar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.right_out));
			mLayoutRightbar.setVisibility(View.INVISIBLE);
		}
		
		if (mLayoutAudio != null) {
			mLayoutAudio.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Icon level: value equal to max gives 3, at least max/2 (integer) gives 2, above 0 gives 1,
	 * and 0 gives 0. For 7 of 15, max/2 is 7, so the icon is level 2 and the text reads 46%. The
	 * box hides itself after TIMEOUT.
	 */
	private void showVolume(int value, int max) {
		if (mLayoutVolume.getVisibility() == View.GONE) {
			mLayoutVolume.setVisibility(View.VISIBLE);
		}
		
		if (value == max) {
			mImageVolume.setBackgroundResource(R.drawable.image_volume_3);
		} else if (value >= max/2) {
			mImageVolume.setBackgroundResource(R.drawable.image_volume_2);
		} else if (value > 0) {
			mImageVolume.setBackgroundResource(R.drawable.image_volume_1);
		} else if (value == 0){
			mImageVolume.setBackgroundResource(R.drawable.image_volume_0);
		}
		
		mTextVolume.setText(value*100/max+"%");
		
		mUpdateUIHandler.removeMessages(MSG_HIDE_VOLUME);
		mUpdateUIHandler.sendEmptyMessageDelayed(MSG_HIDE_VOLUME, TIMEOUT);
	}
	
	private void hideVolume() {
		mUpdateUIHandler.removeMessages(MSG_HIDE_VOLUME);
		if (mLayoutVolume.getVisibility() == View.VISIBLE) {
			mLayoutVolume.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Views are looked up again on every open. The list gets weight 2 in its parent. The adapter
	 * is rebuilt from AssetsUtil's current list, which onResume loads for DVB-T or ATSC.
	 */
	private void initSettingView() {
		mPageID = PAGE_SETTING;
		
		mLayoutSetting = (LinearLayout)findViewById(R.id.layout_setting);
		mLayoutSettingContent = (RelativeLayout)findViewById(R.id.layout_setting_content);
		mLayoutSettingList = (RelativeLayout)findViewById(R.id.layout_setting_list);
		mListSetting = (ListView)findViewById(R.id.list_setting);
		
		mLayoutSetting.setOnTouchListener(mTouchListener);
		mLayoutSettingContent.setOnTouchListener(mTouchListener);
		
		mLayoutSettingList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT, 2));
		mLayoutSetting.setVisibility(View.VISIBLE);
		mLayoutSettingList.startAnimation(AnimationUtils.loadAnimation(this, R.anim.right_in));
		
		mListSetting.setOnItemClickListener(mSettingClickListener);
		mArraySetting = mAssetsUtil.getSettingList();
		mAdapterSetting = new SettingAdapter(this, mArraySetting, R.layout.setting_item,
	            new String[]{"setting_icon","setting_name"}, new int[]{R.id.image_setting,R.id.text_setting});
		mListSetting.setAdapter(mAdapterSetting);
		mAdapterSetting.setMode(0);
		mAdapterSetting.notifyDataSetChanged();
	}
	
	/**
	 * Acts only on the bare setting page. The scan, upgrade, about and parental hide methods close
	 * the panel themselves.
	 */
	private void hideSettingView() {
		if (mPageID == PAGE_SETTING) {
			mLayoutSettingContent.removeAllViews();
			mLayoutSettingContent.setVisibility(View.INVISIBLE);
			mLayoutSetting.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Depends on initSettingView having set mLayoutSettingContent. A fresh ScanFragment is added
	 * on each open, after the container is cleared.
	 */
	private void initScanView() {
		mPageID = PAGE_SCAN;
		mLayoutSettingContent.setVisibility(View.VISIBLE);
		mLayoutSettingContent.removeAllViews();
		
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		mScanFregment = new ScanFragment();
		transaction.add(R.id.layout_setting_content, mScanFregment, "Scan");
		transaction.commit();
	}
	
	/**
	 * Removes the fragment added by initScanView and closes the whole setting panel.
	 */
	private void hideScanView() {
		if (mPageID == PAGE_SCAN) {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.remove(mScanFregment);
			transaction.commit();
		    
			mLayoutSettingContent.removeAllViews();
			mLayoutSettingContent.setVisibility(View.INVISIBLE);
			mLayoutSetting.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The channel fragment is declared in the layout. The page id passed in records channel list
	 * versus favorites; hideChannelList accepts both.
	 */
	private void initChannelList(int pageID) {
		mPageID = pageID;
		
		ChannelFragment chFragment = (ChannelFragment)getFragmentManager().findFragmentById(R.id.fragment_channel);
		chFragment.showChannelFragment();
	}
	
	private void hideChannelList() {
		if (mPageID == PAGE_CHANNEL_LIST || mPageID == PAGE_FAV_LIST) {
			ChannelFragment chFragment = (ChannelFragment)getFragmentManager().findFragmentById(R.id.fragment_channel);
			chFragment.hideChannelFragment();
		}
	}
	
	/**
	 * Opens only when the current channel reports an "aud_langArray". Buttons and dividers are
	 * shown for 1 to 4 tracks. For an empty array or more than 4 the panel appears with no
	 * buttons, since those lengths match no case.
	 */
	private void initAudioList() {
		Bundle bundle = mDVBClient.get_channel_info(mDVBClient.getCurrentChannelIndex());
		
		String[] audioArray = bundle.getStringArray("aud_langArray");
		
		if (audioArray != null) {
			mPageID = PAGE_AUDIO_LIST;
		
			mLayoutAudio = (LinearLayout)findViewById(R.id.layout_audio);
			mLayoutAudio.setOnTouchListener(mTouchListener);
			
			mBtnAudioTrack0 = (Button)findViewById(R.id.button_audio_track0);
			mBtnAudioTrack0.setOnClickListener(mClickListener);
			mBtnAudioTrack1 = (Button)findViewById(R.id.button_audio_track1);
			mBtnAudioTrack1.setOnClickListener(mClickListener);
			mBtnAudioTrack2 = (Button)findViewById(R.id.button_audio_track2);
			mBtnAudioTrack2.setOnClickListener(mClickListener);
			mBtnAudioTrack3 = (Button)findViewById(R.id.button_audio_track3);
			mBtnAudioTrack3.setOnClickListener(mClickListener);
			
			mImageAudioDiv1 = (ImageView)findViewById(R.id.image_audio_div1);
			mImageAudioDiv2 = (ImageView)findViewById(R.id.image_audio_div2);
			mImageAudioDiv3 = (ImageView)findViewById(R.id.image_audio_div3);
					
			switch (audioArray.length) {
				case 1:
					mBtnAudioTrack0.setText(audioArray[0]);
					mBtnAudioTrack0.setVisibility(View.VISIBLE);
					break;
				case 2:
					mBtnAudioTrack0.setText(audioArray[0]);
					mBtnAudioTrack1.setText(audioArray[1]);
					
					mBtnAudioTrack0.setVisibility(View.VISIBLE);
					mBtnAudioTrack1.setVisibility(View.VISIBLE);
					mImageAudioDiv1.setVisibility(View.VISIBLE);
					break;
				case 3:
					mBtnAudioTrack0.setText(audioArray[0]);
					mBtnAudioTrack1.setText(audioArray[1]);
					mBtnAudioTrack2.setText(audioArray[2]);
					
					mBtnAudioTrack0.setVisibility(View.VISIBLE);
					mBtnAudioTrack1.setVisibility(View.VISIBLE);
					mBtnAudioTrack2.setVisibility(View.VISIBLE);
					mImageAudioDiv1.setVisibility(View.VISIBLE);
					mImageAudioDiv2.setVisibility(View.VISIBLE);
					break;
				case 4:
					mBtnAudioTrack0.setText(audioArray[0]);
					mBtnAudioTrack1.setText(audioArray[1]);
					mBtnAudioTrack2.setText(audioArray[2]);
					mBtnAudioTrack3.setText(audioArray[3]);
					
					mBtnAudioTrack0.setVisibility(View.VISIBLE);
					mBtnAudioTrack1.setVisibility(View.VISIBLE);
					mBtnAudioTrack2.setVisibility(View.VISIBLE);
					mBtnAudioTrack3.setVisibility(View.VISIBLE);
					mImageAudioDiv1.setVisibility(View.VISIBLE);
					mImageAudioDiv2.setVisibility(View.VISIBLE);
					mImageAudioDiv3.setVisibility(View.VISIBLE);
					break;
			}
			
			mLayoutAudio.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Resets every button and divider to GONE so the next open shows only what that channel needs.
	 */
	private void hideAudioList() {
		if (mPageID == PAGE_AUDIO_LIST) {
			mBtnAudioTrack0.setVisibility(View.GONE);
			mBtnAudioTrack1.setVisibility(View.GONE);
			mBtnAudioTrack2.setVisibility(View.GONE);
			mBtnAudioTrack3.setVisibility(View.GONE);
			mImageAudioDiv1.setVisibility(View.GONE);
			mImageAudioDiv2.setVisibility(View.GONE);
			mImageAudioDiv3.setVisibility(View.GONE);
			
			mLayoutAudio.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The EPG fragment is also declared in the layout and only shown or hidden here.
	 */
	private void initEPGList() {
		mPageID = PAGE_EPG;
	
		EpgFragment epgFragment = (EpgFragment)getFragmentManager().findFragmentById(R.id.fragment_epg);
		epgFragment.showEpgFragment();
	}
	
	private void hideEPGList() {
		if (mPageID == PAGE_EPG) {
			EpgFragment epgFragment = (EpgFragment)getFragmentManager().findFragmentById(R.id.fragment_epg);
			epgFragment.hideEpgFragment();
		}
	}
	
	private void initMediaList(){
		mPageID = PAGE_MEDIA_LIST;
		
		MediaFragment mediaFragment = (MediaFragment)getFragmentManager().findFragmentById(R.id.fragment_media);
		mediaFragment.showMediaFragment();
	}

	private void hideMediaList() {
		if (mPageID == PAGE_MEDIA_LIST) {
			MediaFragment mediaFragment = (MediaFragment)getFragmentManager().findFragmentById(R.id.fragment_media);
			mediaFragment.hideMediaFragment();
		}
	}
	
	/**
	 * Same pattern as initScanView: it needs the setting panel and adds a fresh fragment into its
	 * content area.
	 */
	private void initUpgradeView() {
		mPageID = PAGE_UPGRADE;
		mLayoutSettingContent.setVisibility(View.VISIBLE);
		mLayoutSettingContent.removeAllViews();
		
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		mUpgradeFregment = new UpgradeFragment();
		transaction.add(R.id.layout_setting_content, mUpgradeFregment, "Upgrade");
		transaction.commit();
	}
	
	private void hideUpgradeView() {
		if (mPageID == PAGE_UPGRADE) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.remove(mUpgradeFregment);
			transaction.commit();
			
			mLayoutSettingContent.removeAllViews();
			mLayoutSettingContent.setVisibility(View.INVISIBLE);
			mLayoutSetting.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same fragment-in-setting-panel pattern as scan and upgrade.
	 */
	private void initAboutView() {
		mPageID = PAGE_ABOUT;
		mLayoutSettingContent.setVisibility(View.VISIBLE);
		mLayoutSettingContent.removeAllViews();
		
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		mAboutFragment = new AboutFragment();
		transaction.add(R.id.layout_setting_content, mAboutFragment, "About");
		transaction.commit();
	}
	
	private void hideAboutView() {
		if (mPageID == PAGE_ABOUT) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.remove(mAboutFragment);
			transaction.commit();
			
			mLayoutSettingContent.removeAllViews();
			mLayoutSettingContent.setVisibility(View.INVISIBLE);
			mLayoutSetting.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Opens the parental-control page inside the setting panel, as the scan and about pages do.
	 */
	private void initPGView() {
		mPageID = PAGE_PARENT_CONTROL;
		mLayoutSettingContent.setVisibility(View.VISIBLE);
		mLayoutSettingContent.removeAllViews();
		
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		mPGFregment = new ParentControlFragment();
		transaction.add(R.id.layout_setting_content, mPGFregment, "ParentControl");
		transaction.commit();
	}
	
	private void hidePGView() {
		if (mPageID == PAGE_PARENT_CONTROL) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.remove(mPGFregment);
			transaction.commit();
			
			mLayoutSettingContent.removeAllViews();
			mLayoutSettingContent.setVisibility(View.INVISIBLE);
			mLayoutSetting.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Returns true only on the very first run. The flag is written false immediately, so the guide
	 * appears once. onConnected skips auto-play when it returns true.
	 */
	private boolean initGuideView() {
		Log.d(TAG, "initGuideView");
		SharedPreferences sp = getSharedPreferences(SHARE_FILE, MODE_PRIVATE);
		boolean ret = false;
		
		Boolean isFirst = sp.getBoolean(SHARE_FIRST_RUN, true);
		if (isFirst) {
			ret = true;
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(SHARE_FIRST_RUN, false);
			editor.commit();
			
			mLayoutGuide = (RelativeLayout)findViewById(R.id.layout_guide);
			mBtnGuide = (Button) findViewById(R.id.button_guide);
			
			mBtnGuide.setOnClickListener(mClickListener);
			mLayoutGuide.setVisibility(View.VISIBLE);
		}
		
		return ret;
	}
	
	private void hideGuideView() {
		Log.d(TAG, "hideGuideView mPageID="+mPageID);
		if (mLayoutGuide != null) {
			mLayoutGuide.setVisibility(View.GONE);
		}
	}
	
	

	/**
	 * Maps a percentage to an icon, e.g. 80 gives energy_75 and 3 gives energy_00. A value of 0 or
	 * less leaves the previous icon in place.
	 */
	private void updateEnergyImage(int per) {
		if (per == 100) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_100);
		} else if (per >= 85) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_85);
		} else if (per >= 75) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_75);
		} else if (per >= 50) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_50);
		} else if (per >= 25) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_25);
		} else if (per >= 15) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_15);
		} else if (per >= 5) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_05);
		} else if (per > 0) {
			mImageEnergy.setBackgroundResource(R.drawable.energy_00);
		}
		
	}
	
	/**
	 * Five 20-point bands plus a full-strength icon at exactly 100. A negative quality leaves the
	 * previous icon in place.
	 */
	private void updateSignalImage(int quality) {
		if (quality == 100) {
			mImageSignal.setBackgroundResource(R.drawable.signal_05);
		} else if (quality >= 80) {
			mImageSignal.setBackgroundResource(R.drawable.signal_04);
		} else if (quality >= 60) {
			mImageSignal.setBackgroundResource(R.drawable.signal_03);
		} else if (quality >= 40) {
			mImageSignal.setBackgroundResource(R.drawable.signal_02);
		} else if (quality >= 20) {
			mImageSignal.setBackgroundResource(R.drawable.signal_01);
		} else if (quality >= 0) {
			mImageSignal.setBackgroundResource(R.drawable.signal_00);
		}
	}
	
	/**
	 * Wraps around the list. With 10 channels, -1 from index 0 gives 9, and +1 from 9 gives 0.
	 * With no channels nothing happens.
	 */
	private void changeChannel(int direction) {
		int index;
		int size = mDVBClient.getChannelSize();
		if (size != 0) {
			index = mDVBClient.getCurrentChannelIndex();
			index += direction;
			if (index < 0) {
				index = size-1;
			} else if (index >= size) {
				index = 0;
			}
			
			stopPlay();
			startPlay(index);
		}
		
	}
	
	/**
	 * rate is the scroll's Y distance since the last event, cast to int; positive means the finger
	 * moved up. Only even absolute values change anything, so each qualifying event moves the
	 * volume one step, clamped to 0..max.
	 */
	private void adjustVolume(int rate) {
		AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		int mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int mMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		
		int remainder = Math.abs(rate) % 2;
		if (remainder == 0) {
			if (rate > 0) mVolume++;
			else mVolume--;
			
			if (mVolume < 0) mVolume = 0;
			else if (mVolume > mMax) mVolume = mMax;
			
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume, 0);
			showVolume(mVolume, mMax);
		}
	}
	
	/**
	 * The flag is flipped before it is applied, so the first call passes false (unmute).
	 */
	private boolean isMute = true;
	private void muteVolume() {
		AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		
		if (isMute) {
			isMute = false;
		} else {
			isMute = true;
		}
		
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, isMute);
	}
	
	/**
	 * The dialog cannot be dismissed by touching outside it. Yes finishes the activity; no just
	 * closes the dialog.
	 */
	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.dialog_text))
		       .setCancelable(false)
		       .setPositiveButton(getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                MainActivity.this.finish();
		           }
		       })
		       .setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		
		alert.show();
	}
	
	/**
	 * Uses the current channel's ServiceId and ts_id with the tuner's UTC time to fill the now and
	 * next lines. With no channels the lines are left as they were.
	 */
	private void showEPG() {
		if (mDVBClient.getChannelSize() > 0) {
			int index = mDVBClient.getCurrentChannelIndex();
			Bundle bundle = mDVBClient.get_channel_info(index);
			int db_id = bundle.getInt("ServiceId");
			int i_ts_id = bundle.getInt("ts_id");
			int time = mDVBClient.epg_get_utc_time();
			get_epg_now(db_id, i_ts_id, time);
			get_epg_next(db_id,i_ts_id, time);
			
		}
	}
	
	/**
	 * Finds the event whose start/end range contains the time. "limit 1" is appended into the sort
	 * clause, so only the earliest match comes back. The line is cleared when nothing matches or
	 * the query returns null.
	 */
	private void get_epg_now(int db_id, int i_ts_id, int time) {
		String cur_event_info = "";
		Cursor cur = getContentResolver().query(
				DVBClient.TABLE_EVENT, null,
				"db_srv_id=" + db_id +" and db_ts_id="+i_ts_id+" and start<=" + time + " and end>="
						+ time + "", null, "start limit 1");
		if (cur == null) {			
			mTextFirstEPG.setText(cur_event_info);
			return;
		}
		
		int db_cnt = cur.getCount();
		if (db_cnt != 0) {
			if (cur.moveToFirst()) {
				int numColumn = cur.getColumnIndex("start");
				int evt_start = cur.getInt(numColumn);
				numColumn = cur.getColumnIndex("end");
				int evt_end = cur.getInt(numColumn);
				numColumn = cur.getColumnIndex("name");
				String evt_name = cur.getString(numColumn);
				if (evt_name != null) {
					cur_event_info = 
							refresh_event_time(evt_start, evt_end)+" " +evt_name;
				}
			}		
		} else {
			Log.d(TAG, "######cur is cur.getCount() == 0 ");
		}
		cur.close();
		mTextFirstEPG.setText(cur_event_info);
	}
	
	/**
	 * Takes the earliest event that starts after the given time. The text is cleared when no such
	 * event exists.
	 */
	private void get_epg_next(int db_id, int i_ts_id, int time) {
		String next_event_info = "";
		Cursor cur = getContentResolver().query(
				DVBClient.TABLE_EVENT, null,
				"db_srv_id=" + db_id +" and db_ts_id="+i_ts_id+" and start >" + time + "", null, "start ASC");
		if (cur == null) {
			mTextSecondEPG.setText(next_event_info);
			return;
		}
		
		int db_cnt = cur.getCount();
		if (db_cnt != 0) {
			if (cur.moveToFirst()) {
				int numColumn = cur.getColumnIndex("start");
				int evt_start = cur.getInt(numColumn);
				numColumn = cur.getColumnIndex("end");
				int evt_end = cur.getInt(numColumn);
				numColumn = cur.getColumnIndex("name");
				String evt_name = cur.getString(numColumn);
				if (evt_name != null) {
					next_event_info = 
							refresh_event_time(evt_start, evt_end)+" " +evt_name;
				}
			}		
		} else {
			Log.d(TAG, "######cur is cur.getCount() == 0 ");
		}
		cur.close();
		mTextSecondEPG.setText(next_event_info);
	}
	/**
	 * EPG times are seconds. The 1000L keeps the product in long; int arithmetic would overflow
	 * for times above about 2 147 483 seconds.
	 */
	private Date formate_event_time(int time) {
		Date epg_date = new Date(time*1000L);
		return epg_date;
	}
	
	/**
	 * Formats both ends in the default time zone as "HH:mm--HH:mm".
	 */
	private String refresh_event_time(int start,int end) {
		Date start_date = formate_event_time(start);
		Date end_date = formate_event_time(end);
		SimpleDateFormat sdf    =    new    SimpleDateFormat("HH:mm"); 
		String S_start = sdf.format(start_date);
		String S_end = sdf.format(end_date);
		return S_start + "--" + S_end;
	}
	
	private void showLoadingView() {
		Log.d(TAG, "showLoadingView......");
		mImageLoading.setVisibility(View.VISIBLE);
		Animation loadingAnim  = AnimationUtils.loadAnimation(MainActivity.this, R.anim.loading);
        LinearInterpolator lin = new LinearInterpolator();  
        loadingAnim.setInterpolator(lin);
		mImageLoading.startAnimation(loadingAnim );
	}

	private void hideLoadingView() {
		mImageLoading.clearAnimation();
		mImageLoading.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Order matters. The video view is hidden while loading and the probe is set. ChangeChannel(1)
	 * returns a pipe write descriptor that is handed to the client before its startPlay. The
	 * channel name, logo, favorite mark and radio/video state are then updated, and the rating
	 * check is scheduled for one second later.
	 */
	private void startPlay(int index) {
		showLoadingView();
		mVideoGLSurfaceView.setVisibility(View.INVISIBLE);
		
		mDVBClient .setProbe(index);
		int fdPipeWrite = VideoGLSurfaceView.ChangeChannel(1, mVideoGLSurfaceView);
		mDVBClient.createPipe(fdPipeWrite);
		mDVBClient.startPlay(index);
		mVideoGLSurfaceViewIsPlaying = true;
		
		mTextChannelName.setText(mDVBClient.getChannelName(index));
		// -1 from setChannelLogo means no logo matched, so the default image is used.
		int resource = setChannelLogo(mDVBClient.getChannelName(index));
		if (resource == -1) {
			mImageChannelLogo.setBackgroundResource(R.drawable.image_channel);
		} else {
			mImageChannelLogo.setBackgroundResource(resource);
		}
		
		int fav = mDVBClient.getChannelfavor(mDVBClient.getCurrentChannelIndex());
		if (fav == 0) {
			mImageFav.setVisibility(View.INVISIBLE);
		} else {
			mImageFav.setVisibility(View.VISIBLE);
		}
		
		
		
		// A Video_pid of 0 marks a radio channel. The radio image is shown and the spinner cleared
		// here; for video channels onSize clears it when a picture size arrives.
		if (mDVBClient.get_channel_info(index).getInt("Video_pid") == 0) {
			mIsRaido = true;
			mImageFM.setVisibility(View.VISIBLE);
			mVideoGLSurfaceView.setVisibility(View.INVISIBLE);
			mVideoGLSurfaceView.setVisibility(View.VISIBLE);
			hideLoadingView();
		} else {
			mIsRaido = false;
			mImageFM.setVisibility(View.GONE);
			mLayoutNoSignal.setVisibility(View.GONE);
			mVideoGLSurfaceView.setVisibility(View.VISIBLE);
		}
		
		
		
		showEPG();
		
		checkBlockHandler.postDelayed(programBlockCheck, 1000);
	}
	
	/**
	 * Passed to the share call so it knows whether a picture is on screen.
	 */
	private boolean mVideoGLSurfaceViewIsPlaying = false;

	/**
	 * Stops the decoder side with ChangeChannel(0), then the client, and cancels pending rating
	 * checks. Callers that switch channels call this before startPlay.
	 */
	public void stopPlay() {
		hideLoadingView();
		VideoGLSurfaceView.ChangeChannel(0, mVideoGLSurfaceView);
		mDVBClient.stopPlay();
		mVideoGLSurfaceViewIsPlaying = false;
		
		checkBlockHandler.removeCallbacks(programBlockCheck);
		
		mVideoGLSurfaceView.setVisibility(View.INVISIBLE);
		mVideoGLSurfaceView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Calls every overlay hide. Each one checks mPageID, so only the overlay matching the current
	 * page actually closes.
	 */
	private void hideAllViews() {
		hideVolume();
		hideChannelList();
		hideEPGList();
		hideAudioList();
		hideMediaList();
		
		hideScanView();
		hideUpgradeView();
		hideAboutView();
		hidePGView();

		
		hideSettingView();
	}
	
	/**
	 * Called with the picture size and aspect numerator/denominator. A mode stored for the channel
	 * wins; a returned 0 means none is stored. Cross-multiplying avoids floats: 16/9 gives 16*9 ==
	 * 9*16, so 16:9 is chosen, and 32/18 matches too. Ratios that match none fall back to full
	 * screen.
	 */
	private VideoGLSurfaceView.OnSizeEventListener mOnEventListener = new VideoGLSurfaceView.OnSizeEventListener() {
		public void onSize(int w, int h, int nPicNum, int nPicDen)
		{
			Log.d(TAG,">>>>>>>>>>>>>>>> onSize:"+w+","+h+",num"+nPicNum+",nPicDen"+nPicDen);
			hideLoadingView();
			int mode = 0;
			int chIndex = mDVBClient.getCurrentChannelIndex();
			mode = mDVBClient.SetChannelScreenMode(chIndex, 0,mode);
			if(mode == 0) {
				// no stored mode: pick one from the picture aspect ratio
				if (nPicNum * 10 == nPicDen * 16) {
					mScreenMode = SCREEN_MODE_16_10;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_16_10);
					Resize_Video(16,10);
				}else if (nPicNum * 9 == nPicDen * 16) {
					mScreenMode = SCREEN_MODE_16_9;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_16_9);
					Resize_Video(16,9);
				} else if (nPicNum *3 == nPicDen * 4) {
					mScreenMode = SCREEN_MODE_4_3;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_4_3);
					Resize_Video(4,3);
				} else {
					mScreenMode = SCREEN_MODE_FULL_SCREEN;
					mBtnScreenMode.setImageResource(R.drawable.btn_screen_full);
					Resize_Video(0,0);
				}
			}else if(mode == SCREEN_MODE_16_10) {
				mScreenMode = SCREEN_MODE_16_10;
				mBtnScreenMode.setImageResource(R.drawable.btn_screen_16_10);
				Resize_Video(16,10);
			}else if (mode == SCREEN_MODE_16_9) {
				mScreenMode = SCREEN_MODE_16_9;
				mBtnScreenMode.setImageResource(R.drawable.btn_screen_16_9);
				Resize_Video(16,9);
			}else if(mode == SCREEN_MODE_4_3) {
				mScreenMode = SCREEN_MODE_4_3;
				mBtnScreenMode.setImageResource(R.drawable.btn_screen_4_3);
				Resize_Video(4,3);
			}else {
				mScreenMode = SCREEN_MODE_FULL_SCREEN;
				mBtnScreenMode.setImageResource(R.drawable.btn_screen_full);
				Resize_Video(0,0);
			}
		}
	};

	/**
	 * Touches do nothing while the no-device screen is up. An open channel, EPG, audio or media
	 * overlay closes on touch and the bar returns. On the setting content only the scan country
	 * and frequency lists close, unless a scan is running. On the video view the touch goes to the
	 * gesture detector.
	 */
	private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = true;
			Log.d(TAG, "action="+event.getAction());
			Log.d(TAG, "id="+v.getId()+","+mVideoGLSurfaceView.getId());
			if (mLayoutNoDevice.getVisibility() == View.VISIBLE) {
				return handled;
			}
			
			if(mPageID == PAGE_CHANNEL_LIST){
				hideChannelList();
				showBar();
				return handled;
			}else if(mPageID == PAGE_EPG){
				hideEPGList();
				showBar();
				return handled;
			}else if(mLayoutAudio != null && mLayoutAudio.getId() == v.getId()) {
				hideAudioList();
				showBar();
				return handled;
			} else if (mPageID == PAGE_MEDIA_LIST) {
				hideMediaList();
				showBar();
				return handled;
			}else if (mLayoutSettingContent != null && mLayoutSettingContent.getId() == v.getId()) {
				if (mPageID == PAGE_SCAN) {
					if (mScanFregment != null && mScanFregment.isStartScan()) {
						return handled;
					}
				} else {
					if (mScanFregment != null) {
						mScanFregment.hideCountryList();
						mScanFregment.hideFreqList();
					}
				}
				return handled;
			} else if (mLayoutSetting != null && mLayoutSetting.getId() == v.getId()) {
				if (mPageID == PAGE_SETTING) {
					hideSettingView();
					showBar();
				}
				return handled;
			} else if(mVideoGLSurfaceView.getId() == v.getId()) {
				// ACTION_UP schedules the auto-hide; any other action cancels it, so the bar stays
				// while a finger is down.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					mUpdateUIHandler.sendEmptyMessageDelayed(MSG_HIDE_BAR, TIMEOUT);
				} else {
					mUpdateUIHandler.removeMessages(MSG_HIDE_BAR);
				}
				
				handled = mGestureDetector.onTouchEvent(event);
				
				return handled;
			}
			
			return false;
		}
	};
	
	/**
	 * isX records whether the current drag is horizontal (channel change) or vertical (volume).
	 * isDirection is only reset to false, so the direction is re-judged on each scroll event.
	 */
	private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {
		private boolean isDirection = false;
		private boolean isX = false;
		
		@Override
		public boolean onDown(MotionEvent e) {
			// A tap toggles between no overlay and the bar. From any other page it closes the
			// lists and settings and shows the bar.
			switch (mPageID) {
			case PAGE_BAR:
				hideBar();
				break;
			case PAGE_NULL:
				showBar();
				break;
			default:
				hideChannelList();
				hideEPGList();
				hideAudioList();
				hideMediaList();
				hideSettingView();
				
				showBar();
				
				break;
			}
			
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// Changes channel only when the last scroll was judged horizontal. A leftward fling
			// goes to the previous channel and a rightward one to the next. Returns false in every
			// case.
			isDirection = false;
			
			if (isX) {
				if (e1 == null || e2 == null) return false;
				
				Log.d(TAG,"Y ="+Math.abs(e1.getY() - e2.getY()));
				if (Math.abs(e1.getY() - e2.getY()) < SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
					if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE) {
						Log.d(TAG, "onFling left");
						changeChannel(-1);
					} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE) {
						Log.d(TAG, "onFling right");
						changeChannel(1);
					}
				}
			}

			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Log.d(TAG,"onLongPress");
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			
			// Float division: a zero distanceY gives infinity and counts as horizontal. If both
			// distances are zero the result is NaN, neither test passes, and the previous
			// direction stays.
			if (!isDirection){
				if (Math.abs(distanceX) / Math.abs(distanceY) >= 1)
					isX = true;
				else if (Math.abs(distanceY) > 5)
					isX = false;
				}
			
			if (!isX) {
				adjustVolume((int)distanceY);
			}
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			Log.d(TAG,"onShowPress");
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.d(TAG,"onShowPress");
			return false;
		}
		
	};
	/**
	 * The dialog reports a correct password through onRatingPwdInput.
	 */
	private void showRatingDialog() {
		ratingDialog = new RatingDialog();
		ratingDialog.show(getFragmentManager(), "rating dialog");
	}
	
	/**
	 * Runs only when the tuner reports ATSC. It reads the rrt_ratings text of the event airing now
	 * on the current channel, e.g. "1 2 3,4 5 6". Each comma-separated entry needs three integers;
	 * shorter entries become null. It returns true as soon as TVDimension.isBlocked accepts any
	 * entry, and false when there is no event or no rating.
	 */
	private boolean checkProgramBlock() {
		String rrtRatings = null;
		int ret = mDVBClient.getdvbInfo();
		if (ret == DVB_ATSC) {
			int index = mDVBClient.getCurrentChannelIndex();
			Bundle bundle = mDVBClient.get_channel_info(index);
			int db_id = bundle.getInt("ServiceId");
			int i_ts_id = bundle.getInt("ts_id");
			int time = mDVBClient.epg_get_utc_time();
			Cursor cur = getContentResolver().query(
					DVBClient.TABLE_EVENT, null,
					"db_srv_id=" + db_id +" and db_ts_id="+i_ts_id+" and start<=" + time + " and end>="
							+ time + "", null, "start limit 1");
			if (cur == null) {			
				return false;
			}
			
			int db_cnt = cur.getCount();
			if (db_cnt != 0) {
				if (cur.moveToFirst()) {
					// Keeps the last row's rating. The query's limit 1 makes that the single
					// matching event.
					do {
						int numColumn = cur.getColumnIndex("rrt_ratings");
						rrtRatings = cur.getString(numColumn);
					} while (cur.moveToNext() && !isDayChanged);
				}		
			} else {
				Log.d(TAG, "EPG getCount() == 0 ");
				cur.close();
				return false;
			}
			cur.close();
		} else {
			return false;
		}
		
		if (rrtRatings == null) { // the current event carries no rating
			return false;
		}
		String[] ratings = rrtRatings.split(",");
		if (ratings != null && ratings.length > 0) {
			TVDimension.VChipRating[] vchipRatings = new TVDimension.VChipRating[ratings.length];
			TVDimension dimension = new TVDimension();
			int i = 0;
			for (i = 0; i < ratings.length; i++) {
				String[] rating = ratings[i].split(" ");
				if (rating.length >= 3) {
					// Integer.parseInt throws on a non-numeric part, which ends the check with an
					// exception.
					vchipRatings[i] = dimension.new VChipRating(Integer.parseInt(rating[0]), Integer.parseInt(rating[1]), Integer.parseInt(rating[2]));
				} else {
					vchipRatings[i] = null;
				}
			}
			
			for (i = 0; vchipRatings != null && i < vchipRatings.length; i++) {
				if (TVDimension.isBlocked(this, vchipRatings[i])) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (OnekeyShare.debug) {
				Log.e("Share","OnekeyShare--MainActivity KeyEvent.KEYCODE_BACK:"+mPageID);
			}
			if (mPageID == PAGE_NULL) {
				showExitDialog();
			} else if (mPageID == PAGE_BAR) {
				hideBar();
			} else if (mPageID == PAGE_SCAN && mScanFregment.isStartScan()) {
				mDVBClient.stopSeachChannel();
				mScanFregment.hideStartFreq();
			} else {
				hideAllViews();
				showBar();
			}
		} else {
			handled = false;
		}
		
		return handled;
	}
		
	/**
	 * Recording indicator, shown while mIsRecord is true.
	 */
	private LinearLayout mLayoutRecord;

	@Override
	public void onRatingPwdInput() {
		ratingDialog.dismiss();
		startPlay(mDVBClient.getCurrentChannelIndex());
		checkBlockHandler.removeCallbacks(programBlockCheck);
	}

	@Override
	public void onChannelSelected(int index) {
		stopPlay();
		startPlay(index);
	}
	/**
	 * The name is lowercased with spaces removed ("News 24" becomes "news24") and matched against
	 * channel_name_array. The same index in channel_id_array gives the drawable. The last match
	 * wins, and -1 means no match.
	 */
	private int setChannelLogo(String channelName) {
		int resource = -1;
		String[] channelNameArray = getResources().getStringArray(R.array.channel_name_array);
		String name = channelName.toLowerCase().replaceAll(" ", "");
		Log.d(TAG,"channelName.toLowerCase().trim()="+name);
		for (int i = 0; i < channelNameArray.length; i++) {
			if (name.equals(channelNameArray[i])) {
				Log.d(TAG,name+","+channelNameArray[i]);
				TypedArray typedArray = getResources().obtainTypedArray(R.array.channel_id_array);
				resource = typedArray.getResourceId(i, -1);
				typedArray.recycle();
			}
		}
		return resource;
	}
	
	@Override
	public void onShowEPG() {
		initEPGList();
	}

	/**
	 * Fits a den:num box (width:height) inside the root layout and centers it. On a 1280x800
	 * screen, 16:9 is limited by width: 1280x720. 4:3 is limited by height: 800*4/3 = 1066, giving
	 * 1066x800. A zero in either part fills the screen.
	 */
	private void Resize_Video(int den,int num){
		int h,w;
		RelativeLayout main_view= (RelativeLayout) findViewById(R.id.id_Fulscreen);
		 int screen_w = main_view.getWidth();
		 int screen_h = main_view.getHeight();
		 if (den != 0 && num != 0) {
			 if (screen_w * num > screen_h *den) {
				h = screen_h;
				w = screen_h * den / num;
			 }else {
				w = screen_w;
				h = screen_w * num / den;
			 }
		 }else {
			h = screen_h;
			w = screen_w;
		 }
		 RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mVideoGLSurfaceView.getLayoutParams();
		 params.height = h;
		 params.width = w;
		 params.addRule(RelativeLayout.CENTER_IN_PARENT);
		 mVideoGLSurfaceView.setLayoutParams(params);
		 return ;
	}
}
