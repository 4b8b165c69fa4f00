/*
 * Stands in for an HllApiClient and forwards every call to a delegate chosen once, at
 * construction, from the group HllApiManager reports: an MmsApiClient for MMS or a
 * GmsApiClientImpl for GMS. Each interface method writes a debug line under the HllApiManager tag
 * and then returns whatever the delegate returns. Connection state, callbacks and listeners
 * therefore all live in the delegate, and this class only adds logging. ApiAdapter.unwrapClient
 * reaches through this proxy with getDelegate to get at the Play services client.
 */
package com.renralia.android.common.internal.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renralia.android.common.ConnectionResult;
import com.renralia.android.common.HllApiManager;
import com.renralia.android.common.api.Api;
import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.api.Result;
import com.renralia.android.common.internal.MmsApiClient;
import com.renralia.android.common.internal.call.ApiCall;
import com.renralia.android.common.internal.wrappers.location.GmsApiClientImpl;
import com.renralia.log.Logger;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class HllApiClientProxy implements HllApiClient {

    /**
     * Assigned only in the constructor. It stays null when the group is neither MMS nor GMS, and
     * then every forwarding method throws NullPointerException on first use.
     */
    private HllApiClient delegate;

    /**
     * The constructor arguments are passed unchanged to whichever delegate is built. A group
     * change after construction does not affect this proxy, because the delegate is never
     * replaced.
     */
    public HllApiClientProxy(Context context, Set<Api> apis, Set<ConnectionCallbacks> callbacks
            , Set<OnConnectionFailedListener> listeners, Handler handler) {

        if(HllApiManager.getInstance().getGroup() == HllApiManager.ApiGroup.MMS) {
            delegate = new MmsApiClient(context, apis, callbacks, listeners, handler);
        } else if(HllApiManager.getInstance().getGroup() == HllApiManager.ApiGroup.GMS){
            delegate = new GmsApiClientImpl(context, apis, callbacks, listeners, handler);
        } else {
            Logger.warn("HllApiManager", "create HllApiClientProxy failed, invalid ApiGroup : "
                         + HllApiManager.getInstance().getGroup());
        }
    }

    /**
     * May return null when construction found no valid group; unwrapClient tells MMS delegates
     * apart from the rest through this value.
     */
    public HllApiClient getDelegate() {
        return delegate;
    }


    @Override
    public <A extends Api.Connection, T extends ApiCall<? extends Result, A>> T setResult(T apiCall) {
        Logger.debug("HllApiManager", "HllApiClientProxy#setResult()");
        // The api call goes to the delegate and its return value comes back as is.
        return delegate.setResult(apiCall);
    }


    @Override
    public ConnectionResult blockingConnect() {
        Logger.debug("HllApiManager", "HllApiClientProxy#blockingConnect()");
        return delegate.blockingConnect();
    }


    @Override
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        Logger.debug("HllApiManager", "HllApiClientProxy#blockingConnect()");
        return delegate.blockingConnect(timeout, unit);
    }


    @Override
    public void connect() {
        Logger.debug("HllApiManager", "HllApiClientProxy#connect()");
        delegate.connect();
    }


    @Override
    public void disconnect() {
        Logger.debug("HllApiManager", "HllApiClientProxy#disconnect()");
        delegate.disconnect();
    }


    @Override
    public void reconnect() {
        Logger.debug("HllApiManager", "HllApiClientProxy#reconnect()");
        delegate.reconnect();
    }


    @Override
    public Looper getLooper() {
        Logger.debug("HllApiManager", "HllApiClientProxy#getLooper()");
        return delegate.getLooper();
    }


    @Override
    public boolean isConnected() {
        Logger.debug("HllApiManager", "HllApiClientProxy#isConnected()");
        return delegate.isConnected();
    }


    @Override
    public boolean isConnecting() {
        Logger.debug("HllApiManager", "HllApiClientProxy#isConnecting()");
        return delegate.isConnecting();
    }


    @Override
    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        Logger.debug("HllApiManager", "HllApiClientProxy#registerConnectionCallbacks()");
        delegate.registerConnectionCallbacks(callbacks);
    }


    @Override
    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        Logger.debug("HllApiManager", "HllApiClientProxy#unregisterConnectionCallbacks()");
        delegate.unregisterConnectionCallbacks(callbacks);
    }


    @Override
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        Logger.debug("HllApiManager", "HllApiClientProxy#registerConnectionFailedListener()");
        delegate.registerConnectionFailedListener(listener);
    }


    @Override
    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        Logger.debug("HllApiManager", "HllApiClientProxy#unregisterConnectionFailedListener()");
        delegate.unregisterConnectionFailedListener(listener);
    }
}
