/*
 * Carries wearable event callbacks across a Binder boundary, between one process that invokes a
 * WearableListener and another that implements it. The nested Proxy packs each call into a Parcel
 * and sends it with a numeric transaction code. The Stub's onTransact then unpacks the Parcel and
 * calls the matching method on the implementation in the receiving process. Each of the four
 * events carries one optional parcelable holder, written as an int presence flag and then, when
 * the flag is nonzero, the holder's own fields. Stub and Proxy must agree on the descriptor string
 * and on the code for each event, or calls reach the wrong callback or are rejected.
 */
package com.renralia.android.wearable.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Each callback can receive null, because the wire format lets the sender leave the holder out and
 * the stub then passes null through.
 */
public interface WearableListener extends IInterface {
    void onDataChanged(DataHolder holder) throws RemoteException;

    void onMessageReceived(MessageEventHolder holder) throws RemoteException;

    void onPeerConnected(NodeHolder holder) throws RemoteException;

    void onPeerDisconnected(NodeHolder holder) throws RemoteException;

    /**
     * Receiving-side base class: a subclass implements the four callbacks, and the constructor
     * registers it under the descriptor so that callers in the same process get the object itself
     * rather than a proxy.
     */
    public abstract static class Stub extends Binder implements WearableListener {
        public static WearableListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                // queryLocalInterface returns an object only when the binder lives in this process
                // and has an interface attached under this descriptor; for a remote binder it
                // returns null and calls go through Proxy.
                IInterface localInterface = binder.queryLocalInterface("com.renralia.android.wearable.internal.IWearableListener");
                // The instanceof test keeps a local object registered under the same descriptor,
                // but not implementing this interface, from being cast; such an object gets
                // wrapped in a Proxy instead.
                return localInterface != null && localInterface instanceof WearableListener ? (WearableListener) localInterface : new Proxy(binder);
            }
        }

        public Stub() {
            // attachInterface is what lets queryLocalInterface in asInterface find this object by
            // the descriptor.
            this.attachInterface(this, "com.renralia.android.wearable.internal.IWearableListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            MessageEventHolder messageHolder;
            // Codes must match the ones Proxy passes to transact: 1 message, 2 data, 3 peer
            // connected, 4 peer disconnected, which is not the order the interface declares the
            // methods in.
            switch (code) {
                case 1:
                    // enforceInterface reads the token Proxy wrote first and throws
                    // SecurityException on a mismatch; it also moves the read position past the
                    // token so the presence flag comes next.
                    data.enforceInterface("com.renralia.android.wearable.internal.IWearableListener");
                    // A zero flag means the sender passed null, so no holder bytes follow and the
                    // callback receives null.
                    messageHolder = data.readInt() != 0 ? MessageEventHolder.CREATOR.createFromParcel(data) : null;
                    this.onMessageReceived(messageHolder);
                    // Marks success so the caller's readException returns normally; if the
                    // callback throws, control leaves before this line and no success marker is
                    // written.
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.renralia.android.wearable.internal.IWearableListener");
                    DataHolder dataHolder = data.readInt() != 0 ? DataHolder.CREATOR.createFromParcel(data) : null;
                    this.onDataChanged(dataHolder);
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.renralia.android.wearable.internal.IWearableListener");
                    NodeHolder connectedNode = data.readInt() != 0 ? NodeHolder.CREATOR.createFromParcel(data) : null;
                    this.onPeerConnected(connectedNode);
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.renralia.android.wearable.internal.IWearableListener");
                    NodeHolder disconnectedNode = data.readInt() != 0 ? NodeHolder.CREATOR.createFromParcel(data) : null;
                    this.onPeerDisconnected(disconnectedNode);
                    reply.writeNoException();
                    return true;
                // No interface token is enforced for this code.
                case INTERFACE_TRANSACTION:
                    // Interface descriptor query
                    reply.writeString("com.renralia.android.wearable.internal.IWearableListener");
                    return true;
                default:
                    // Codes outside 1 to 4 and the descriptor query fall back to Binder's own
                    // handling of its reserved codes.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements WearableListener {
            /**
             * The binder calls are sent to; asBinder returns it so this proxy can itself be
             * written into a parcel as the original binder.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onMessageReceived(MessageEventHolder holder) throws RemoteException {
                Parcel data;
                Parcel reply;
                // Both parcels come from a shared pool and must go back through recycle, which the
                // finally block does on success and on failure alike.
                data = Parcel.obtain();
                reply = Parcel.obtain();

                try {
                    // The token has to come first because the stub's enforceInterface reads it
                    // before anything else.
                    data.writeInterfaceToken("com.renralia.android.wearable.internal.IWearableListener");
                    // Example: a null holder writes only the int 0 after the token, and the stub's
                    // check on that 0 delivers null to onMessageReceived.
                    if (holder != null) {
                        data.writeInt(1);
                        holder.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags of 0 make this a two-way call: transact returns only after the remote
                    // onTransact has finished writing reply.
                    this.remote.transact(1, data, reply, 0);
                    // Throws the exception the stub recorded in reply, if any; after
                    // writeNoException it returns without effect.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onDataChanged(DataHolder holder) throws RemoteException {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.renralia.android.wearable.internal.IWearableListener");
                    if (holder != null) {
                        data.writeInt(1);
                        holder.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 2 pairs with the stub branch that calls onDataChanged; payload layout
                    // is the same flag-then-holder form as the other events.
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPeerConnected(NodeHolder holder) throws RemoteException {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.renralia.android.wearable.internal.IWearableListener");
                    if (holder != null) {
                        data.writeInt(1);
                        holder.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 3 reaches onPeerConnected on the stub side.
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onPeerDisconnected(NodeHolder holder) throws RemoteException {
                Parcel data;
                Parcel reply;
                data = Parcel.obtain();
                reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.renralia.android.wearable.internal.IWearableListener");
                    if (holder != null) {
                        data.writeInt(1);
                        holder.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 4 reaches onPeerDisconnected; reusing 3 here would report a disconnect
                    // as a connect.
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
