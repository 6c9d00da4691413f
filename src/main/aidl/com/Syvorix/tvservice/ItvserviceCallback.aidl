package com.Syvorix.tvservice;

import com.Syvorix.tvservice.DVBEvent;

// Declaration only, for Itvservice.aidl to import: the Java of this interface is kept by hand.
oneway interface ItvserviceCallback {
    void onEvt(in DVBEvent evt);
}
