package com.Syvorix.tvservice;

import android.os.Bundle;
import com.Syvorix.tvservice.ItvserviceCallback;

/**
 * Remote interface of tvservice; DVBClient is its caller.
 */
interface Itvservice {
    void registerCallback(ItvserviceCallback cb);
    void unregisterCallback(ItvserviceCallback cb);
    int open_device();
    int setProbe(int currentIndex);
    int close_device();
    int createPipe(int fPip);
    int getCountrylist();
    int startPlay(int index);
    int stopPlay();
    int startRecord(String fileName);
    int stopRecord();
    int setchannelUp();
    int setchannelDown();
    int setCountryIndex(int index);
    int getCountryIndex();
    int getQuality();
    int getStrength();
    void setCurrentChannelIndex(int index);
    int getCurrentChannelIndex();
    String getChannelName(int Index);
    int getChannelSize();
    int getChannelfavor(int Index);
    int setChannelfavor(int index, int b_favor);
    int setBackChannel();
    int getTransponderlist(int sat);
    int getdvbInfo();
    int startSearchChannel();
    int stopSeachChannel();
    int addTransponder(int freq, int srate, int pol);
    int setTransponder(int nIndex, int freq, int srate, int pol);
    int removeTransponder(int nIndex);
    int setAspectRatio(int mode);
    int getAspectRatio();
    int startTimeShifting(int totalTime, String fileName);
    int stopTimeShifting();
    int playTimeshift();
    int pauseTimeshift();
    int resumeTimeshift();
    int fastForwardTimeshift(int speed);
    int fastBackwardTimeshift(int speed);
    int seekTimeshift(int pos, int start);
    int getPmtPid(int Index);
    int getDev_no();
    int set_scan_mode(int i_scan_mode);
    int get_scan_mode();
    int scan_transponder(int freq, int endFreq, int srate, int modulation);
    int get_channel_audiolist(int index);
    int set_channel_audiolist(int index);
    int get_channel_subtitlelist(int index);
    int set_channel_subtitlelist(int index);
    int get_channel_serviceId(int index);
    int epg_get_utc_time();
    int get_quality();
    int SetDVBMode(int isSet, int mode);
    int SetChannelScreenMode(int index, int isSet, int screen_mode);
    int EpgQueryLock();
    int EpgQueryUnLock();
    void syncDatabase(String table_path, int db_id);
    Bundle get_channel_info(int index);
}
