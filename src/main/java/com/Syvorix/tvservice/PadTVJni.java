/*
 * Java side of a native TV tuner library: loading the class loads the tuner driver libraries and
 * the JNI bridge, and most public methods forward to static native functions. Calls that may
 * report back (opening, playing, scanning, country and transponder lists) pass this as the object
 * argument, and the empty public callback methods are where that information can arrive. Many
 * methods return native status ints unchanged. A handful of methods, such as the EPG lock pair,
 * are static and need no instance.
 */
package com.Syvorix.tvservice;

import android.util.Log;

public class PadTVJni {
    private static final String TAG = "PadTVJni";

    public PadTVJni() {

    }

    static {
        // tuner driver libraries
        System.loadLibrary("Dtmb");
        // Libraries load in this order when the class initializes; if any is missing,
        // System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("atbm8869");
        System.loadLibrary("PT913xDrv");
        System.loadLibrary("PT917xDrv");
        System.loadLibrary("A681xDrv");
        
        // The JNI bridge that defines the native methods below is loaded last, after the driver
        // libraries.
        System.loadLibrary("PadTV_jni");
    }

    // Callbacks invoked from native code
    public void onCountryMessage(String strcountry, int index) {}

    /**
     * These callbacks have empty bodies here, so calls into them do nothing unless a subclass
     * overrides them.
     */
    public void Get_Transponder_List(int index, int frequency, int srate, int pol) {}

    public void UpdateScanProgress(int freqIndex, int percent, String strfreq){}
    public void OnLanguageCallBack(int iCurIndex, int index, String strLang, String strPid) {}

    /**
     * Receives one EIT event per call, with its ids, start and end ints, and three strings of name
     * and description text.
     */
    public void onFoundDVBEit(int i_msg_id, int i_ts_id, int i_network_id, int i_service_id, int evt_dbid, int start,
            int end, String name, String desc, String text_desc) {}

    public void onFoundChannel(int index, String channelName) {}

    public void onFoundSignal(int dw) {}

    public void onTimeShiftingReady() {}

    public void onUpdateTimeShiftingTime(int current_time, int full_time) {}


    /**
     * The first parameter is named fontpath, and open_device passes its dvbpath argument into it.
     */
    public static native int native_PadTV_Init(String fontpath, int hb, Object obj);

    public static native int native_PadTV_Close();

    public static native int native_PadTV_SetProbe(int num);

    /**
     * The Object parameter receives the wrapper's this, giving native code an instance to call the
     * callback methods on.
     */
    public static native int native_PadTV_PlayChannel(Object obj, int index);

    public static native int native_PadTV_PlayChannel_Up(Object obj);

    public static native int native_PadTV_PlayChannel_Down(Object obj);

    public static native int native_PadTV_PlayAV(Object obj, int arg1, int arg2, int arg3);

    public static native int native_PadTV_StartScan(Object obj);

    public static native int native_PadTV_StopScan();

    public static native int native_PadTV_RecordStart(String pathfile);

    public static native int native_PadTV_RecordStop();

    public static native int native_PadTV_PlayStop();
    
    public static native int native_PadTV_GetCountryList(Object obj);
    
    public static native int native_PadTV_SetCountryIndex(int index);
    
    public static native int native_PadTV_GetCountryIndex();
    
    public static native int native_PadTV_CreatePipe(int fd);
    
    public static native int native_Get_Strength();
    
    public static native int native_Get_Quality();


    /**
     * Returns the native init status unchanged.
     */
    public int open_device(String dvbpath, int hb, Object obj) {
        int status = native_PadTV_Init(dvbpath, hb,obj);
        return status;
    }

    public int setProbe(int dev) {
        int status = native_PadTV_SetProbe(dev);
        return status;
    }

    public int close_device() {
        int ret = native_PadTV_Close();
        return ret;
    }

    public int getCountrylist(){
       return native_PadTV_GetCountryList(this);
    }
    
    public int setCountryIndex(int index){
    	return native_PadTV_SetCountryIndex(index);
    }
    
    public int getCountryIndex(){
     	return native_PadTV_GetCountryIndex();
     }
    
    public int CreatePipe(int readfd){
    	return native_PadTV_CreatePipe(readfd);
    }

    public int startPlay(int index) {
        return native_PadTV_PlayChannel(this, index);
    }

    /**
     * The native result is discarded, so this and the two record methods below return 0 in every
     * case.
     */
    public int stopPlay() {
        native_PadTV_PlayStop();
        return 0;
    }

    public int startRecord(String pathfile) {
        native_PadTV_RecordStart(pathfile);
        return 0;
    }

    public int stopRecord() {
        native_PadTV_RecordStop();
        return 0;
    }

    public int setchannelUp() {
        return native_PadTV_PlayChannel_Up(this);
    }

   public int setchannelDown() {
    	return native_PadTV_PlayChannel_Down(this);
    }
    
   public int getQuality(){
    	return native_Get_Quality();
    }

    public int getStrength(){
    	return 0;
    }
    
    /**
     * Calls the same native as startPlay, so setting the index also starts playback of that
     * channel.
     */
    public int setCurrentChannelIndex(int index) {
        return native_PadTV_PlayChannel(this, index);
    }

    public static native int native_Genia_get_channel_index();

    public static native String native_Genia_get_channel_name(int index);

    public static native int native_Genia_get_channel_list_size();

    public static native int native_Genia_get_transponder_list(Object JniCall, int type);

    public static native int native_Genia_get_dvb_info();

     
    public static native int native_Genia_scan_transponder(int freq, int endFreq, int srate, int modulation, Object mInstance);



