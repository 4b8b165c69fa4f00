/*
 * Hands out a new OneboxSearchStub for each broker request that carries an app key. When the key
 * is null or empty, it reports code 8 with no binder; otherwise it reports code 0 with the stub.
 */
package com.renralia.android.search;

import android.os.RemoteException;
import android.text.TextUtils;

import com.renralia.android.common.MmsServiceBroker;
import com.renralia.android.common.internal.MmsCallback;

public class SearchBroker extends MmsServiceBroker {

	private SearchService service;
	
	public SearchBroker(SearchService service) {
		this.service = service;
	}
	
	@Override
	public void brokerSearchService(MmsCallback callback, int versionCode,
			String appKey) throws RemoteException {
		if(TextUtils.isEmpty(appKey)){
			callback.onCallback(8, null, null);
		}else{
			callback.onCallback(0, new OneboxSearchStub(service, appKey), null);
		}
	}

}
