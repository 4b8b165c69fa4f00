/*
 * Defines a Binder listener that receives a string message plus an isCached flag across processes,
 * with the usual Stub and Proxy pair. asInterface hands back the local object when the binder
 * lives in this process, and otherwise wraps it in a Proxy. The Proxy writes the interface token,
 * the message and the flag as an int, then sends transaction 1. Stub.onTransact reads them back in
 * the same order before calling onMessage.
 */
package com.renralia.android.push.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PushListener extends IInterface {
    public void onMessage(String message, boolean isCached) throws RemoteException;

    public abstract static class Stub extends Binder implements PushListener
    {
        public static PushListener asInterface(IBinder binder)
        {
            PushListener listener;
            // Null in gives null out.
            if (binder == null)
            {
                listener = null;
            }
            else
            {
                IInterface iface = binder.queryLocalInterface("com.renralia.android.push.internal.IPushListener");
                if ((iface != null) && ((iface instanceof PushListener)))
                    listener = (PushListener)iface;
                else
                    listener = new Proxy(binder);
            }
            return listener;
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
                    data.enforceInterface("com.renralia.android.push.internal.IPushListener");
                    // The message must be read before the flag, matching the order the Proxy
                    // writes them; a null message written by the Proxy reads back as null.
                    String message = data.readString();
                    // Any nonzero int counts as true, although the Proxy only ever sends 1 or 0.
                    onMessage(message, data.readInt() != 0);
                    reply.writeNoException();
                    break;
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.renralia.android.push.internal.IPushListener");
                    break;
                default:
                    bool = super.onTransact(code, data, reply, flags);
                    break;
            }
            return bool;
        }

        private static class Proxy
                implements PushListener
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
            public void onMessage(String message, boolean isCached) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.renralia.android.push.internal.IPushListener");
                    data.writeString(message);
                    // True becomes 1 and false becomes 0, which onTransact turns back into a
                    // boolean with a nonzero test.
                    int i = isCached ? 1 : 0;
                    data.writeInt(i);
                    // Synchronous call; an exception raised by the remote onMessage comes back
                    // through readException.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                }
                finally
                {
                    // Recycled in finally so that a failed transaction still returns the parcels
                    // to the pool.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
