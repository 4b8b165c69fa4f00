/*
 * Pairs an event type code with an optional data item and flattens both to a Parcel. The item is
 * written behind an int flag, so a null item comes back as null. CREATOR must read the fields in
 * exactly the order writeToParcel writes them.
 */
package com.renralia.android.wearable.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.renralia.android.common.internal.safeparcel.SafeParcelable;
import com.renralia.android.wearable.DataEvent;

/**
 * The data event implementation carried across the binder: type (1 changed, 2 deleted) and item.
 */
public class DataEventParcelable implements DataEvent, SafeParcelable {

    public static final Parcelable.Creator<DataEventParcelable> CREATOR = new Parcelable.Creator<DataEventParcelable>() {
        @Override
        public DataEventParcelable createFromParcel(Parcel source) {
            // Read in the order writeToParcel writes: type, presence flag, item.
            int type = source.readInt();
            // A flag of 0 means no item follows; any other value means one does.
            DataItemParcelable item = source.readInt() != 0
                    ? DataItemParcelable.CREATOR.createFromParcel(source) : null;
            return new DataEventParcelable(type, item);
        }

        @Override
        public DataEventParcelable[] newArray(int size) {
            return new DataEventParcelable[size];
        }
    };

    private final int type;
    private final DataItemParcelable item;

    /**
     * The type is stored as given; values other than 1 and 2 are kept and show as "unknown" in
     * toString.
     */
    public DataEventParcelable(int type, DataItemParcelable item) {
        this.type = type;
        this.item = item;
    }

    @Override
    public int getType() {
        return type;
    }

    @Override
    public DataItemParcelable getDataItem() {
        return item;
    }

    /**
     * Events are held in memory and never released.
     */
    @Override
    public boolean isDataValid() {
        return true;
    }

    @Override
    public int describeContents() {
        // Always 0; DataItemParcelable also returns 0, so no flag from the item is lost.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        if (item != null) {
            // This flag must be written before the item, because the reader decides whether to
            // read an item from it.
            dest.writeInt(1);
            item.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
    }

    @Override
    public String toString() {
        return "DataEventParcelable[type=" + (type == 1 ? "changed" : type == 2 ? "deleted" : "unknown")
                + ", item=" + item + "]";
    }
}
