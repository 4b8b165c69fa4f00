/*
 * Builds a put-data request for a path by passing every call to one PutDataBuilder created in
 * create. Callers fill the map from getDataMap before calling asPutDataRequest, because the
 * builder holds all the state and this class keeps none of its own.
 */
package com.renralia.android.wearable;

/**
 * Builds a {@link PutDataRequest} from a {@link DataMap}; the same job as {@link PutDataBuilder},
 * which it wraps.
 */
public class PutDataMapRequest {

    private final PutDataBuilder builder;

    private PutDataMapRequest(PutDataBuilder builder) {
        this.builder = builder;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(PutDataBuilder.fromPath(path));
    }

    public DataMap getDataMap() {
        return builder.getDataMap();
    }

    public PutDataRequest asPutDataRequest() {
        return builder.asPutDataRequest();
    }
}
