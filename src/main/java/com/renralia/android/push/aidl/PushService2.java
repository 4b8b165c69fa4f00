package com.renralia.android.push.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PushService2 extends IInterface {
    public abstract void register(PushCallback paramPushCallback, PushListener paramPushListener)
            throws RemoteException;

    public abstract void removeListener(PushCallback paramPushCallback, PushListener paramPushListener) throws RemoteException;

    public abstract void setAlias(PushCallback paramPushCallback, String paramString) throws RemoteException;

    public abstract void unregister(PushCallback paramPushCallback) throws RemoteException;

    public abstract static class Stub extends Binder implements PushService2
    {
        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub()
        {
            // Registers this object under the descriptor, so asInterface in the same process can
            // return it without a proxy.
            attachInterface(this, "com.renralia.android.push.internal.IPushService");
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
                throws RemoteException
        {
            boolean bool = true;
            switch (paramInt1)
            {
                case 1:
                    paramParcel1.enforceInterface("com.renralia.android.push.internal.IPushService");
                    // Reads the callback binder first, then the listener binder; callers must
                    // write them in that order. A null binder becomes a null argument.
                    register(PushCallback.Stub.asInterface(paramParcel1.readStrongBinder()), PushListener.Stub.asInterface(paramParcel1.readStrongBinder()));
                    paramParcel2.writeNoException();
                    break;
                case 2:
                    paramParcel1.enforceInterface("com.renralia.android.push.internal.IPushService");
                    removeListener(PushCallback.Stub.asInterface(paramParcel1.readStrongBinder()), PushListener.Stub.asInterface(paramParcel1.readStrongBinder()));
                    paramParcel2.writeNoException();
                    break;
                case 3:
                    paramParcel1.enforceInterface("com.renralia.android.push.internal.IPushService");
                    // The callback binder comes before the alias string; swapping them breaks
                    // decoding.
                    setAlias(PushCallback.Stub.asInterface(paramParcel1.readStrongBinder()), paramParcel1.readString());
                    paramParcel2.writeNoException();
                    break;
                case 4:
                    paramParcel1.enforceInterface("com.renralia.android.push.internal.IPushService");
                    unregister(PushCallback.Stub.asInterface(paramParcel1.readStrongBinder()));
                    paramParcel2.writeNoException();
                    break;
                // Binder's interface-query code: answers with the service descriptor.
                case 1598968902:
                    paramParcel2.writeString("com.renralia.android.push.internal.IPushService");
                    break;
                default:
                    // Unknown codes go to Binder's default handling, which returns false for codes
                    // it does not know.
                    bool = super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
                    break;
            }
            return bool;
        }
    }
}
