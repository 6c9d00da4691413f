/*
 * Runs an Android bound service that puts a native digital-TV engine (PadTVJni) behind an AIDL
 * binder interface. onCreate builds one player whose overridden callbacks turn native
 * notifications into DVBEvent objects and broadcast them to every registered remote client, or,
 * for EIT data, write programme events into the provider's event table. Almost every binder method
 * forwards its arguments to the player and returns its int result unchanged. onCreate opens the
 * database before any bind, so open_device can hand its native handle to the engine. syncDatabase
 * copies event rows into the filedb schema.
 */
package com.Syvorix.tvservice;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.Syvorix.util.UsbDRV;

public class tvservice extends Service {
    private String TAG = "DVBService";
    /**
     * Created once in onCreate; every binder call forwards to this instance, so binder methods
     * rely on onCreate having run before onBind.
     */
    private PadTVJni player = null;
    /**
     * Set in onCreate and used by the EIT callback to reach the content resolver.
     */
    public Context mcontext = null;
    /**
     * Static, so a second open_device call replaces the driver held from the first.
     */
    private static UsbDRV mUsbdrv = null;
    public static final int MSG_SCAN_PROGRESS = 2;
    public static final int MSG_FOUND_CHANNEL = 3;
    public static final int MSG_FOUND_SIGNAL = 4;
    /**
     * syncTable uses only this Uri's path, "/evt_table", so its authority does not affect that
     * comparison.
     */
    public static final Uri TABLE_EVENT = Uri.parse("content://com.amlogic.dvb.DVBDataProvider/evt_table");

    /**
     * Holds the remote clients that sendEvent broadcasts to; it drops clients whose process has
     * died.
     */
    final RemoteCallbackList<ItvserviceCallback> mCallbacks = new RemoteCallbackList<ItvserviceCallback>();

    public final int AOT_CI_READY=1;
    public final int AOT_APPLICATION_INFO_ENQ = 10453024;
    public final int AOT_APPLICATION_INFO = 10453025;
    public final int AOT_MENU_LAST = 10455049;
    public final int AOT_CA_INFO = 10453041;



