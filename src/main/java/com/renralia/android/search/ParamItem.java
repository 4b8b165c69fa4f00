/*
 * Parcelable key/value pair carried in a request's params; writeToParcel and the CREATOR must keep
 * the same key-then-value order.
 */
package com.renralia.android.search;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 请求的自定义参数
 */

public class ParamItem implements Parcelable {
    public String key;
    public String value;

    private ParamItem(){}
    public ParamItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The key is written first, then the value; fromParcel reads them back in this order, and
        // either may be null.
        dest.writeString(key);
        dest.writeString(value);
    }

    public static final Parcelable.Creator<ParamItem> CREATOR =
            new Parcelable.Creator<ParamItem>(){
                @Override
                public ParamItem createFromParcel(Parcel source) {
                    return fromParcel(source);
                }
                @Override
                public ParamItem[] newArray(int size) {
                    // Returns an empty array of the given size for Parcel's array reading.
                    return createArray(size);
                }
                public ParamItem fromParcel(Parcel source) {
                    String key = source.readString();
                    String value = source.readString();
                    return new ParamItem(key, value);
                }
                public ParamItem[] createArray(int size) {
                    return new ParamItem[size];
                }
            };


}
