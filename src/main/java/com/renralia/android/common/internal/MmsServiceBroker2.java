/*
 * A hand-written binder interface for the service broker: four methods share one argument layout
 * and differ only in transaction code. Proxy.call writes the interface token, the callback binder,
 * the version and the package name. MmsServiceBrokerStub.onTransact reads them back in that order
 * and dispatches on the code. No method returns a value; the answer comes later through the
 * MmsCallback that was passed in.
 */
package com.renralia.android.common.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Broker contract a service returns from onBind. The client asks for one service by its version and
 * package name, and the broker answers through the MmsCallback with the service's binder.
 */
public interface MmsServiceBroker2 extends IInterface {
    String DESCRIPTOR = "com.renralia.android.common.internal.IMmsServiceBroker";

    /**
     * One method per kind of service; the broker answers each one through the callback it was
     * given.
     */
    void brokerWearableService(MmsCallback callback, int version, String packageName) throws RemoteException;

    void brokerLocationService(MmsCallback callback, int version, String packageName) throws RemoteException;

    void brokerSearchService(MmsCallback callback, int version, String packageName) throws RemoteException;

    void brokerPushService(MmsCallback callback, int version, String packageName) throws RemoteException;

    abstract class MmsServiceBrokerStub extends Binder implements MmsServiceBroker2 {
        // Codes 1 to 4 follow the declaration order above.
        static final int TRANSACTION_brokerWearableService = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_brokerLocationService = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_brokerSearchService = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_brokerPushService = IBinder.FIRST_CALL_TRANSACTION + 3;

        public MmsServiceBrokerStub() {
            // Registers this broker under DESCRIPTOR, so asInterface returns it unwrapped to
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null for a null binder; the broker itself in the same process, otherwise a Proxy.
         */
        public static MmsServiceBroker2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // BrokeredConnection treats a null result as a failed bind.
            return localInterface instanceof MmsServiceBroker2 ? (MmsServiceBroker2) localInterface : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the four broker transactions, other than the descriptor query, go to
            // Binder's default handling.
            if (code < TRANSACTION_brokerWearableService || code > TRANSACTION_brokerPushService) {
                return super.onTransact(code, data, reply, flags);
            }
            // Checked before any read, so a parcel written for another interface throws a
            // SecurityException instead of being misread.
            data.enforceInterface(DESCRIPTOR);
            // Every call carries the callback binder, the version and the package name, in this order.
            MmsCallback callback = MmsCallback.Stub.asInterface(data.readStrongBinder());
            int version = data.readInt();
            String packageName = data.readString();
            switch (code) {
                case TRANSACTION_brokerWearableService:
                    this.brokerWearableService(callback, version, packageName);
                    break;
                case TRANSACTION_brokerLocationService:
                    this.brokerLocationService(callback, version, packageName);
                    break;
                case TRANSACTION_brokerSearchService:
                    this.brokerSearchService(callback, version, packageName);
                    break;
                // Only TRANSACTION_brokerPushService reaches this point, because the range check
                // above has already ruled out every other code.
                default:
                    this.brokerPushService(callback, version, packageName);
                    break;
            }
            // Written only after the broker method returns, so the caller's readException sees
            // success.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements MmsServiceBroker2 {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Shared by all four methods, since they differ only in code. For example,
             * brokerLocationService sends FIRST_CALL_TRANSACTION + 1 with the same three
             * arguments.
             */
            private void call(int code, MmsCallback callback, int version, String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback is sent as a null binder, and the receiving Stub turns it
                    // back into null.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    data.writeInt(version);
                    data.writeString(packageName);
                    // Flags of 0 make this wait until the broker's onTransact returns, though the
                    // broker may call the callback later.
                    this.remote.transact(code, data, reply, 0);
                    // Rethrows an exception that the broker side wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void brokerWearableService(MmsCallback callback, int version, String packageName) throws RemoteException {
                call(TRANSACTION_brokerWearableService, callback, version, packageName);
            }

            @Override
            public void brokerLocationService(MmsCallback callback, int version, String packageName) throws RemoteException {
                call(TRANSACTION_brokerLocationService, callback, version, packageName);
            }

            @Override
            public void brokerSearchService(MmsCallback callback, int version, String packageName) throws RemoteException {
                call(TRANSACTION_brokerSearchService, callback, version, packageName);
            }

            @Override
            public void brokerPushService(MmsCallback callback, int version, String packageName) throws RemoteException {
                call(TRANSACTION_brokerPushService, callback, version, packageName);
            }
        }
    }
}