    public static native int native_Genia_set_channel_audiolist(int aud_track);


    /**
     * Returns a ChannelInfo built in native code; callers below allow for a null result.
     */
    public static native ChannelInfo native_Genia_get_channel_info(int index);

    public static native int native_Get_UTC_Time();

    public static native int native_PadTV_SetDVBMode(int dvbtflag,int tuner_no);

    public static native int native_PadTV_SetChannelScreenMode(int index, int channel_save, int screen_mode);

    public static native int native_PadTV_EpgQueryLock();

    public static native int native_PadTV_EpgQueryUnLock();

    public int getCurrentChannelIndex() {
        return native_Genia_get_channel_index();
    }

    public String getChannelName(int index) {
        return native_Genia_get_channel_name(index);
    }

    /**
     * Static forwarders, usable without a PadTVJni instance, unlike most wrappers here.
     */
    public static int EpgQueryLock(){
    	return native_PadTV_EpgQueryLock();
    }

    public static int EpgQueryUnLock(){
    	return native_PadTV_EpgQueryUnLock();
    }
    public int getChannelSize() {
        return native_Genia_get_channel_list_size();
    }

    public int startSearchEPG() {
        return 0;
    }

    public int stopSearchEPG() {
        return 0;
    }

    public int getEpgGuide(int i16ServiceId) {
        return 0;
    }

    public int setEpgWeekday(int val) {
        return 0;
    }

    public int getEpgWeekday() {
        return 0;
    }

    public int getChannelfavor(int channelnumber) {
        return 0;
    }

    public int setChannelfavor(int channelnumber, int val) {
        return 0;
    }

    public int setBackChannel() {
        return 0;
    }

    public int setLNB(int type, int diseqc, int lof_local, int satIdx, int diseqcidx) {
        return 0;
    }

    public int getLNB(int connector) {
        return 0;
    }

    /**
     * Passes this with the device number, the same pattern as the scan calls.
     */
    public int getTransponderlist(int dev) {
        return native_Genia_get_transponder_list(this,dev);
    }

    public int getdvbInfo() {
        return native_Genia_get_dvb_info();
    }

    /**
     * Logs before starting so the request appears in logcat; the return value is only the native
     * status.
     */
    public int startSearchChannel() {
    	Log.d(TAG,"*** ***native_PadTV_StartScan ");
        return native_PadTV_StartScan(this);
    }

    public int manualSearchChannel(int num) {
        return 0;
    }

    /**
     * Logs the stop request, then returns the native stop status.
     */
    public int stopSeachChannel() {
    	Log.d(TAG,"*** ***native_PadTV_StopScan ");
        return native_PadTV_StopScan();
    }

    public int addTransponder(int Frequency, int SymbolRate, int polar) {
        return 0;
    }

    public int setTransponder(int num,int Frequency, int SymbolRate, int polar) {
        return 0;
    }

    public int removeTransponder(int num) {
        return 0;
    }

    public int setAspectRatio(int ratio) {
        return 0;
    }

    public int getAspectRatio() {
        return 0;
    }

    /******timeshift*****/
    public int startTimeShifting(int max_time, String pShiftFile) {
        return 0;
    }

    public int stopTimeShifting() {
        return 0;
    }

    public int playTimeshift() {
        return 0;
    }

    public int pauseTimeshift() {
        return 0;
    }

    public int resumeTimeshift() {
        return 0;
    }

    public int fastForwardTimeshift(int num) {
        return 0;
    }

    public int fastBackwardTimeshift(int num) {
        return 0;
    }

    public int seekTimeshift(int pos, int start) {
        return 0;
    }

    public int getPmtPid(int path) {
        return 0;
    }

    public int getDev_no() {
        return 0;
    }

    public int set_scan_mode(int val) {
        return 0;
    }

    public int get_scan_mode() {
        return 0;
    }

    /**
     * Arguments reach native code in the same order, with this appended as the callback instance.
     */
    public int scan_transponder(int frequency, int frequencyto, int symbolrate, int pole) {
        return native_Genia_scan_transponder(frequency, frequencyto, symbolrate, pole, this);
    }

    // audio and subtitle
    public int get_channel_audiolist(int index) {
        return 0;
    }

    public int set_channel_audiolist(int index) {
        return native_Genia_set_channel_audiolist(index);
    }

    public int get_channel_subtitlelist(int index) {
        return 0;
    }

    public int set_channel_subtitlelist(int index) {
        return 0;
    }

    /**
     * Returns the channel's ServiceId, or 0 when native code returns null; for example an index
     * with no channel gives 0, the same as a channel whose id really is 0.
     */
    public int get_channel_serviceId(int index) {
        int ret = 0;
        ChannelInfo mchannelInfo = native_Genia_get_channel_info(index);
        if(mchannelInfo!=null){
        	ret = mchannelInfo.ServiceId;
        }
        return ret;
    }

    public ChannelInfo genia_get_channel_info(int index) {
        return native_Genia_get_channel_info(index);
    }

    public int get_utc_time(){
        return native_Get_UTC_Time();
    }

    /**
     * Same native call as getQuality, so both return the same reading.
     */
    public int get_quality(){
        return native_Get_Quality();
    }

    /**
     * Forwards the mode and tuner number unchanged and returns the native status.
     */
    public int SetDVBMode(int umode, int tuner_no) {
        return native_PadTV_SetDVBMode(umode, tuner_no);
    }

    /**
     * Forwards the channel index, save setting and screen mode, returning the native status.
     */
    public int SetChannelScreenMode(int index, int channel_save, int screen_mode) {
        return native_PadTV_SetChannelScreenMode(index, channel_save, screen_mode);
    }
}
