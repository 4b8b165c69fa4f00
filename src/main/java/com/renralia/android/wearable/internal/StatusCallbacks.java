/*
 * Defines the binder interface through which WearableService2 returns the result of each call.
 * Stub unpacks incoming transactions into the abstract callbacks, and Proxy packs a callback into
 * a transaction on a remote binder. Each method has a fixed transaction code from 1 to 9 in
 * declaration order, and Stub and Proxy must agree on both that code and the argument layout.
 * Every parcelable argument is preceded by an int flag, 1 when present and 0 for null, which
 * Proxy.write writes and Stub.read reads.
 */
package com.renralia.android.wearable.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import com.renralia.android.common.api.Status;

import java.util.List;

/**
 * Result contract of WearableService2 carried over Binder: the service answers every call through
 * one of these methods of the callbacks binder the call passed.
 */
public interface StatusCallbacks extends IInterface {
    String DESCRIPTOR = "com.renralia.android.wearable.internal.IStatusCallbacks";

    void onStatus(Status status);

    void onSendMessage(Status status, int requestId);

    void onDataItem(Status status, DataItemParcelable item);

    void onDataItems(DataHolder holder);

    void onDeleted(Status status, int count);

    void onFd(Status status, ParcelFileDescriptor fd);

    void onNodes(Status status, List<NodeHolder> nodes);

    void onLocalNode(Status status, NodeHolder node);

    void onConfig(Status status, ConnectionConfiguration config);

    public abstract static class Stub extends Binder implements StatusCallbacks {
        public static StatusCallbacks asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from this process yields its own Stub directly, so calls skip marshalling;
            // any other binder is wrapped in a Proxy.
            return localInterface instanceof StatusCallbacks ? (StatusCallbacks) localInterface : new Proxy(binder);
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it within the same process.
            this.attachInterface(this, DESCRIPTOR);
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
            // Codes outside 1 to 9 are left to Binder's default handling.
            if (code < 1 || code > 9) {
                return super.onTransact(code, data, reply, flags);
            }
            // Rejects a parcel whose interface token is not DESCRIPTOR, before any argument is
            // read.
            data.enforceInterface(DESCRIPTOR);
            // Every call but onDataItems starts with the status.
            Status status = code == 4 ? null : read(data, Status.CREATOR);
            switch (code) {
                case 1:
                    onStatus(status);
                    break;
                case 2:
                    // For example, a code 2 parcel holds the token, flag 1, the status and then
                    // the request id, read here in that order.
                    onSendMessage(status, data.readInt());
                    break;
                case 3:
                    onDataItem(status, read(data, DataItemParcelable.CREATOR));
                    break;
                case 4:
                    onDataItems(read(data, DataHolder.CREATOR));
                    break;
                case 5:
                    onDeleted(status, data.readInt());
                    break;
                case 6:
                    onFd(status, read(data, ParcelFileDescriptor.CREATOR));
                    break;
                case 7:
                    // The list is read with a length prefix; a length of -1, which is written for
                    // a null list, comes back as null.
                    onNodes(status, data.createTypedArrayList(NodeHolder.CREATOR));
                    break;
                case 8:
                    onLocalNode(status, read(data, NodeHolder.CREATOR));
                    break;
                default:
                    // After the range check only code 9 can reach this branch, so default means
                    // onConfig.
                    onConfig(status, read(data, ConnectionConfiguration.CREATOR));
                    break;
            }
            // A callback that returns normally produces an empty reply with no exception, which
            // Proxy.call checks with readException.
            reply.writeNoException();
            return true;
        }

        private static <T> T read(Parcel data, Parcelable.Creator<T> creator) {
            // Reads the presence flag first; a 0 yields null without calling the creator.
            return data.readInt() != 0 ? creator.createFromParcel(data) : null;
        }

        private static class Proxy implements StatusCallbacks {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Every call starts its parcel here with the interface token and then its first
             * argument with a presence flag. That first argument is the status for every method
             * except onDataItems.
             */
            private static Parcel start(Parcelable first) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                write(data, first);
                return data;
            }

            private static void write(Parcel data, Parcelable value) {
                if (value != null) {
                    data.writeInt(1);
                    value.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            /**
             * Sends synchronously with flags 0, so it waits for the reply. Both parcels are
             * recycled in every case, so callers must not use data after this call. A
             * RemoteException becomes an unchecked IllegalStateException because the interface
             * methods declare no checked exception.
             */
            private void call(int code, Parcel data) {
                Parcel reply = Parcel.obtain();
                try {
                    this.remote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStatus(Status status) {
                call(1, start(status));
            }

            @Override
            public void onSendMessage(Status status, int requestId) {
                Parcel data = start(status);
                data.writeInt(requestId);
                call(2, data);
            }

            @Override
            public void onDataItem(Status status, DataItemParcelable item) {
                Parcel data = start(status);
                write(data, item);
                call(3, data);
            }

            @Override
            public void onDataItems(DataHolder holder) {
                // The holder takes the status slot, matching the stub's code 4 branch, which reads
                // no status.
                call(4, start(holder));
            }

            @Override
            public void onDeleted(Status status, int count) {
                Parcel data = start(status);
                data.writeInt(count);
                call(5, data);
            }

            @Override
            public void onFd(Status status, ParcelFileDescriptor fd) {
                Parcel data = start(status);
                write(data, fd);
                call(6, data);
            }

            @Override
            public void onNodes(Status status, List<NodeHolder> nodes) {
                Parcel data = start(status);
                // writeTypedList writes -1 for a null list, and the stub reads that back as null.
                data.writeTypedList(nodes);
                call(7, data);
            }

            @Override
            public void onLocalNode(Status status, NodeHolder node) {
                Parcel data = start(status);
                write(data, node);
                call(8, data);
            }

            @Override
            public void onConfig(Status status, ConnectionConfiguration config) {
                Parcel data = start(status);
                write(data, config);
                call(9, data);
            }
        }
    }
}
