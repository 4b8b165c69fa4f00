/*
 * An immutable call outcome that is both a Result and a Parcelable. writeToParcel flattens code,
 * message and resolution in a fixed order, and CREATOR rebuilds the Status from that same order on
 * the receiving side. isSuccess looks only at the code, so message and resolution carry detail
 * only.
 */
package com.renralia.android.common.api;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of a call: a status code (0 success, 8 internal error, 13 error, 4001 already
 * registered, 4002 unknown listener), an optional message and an optional resolution intent.
 * It is its own Result, and it crosses the binder in the service callbacks.
 */
public final class Status implements Result, Parcelable {

    /**
     * A shared success instance, reusable because every field is final.
     */
    public static final Status ST_SUCCESS = new Status(0);

    /**
     * Parcelable requires a public static field named CREATOR to unparcel this type.
     */
    public static final Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>() {
        @Override
        public Status createFromParcel(Parcel source) {
            // Read in the order writeToParcel writes: code, message, resolution.
            int statusCode = source.readInt();
            String statusMessage = source.readString();
            // Pairs with writePendingIntentOrNullToParcel, so a null resolution comes back as
            // null.
            PendingIntent resolution = PendingIntent.readPendingIntentOrNullFromParcel(source);
            return new Status(statusCode, statusMessage, resolution);
        }

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }
    };

    private final int statusCode;
    private final String statusMessage;
    private final PendingIntent resolution;

    /**
     * Example: new Status(8) gives code 8 with no message and no resolution, and isSuccess returns
     * false.
     */
    public Status(int statusCode) {
        this(statusCode, null, null);
    }

    public Status(int statusCode, String statusMessage, PendingIntent resolution) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.resolution = resolution;
    }

    public boolean isSuccess() {
        // Any nonzero code counts as failure, including positive ones such as 4001.
        return statusCode == 0;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public PendingIntent getResolution() {
        return resolution;
    }

    @Override
    public Status getStatus() {
        // Returning itself lets a Status be used wherever a Result is expected.
        return this;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the contents flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
        dest.writeString(statusMessage);
        PendingIntent.writePendingIntentOrNullToParcel(resolution, dest);
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + statusCode + ", statusMessage=" + statusMessage
                + ", resolution=" + resolution + "}";
    }
}
