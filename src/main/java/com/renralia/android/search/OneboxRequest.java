/*
 * Carries the fields of a onebox search across a Binder call. The constructor sets the six values
 * once, the getters expose them, writeToParcel flattens them and CREATOR rebuilds them, reading in
 * exactly the order they were written. ISearchService reads one of these from the incoming
 * transaction after the callback binder.
 */
package com.renralia.android.search;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A onebox search request sent to SearchService: the task, the search type ("pc" or detail), an
 * optional location, the caller's version code and app key, and custom parameters.
 */
public class OneboxRequest implements Parcelable {
    private String task;
    private String searchType;
    private String location;
    private int versionCode;
    private String appKey;
    private List<ParamItem> params;

    /**
     * Stores the arguments as given and checks none of them. The caller's params list itself is
     * kept, so later changes to it show through getParams.
     */
    public OneboxRequest(String task, String searchType, String location, int versionCode,
                         String appKey, List<ParamItem> params) {
        this.task = task;
        this.searchType = searchType;
        this.location = location;
        this.versionCode = versionCode;
        this.appKey = appKey;
        this.params = params;
    }

    public String getTask() {
        return task;
    }

    public String getSearchType() {
        return searchType;
    }

    /**
     * Null means the service uses the cached address.
     */
    public String getLocation() {
        return location;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getAppKey() {
        return appKey;
    }

    public List<ParamItem> getParams() {
        return params;
    }

    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Read back in the same order by CREATOR; null strings and a null list survive.
        dest.writeString(task);
        dest.writeString(searchType);
        dest.writeString(location);
        dest.writeInt(versionCode);
        dest.writeString(appKey);
        // Each ParamItem is flattened by its own writeToParcel, and ParamItem.CREATOR must read
        // back the same layout.
        dest.writeTypedList(params);
    }

    public static final Parcelable.Creator<OneboxRequest> CREATOR =
            new Parcelable.Creator<OneboxRequest>() {
                @Override
                public OneboxRequest createFromParcel(Parcel source) {
                    String task = source.readString();
                    String searchType = source.readString();
                    String location = source.readString();
                    int versionCode = source.readInt();
                    String appKey = source.readString();
                    // Always yields an ArrayList, or null when a null list was written, whatever
                    // List type the sender used.
                    ArrayList<ParamItem> params = source.createTypedArrayList(ParamItem.CREATOR);
                    return new OneboxRequest(task, searchType, location, versionCode, appKey, params);
                }

                @Override
                public OneboxRequest[] newArray(int size) {
                    return new OneboxRequest[size];
                }
            };
}
