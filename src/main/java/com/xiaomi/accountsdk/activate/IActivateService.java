/*
 * Binder plumbing for the single getActivateInfo call: Proxy writes the SIM index and the
 * callback's binder, and Stub.onTransact reads them in the same order and calls the service.
 * Unlike the callback, this call is two-way: the caller waits for a reply that carries only
 * whether the call threw, while the answer itself arrives later through the callback.
 */
package com.xiaomi.accountsdk.activate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the activate service (action ActivateIntents.ACTIVATE_PHONE_ACTION). The
 * answer to getActivateInfo comes back through the callback.
 */
public interface IActivateService extends IInterface {
    String DESCRIPTOR = "com.xiaomi.accountsdk.activate.IActivateService";

    void getActivateInfo(int simIndex, IActivateCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IActivateService {
        static final int TRANSACTION_getActivateInfo = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IActivateService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IActivateService) {
                return (IActivateService) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Any other code falls through to Binder's handling below.
            if (code == TRANSACTION_getActivateInfo) {
                data.enforceInterface(DESCRIPTOR);
                int simIndex = data.readInt();
                // The callback binder becomes a proxy here when it came from another process, so
                // the service's later calls on it go back across Binder.
                getActivateInfo(simIndex, IActivateCallback.Stub.asInterface(data.readStrongBinder()));
                // Marks the reply as successful; if getActivateInfo throws, Binder writes the
                // exception into the reply instead.
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IActivateService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void getActivateInfo(int simIndex, IActivateCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(simIndex);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flag 0 makes this a blocking call that fills reply.
                    remote.transact(TRANSACTION_getActivateInfo, data, reply, 0);
                    // Rethrows in this thread an exception the service wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels are recycled whether or not transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
