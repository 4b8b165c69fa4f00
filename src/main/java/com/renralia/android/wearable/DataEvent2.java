/*
 * Listeners index events from 0 to getCount() minus 1 through get.
 */
package com.renralia.android.wearable;

/**
 * The data events delivered together to a {@link DataApi.DataListener}.
 */
public interface DataEvent2 {

    int getCount();

    DataEvent get(int index);
}
