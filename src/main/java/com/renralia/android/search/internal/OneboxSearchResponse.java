/*
 * Holds a search result that crosses a Binder call in a parcel. writeToParcel writes the four
 * public fields and CREATOR reads them back in the same order: the code first, then the three
 * strings. The fields stay writable after construction, so whatever they hold at write time is
 * what gets sent.
 */
package com.renralia.android.search.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The answer to a onebox search: code 0 with the result data (JSON array text), the message id
 * and the semantic part (JSON object text, may be null), or code 8 with no data on failure.
 */
public class OneboxSearchResponse implements Parcelable {
    public int code;
    public String data;
    public String msgId;
    public String semantics;

    public OneboxSearchResponse(int code, String data, String msgId, String semantics) {
        this.code = code;
        this.data = data;
        this.msgId = msgId;
        this.semantics = semantics;
    }

    @Override
    public int describeContents() {
        // Zero because only an int and strings are written, never a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        // writeString keeps null, so a failure response with no data or semantics arrives with
        // those fields still null.
        dest.writeString(data);
        dest.writeString(msgId);
        dest.writeString(semantics);
    }

    public static final Parcelable.Creator<OneboxSearchResponse> CREATOR =
            new Parcelable.Creator<OneboxSearchResponse>() {
                @Override
                public OneboxSearchResponse createFromParcel(Parcel source) {
                    int code = source.readInt();
                    String data = source.readString();
                    String msgId = source.readString();
                    String semantics = source.readString();
                    return new OneboxSearchResponse(code, data, msgId, semantics);
                }

                @Override
                public OneboxSearchResponse[] newArray(int size) {
                    return new OneboxSearchResponse[size];
                }
            };
}
