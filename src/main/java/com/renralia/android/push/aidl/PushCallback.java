package com.renralia.android.push.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.renralia.android.common.api.Status;

/**
 * Binder callback that delivers a {@link Status} result.
 */
public interface PushCallback extends IInterface {
    public void onStatusChanged(Status paramStatus) throws RemoteException;

    public abstract static class Stub extends Binder implements PushCallback
    {
        /**
         * Returns null for a null binder. A binder in the same process yields its local object
         * directly. Any other binder is wrapped in a Proxy that marshals calls across processes.
         */
        public static PushCallback asInterface(IBinder paramIBinder)
        {
            PushCallback localObject;
            if (paramIBinder == null)
            {
                localObject = null;
            }
            else
            {
                IInterface localIInterface = paramIBinder.queryLocalInterface("com.renralia.android.push.internal.IPushCallback");
                if ((localIInterface != null) && ((localIInterface instanceof PushCallback)))
                    localObject = (PushCallback)localIInterface;
                else
                    localObject = new Proxy(paramIBinder);
            }
            return localObject;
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
                    paramParcel1.enforceInterface("com.renralia.android.push.internal.IPushCallback");
                    // A nonzero int means a Status follows and zero means null. This must match
                    // the order the Proxy writes them in.
                    Status localStatus = paramParcel1.readInt() != 0 ? Status.CREATOR.createFromParcel(paramParcel1) : null;
                    onStatusChanged(localStatus);
                    paramParcel2.writeNoException();
                    break;
                // Binder's interface-query code: replies with the descriptor so callers can check
                // what this binder implements.
                case 1598968902:
                    paramParcel2.writeString("com.renralia.android.push.internal.IPushCallback");
                    break;
                default:
                    bool = super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
                    break;
            }
            return bool;
        }

        private static class Proxy
                implements PushCallback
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
            public void onStatusChanged(Status paramStatus) throws RemoteException
            {
                Parcel localParcel1 = Parcel.obtain();
                Parcel localParcel2 = Parcel.obtain();
                try
                {
                    // The token must equal the descriptor checked by enforceInterface in
                    // onTransact, or the receiving side rejects the call.
                    localParcel1.writeInterfaceToken("com.renralia.android.push.internal.IPushCallback");
                    if (paramStatus != null)
                    {
                        localParcel1.writeInt(1);
                        paramStatus.writeToParcel(localParcel1, 0);
                    }
                    else
                    {
                        localParcel1.writeInt(0);
                    }
                    // Flag 0 makes the call synchronous; readException then rethrows any exception
                    // reported by the remote onTransact.
                    this.remote.transact(1, localParcel1, localParcel2, 0);
                    localParcel2.readException();
                }
                finally
                {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    localParcel2.recycle();
                    localParcel1.recycle();
                }
            }
        }
    }
}
