/*
 * Declares the static entry points for the location API. BUILDER turns a context, looper and the
 * connection callbacks into a new LocationApiClient. API joins BUILDER with CLIENT_KEY, so a
 * client built through API can be looked up by that key. LOCATION_MARKER and LOCATION_INTERNAL are
 * shared instances created once, when the class loads.
 */
package com.renralia.android.location;

import android.content.Context;
import android.os.Looper;

import com.renralia.android.common.api.Api;
import com.renralia.android.common.api.HllApiClient;
import com.renralia.android.common.internal.adapter.LocationApiProxy;
import com.renralia.android.location.internal.LocationApiClient;
import com.renralia.android.location.internal.LocationApiImpl;
import com.renralia.android.location.internal.LocationApiInterface;

public class LocationApi {

    /**
     * Key to {@link com.renralia.android.location.internal.LocationApiClient}
     */
    public static final Api.Key<LocationApiClient> CLIENT_KEY = new Api.Key<>();

    private static final Api.Builder<LocationApiClient> BUILDER = new Api.Builder<LocationApiClient>() {
        @Override
        public Api.Connection build(Context context, Looper looper, HllApiClient.ConnectionCallbacks callbacks, HllApiClient.OnConnectionFailedListener onFailedListener) {
            // Delegates to createClient, so both entry points build the same LocationApiClient.
            return createClient(context, looper, callbacks, onFailedListener);
        }

        public LocationApiClient createClient(Context context, Looper looper, HllApiClient.ConnectionCallbacks callbacks, HllApiClient.OnConnectionFailedListener onFailedListener) {
            return new LocationApiClient(context, looper, callbacks, onFailedListener);
        }

        @Override
        public int getPriority() {
            // A fixed priority that never changes with the arguments.
            return 2147483645;
        }
    };

    /**
     * Created after BUILDER and CLIENT_KEY in textual order, so both are already set when this
     * runs.
     */
    public static final Api API = new Api(BUILDER, CLIENT_KEY);

    public static final LocationTag LOCATION_MARKER = new LocationApiProxy();

    public static final LocationApiInterface LOCATION_INTERNAL = new LocationApiImpl();

}
