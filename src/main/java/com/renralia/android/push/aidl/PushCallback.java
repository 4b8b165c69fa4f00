/*
 * Defines a one-method Binder callback that carries an optional Status between processes, along
 * with the Stub and Proxy that marshal it. A caller turns a received IBinder into a PushCallback
 * with asInterface, and a remote binder gets wrapped in a Proxy. The Proxy's onStatusChanged
 * writes the interface token, a presence flag and the Status into a Parcel and sends transaction
 * 1. On the receiving side, Stub.onTransact checks the token, rebuilds the Status and calls the
 * subclass's onStatusChanged. Both sides must use the same descriptor string, transaction code and
 * field order.
 */
package com.renralia.android.push.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.renralia.android.common.api.Status;

/**
 * Binder callback that delivers a {@link Status} result.
 */
public interface PushCallback extends IInterface {
    public void onStatusChanged(Status status) throws RemoteException;

    public abstract static class Stub extends Binder implements PushCallback
    {
        public static PushCallback asInterface(IBinder binder)
        {
            PushCallback callback;
            // A null binder yields a null callback rather than a Proxy.
            if (binder == null)
            {
                callback = null;
            }
            else
            {
                // If the binder belongs to an object in this process that registered this
                // descriptor, that object is returned and calls skip marshalling; otherwise a
                // Proxy wraps the binder.
                IInterface iface = binder.queryLocalInterface("com.renralia.android.push.internal.IPushCallback");
                if ((iface != null) && ((iface instanceof PushCallback)))
                    callback = (PushCallback)iface;
                else
                    callback = new Proxy(binder);
            }
            return callback;
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {
            boolean bool = true;
            switch (code)
            {
                case 1:
                    data.enforceInterface("com.renralia.android.push.internal.IPushCallback");
                    // The leading int is the presence flag written by Proxy.onStatusChanged:
                    // nonzero means a Status follows, and zero means the argument was null.
                    Status status = data.readInt() != 0 ? Status.CREATOR.createFromParcel(data) : null;
                    onStatusChanged(status);
                    // Writing no exception lets the caller's readException return normally.
                    reply.writeNoException();
                    break;
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.renralia.android.push.internal.IPushCallback");
                    break;
                default:
                    // Unknown codes go to Binder, which handles the framework's own transactions.
                    bool = super.onTransact(code, data, reply, flags);
                    break;
            }
            return bool;
        }

        private static class Proxy
                implements PushCallback
        {
            private IBinder remote;

            Proxy(IBinder binder)
            {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder()
            {
                return this.remote;
            }

            @Override
            public void onStatusChanged(Status status) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.renralia.android.push.internal.IPushCallback");
                    if (status != null)
                    {
                        data.writeInt(1);
                        status.writeToParcel(data, 0);
                    }
                    else
                    {
                        data.writeInt(0);
                    }
                    // Flags 0 make this a blocking call that waits for the reply; readException
                    // then rethrows any exception the receiver reported.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    // Both parcels are recycled even if transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
