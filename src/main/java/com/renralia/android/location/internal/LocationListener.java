/*
 * Defines the binder interface that carries location updates to a client in one transaction. A
 * LocationListenerStub on the receiving side unpacks transaction 1 and calls onLocationChanged.
 * The proxy on the sending side writes the interface token, a presence flag and the Location, then
 * calls transact and rethrows any exception the remote side reported. asInterface chooses between
 * the two: an object of this process used directly, or the proxy.
 */
package com.renralia.android.location.internal;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface LocationListener extends IInterface {
    void onLocationChanged(Location location) throws RemoteException;

    public static abstract class LocationListenerStub extends Binder implements LocationListener {
        /**
         * A null binder gives null. A binder whose local interface is a LocationListener is used
         * as is; any other binder is wrapped in a proxy, so calls through it go over IPC.
         */
        public static LocationListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                IInterface iInterface = binder.queryLocalInterface("com.renralia.android.location.internal.ILocationListener");
                return iInterface != null && iInterface instanceof LocationListener ? (LocationListener) iInterface : new LocationListenerProxy(binder);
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
                    // Rejects a parcel whose interface token does not match the one the proxy
                    // writes, by throwing SecurityException.
                    data.enforceInterface("com.renralia.android.location.internal.ILocationListener");
                    Location location = null;
                    // Presence flag: 1 means a Location follows, 0 means onLocationChanged gets
                    // null.
                    if (data.readInt() != 0) {
                        location = Location.CREATOR.createFromParcel(data);
                    }

                    this.onLocationChanged(location);
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.renralia.android.location.internal.ILocationListener");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Wraps a binder from another process; asBinder returns that binder, so it can serve as a
         * map key the same way a stub does.
         */
        private static class LocationListenerProxy implements LocationListener {
            private IBinder remote;

            LocationListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onLocationChanged(Location location) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.renralia.android.location.internal.ILocationListener");
                    if (location != null) {
                        data.writeInt(1);
                        location.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Flag 0 makes the call synchronous, so it blocks until the remote side
                    // replies; readException then rethrows any exception the remote side wrote.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool in finally, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }
}
