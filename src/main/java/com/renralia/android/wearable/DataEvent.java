/*
 * A listener reads each change through this interface, as one element of a DataEvent2 batch.
 */
package com.renralia.android.wearable;

/**
 * A change of a data item: the item and whether it was changed or deleted.
 */
public interface DataEvent {

    /**
     * 1 when the item was changed, 2 when it was deleted.
     */
    int getType();

    DataItem getDataItem();

    boolean isDataValid();
}
