/*
 * A binder stub for the service broker in which each of the four broker methods rejects every
 * request by throwing IllegalArgumentException, whatever the callback, type or package name. None
 * of them ever invokes the callback.
 */
package com.renralia.android.common;

import android.os.RemoteException;

import com.renralia.android.common.internal.MmsCallback;
import com.renralia.android.common.internal.MmsServiceBroker2;

public class MmsServiceBroker extends MmsServiceBroker2.MmsServiceBrokerStub {

	@Override
	public void brokerWearableService(MmsCallback callback, int type, String packageName)
			throws RemoteException {
		// An unchecked exception is thrown instead of a RemoteException, so the declared throws
		// clause is never used by these bodies.
		throw new IllegalArgumentException();
	}

	@Override
	public void brokerLocationService(MmsCallback callback, int type, String packageName)
			throws RemoteException {
		throw new IllegalArgumentException();
	}

	@Override
	public void brokerSearchService(MmsCallback callback, int type, String packageName)
			throws RemoteException {
		throw new IllegalArgumentException();
	}

	@Override
	public void brokerPushService(MmsCallback callback, int type, String packageName)
			throws RemoteException {
		throw new IllegalArgumentException();
	}

}
