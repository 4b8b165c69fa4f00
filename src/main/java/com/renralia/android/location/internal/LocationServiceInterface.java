/*
 * Defines the binder contract for the location service together with its Stub and Proxy. On the
 * client side, Proxy writes the interface token, then the StatusCallback binder, then each
 * argument, and transacts with the matching code. On the service side, Stub.onTransact checks the
 * token and reads the arguments back in that same order before calling the implementation.
 * Parcelable arguments travel behind a presence flag written and read by the shared write and read
 * helpers, so both sides must change together.
 */
package com.renralia.android.location.internal;

import android.app.PendingIntent;
import android.location.Address;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder contract of the location service (brokered per package by LocationServiceBinder). The
 * calls that take a StatusCallback answer through it.
 */
public interface LocationServiceInterface extends IInterface {
    /**
     * Written as the interface token by every Proxy call and checked by enforceInterface in
     * onTransact; both ends must use the same string.
     */
    String DESCRIPTOR = "com.renralia.android.location.internal.ILocationService";

    /**
     * The only call without a callback and the only one whose reply carries data; a null location
     * travels as the 0 flag and is read back as null.
     */
    Location getLastLocation() throws RemoteException;

    void requestLocationUpdates(StatusCallback callback, LocationRequestInternal request, PendingIntent intent)
            throws RemoteException;

    void requestLocationUpdates(StatusCallback callback, LocationRequestInternal request, LocationListener listener)
            throws RemoteException;

    void removeLocationUpdates(StatusCallback callback, LocationListener listener) throws RemoteException;

    void removeLocationUpdates(StatusCallback callback, PendingIntent intent) throws RemoteException;

    /**
     * Accepted only from the companion app, which reports the phone's address.
     */
    void reportAddress(StatusCallback callback, Address address) throws RemoteException;

    /**
     * Service-side base: implementations extend it and supply the six calls, and onTransact
     * decodes incoming transactions into them.
     */
    public abstract static class Stub extends Binder implements LocationServiceInterface {
        // Codes 1 to 6 follow the declaration order above.
        static final int TRANSACTION_getLastLocation = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_requestUpdatesWithIntent = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_requestUpdatesWithListener = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_removeUpdatesWithListener = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_removeUpdatesWithIntent = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_reportAddress = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() {
            // Registering this object under the descriptor makes queryLocalInterface return it, so
            // same-process callers skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the Stub itself in the same process, otherwise a Proxy.
         */
        public static LocationServiceInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            return localInterface instanceof LocationServiceInterface
                    ? (LocationServiceInterface) localInterface : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // A descriptor query is answered without a token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the six, for example FIRST_CALL_TRANSACTION + 6, go to Binder's own
            // onTransact.
            if (code < TRANSACTION_getLastLocation || code > TRANSACTION_reportAddress) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the token written by the caller is not DESCRIPTOR.
            data.enforceInterface(DESCRIPTOR);
            if (code == TRANSACTION_getLastLocation) {
                Location location = this.getLastLocation();
                // Reply order is the no-exception header, then the presence flag and location,
                // matching Proxy.getLastLocation's readException and read.
                reply.writeNoException();
                write(reply, location);
                return true;
            }
            // Every other call starts with the callback binder.
            StatusCallback callback = StatusCallback.StatusCallbackStub.asInterface(data.readStrongBinder());
            switch (code) {
                case TRANSACTION_requestUpdatesWithIntent:
                    this.requestLocationUpdates(callback, read(data, LocationRequestInternal.CREATOR),
                            read(data, PendingIntent.CREATOR));
                    break;
                case TRANSACTION_requestUpdatesWithListener:
                    this.requestLocationUpdates(callback, read(data, LocationRequestInternal.CREATOR),
                            LocationListener.LocationListenerStub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_removeUpdatesWithListener:
                    this.removeLocationUpdates(callback,
                            LocationListener.LocationListenerStub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_removeUpdatesWithIntent:
                    this.removeLocationUpdates(callback, read(data, PendingIntent.CREATOR));
                    break;
                // Only TRANSACTION_reportAddress reaches the default: the range check admits six
                // codes, getLastLocation has returned and the other four have cases.
                default:
                    this.reportAddress(callback, read(data, Address.CREATOR));
                    break;
            }
            // The void calls reply with only the no-exception header, which Proxy.call checks with
            // readException.
            reply.writeNoException();
            return true;
        }

        // Parcelable arguments are preceded by a presence flag: 0 for null, 1 otherwise.
        private static <T> T read(Parcel data, Parcelable.Creator<T> creator) {
            // Example: a flag of 0 returns null without reading further; any nonzero flag hands
            // the rest of the parcel to the creator.
            return data.readInt() != 0 ? creator.createFromParcel(data) : null;
        }

        /**
         * Writes 1 then the value's fields, or only 0 for null, the layout read decodes.
         */
        private static void write(Parcel data, Parcelable value) {
            if (value != null) {
                data.writeInt(1);
                value.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
        }

        /**
         * Client-side implementation for a binder in another process; transact with flags 0 blocks
         * until the service replies.
         */
        private static class Proxy implements LocationServiceInterface {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Every call except getLastLocation begins this way; a null callback is written as a
             * null binder.
             */
            private static Parcel start(StatusCallback callback) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                return data;
            }

            /**
             * Recycles both parcels in finally, so data must not be used after this returns or
             * throws; readException rethrows an exception the service reported.
             */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    this.remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Location getLastLocation() throws RemoteException {
                // Builds its own parcels because it sends no callback binder and must read a value
                // from the reply before recycling.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    this.remote.transact(TRANSACTION_getLastLocation, data, reply, 0);
                    reply.readException();
                    // The location is read before the finally block recycles the reply.
                    return read(reply, Location.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void requestLocationUpdates(StatusCallback callback, LocationRequestInternal request,
                                               PendingIntent intent) throws RemoteException {
                // Layout: token, callback binder, flag and request, flag and intent, the order the
                // requestUpdatesWithIntent case reads.
                Parcel data = start(callback);
                write(data, request);
                write(data, intent);
                call(TRANSACTION_requestUpdatesWithIntent, data);
            }

            @Override
            public void requestLocationUpdates(StatusCallback callback, LocationRequestInternal request,
                                               LocationListener listener) throws RemoteException {
                Parcel data = start(callback);
                write(data, request);
                // A listener goes as a binder with no presence flag; null is written as a null
                // binder.
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_requestUpdatesWithListener, data);
            }

            @Override
            public void removeLocationUpdates(StatusCallback callback, LocationListener listener)
                    throws RemoteException {
                Parcel data = start(callback);
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(TRANSACTION_removeUpdatesWithListener, data);
            }

            @Override
            public void removeLocationUpdates(StatusCallback callback, PendingIntent intent)
                    throws RemoteException {
                Parcel data = start(callback);
                // After the callback only the flagged intent follows, matching the
                // removeUpdatesWithIntent case.
                write(data, intent);
                call(TRANSACTION_removeUpdatesWithIntent, data);
            }

            @Override
            public void reportAddress(StatusCallback callback, Address address) throws RemoteException {
                Parcel data = start(callback);
                // A null address goes as the 0 flag and reaches reportAddress as null.
                write(data, address);
                call(TRANSACTION_reportAddress, data);
            }
        }
    }
}
