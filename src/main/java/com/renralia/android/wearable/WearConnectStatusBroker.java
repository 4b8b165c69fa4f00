/*
 * Defines a binder interface that reports whether a connection exists and its address. Stub is the
 * service-side base: it unpacks incoming transactions and calls the two abstract methods, which a
 * subclass supplies. Callers must write the DESCRIPTOR token first and use the matching
 * transaction codes.
 */
package com.renralia.android.wearable;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/***
 * 客户端与服务之间相互调用的接口说明.
 * 客户端调用的在服务端提供的功能说明
 */
public interface WearConnectStatusBroker extends IInterface{
    /***
     * 是否已经连接
     * @return
     */
     boolean isConnected();

    /**
     * 获取连接的地址.
     * @return
     */
    String getAddress();


     /**
      * The constructor registers this object under DESCRIPTOR, so an in-process lookup of that
      * descriptor finds this object directly.
      */
     abstract class Stub extends Binder    implements  WearConnectStatusBroker{
        public Stub(){
            this.attachInterface(this,DESCRIPTOR) ;
        }
        @Override
        public IBinder asBinder()         {
                return this;
        }


        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_getAddress: {
                    // Rejects parcels whose leading interface token differs from DESCRIPTOR.
                    data.enforceInterface(descriptor);
                    String _result = this.getAddress();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }

                case TRANSACTION_isConnected:{
                    data.enforceInterface(descriptor);
                    boolean _result = this.isConnected();
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                default: {
 return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Codes are fixed offsets from FIRST_CALL_TRANSACTION, with getAddress at 0 and
         * isConnected at 1; a caller using any other number reaches the default branch.
         */
        static final int TRANSACTION_isConnected = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getAddress = IBinder.FIRST_CALL_TRANSACTION + 0;

    }
    static final String DESCRIPTOR = "com.renralia.android.wearable.WearConnectStatusBroker";
}
