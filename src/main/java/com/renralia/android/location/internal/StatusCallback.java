/*
 * Defines the binder interface that returns a Status to the caller of a location request. It uses
 * the usual stub and proxy pair. The proxy writes the interface token, a presence flag and the
 * Status as transaction 1. The stub checks the token, rebuilds the Status with Status.CREATOR and
 * calls onResult. Both sides must agree on the token string and on the transaction code.
 */
package com.renralia.android.location.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.renralia.android.common.api.Status;

import lombok.SneakyThrows;

public interface StatusCallback extends IInterface {
    void onResult(Status status);

    public static abstract class StatusCallbackStub extends Binder implements StatusCallback {
        public StatusCallbackStub() {
            // Attaching the interface makes queryLocalInterface find this object, so asInterface
            // on a stub in the same process returns it without any parceling.
            this.attachInterface(this, "com.renralia.android.location.internal.ILocationCallback");
        }

        public static StatusCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface("com.renralia.android.location.internal.ILocationCallback");
                // Any other binder, including one from another process, is wrapped in a proxy.
                return iInterface != null && iInterface instanceof StatusCallback ? (StatusCallback) iInterface : new StatusCallbackProxy(binder);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.renralia.android.location.internal.ILocationCallback");
                    Status status = null;
                    // A zero flag delivers a null Status to onResult.
                    if (data.readInt() != 0) {
                        status = Status.CREATOR.createFromParcel(data);
                    }

                    this.onResult(status);
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.renralia.android.location.internal.ILocationCallback");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class StatusCallbackProxy implements StatusCallback {
            private IBinder remote;

            StatusCallbackProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            @SneakyThrows
            public void onResult(Status status) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.renralia.android.location.internal.ILocationCallback");
                    if (status != null) {
                        data.writeInt(1);
                        status.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // A synchronous call: a remote onResult that throws surfaces here through
                    // readException.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    // Recycled in finally so no parcel is leaked when the transaction fails.
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }
}
