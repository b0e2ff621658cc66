/*
 * Defines the callback both as an interface and as its Binder plumbing: the receiving side extends
 * Stub, and the sending side holds a Proxy for a remote Stub. Proxy writes each call into a Parcel
 * under a transaction code, and Stub.onTransact reads it back in the same order and calls the
 * matching method. Both calls are one-way, so the sender never waits for or hears about the
 * receiver's handling.
 */
package com.xiaomi.accountsdk.activate;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the activate service answers a request: onResult with the info
 * bundle, or onError with an error code.
 */
public interface IActivateCallback extends IInterface {
    String DESCRIPTOR = "com.xiaomi.accountsdk.activate.IActivateCallback";

    void onResult(Bundle bundle) throws RemoteException;

    void onError(int errCode, String msg) throws RemoteException;

    abstract class Stub extends Binder implements IActivateCallback {
        /**
         * These codes are the wire contract; both sides must use the same numbers, so reordering
         * or inserting a method changes what the other end runs.
         */
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registering this object under DESCRIPTOR is what lets asInterface find it locally
            // and skip the proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IActivateCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from this process returns the Stub itself, so calls become plain method
            // calls; only a remote binder gets wrapped in a Proxy.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IActivateCallback) {
                return (IActivateCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onResult:
                    // enforceInterface checks the token that Proxy wrote with writeInterfaceToken,
                    // so a parcel meant for another interface is rejected here.
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int says whether a Bundle follows: 0 means null, anything else
                    // means a bundle is read.
                    onResult(data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    return true;
                case TRANSACTION_onError:
                    data.enforceInterface(DESCRIPTOR);
                    onError(data.readInt(), data.readString());
                    return true;
                default:
                    // Unknown codes go to Binder, which also answers the framework's own
                    // transactions.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IActivateCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The flag int lets a null bundle cross, since onTransact reads the flag
                    // before any bundle.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // FLAG_ONEWAY sends without a reply parcel and returns at once; exceptions in
                    // the receiver's onResult do not come back here.
                    remote.transact(TRANSACTION_onResult, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The parcel goes back to the pool in finally, even when transact throws.
                    data.recycle();
                }
            }

            @Override
            public void onError(int errCode, String msg) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errCode);
                    data.writeString(msg);
                    // errCode is written before msg because onTransact reads them in that order.
                    remote.transact(TRANSACTION_onError, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
