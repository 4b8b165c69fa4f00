/*
 * Dispatches incoming Binder transactions for the search contract. The stub answers the interface
 * query with its descriptor. For code 1 it checks the descriptor, unpacks the callback and the
 * optional request, calls the abstract search and writes an empty success reply. Results reach the
 * client through the callback, not the reply.
 */
package com.renralia.android.search.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.renralia.android.search.OneboxRequest;

/**
 * Binder contract for starting a search whose result comes back through a SearchCallback.
 */
public interface ISearchService extends IInterface {
	public static abstract class SearchServiceStub extends Binder implements
			ISearchService {

		/**
		 * Attaching the descriptor lets a same-process lookup return this object directly.
		 */
		public SearchServiceStub() {
			attachInterface(this, "com.renralia.android.search.internal.ISearchService");
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data,
				Parcel reply, int flags) throws RemoteException {
			switch (code) {
			default:
				return super.onTransact(code, data, reply,
						flags);
			case INTERFACE_TRANSACTION:
				reply
						.writeString("com.renralia.android.search.internal.ISearchService");
				return true;
			// Code 1 matches this empty case and leaves the switch, falling through to the
			// unpacking below, while every other unknown code returns from default.
			case 1:
			}
			data
					.enforceInterface("com.renralia.android.search.internal.ISearchService");
			// The callback binder is read before the request, so the sender must write them in
			// that order.
			SearchCallback callback = SearchCallback.SearchCallbackStub
					.asInterface(data.readStrongBinder());
			OneboxRequest request;
			// A zero marker means the sender wrote no request, and search then receives null.
			if (data.readInt() != 0)
				request = OneboxRequest.CREATOR
						.createFromParcel(data);
			else
				request = null;
			search(callback, request);
			reply.writeNoException();
			return true;

		}

	}

	public abstract void search(SearchCallback callback,
			OneboxRequest request);
}
