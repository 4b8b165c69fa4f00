/*
 * Copies the events of a DataHolder into a list once, at construction, and keeps the holder's
 * status code as its Status. Later reads go only to that list.
 */
package com.renralia.android.wearable;

import com.renralia.android.common.api.Result;
import com.renralia.android.common.api.Status;
import com.renralia.android.wearable.internal.DataEventParcelable;
import com.renralia.android.wearable.internal.DataHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The data events of a {@link DataHolder}, as handed to data listeners.
 */
public class DataEventBuffer implements DataEvent2, Result {

    private final Status status;
    private final List<DataEvent> events;

    public DataEventBuffer(DataHolder holder) {
        status = new Status(holder.getStatusCode());
        List<DataEventParcelable> holderEvents = holder.getEvents();
        // A null event list becomes an empty one, so getCount returns 0 instead of failing.
        events = holderEvents == null ? Collections.<DataEvent>emptyList()
                : new ArrayList<DataEvent>(holderEvents);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public DataEvent get(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getCount() minus 1.
        return events.get(index);
    }
}
