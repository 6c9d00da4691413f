/*
 * Wraps a bound remote TV service so callers use plain int-returning methods instead of handling
 * binder exceptions. connect binds to a fixed component; when the binding completes, mConnection
 * stores the service proxy, registers mCallback for events and then tells the listener through
 * onConnected. Until then, and after disconnect or a service crash, mService is null, so the
 * forwarding methods silently return their default (0, an empty name or a null bundle) instead of
 * reaching the service. Service events arrive on mCallback and go to the listener if one is set,
 * otherwise to this class's own onEvent. Channel favorites do not go through the service: they
 * read and write a content provider table keyed by service id.
 */
package com.Syvorix.tvservice;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class DVBClient {
 public static final String TAG = "DVBClient";
 /**
  * Provider URIs; TABLE_CHANNEL is queried and updated directly by the favorite methods, and
  * either URI can be passed to syncDatabase, which forwards only its path.
  */
 public static final Uri TABLE_EVENT = Uri.parse("content://com.Syvorix.tvservice.DVBDataProvider/evt_table");
 public static final Uri TABLE_CHANNEL = Uri.parse("content://com.Syvorix.tvservice.DVBDataProvider/srv_table");
 
 /**
  * onEvent is called for each service event; onConnected is called once the binding completes,
  * after callback registration has been attempted.
  */
 public interface OnEventListener {
  void onEvent(DVBClient player, DVBEvent evt);
  void onConnected(DVBClient player);
 }
 
 private static DVBClient client = null;
 private Context mCtx = null; 
 /**
  * Proxy to the remote service, non-null only between onServiceConnected and either disconnect or
  * onServiceDisconnected; each forwarding method checks it before calling.
  */
 private Itvservice mService = null;
 /**
  * True once bindService has accepted the request, which can be well before mService is set;
  * disconnect uses it to decide whether unbindService must be called.
  */
 private boolean mIsBound = false;
 
 /**
  * When null, events fall through to onEvent below, so overriding onEvent is the other way to
  * receive them.
  */
 protected OnEventListener mOnEventListener; 
 
 /**
  * Only stores the context; nothing is bound and no call reaches the service until connect has
  * been called and the binding has completed.
  */
 public DVBClient(Context ctx) {
  mCtx = ctx;  
  mIsBound = false;
 }
 
 /**
  * Can be set before or after connect, but onConnected fires only if a listener is already set
  * when the binding completes.
  */
 public void setEventListener(OnEventListener l) {
  mOnEventListener = l;
  Log.d(TAG, "setEventListener:" + mOnEventListener);
 }
 
 /**
  * Fallback used only when no listener is set; this version just logs the event, so events are
  * otherwise dropped.
  */
 public void onEvent(DVBEvent event) {
  Log.d(TAG, "onEvent");
 }

 /**
  * Returns 0 when bindService accepted the request and -1 otherwise; a 0 result does not mean the
  * service is usable yet, since calls stay no-ops until onServiceConnected sets mService.
  * BIND_AUTO_CREATE starts the service if it is not already running.
  */
 public int connect(){
  Log.d(TAG, "#DVBClient connect");
  Intent intent = new Intent();  
  ComponentName hcomponet =new ComponentName("com.Syvorix.hdapp","com.Syvorix.tvservice.tvservice");
  intent.setComponent(hcomponet);
  boolean ret = mCtx.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
  if(ret){
   mIsBound = true;
  }
  return (ret)? 0 : -1;
 }
 
 /**
  * Calling this again after unbinding is a no-op, because mIsBound is already false. The callback
  * is unregistered first, so the service sends no more events to this client.
  */
 public int disconnect(){
  // Prevents calling unbindService for a connection that was never bound, which that method
  // rejects with an exception.
  if(mIsBound){
   Log.d(TAG, "disconnect");
   if(mService != null){
    try {
     mService.unregisterCallback(mCallback);
    } catch (RemoteException e) {}
    mService = null;
   }
   mCtx.unbindService(mConnection);
   mIsBound = false;
  }  
  return 0;
 }
 
 /**
  * Pattern shared by the forwarding methods below: return the service's result, or 0 when unbound
  * or when the remote call throws, so a failure cannot be told apart from a genuine 0.
  */
 public int open_device(){
  int ret = 0;
  if(mService != null){
   try {
    ret = mService.open_device();
   } catch (RemoteException e) {}
  }  
  return ret;
 }
 
 public int close_device(){
  int ret = 0;
  if(mService != null){
   try {
    ret = mService.close_device();
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int createPipe(int pip){
  int ret = 0;
  if(mService != null){
   try {
    ret = mService.createPipe(pip);
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 public int getCountrylist(){
  int ret = 0;
  if(mService != null){
   try {
    ret = mService.getCountrylist();
   } catch (RemoteException e) {}
  }  
  return ret;
 }
 public int startPlay(int index){
  int ret = 0;
  if(mService != null){
   try {
    ret = mService.startPlay(index);
   } catch (RemoteException e) {}
  }  
  return ret;
 }
 public int stopPlay(){
  int ret = 0;
  if(mService != null){
   try {
    ret = mService.stopPlay();
   } catch (RemoteException e) {}
  }  
  return ret;
 }
 public int startRecord(String fileName){
  int ret = 0;
  if(mService != null){
   try {
    ret = mService.startRecord(fileName);
   } catch (RemoteException e) {}
  }  
  return ret;
 }
 
 public int stopRecord(){
  int ret = 0;
  if(mService != null){
   try {
    ret = mService.stopRecord();
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int setchannelUp(){
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.setchannelUp();
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int setchannelDown() {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.setchannelDown();
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int setCountryIndex(int index) {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.setCountryIndex(index);
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int getCountryIndex() {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.getCountryIndex();
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int getQuality() {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.getQuality();
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int getStrength() {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.getStrength();
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 /**
  * Returns nothing, so the caller cannot learn whether the call reached the service.
  */
 public void setCurrentChannelIndex(int index) {
  if (mService != null) {
   try {
    mService.setCurrentChannelIndex(index);
   } catch (RemoteException e) {} 
  }  
 }
 
 public int getCurrentChannelIndex() {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.getCurrentChannelIndex();
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 /**
  * Starts from an empty string, so an unbound or failed call yields "" rather than null; the
  * service's own result is passed through unchanged.
  */
 public String getChannelName(int Index) {
  String name = "";
  if (mService != null) {
   try {
    name = mService.getChannelName(Index);
   } catch (RemoteException e) {} 
  }  
  return name;
 }
 
 public int getChannelSize() {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.getChannelSize();
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 /**
  * Maps the index to a service id through the service, then reads the favorite column of the first
  * matching provider row. Returns 0 when the cursor is null or no row matches. For example, if
  * index 3 maps to service id 1201, the query selects rows where db_srv_id=1201; when unbound, the
  * id is 0 and the selection becomes db_srv_id=0.
  */
 public int getChannelfavor(int Index) {
	 int fav=0;
	 int db_srv_id = get_channel_serviceId(Index);
	 Cursor cursor = mCtx.getContentResolver().query(TABLE_CHANNEL, new String[] { "db_id","name", "favorite" },"db_srv_id="+db_srv_id , null, null);
	 if (cursor != null)
	 {
		// Only the first row is read if several rows share a service id.
		if(cursor.moveToFirst()) {	 
	      int columnIndex = cursor.getColumnIndex("favorite");
	      fav = cursor.getInt(columnIndex); 
		}
      // Closed whenever the cursor is non-null, including when no row matched.
      cursor.close();	
	 }
	 return fav;
  }
 
 /**
  * Returns the number of provider rows updated, so 0 means no channel row had that service id, or
  * that the service is not connected.
  */
 public int setChannelfavor(int Index, int b_favor) {
	 // Returns before any provider access when unbound, so get_channel_serviceId's fallback id of
	 // 0 is never used as an update key here.
	 if (mService == null) {
		 return 0;
	 }
	 int db_srv_id = get_channel_serviceId(Index);
	 ContentValues values = new ContentValues();
	 // Stored exactly as given; a non-zero value is not normalized to 1.
	 values.put("favorite", b_favor);
	 return mCtx.getContentResolver().update(TABLE_CHANNEL, values, "db_srv_id=" + db_srv_id, null);
  }
 
 public int setBackChannel() {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.setBackChannel();
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int getTransponderlist(int sat) {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.getTransponderlist(sat);
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int getdvbInfo() {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.getdvbInfo();
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int startSearchChannel() {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.startSearchChannel();
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int stopSeachChannel() {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.stopSeachChannel();
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int addTransponder(int freq, int srate, int pol) {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.addTransponder(freq, srate, pol);
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int setTransponder(int nIndex, int freq, int srate, int pol) {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.setTransponder(nIndex, freq, srate, pol);
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int removeTransponder(int nIndex) {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.removeTransponder(nIndex);
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int setAspectRatio(int mode) {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.setAspectRatio(mode);
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int getAspectRatio() {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.getAspectRatio();
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int startTimeShifting(int totalTime, String file) {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.startTimeShifting(totalTime, file);
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int stopTimeShifting() {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.stopTimeShifting();
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int playTimeshift() {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.playTimeshift();
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int pauseTimeshift() {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.pauseTimeshift();
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int resumeTimeshift() {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.resumeTimeshift();
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int fastForwardTimeshift(int speed) {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.fastForwardTimeshift(speed);
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int fastBackwardTimeshift(int speed) {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.fastBackwardTimeshift(speed);
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 public int seekTimeshift(int pos, int start){
 	 int ret = 0;
 	 if (mService != null) {
 	 	try {
 	 		ret = mService.seekTimeshift(pos, start);
 	 	} catch (RemoteException e) {} 
 	 }  
 	 return ret;
 }
 
 public int getPmtPid(int Index) {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.getPmtPid(Index);
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int getDev_no() {
  int ret = 0;
  if (mService != null) {
   try {
    ret = mService.getDev_no();
   } catch (RemoteException e) {} 
  }  
  return ret;
 }
 
 public int set_scan_mode(int i_scan_mode){
 	 int ret = 0;
 	 if (mService != null) {
 	 	try {
 	 		ret = mService.set_scan_mode(i_scan_mode);
 	 	} catch (RemoteException e) {} 
 	 }  
 	 return ret;
 }
 
public int get_scan_mode(){
	  int ret = 0;
	  if (mService != null) {
	  	try {
	  		ret = mService.get_scan_mode();
	  	} catch (RemoteException e) {} 
	  }  
	  return ret;
  }
 
public int scan_transponder(int freq, int endFreq, int srate, int modulation){
	  int ret = 0;
	  if (mService != null) {
	  	try {
	  		ret = mService.scan_transponder(freq, endFreq, srate, modulation);
	  	} catch (RemoteException e) {} 
	  }  
	  return ret;
}
 
public int get_channel_audiolist(int index){
	  int ret = 0;
	  if (mService != null) {
	  	try {
	  		ret = mService.get_channel_audiolist(index);
	  	} catch (RemoteException e) {} 
	  }  
	  return ret;
}

public int set_channel_audiolist(int index){
	  int ret = 0;
	  if (mService != null) {
	  	try {
	  		ret = mService.set_channel_audiolist(index);
	  	} catch (RemoteException e) {} 
	  }  
	  return ret;
}

public int get_channel_subtitlelist(int index){
	  int ret = 0;
	  if (mService != null) {
	  	try {
	  		ret = mService.get_channel_subtitlelist(index);
	  	} catch (RemoteException e) {} 
	  }  
	  return ret;
}

public int set_channel_subtitlelist(int index){
	  int ret = 0;
	  if (mService != null) {
	  	try {
	  		ret = mService.set_channel_subtitlelist(index);
	  	} catch (RemoteException e) {} 
	  }  
	  return ret;
}
/**
 * Also supplies the key that the favorite methods match against the provider's db_srv_id column.
 */
public int get_channel_serviceId(int index){
	  int ret = 0;
	  if (mService != null) {
	  	try {
	  		ret = mService.get_channel_serviceId(index);
	  	} catch (RemoteException e) {} 
	  }  
	  return ret;
}
public int epg_get_utc_time(){
	  int ret = 0;
	  if (mService != null) {
	  	try {
	  		ret = mService.epg_get_utc_time();
	  	} catch (RemoteException e) {} 
	  }  
	  return ret;
}
public int get_quality(){
	  int ret = 0;
	  if (mService != null) {
	  	try {
	  		ret = mService.get_quality();
	  	} catch (RemoteException e) {} 
	  }  
	  return ret;
}
/**
 * Sends only the path of the URI, e.g. /srv_table for TABLE_CHANNEL, together with the row id.
 * table_uri must be non-null, because getPath is called in the log line before the service check.
 */
public void  syncDatabase(Uri table_uri, int db_id){
	  Log.d(TAG, "syncDatabase, URI:"+table_uri.getPath()+", db_id="+db_id);
	  if (mService != null) {
	  	try {
	  		mService.syncDatabase(table_uri.getPath(), db_id);
	  	} catch (RemoteException e) {} 
	  }  
}
/**
 * Kept in the app's private "config" preferences rather than on the service; commit writes
 * synchronously, so getsubShow sees the new value immediately afterwards.
 */
public void  setsubShow(boolean bShow){
	  SharedPreferences preferences = mCtx.getSharedPreferences("config", Context.MODE_PRIVATE);
	  SharedPreferences.Editor edit = preferences.edit();
	  edit.putBoolean("subShow", bShow);	 
	  edit.commit();
}
 public boolean getsubShow() {
	  SharedPreferences preferences = mCtx.getSharedPreferences("config", Context.MODE_PRIVATE);
	  // Defaults to false when the key has never been written.
	  boolean sub = preferences.getBoolean("subShow", false);
	  return sub;
}  
/**
 * Returns null, not an empty Bundle, when unbound or when the call fails, so callers must check
 * for null.
 */
public Bundle get_channel_info(int index){
	  Bundle bundle=null;
	  if (mService != null) {
	  	try {
	  		bundle = mService.get_channel_info(index);
	  	} catch (RemoteException e) {} 
	  }  
	  return bundle;
}
public int SetDVBMode(int isSet, int mode){
	  int ret = 0;
	  if (mService != null) {
	  	try {
	  		ret = mService.SetDVBMode(isSet, mode);
	  	} catch (RemoteException e) {} 
	  }  
	  return ret;
}
public int SetChannelScreenMode(int index, int isSet, int screen_mode){
	  int ret = 0;
	  if (mService != null) {
	  	try {
	  		ret = mService.SetChannelScreenMode(index, isSet, screen_mode);
	  	} catch (RemoteException e) {} 
	  }  
	  return ret;
}
public int setProbe(int currentIndex){
	  int ret = 0;
	  if (mService != null) {
	  	try {
	  		ret = mService.setProbe(currentIndex);
	  	} catch (RemoteException e) {} 
	  }  
	  return ret;
}

/**
 * Both lock methods return 0 at once and never contact the service.
 */
public int EpgQueryLock() {
	  return 0;
}
public int EpgQueryUnLock() { 
	  return 0;
}

 /**
  * Ties the binding lifecycle to mService; the order inside onServiceConnected matters because
  * callback registration needs the proxy.
  */
 private ServiceConnection mConnection = new ServiceConnection() {

  public void onServiceConnected(ComponentName className, IBinder binder) {    
   
   // asInterface wraps the binder in a proxy, or returns the local object when the service runs in
   // the same process.
   mService = Itvservice.Stub.asInterface(binder); 
   try {
    // If registration throws, the exception is swallowed and no events will arrive, yet
    // onConnected is still called below.
    mService.registerCallback(mCallback);
    Log.d(TAG, "register : " + mCallback);
   } catch (RemoteException e) {
   }  
   
   // This is the earliest point at which the forwarding methods reach the service, so callers
   // should issue their first commands from onConnected.
   if(mOnEventListener != null){
    mOnEventListener.onConnected(DVBClient.this);
   }
  }

  // An explicit disconnect does not reach this method; disconnect clears mService itself.
  public void onServiceDisconnected(ComponentName className) {
   // This is called when the connection with the service has been
   // unexpectedly disconnected -- that is, its process crashed.
   mService = null;
  }
 };
 
 /**
  * Binder stub that the service calls into; for cross-process calls onEvt runs on a binder thread,
  * so listeners must move any UI work elsewhere.
  */
 private ItvserviceCallback mCallback = new ItvserviceCallback.Stub() {
  
  @Override
  public void onEvt(DVBEvent event) throws RemoteException {
   // The listener field is read afresh for each event, so setEventListener can change or clear it
   // at any time; clearing it routes events to onEvent.
   if(mOnEventListener != null){
    mOnEventListener.onEvent(DVBClient.this, event);
   }else{
    DVBClient.this.onEvent(event);
   }
  }
 };
}
