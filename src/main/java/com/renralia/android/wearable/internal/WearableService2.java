/*
 * Defines the request channel to a wearable service over Binder, covering connect and disconnect,
 * messaging, file requests, data items and assets, node and version queries, shutdown, and
 * listener registration. Every method returns void and the reply parcel holds only success or an
 * exception, so any result has to come back some other way, such as through the StatusCallbacks
 * binder that opens each call. The Proxy writes the descriptor token, the callback binder and then
 * the arguments. The Stub's onTransact reads them back in the same order before calling the
 * implementation. Parcelable arguments are preceded by an int presence flag, so a null value can
 * be sent and arrives as null.
 */
package com.renralia.android.wearable.internal;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.renralia.android.wearable.Asset;
import com.renralia.android.wearable.PutDataRequest;

/**
 * Only getVersion declares RemoteException; the proxy's other methods rethrow binder failures
 * without declaring them, so the compiler does not make callers handle them.
 */
public interface WearableService2 extends IInterface {
    void connect(StatusCallbacks callbacks, ConnectionConfiguration configuration);

    void disconnect(StatusCallbacks callbacks);

    void sendMessage(StatusCallbacks callbacks, String nodeId, String path, byte[] payload);

    void requestFile(StatusCallbacks callbacks, Uri uri);

    void putData(StatusCallbacks callbacks, PutDataRequest request);

    void deleteData(StatusCallbacks callbacks, Uri uri);

    void getDataItem(StatusCallbacks callbacks, Uri uri);

    void getAsset(StatusCallbacks callbacks, Asset asset);

    void getConnectedNodes(StatusCallbacks callbacks);

    void getLocalNode(StatusCallbacks callbacks);

    void getVersion(StatusCallbacks callbacks) throws RemoteException;

    void shutdown(StatusCallbacks callbacks);

    void addListener(StatusCallbacks callbacks, AddListenerRequest request);

    void removeListener(StatusCallbacks callbacks, RemoveListenerRequest request);