    private final Itvservice.Stub mBinder = new Itvservice.Stub() {

        // A null callback is ignored rather than registered.
        public void registerCallback(ItvserviceCallback cb) {
            if (cb != null) {
                mCallbacks.register(cb);
            }
        }

        public void unregisterCallback(ItvserviceCallback cb) {
            if (cb != null) {
                mCallbacks.unregister(cb);
            }
        }


        // Must run after onCreate: it needs the database opened there to obtain its native handle.
        // The engine receives the app's private files directory, that handle and a fresh USB
        // driver bound to this service.
        public int open_device(){
        	mUsbdrv = new UsbDRV(tvservice.this);
            String strPath = getFilesDir().getAbsolutePath();
            Log.d(TAG, "open_device path="+strPath);
			int hdb = DVBDataProvider.getDatabase().getNativeHandle();
            return player.open_device(strPath,hdb,mUsbdrv);
        }

        public int setProbe(int currentIndex){
            int ret = player.setProbe(currentIndex);
            return ret;
        }

	    public int close_device(){
            return player.close_device();
        }

	    public int createPipe(int fPip){
            return player.CreatePipe(fPip);
        }

	    public int getCountrylist(){
	        return player.getCountrylist();
	    }

	    public int startPlay(int index){
            return player.startPlay(index);
        }

	    public int stopPlay(){
            return player.stopPlay();
        }

	    public int startRecord(String fileName){
            return player.startRecord(fileName);
        }

	    public int stopRecord(){
            return player.stopRecord();
        }

		public int setchannelUp(){
            int ret = player.setchannelUp();
            return ret;
        }

	    public int setchannelDown(){
            int ret = player.setchannelDown();
            return ret;
        }

	    public int setCountryIndex(int index){
            int ret = player.setCountryIndex(index);
            return ret;
        }

		public int getCountryIndex(){
            int ret = player.getCountryIndex();
            return ret;
        }

	    public int getQuality(){
            int ret = player.getQuality();
            return ret;
        }

	    public int getStrength(){
            int ret = player.getStrength();
            return ret;
        }

	    public void setCurrentChannelIndex(int index){
            player.setCurrentChannelIndex(index);
        }

	    public int getCurrentChannelIndex(){
            int ret = player.getCurrentChannelIndex();
            return ret;
        }

		public String getChannelName(int Index) {
			String name = player.getChannelName(Index);
		 	return name;
		}

		public int getChannelSize() {
			int ret = player.getChannelSize();
			return ret;
		}

		public int getChannelfavor(int Index) {
		 	int ret = player.getChannelfavor(Index);
		 	return ret;
		}

		public int setChannelfavor(int index, int b_favor) {
			int ret = player.setChannelfavor(index, b_favor);
			return ret;
		}

		public int setBackChannel(){
			int ret = player.setBackChannel();
			return ret;
		}


	    public int getTransponderlist(int sat){
            int ret = player.getTransponderlist(sat);
            return ret;
        }

	    public int getdvbInfo(){
            int ret = player.getdvbInfo();
            return ret;
        }

		// Returns only the native status; scan results arrive later as broadcast events (progress
		// type 2, channel type 3, signal type 4).
		public int startSearchChannel() {
			int ret = player.startSearchChannel();
			return ret;
		}

		public int stopSeachChannel() {
			int ret = player.stopSeachChannel();
			return ret;
		}

		public int addTransponder(int freq, int srate, int pol) {
			int ret = player.addTransponder(freq,srate,pol);
			return ret;
		}

		public int setTransponder(int nIndex, int freq, int srate, int pol) {
			int ret = player.setTransponder(nIndex, freq,srate,pol);
			return ret;
		}

		public int removeTransponder(int nIndex) {
			int ret = player.removeTransponder(nIndex);
			return ret;
		}
		
	    public int setAspectRatio(int mode){
            int ret = player.setAspectRatio(mode);
            return ret;
        }

	    public int getAspectRatio(){
            int ret = player.getAspectRatio();
            return ret;
        }

		// Timeshift calls return the native status at once; readiness and position updates come
		// back asynchronously through onTimeShiftingReady and onUpdateTimeShiftingTime.
		public int startTimeShifting(int totalTime, String fileName) {
			int ret = player.startTimeShifting(totalTime, fileName);
			return ret;
		}

	    public int stopTimeShifting(){
            return player.stopTimeShifting();
        }

	    public int playTimeshift(){
			return player.playTimeshift();
		}

		public int pauseTimeshift() {
            return player.pauseTimeshift();
        }

	    public int resumeTimeshift(){
			return player.resumeTimeshift();
		}

	    public int fastForwardTimeshift(int speed){
			return player.fastForwardTimeshift(speed);
		}

		public int fastBackwardTimeshift(int speed) {
            return player.fastBackwardTimeshift(speed);
        }

		public int seekTimeshift(int pos, int start) {
            return player.seekTimeshift(pos, start);
        }

		public int getPmtPid(int Index) {
			int ret = player.getPmtPid(Index);
			return ret;
		}

		public int getDev_no() {
			int ret = player.getDev_no();
			return ret;
		}

		public int set_scan_mode(int i_scan_mode) {
			int ret = player.set_scan_mode(i_scan_mode);
			return ret;
		}

		public int get_scan_mode() {
			int ret = player.get_scan_mode();
			return ret;
		}

		public int scan_transponder(int freq, int endFreq, int srate, int modulation) {
			int ret = player.scan_transponder(freq, endFreq, srate, modulation);
			return ret;
		}

		public int get_channel_audiolist(int index) {
			int ret = player.get_channel_audiolist(index);
			return ret;
		}

		public int set_channel_audiolist(int index) {
			int ret = player.set_channel_audiolist(index);
			return ret;
		}

		public int get_channel_subtitlelist(int index) {
			int ret = player.get_channel_subtitlelist(index);
			return ret;
		}

		public int set_channel_subtitlelist(int index) {
			int ret = player.set_channel_subtitlelist(index);
			return ret;
		}

		public int get_channel_serviceId(int index) {
			int ret = player.get_channel_serviceId(index);
			return ret;
		}

		public int epg_get_utc_time() {
			return player.get_utc_time();
		}


		public int get_quality() {
			return player.get_quality();
		}

	
		public int SetDVBMode(int isSet,int mode){
            return player.SetDVBMode(isSet, mode);
        }

	    public int SetChannelScreenMode(int index,int isSet,int screen_mode){
            return player.SetChannelScreenMode(index, isSet, screen_mode);
        }
		// Returns 0 and holds no lock, so pairing it with EpgQueryUnLock gives callers no mutual
		// exclusion.
		public int EpgQueryLock() {
			return 0;
		}

		public int EpgQueryUnLock() {
			return 0;
		}

		// Delegates to syncTable, which acts only when the path matches the event table's.
		public void syncDatabase(String table_path, int db_id) {
			syncTable(table_path, db_id);
		}
		
		// Flattens the native ChannelInfo into a Bundle for transport over the binder. If the
		// player returns null, the caller gets an empty Bundle rather than null, so clients must
		// check for missing keys.
		public Bundle get_channel_info(int index){
			Bundle bundle=new Bundle(); 
			ChannelInfo info= player.genia_get_channel_info(index);
			if(info!=null){
			bundle.putInt("ts_id", info.ts_id);
			bundle.putInt("lcn", info.lcn);
			bundle.putInt("network_id", info.network_id);
		 	bundle.putInt("PmtId", info.PmtId);
			bundle.putInt("ServiceId", info.ServiceId);
			bundle.putInt("Video_pid", info.Video_pid);
			bundle.putInt("Audio_pid", info.Audio_pid);
			bundle.putInt("Video_Type", info.Video_Type);
			bundle.putInt("Audio_Type", info.Audio_Type);
			bundle.putInt("sub_pid", info.sub_pid);
			bundle.putInt("composition_page_id", info.composition_page_id);
			bundle.putInt("ancillary_page_id", info.ancillary_page_id);
			bundle.putIntArray("aud_pidArray", info.aud_pidArray);
			bundle.putIntArray("aud_typeArray", info.aud_typeArray);
			bundle.putStringArray("aud_langArray", info.aud_langArray);
			}
			return bundle;
		 }	

    };

