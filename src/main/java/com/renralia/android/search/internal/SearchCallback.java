/*
 * Carries one search response over Binder IPC. asInterface hands back the local implementation
 * when the binder lives in the same process, and otherwise wraps it in a proxy. The proxy writes
 * the interface token, a presence flag and the response, then sends transaction 1. The stub's
 * onTransact reverses those steps and calls onSearchResponse on the implementing subclass.
 */
package com.renralia.android.search.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SearchCallback extends IInterface {
	public static abstract class SearchCallbackStub extends Binder implements
			SearchCallback {

		/**
		 * Returns null for a null binder. The same descriptor string is used here, in onTransact
		 * and in the proxy, and the local lookup and the token check only match when all three
		 * agree.
		 */
		public static SearchCallback asInterface(IBinder iBinder) {
			if (iBinder == null) {
				return null;
			}
			IInterface queryLocalInterface = iBinder
					.queryLocalInterface("com.renralia.android.search.internal.ISearchCallback");
			if ((queryLocalInterface != null)
					&& (queryLocalInterface instanceof SearchCallback)) {
				return (SearchCallback) queryLocalInterface;
			}
			return new SearchCallbackStub.SearchCallbackProxy(iBinder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data,
				Parcel reply, int flags) throws RemoteException {
			// Code 1 has no body, so it drops out of the switch into the unmarshalling below.
			// Unknown codes go to Binder's default handling.
			switch (code) {
			default:
				return super.onTransact(code, data, reply,
						flags);
			case INTERFACE_TRANSACTION:
				reply
						.writeString("com.renralia.android.search.internal.ISearchCallback");
				return true;
			case 1:
			}
			data
					.enforceInterface("com.renralia.android.search.internal.ISearchCallback");
			// A leading int of 0 means the sender passed null, so null is delivered. Any other
			// value means a parcelled response follows.
			OneboxSearchResponse response;
			if (data.readInt() != 0)
				response = OneboxSearchResponse.CREATOR
						.createFromParcel(data);
			else
				response = null;
			onSearchResponse(response);
			reply.writeNoException();
			return true;

		}

		private static class SearchCallbackProxy implements SearchCallback {
			private IBinder binder;

			SearchCallbackProxy(IBinder binder) {
				this.binder = binder;
			}

			@Override
			public IBinder asBinder() {
				return binder;
			}

			@Override
			public void onSearchResponse(OneboxSearchResponse response)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
				data
				.writeInterfaceToken("com.renralia.android.search.internal.ISearchCallback");
				if (response != null)
				{
				data.writeInt(1);
				response.writeToParcel(data, 0);
				}else{
					data.writeInt(0);
					}
				// Flags 0 makes this a blocking two-way call. readException then rethrows any
				// exception the remote side recorded in place of writeNoException.
				binder.transact(1, data, reply, 0);
				reply.readException();
				}finally{
				// Both parcels are recycled even when the call throws.
				reply.recycle();
				data.recycle();
				}
				
			}

		}

	}

	public abstract void onSearchResponse(
			OneboxSearchResponse response)
			throws RemoteException;
}
