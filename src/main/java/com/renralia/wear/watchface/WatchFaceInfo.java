/*
 * Turns a watch face's data item into a plain object that the phone's screens can hold and parcel.
 * fromDataItem rejects items without a usable component or name and copies the rest; visibility is
 * one int read by the three is-checks; writeToParcel and CREATOR are a pair whose field order must
 * stay in step.
 */
package com.renralia.wear.watchface;

import android.content.ComponentName;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.renralia.android.wearable.DataItem;
import com.renralia.android.wearable.DataItemAsset;
import com.renralia.android.wearable.DataMap;
import com.renralia.android.wearable.internal.DataItemAssetParcelable;

/**
 * A watch face installed on the watch, read from the data item the watch keeps for it under
 * "/watch_face/...". Its DataMap holds "component" (flattened ComponentName), "name",
 * "has_config" (boolean) and "visibility" (View.VISIBLE, INVISIBLE or GONE for deleted; VISIBLE
 * when absent); the preview image is the item's asset "preview". Sent back to the watch as a
 * Parcelable when the user hides or deletes it.
 */
public class WatchFaceInfo implements Parcelable {

    /**
     * Keys shared with the watch's data item; renaming any of them makes fromDataItem miss that
     * field.
     */
    private static final String KEY_COMPONENT = "component";
    private static final String KEY_NAME = "name";
    private static final String KEY_HAS_CONFIG = "has_config";
    private static final String KEY_VISIBILITY = "visibility";
    private static final String KEY_PREVIEW = "preview";

    public ComponentName component;
    public String name;
    public DataItemAsset preview;
    /**
     * Starts as VISIBLE, so an object made with new, as CREATOR does before reading, is visible
     * until a value is set.
     */
    public int visibility = View.VISIBLE;
    public boolean hasConfig;

    /**
     * Returns null when the item names no valid component or no name, as the grid needs both.
     */
    public static WatchFaceInfo fromDataItem(Context context, DataItem item) {
        DataMap map = item.getDataMap();
        String flattened = map.getString(KEY_COMPONENT);
        // unflattenFromString gives null for a string without a "/", which then fails the check
        // below.
        ComponentName component = flattened == null ? null : ComponentName.unflattenFromString(flattened);
        String name = map.getString(KEY_NAME);
        if (component == null || name == null) {
            return null;
        }
        WatchFaceInfo info = new WatchFaceInfo();
        info.component = component;
        info.name = name;
        info.hasConfig = map.getBoolean(KEY_HAS_CONFIG);
        // An item with no visibility key reads as VISIBLE.
        info.visibility = map.getInt(KEY_VISIBILITY, View.VISIBLE);
        // getAssets may be null; both null cases leave preview null.
        DataItemAsset asset = item.getAssets() == null ? null : item.getAssets().get(KEY_PREVIEW);
        if (asset != null) {
            // Detached from the item, so it outlives the buffer and can be parcelled.
            info.preview = new DataItemAssetParcelable(asset.getId(), asset.getDataItemKey());
        }
        return info;
    }

    /**
     * "package/class", the form the watch uses for the current face in "/watchface/..." messages.
     */
    public String getKey() {
        // Built from the full class name rather than flattenToString, which writes the short
        // ".Class" form when the class lies inside the package; "com.a/com.a.Face" stays as it is.
        return component.getPackageName() + "/" + component.getClassName();
    }

    public boolean matches(ComponentName other) {
        // Compares package and class by value.
        return component.equals(other);
    }

    public boolean isVisible() {
        return visibility == View.VISIBLE;
    }

    public boolean isInvisible() {
        return visibility == View.INVISIBLE;
    }

    public boolean isDeleted() {
        return visibility == View.GONE;
    }

    @Override
    public String toString() {
        return "WatchFaceInfo[component=" + component + ", name=" + name + ", visibility="
                + visibility + ", hasConfig=" + hasConfig + ", preview="
                + (preview == null ? null : preview.getId()) + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // ComponentName.writeToParcel also writes a marker for null, which readFromParcel turns
        // back into null.
        ComponentName.writeToParcel(component, dest);
        dest.writeString(name);
        dest.writeInt(visibility);
        // Stored as 1 or 0 and read back as any nonzero value meaning true.
        dest.writeInt(hasConfig ? 1 : 0);
        // The preview goes as its id and key; a null id marks no preview.
        dest.writeString(preview == null ? null : preview.getId());
        dest.writeString(preview == null ? null : preview.getDataItemKey());
    }

    public static final Creator<WatchFaceInfo> CREATOR = new Creator<WatchFaceInfo>() {

        @Override
        public WatchFaceInfo[] newArray(int size) {
            return new WatchFaceInfo[size];
        }

        @Override
        public WatchFaceInfo createFromParcel(Parcel source) {
            // Read in the order writeToParcel writes.
            WatchFaceInfo info = new WatchFaceInfo();
            info.component = ComponentName.readFromParcel(source);
            info.name = source.readString();
            info.visibility = source.readInt();
            info.hasConfig = source.readInt() != 0;
            String previewId = source.readString();
            String previewKey = source.readString();
            // Only the id decides whether a preview exists; an id with a null key still builds
            // one.
            if (previewId != null) {
                info.preview = new DataItemAssetParcelable(previewId, previewKey);
            }
            return info;
        }
    };
}
