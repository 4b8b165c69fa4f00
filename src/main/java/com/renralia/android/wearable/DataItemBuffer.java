/*
 * Copies a DataHolder's items into a list once, at construction, with the holder's status code as
 * its Status. Count, index and iteration all read that copy, so they agree with each other.
 */
package com.renralia.android.wearable;

import com.renralia.android.common.api.Result;
import com.renralia.android.common.api.Status;
import com.renralia.android.wearable.internal.DataHolder;
import com.renralia.android.wearable.internal.DataItemParcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The data items a query returned, with the status of the query.
 */
public class DataItemBuffer implements Result, Iterable<DataEntry> {

    private final Status status;
    private final List<DataEntry> items;

    public DataItemBuffer(DataHolder holder) {
        status = new Status(holder.getStatusCode());
        List<DataItemParcelable> holderItems = holder.getItems();
        // A null item list becomes an empty one, so getCount is 0 and iteration yields nothing.
        items = holderItems == null ? Collections.<DataEntry>emptyList()
                : new ArrayList<DataEntry>(holderItems);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public int getCount() {
        return items.size();
    }

    public DataEntry get(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getCount() minus 1.
        return items.get(index);
    }

    @Override
    public Iterator<DataEntry> iterator() {
        return items.iterator();
    }

    /**
     * The items are plain objects held in memory, so there is nothing to free.
     */
    public void release() {
    }
}
