package com.renralia.android.push.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface PushListener extends IInterface {
    public void onMessage(String paramString, boolean paramBoolean) throws RemoteException;

    public abstract static class Stub extends Binder implements PushListener
    {
        /**
         * Returns null for a null binder, the local object when the binder lives in this process,
         * and otherwise a marshalling Proxy.
         */
        public static PushListener asInterface(IBinder paramIBinder)
        {
            PushListener localObject1;
            if (paramIBinder == null)
            {
                localObject1 = null;
            }
            else
            {
                IInterface localObject2 = paramIBinder.queryLocalInterface("com.renralia.android.push.internal.IPushListener");
                if ((localObject2 != null) && ((localObject2 instanceof PushListener)))
                    localObject1 = (PushListener)localObject2;
                else
                    localObject1 = new Proxy(paramIBinder);
            }
            return localObject1;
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
                    paramParcel1.enforceInterface("com.renralia.android.push.internal.IPushListener");
                    // Fields are read as string then int. This order must stay in step with the
                    // Proxy's writes, or the values are misread.
                    String str1 = paramParcel1.readString();
                    // The boolean travels as an int; any nonzero value reads as true.
                    onMessage(str1, paramParcel1.readInt() != 0);
                    paramParcel2.writeNoException();
                    break;
                // Binder's interface-query code: replies with this interface's descriptor.
                case 1598968902:
                    paramParcel2.writeString("com.renralia.android.push.internal.IPushListener");
                    break;
                default:
                    bool = super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
                    break;
            }
            return bool;
        }

        private static class Proxy
                implements PushListener
        {
            private IBinder remote;

            Proxy(IBinder paramIBinder)
            {
                this.remote = paramIBinder;
            }

            @Override
            public IBinder asBinder()
            {
                return this.remote;
            }

            @Override
            public void onMessage(String paramString, boolean paramBoolean) throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    localParcel1.writeInterfaceToken("com.renralia.android.push.internal.IPushListener");
                    localParcel1.writeString(paramString);
                    // Written as 1 or 0 because the receiving side decodes it with readInt() != 0.
                    int i = paramBoolean ? 1 : 0;
                    localParcel1.writeInt(i);
                    // Synchronous call (flags 0); readException rethrows failures raised on the
                    // remote side.
                    this.remote.transact(1, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                }
                finally
                {
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }
        }
    }
}