    @Override
    public void onCreate() {

        super.onCreate();
        mcontext = this;
        if (player == null) {
            // Anonymous subclass; its overrides run when the native engine calls back, and most of
            // them end in sendEvent.
            player = new PadTVJni() {
                @Override
                public void onCountryMessage(String strcountry, int index) {

                }

                // Packs the scan state as type 2 with the frequency index as value; for mode
                // "auto" at progress 40 the message is "auto;40".
                @Override
                public void UpdateScanProgress(int i32_freqIndex, int i32_Progress,
                        String scan_mode) {
                    Log.d(TAG, "updateprogress" + scan_mode);
                    DVBEvent evt = new DVBEvent();
                    evt.type = MSG_SCAN_PROGRESS;
                    evt.value = i32_freqIndex;
                    evt.msg = scan_mode + ";"+ i32_Progress;
                    sendEvent(evt);
                }

                @Override
                public void onFoundDVBEit(int i_msg_id, int i_ts_id, int i_network_id,
                        int i_service_id, int evt_id, int start_time, int end_time,
                        String str_evt_name, String str_ext_text, String text_tittle) {
					// This local Uri shadows the static TABLE_EVENT, so the query and inserts
					// below use this authority.
					Uri TABLE_EVENT = Uri.parse("content://com.Syvorix.tvservice.DVBDataProvider/evt_table");
					// The selection is built from the four ids; the sort string "start limit 1"
					// also appends a LIMIT, so at most one row is fetched just to test existence.
					Cursor cur = mcontext.getContentResolver().query(TABLE_EVENT,null,"db_ts_id="+i_ts_id+" and network_id="+i_network_id+" and db_srv_id="+i_service_id+" and event_id="+evt_id,null,"start limit 1");
					if(cur!=null)
					{
						// An event already stored for the same ts, network, service and event id
						// is skipped, which keeps repeated EIT sections from inserting duplicates.
						if(cur.getCount()>0)
						{
							cur.close();
							return;
						}
						cur.close();
					}
					// Only message ids 10 and 12 store anything; other ids return after the
					// lookup. Id 10 stores the extended text as descr and the title text as
					// ext_descr.
					if(i_msg_id==10)
					{
	                    ContentValues cv = new ContentValues();
	                    cv.put("db_ts_id", i_ts_id);
	                    cv.put("network_id", i_network_id);
	                    cv.put("db_srv_id", i_service_id);
	                    cv.put("event_id", evt_id);	
	                    cv.put("name", str_evt_name);
	                    cv.put("start", start_time);
	                    cv.put("end", end_time);
	                    cv.put("descr", str_ext_text);
	                    cv.put("ext_descr", text_tittle);
	                    mcontext.getContentResolver().insert(TABLE_EVENT, cv);
	                }
					else if(i_msg_id==12)//rating info
					{
	                    ContentValues cv = new ContentValues();
	                    cv.put("db_ts_id", i_ts_id);
	                    cv.put("network_id", i_network_id);
	                    cv.put("db_srv_id", i_service_id);
	                    cv.put("event_id", evt_id);	
	                    cv.put("name", str_evt_name);
	                    cv.put("start", start_time);
	                    cv.put("end", end_time);
	                    cv.put("rrt_ratings",str_ext_text);
	                    mcontext.getContentResolver().insert(TABLE_EVENT, cv);
					}
                }

                @Override
                public void onFoundChannel(int i_tp_idx, String name) {
					Log.d(TAG, "onFoundChannel" + name);
                    DVBEvent evt = new DVBEvent();
                    // Value carries the transponder index and msg the channel name.
                    evt.type = MSG_FOUND_CHANNEL;
                    evt.value = i_tp_idx;
                    evt.msg = name;
                    sendEvent(evt);
                }

                @Override
                public void onFoundSignal(int i_signal_Level) {
                    Log.d(TAG, "onFoundSignal " + i_signal_Level);
                    DVBEvent evt = new DVBEvent();
                    evt.type = MSG_FOUND_SIGNAL;
                    // Only the signal level is sent; msg stays unset.
                    evt.value = i_signal_Level;
                    sendEvent(evt);
                }

				/**
				 * DTV Timeshift Callback function
				 */
				public void onTimeShiftingReady() {
					Log.d(TAG, "onTimeShiftingReady");
					DVBEvent evt = new DVBEvent();
					evt.type = DVBEvent.EVENT_TSHIFT_READY;
					sendEvent(evt);
				}

				/**
				 * DTV Timeshift Callback function
				 */
				
				public void onUpdateTimeShiftingTime(int currentTime, int timeShiftDuration) {
					Log.d(TAG, "onUpdateTimeShiftingTime: " + currentTime + ";" + timeShiftDuration);
					DVBEvent evt = new DVBEvent();
					// Type 5 carries the current time as value and the duration as a decimal
					// string, e.g. 30 and 600 give value 30, msg "600".
					evt.type = 5;
					evt.value = currentTime;
					evt.msg = Integer.toString(timeShiftDuration);
					sendEvent(evt);
				}
				public void Get_Transponder_List(int i_current_index,int i32_freq, int i32_symbol_rate, int i32_mod){
					DVBEvent evt = new DVBEvent();
					// Type 0x10 (16) sends one transponder per event; freq 11700, symbol rate
					// 27500, modulation 2 give msg "11700;27500;2".
					evt.type = 0x10;
					evt.value = i_current_index;
					evt.msg = i32_freq+";"+i32_symbol_rate+";"+i32_mod;
					sendEvent(evt);
				}
				public void OnLanguageCallBack(int iCurIndex,int lengh,String strLang,String strPid){
					DVBEvent evt = new DVBEvent();
					// Type 0x11 (17) joins language and pid with a dash, e.g. "eng" and "101" give
					// "eng-101".
					evt.type = 0x11;
					evt.value = iCurIndex;
					evt.msg = strLang+"-"+strPid;
					sendEvent(evt);
				}
            };
        }
        // Opened after the player exists and before any client can bind, since open_device and
        // syncTable depend on this database.
        DVBDataProvider.openDatabase(this);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Closes the shared database; the player is not closed here, so clients are expected to
        // call close_device themselves.
        DVBDataProvider.closeDatabase();
    }