    /**
     * Receiving-side base class: a subclass supplies the fourteen operations, and the constructor
     * registers it so same-process callers get it directly instead of through Proxy.
     */
    public abstract static class Stub extends Binder implements WearableService2 {
        public static WearableService2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            } else {
                // The descriptor looked up here must equal the one attached in the constructor and
                // written as the token by Proxy; a mismatch on any of the three breaks local
                // lookup or fails enforceInterface.
                IInterface localInterface = binder.queryLocalInterface("com.renralia.android.wearable.internal.IWearableService");
                // A local object that does not implement this interface is wrapped in a Proxy
                // rather than cast.
                return localInterface != null && localInterface instanceof WearableService2 ? (WearableService2) localInterface : new Proxy(binder);
            }
        }

        public Stub() {
            // Registers this object under the descriptor so asInterface in the same process
            // returns it without marshalling.
            this.attachInterface(this, "com.renralia.android.wearable.internal.IWearableService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes 1 to 14 follow the order the interface declares its methods in and must match
            // the constants each Proxy method passes to transact.
            switch (code) {
                case 1:
                    // Rejects a parcel whose leading token differs from the descriptor by throwing
                    // SecurityException, before any argument is read.
                    data.enforceInterface("com.renralia.android.wearable.internal.IWearableService");
                    // Java evaluates arguments left to right, so the callback binder is read
                    // before the presence flag and the configuration, the same order Proxy.connect
                    // writes them in.
                    this.connect(StatusCallbacks.Stub.asInterface(data.readStrongBinder()), data.readInt() != 0 ? ConnectionConfiguration.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.renralia.android.wearable.internal.IWearableService");
                    // Only the callback binder follows the token here, matching Proxy.disconnect,
                    // which writes no further arguments.
                    this.disconnect(StatusCallbacks.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.renralia.android.wearable.internal.IWearableService");
                    // The two strings are read in the order nodeId, path; createByteArray mirrors
                    // writeByteArray and yields null when the proxy wrote a null array.
                    this.sendMessage(StatusCallbacks.Stub.asInterface(data.readStrongBinder()), data.readString(), data.readString(), data.createByteArray());
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.renralia.android.wearable.internal.IWearableService");
                    // Uri uses the framework's own CREATOR, with the same presence flag as the
                    // other parcelables.
                    this.requestFile(StatusCallbacks.Stub.asInterface(data.readStrongBinder()), data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("com.renralia.android.wearable.internal.IWearableService");
                    // Example: Proxy.putData with a null request writes the token, the binder and
                    // an int 0, so this read sees 0 and putData receives null.
                    this.putData(StatusCallbacks.Stub.asInterface(data.readStrongBinder()), data.readInt() != 0 ? PutDataRequest.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface("com.renralia.android.wearable.internal.IWearableService");
                    this.deleteData(StatusCallbacks.Stub.asInterface(data.readStrongBinder()), data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface("com.renralia.android.wearable.internal.IWearableService");
                    this.getDataItem(StatusCallbacks.Stub.asInterface(data.readStrongBinder()), data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case 8:
                    data.enforceInterface("com.renralia.android.wearable.internal.IWearableService");
                    // Asset is read with the creator from the wearable package, under the same
                    // flag rule.
                    this.getAsset(StatusCallbacks.Stub.asInterface(data.readStrongBinder()), data.readInt() != 0 ? Asset.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case 9:
                    data.enforceInterface("com.renralia.android.wearable.internal.IWearableService");
                    // getConnectedNodes and getLocalNode below carry only the callback binder,
                    // like disconnect.
                    this.getConnectedNodes(StatusCallbacks.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 10:
                    data.enforceInterface("com.renralia.android.wearable.internal.IWearableService");
                    this.getLocalNode(StatusCallbacks.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 11:
                    data.enforceInterface("com.renralia.android.wearable.internal.IWearableService");
                    // No value is written back for the version; reply holds only the success
                    // marker, so any version has to reach the caller another way.
                    this.getVersion(StatusCallbacks.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 12:
                    data.enforceInterface("com.renralia.android.wearable.internal.IWearableService");
                    this.shutdown(StatusCallbacks.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 13:
                    data.enforceInterface("com.renralia.android.wearable.internal.IWearableService");
                    // Listener requests are framed the same way as the other parcelables, flag
                    // first and then the request body.
                    this.addListener(StatusCallbacks.Stub.asInterface(data.readStrongBinder()), data.readInt() != 0 ? AddListenerRequest.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                case 14:
                    data.enforceInterface("com.renralia.android.wearable.internal.IWearableService");
                    // removeListener mirrors addListener; the two codes must stay distinct so
                    // removal is not mistaken for registration.
                    this.removeListener(StatusCallbacks.Stub.asInterface(data.readStrongBinder()), data.readInt() != 0 ? RemoveListenerRequest.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                // Answered without enforcing the interface token.
                case INTERFACE_TRANSACTION:
                    // Interface descriptor query
                    reply.writeString("com.renralia.android.wearable.internal.IWearableService");
                    return true;
                default:
                    // Codes outside 1 to 14 and the descriptor query are left to Binder's handling
                    // of its reserved codes.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements WearableService2 {
            /**
             * Target binder for every transact; asBinder returns it so the proxy can be passed on
             * as the original service binder.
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
            public void connect(StatusCallbacks callbacks, ConnectionConfiguration configuration) {
                // Both parcels are taken from a pool and returned in finally whether or not the
                // call succeeds.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    // The token must be written first because the stub's enforceInterface consumes
                    // it before reading the callback binder.
                    data.writeInterfaceToken("com.renralia.android.wearable.internal.IWearableService");
                    // A null callbacks is written as a null binder rather than failing here,
                    // leaving the receiving side to handle the null.
                    data.writeStrongBinder(callbacks != null ? callbacks.asBinder() : null);
                    // Presence flag 1 followed by the configuration's fields, or just 0 for null,
                    // which the stub reads back as a null configuration.
                    if (configuration != null) {
                        data.writeInt(1);
                        configuration.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags of 0 make this a blocking two-way call; transact returns once the
                    // remote onTransact has filled reply.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows an exception the stub wrote into reply; after writeNoException it
                    // returns normally.
                    reply.readException();
                } catch (Throwable thrown) {
                    // A checked RemoteException from transact or readException leaves the method
                    // unchanged even though connect declares no checked exception.
                    throw sneakyThrow(thrown);
                } finally {
                    // finally runs after the rethrow as well, so the parcels go back to the pool
                    // on every path.
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void disconnect(StatusCallbacks callbacks) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.renralia.android.wearable.internal.IWearableService");
                    data.writeStrongBinder(callbacks != null ? callbacks.asBinder() : null);
                    // Code 2 with only the callback binder matches the stub's disconnect branch,
                    // which reads nothing more.
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void sendMessage(StatusCallbacks callbacks, String nodeId, String path, byte[] payload) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.renralia.android.wearable.internal.IWearableService");
                    data.writeStrongBinder(callbacks != null ? callbacks.asBinder() : null);
                    // Strings are written in the order nodeId, path, and the stub reads them in
                    // that same order; swapping these lines would swap the two values on the
                    // receiving side.
                    data.writeString(nodeId);
                    data.writeString(path);
                    // writeByteArray accepts null and encodes it so that the stub's
                    // createByteArray returns null.
                    data.writeByteArray(payload);
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void requestFile(StatusCallbacks callbacks, Uri uri) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.renralia.android.wearable.internal.IWearableService");
                    data.writeStrongBinder(callbacks != null ? callbacks.asBinder() : null);
                    if (uri != null) {
                        data.writeInt(1);
                        // Uri writes its own parcel form after the flag, which Uri.CREATOR on the
                        // stub side reads back.
                        uri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(4, data, reply, 0);
                    reply.readException();
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void putData(StatusCallbacks callbacks, PutDataRequest request) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.renralia.android.wearable.internal.IWearableService");
                    data.writeStrongBinder(callbacks != null ? callbacks.asBinder() : null);
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 5 must stay paired with the stub's putData branch; the request body
                    // follows the presence flag.
                    this.remote.transact(5, data, reply, 0);
                    reply.readException();
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void deleteData(StatusCallbacks callbacks, Uri uri) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.renralia.android.wearable.internal.IWearableService");
                    data.writeStrongBinder(callbacks != null ? callbacks.asBinder() : null);
                    if (uri != null) {
                        data.writeInt(1);
                        uri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // deleteData and getDataItem share the callback-plus-Uri layout and differ
                    // only in code, 6 versus 7.
                    this.remote.transact(6, data, reply, 0);
                    reply.readException();
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void getDataItem(StatusCallbacks callbacks, Uri uri) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.renralia.android.wearable.internal.IWearableService");
                    data.writeStrongBinder(callbacks != null ? callbacks.asBinder() : null);
                    if (uri != null) {
                        data.writeInt(1);
                        uri.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    this.remote.transact(7, data, reply, 0);
                    reply.readException();
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void getAsset(StatusCallbacks callbacks, Asset asset) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.renralia.android.wearable.internal.IWearableService");
                    data.writeStrongBinder(callbacks != null ? callbacks.asBinder() : null);
                    if (asset != null) {
                        data.writeInt(1);
                        asset.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 8 carries the flag and the asset's fields after the callback binder.
                    this.remote.transact(8, data, reply, 0);
                    reply.readException();
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void getConnectedNodes(StatusCallbacks callbacks) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.renralia.android.wearable.internal.IWearableService");
                    data.writeStrongBinder(callbacks != null ? callbacks.asBinder() : null);
                    // Code 9 sends just the token and the callback binder.
                    this.remote.transact(9, data, reply, 0);
                    reply.readException();
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void getLocalNode(StatusCallbacks callbacks) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.renralia.android.wearable.internal.IWearableService");
                    data.writeStrongBinder(callbacks != null ? callbacks.asBinder() : null);
                    // Code 10 uses the same callback-only layout as code 9.
                    this.remote.transact(10, data, reply, 0);
                    reply.readException();
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void getVersion(StatusCallbacks callbacks) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.renralia.android.wearable.internal.IWearableService");
                    data.writeStrongBinder(callbacks != null ? callbacks.asBinder() : null);
                    this.remote.transact(11, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void shutdown(StatusCallbacks callbacks) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.renralia.android.wearable.internal.IWearableService");
                    data.writeStrongBinder(callbacks != null ? callbacks.asBinder() : null);
                    // Code 12 sends just the callback binder, as the stub's shutdown branch
                    // expects.
                    this.remote.transact(12, data, reply, 0);
                    reply.readException();
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void addListener(StatusCallbacks callbacks, AddListenerRequest request) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.renralia.android.wearable.internal.IWearableService");
                    data.writeStrongBinder(callbacks != null ? callbacks.asBinder() : null);
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 13 with the flag and request body matches the stub's addListener
                    // branch.
                    this.remote.transact(13, data, reply, 0);
                    reply.readException();
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void removeListener(StatusCallbacks callbacks, RemoveListenerRequest request) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.renralia.android.wearable.internal.IWearableService");
                    data.writeStrongBinder(callbacks != null ? callbacks.asBinder() : null);
                    if (request != null) {
                        data.writeInt(1);
                        request.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 14 must differ from 13 so the stub dispatches to removeListener rather
                    // than addListener.
                    this.remote.transact(14, data, reply, 0);
                    reply.readException();
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            // Rethrows any throwable, checked ones included, without declaring it
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // Because of erasure the cast to T performs no runtime check, so the original
                // throwable is thrown unchanged; the RuntimeException return type only lets
                // callers write throw sneakyThrow(...) so the compiler sees the catch block end.
                throw (T) thrown;
            }
        }
    }
}
