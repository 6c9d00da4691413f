/*
 * Carries one TV-service event between processes as a Parcelable: a type code from the constants
 * below, an optional text, an int value, and the service and event ids it concerns. writeToParcel
 * and readFromParcel walk the fields in the same fixed order, and CREATOR rebuilds an instance
 * from a parcel on the receiving side, which is how the callback stub decodes onEvt arguments.
 */
package com.Syvorix.tvservice;

import android.os.Parcel;
import android.os.Parcelable;

public class DVBEvent implements Parcelable {

    /**
     * Candidate values for the type field; they are not contiguous, with gaps such as 12 to 19
     * unused, and the scan codes 5 to 7 are declared further down.
     */
    public static final int EVENT_NO_SERVICE = 0; //No DVB-T service found
    public static final int EVENT_NO_SIGNAL = 1; //No Signal
    public static final int EVENT_SUBSCRIBE = 2; //Ready to tune to a channel to start receiving streams.
    public static final int EVENT_RECORD = 3;//Ready to record current program

    public static final int EVENT_LOCKED_SERVICE = 4; //current service need pin number to unlock.

    public static final int EVENT_SCAN_ERROR =      8;	 //Scan Error
    public static final int EVENT_SCAN_SIGNAL_INFO = 9;	 //Scan Signal information
    public static final int EVENT_SIGNAL_OK = 		10;	//Found the signal
    public static final int EVENT_NEW_EIT =			11;	 //new eit come,need not restart play

    public static final int EVENT_TSHIFT_UPDATE_TIME = 20;
    public static final int EVENT_TSHIFT_STATUS_CHANGED = 21;
    public static final int EVENT_TSHIFT_READY = 22;
    public static final int EVENT_TSHIFT_ERROR = 23;
    public static final int EVENT_RECORDING_NOTIFY = 30; //recording time
    public static final int EVENT_RECORDING_START = 31;  //Recording started
    public static final int EVENT_RECORDING_END = 32;	//Recording has been ended
    public static final int EVENT_RECORDING_ERROR = 33;
    public static final int EVENT_IS_RECORDING = 34;     //current channel is recording
    public static final int EVENT_PVRPLAY_UPDATE_TIME = 50;
    public static final int EVENT_PVRPLAY_STATUS_CHANGED = 51;
    public static final int EVENT_PVRPLAY_READY = 52;
    public static final int EVENT_PVRPLAY_ERROR = 53;


    public static final int EVENT_AVDATA_MISSING = 60;
    public static final int EVENT_AVDATA_RESUME = 61;

    public static final int EVENT_SUBSCRIBEPLAY_NOTIFY = 70;
    public static final int EVENT_SUBSCRIBEPLAY_START = 71;
    public static final int EVENT_SUBSCRIBEPLAY_END = 72;
    public static final int EVENT_SUBSCRIBEPLAY_ERROR = 73;

    public static final int EVENT_TELETEXT_UPDATE = 74;
    public static final int EVENT_TELETEXT_ERRORPAGE = 75;

    public static final int EVENT_BLOCKED = 76;
    public static final int EVENT_UNBLOCKED = 77;

    /**
     * These are far above every type code declared here, so a test against them cannot match any
     * of those codes.
     */
    public static final int EVENT_VALUE_REC_ERR_CANNOT_OPEN_FILE = 0x14000007;
    public static final int EVENT_VALUE_REC_ERR_CANNOT_WRITE_FILE = 0x14000008;


    /**
     * These fill the gap between EVENT_LOCKED_SERVICE (4) and EVENT_SCAN_ERROR (8).
     */
    public static final int EVENT_SCAN_OK = 7;	//Scan Completed
    public static final int EVENT_SCAN_SERVICE	= 6;	//Scan Found Service
    public static final int EVENT_SCAN_PROGRESS = 5;	//Scan Current Progress


    /**
     * Public fields set and read directly by both sides; msg may be null, since Parcel's string
     * methods write and read null.
     */
    public int      type;
    public String   msg;
    public int      value;
    public int      service_id;
    public int		event_id;

    public DVBEvent() {
    }

    /**
     * Used by CREATOR; all fields come from the parcel, so the no-argument constructor's defaults
     * are overwritten.
     */
    public DVBEvent(Parcel in) {
        this();
        readFromParcel(in);
    }

    /**
     * The read order (int, string, int, int, int) must match writeToParcel exactly; if one side
     * adds or reorders a field, every later field is read from the wrong position.
     */
    public void readFromParcel(Parcel in) {
        type = in.readInt();
        msg = in.readString();
        value = in.readInt();
        service_id = in.readInt();
        event_id = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(msg);
        dest.writeInt(value);
        dest.writeInt(service_id);
        dest.writeInt(event_id);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }


    public static Parcelable.Creator<DVBEvent> getCreator() {
        return CREATOR;
    }

    /**
     * Android finds this by the exact name CREATOR, so it must stay public, static and final;
     * newArray returns an array whose slots are all null.
     */
    public static final Parcelable.Creator<DVBEvent> CREATOR =
    new Parcelable.Creator<DVBEvent>() {
        public DVBEvent createFromParcel(Parcel in) {
            return new DVBEvent(in);
        }

        public DVBEvent[] newArray(int size) {
            return new DVBEvent[size];
        }
    };

}