    // /////////////////////////////////////
    // Handle broadcast
    private void sendEvent(DVBEvent evt) {
        // Broadcast to all clients the new value.
        final int N = mCallbacks.beginBroadcast();
        Log.d(TAG, "Broadcast to clients:" + N);
        for (int i = 0; i < N; i++) {
            try {
                // Runs on whichever thread the native callback came in on, and blocks for each
                // client unless the AIDL method is oneway.
                mCallbacks.getBroadcastItem(i).onEvt(evt);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        mCallbacks.finishBroadcast();
    }

    // ///////////////////////////////
    // Service
    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder instance, so all of them share the one player.
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onReBind");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnBind");
        // Returning false means Android will not call onRebind for later binds; onBind is used
        // instead.
        return false;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(TAG, "onStart");
    }


    private void syncTable(String table_path, int db_id) {
        Log.d(TAG,"sync table " + table_path + ", db_id " + db_id);
        String table_name = null;
        // Only the event table path is handled; any other path leaves table_name null and nothing
        // runs.
        if (table_path.equals(TABLE_EVENT.getPath())) {
            table_name = "evt_table";
		    // A negative db_id replaces all of filedb.evt_table with rows whose sub_flag is
		    // non-zero. Otherwise only rows with that db_id are deleted and then copied again,
		    // e.g. db_id 3 refreshes just that set of rows.
		    if (db_id<0) {
                DVBDataProvider.getDatabase().getWritableDatabase().execSQL("delete from filedb."+table_name);
                if (table_name.equals("evt_table")) {
                    DVBDataProvider.getDatabase().getWritableDatabase().execSQL("insert into filedb.evt_table select * from evt_table where sub_flag!=0");
                }
            } else {
                // The delete before the insert keeps the copy from doubling rows that were already
                // in filedb. Both statements concatenate db_id straight into the SQL text.
                DVBDataProvider.getDatabase().getWritableDatabase().execSQL("delete from filedb."+table_name+" where db_id="+db_id);
                DVBDataProvider.getDatabase().getWritableDatabase().execSQL("insert into filedb.evt_table select * from evt_table where db_id="+db_id);
            }
            Log.d(TAG,"Sync table done!");
        }

    }


}
