/*
 * Binder interface with one one-way call, onEvt, that delivers a DVBEvent to a listener. Stub is
 * the receiving side: onTransact checks the interface token, decodes the event and calls the
 * implementation's onEvt. Proxy is the sending side: it writes the token, a presence flag and the
 * event, then transacts without waiting. asInterface picks between them, returning the
 * implementation itself when it lives in the caller's process.
 */
package com.Syvorix.tvservice;

import android.os.IBinder;

public interface ItvserviceCallback extends android.os.IInterface {

    static abstract public class Stub extends android.os.Binder implements ItvserviceCallback {
        /**
         * Both ends must use this same string; Proxy writes it as the interface token and
         * enforceInterface rejects a parcel carrying any other token.
         */
        private static final String DESCRIPTOR = "com.Syvorix.tvservice.ItvserviceCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder from the same process returns the implementation
         * directly, so calls skip parceling; otherwise a Proxy wraps the remote binder.
         */
        public static ItvserviceCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof ItvserviceCallback))) {
                return ((ItvserviceCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
        switch (code) {
        case INTERFACE_TRANSACTION:{
            reply.writeString(DESCRIPTOR);
            return true;
        }

        case TRANSACTION_onEvt:{
        data.enforceInterface(DESCRIPTOR);
        DVBEvent _arg0;
        // A leading int says whether an event follows: 1 means a DVBEvent is parceled next, 0
        // means the argument is null; this must match the flag Proxy.onEvt writes.
        if ((0 != data.readInt())) {
            _arg0 = DVBEvent.CREATOR.createFromParcel(data);
        }
        else {
            _arg0 = null;
        }
        this.onEvt(_arg0);
        // The event is written back to the reply, but since Proxy sends one-way no caller waits to
        // read it.
        if ((_arg0 != null)) {
            reply.writeInt(1);
            _arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }
        else {
            reply.writeInt(0);
        }
        return true;
        }

        }
        // Codes other than the two above go to Binder's default handling.
        return super.onTransact(code, data, reply, flags);
        }

        /**
         * Both Stub and Proxy use this code for onEvt, so they must agree on it.
         */
        static final int TRANSACTION_onEvt = (IBinder.FIRST_CALL_TRANSACTION + 0);

        private static class Proxy implements ItvserviceCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

        public void onEvt(DVBEvent evt) throws android.os.RemoteException {
        // The parcel comes from Android's pool and is recycled in the finally block, even when
        // transact throws.
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
            _data.writeInterfaceToken(DESCRIPTOR);
            if ((evt != null)) {
                _data.writeInt(1);
                evt.writeToParcel(_data, 0);
            }
            else {
                _data.writeInt(0);
            }
            // FLAG_ONEWAY makes transact return without waiting for the listener, so the reply is
            // null and any exception thrown in the remote onEvt is not reported back here.
            mRemote.transact(Stub.TRANSACTION_onEvt, _data, null, IBinder.FLAG_ONEWAY);
        }
        finally {
            _data.recycle();
        }
        }
        }


    }

    public void onEvt(DVBEvent evt) throws android.os.RemoteException;



}
