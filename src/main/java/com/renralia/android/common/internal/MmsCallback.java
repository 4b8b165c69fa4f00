/*
 * A hand-written binder interface with a single transaction. A client creates the Stub side and
 * passes it to a broker. The broker holds a Proxy when the callback lives in another process, and
 * the Proxy flattens the arguments into a parcel that Stub.onTransact reads back in the same
 * order. Both sides must use the same descriptor string, because enforceInterface rejects a parcel
 * whose token differs.
 */
package com.renralia.android.common.internal;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which a broker answers a client: a result code (0 success, 8 error),
 * the binder of the brokered service (null on failure) and optional extras.
 */
public interface MmsCallback extends IInterface {
    String DESCRIPTOR = "com.renralia.android.common.internal.IMmsCallback";

    void onCallback(int code, IBinder binder, Bundle extras) throws RemoteException;

    public abstract static class Stub extends Binder implements MmsCallback {
        /**
         * The only transaction code; caller and receiver must agree on it.
         */
        static final int TRANSACTION_onCallback = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // attachInterface lets queryLocalInterface find this object, so callers in the same
            // process get it directly with no parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the Stub itself in the same process, otherwise a Proxy.
         */
        public static MmsCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A remote binder, or a local object that is not an MmsCallback, is wrapped in a
            // Proxy.
            return localInterface instanceof MmsCallback ? (MmsCallback) localInterface : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the framework's query for this binder's descriptor.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onCallback:
                    data.enforceInterface(DESCRIPTOR);
                    // Read in the order Proxy writes: code, binder, presence flag, extras.
                    int resultCode = data.readInt();
                    IBinder binder = data.readStrongBinder();
                    // A flag of 0 means no extras, so onCallback receives null rather than an
                    // empty Bundle.
                    Bundle extras = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.onCallback(resultCode, binder, extras);
                    // Written after onCallback returns, so the Proxy's readException finds no
                    // error.
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements MmsCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onCallback(int code, IBinder binder, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(code);
                    // A null binder is written as null and read back as null.
                    data.writeStrongBinder(binder);
                    if (extras != null) {
                        // The presence flag lets a null Bundle cross the binder, since
                        // writeToParcel needs an object.
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags of 0 make the call synchronous: it waits for onTransact to finish.
                    this.remote.transact(TRANSACTION_onCallback, data, reply, 0);
                    // Rethrows an exception that the receiving side wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
