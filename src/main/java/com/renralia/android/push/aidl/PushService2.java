/*
 * Declares the push service interface with four calls, register, removeListener, setAlias and
 * unregister, and a Stub that receives them over Binder. The Stub attaches itself under the
 * service descriptor on construction. onTransact maps codes 1 to 4 to those methods in declaration
 * order. Before invoking the subclass implementation, it converts each incoming strong binder into
 * a PushCallback or PushListener through their asInterface.
 */
package com.renralia.android.push.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PushService2 extends IInterface {
    public abstract void register(PushCallback callback, PushListener listener)
            throws RemoteException;

    public abstract void removeListener(PushCallback callback, PushListener listener) throws RemoteException;

    public abstract void setAlias(PushCallback callback, String alias) throws RemoteException;

    public abstract void unregister(PushCallback callback) throws RemoteException;

    public abstract static class Stub extends Binder implements PushService2
    {
        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub()
        {
            // Attaching lets queryLocalInterface on this binder return the Stub itself for callers
            // in the same process.
            attachInterface(this, "com.renralia.android.push.internal.IPushService");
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
                    data.enforceInterface("com.renralia.android.push.internal.IPushService");
                    // Arguments are read in parameter order, the callback binder first and then
                    // the listener binder; a null binder becomes a null argument.
                    register(PushCallback.Stub.asInterface(data.readStrongBinder()), PushListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case 2:
                    data.enforceInterface("com.renralia.android.push.internal.IPushService");
                    removeListener(PushCallback.Stub.asInterface(data.readStrongBinder()), PushListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case 3:
                    data.enforceInterface("com.renralia.android.push.internal.IPushService");
                    // For setAlias, the callback binder precedes the alias string.
                    setAlias(PushCallback.Stub.asInterface(data.readStrongBinder()), data.readString());
                    reply.writeNoException();
                    break;
                case 4:
                    data.enforceInterface("com.renralia.android.push.internal.IPushService");
                    unregister(PushCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                // Reports the descriptor when the framework asks which interface this binder
                // implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.renralia.android.push.internal.IPushService");
                    break;
                default:
                    bool = super.onTransact(code, data, reply, flags);
                    break;
            }
            return bool;
        }
    }
}
