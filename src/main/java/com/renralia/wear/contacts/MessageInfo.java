/*
 * A Parcelable pair of strings; writeToParcel and createFromParcel must keep the same field order,
 * because a parcel carries no field names.
 */
package com.renralia.wear.contacts;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A text message sent by Parcel: the number it goes to and its text.
 */
public class MessageInfo implements Parcelable {

    private String number;

    private String message;

    public MessageInfo(String number, String message) {
        this.number = number;
        this.message = message;
    }

    public String getNumber() {
        return number;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.number);
        dest.writeString(this.message);
    }

    public static final Creator<MessageInfo> CREATOR = new Creator<MessageInfo>() {

        @Override
        public MessageInfo[] newArray(int size) {
            return new MessageInfo[size];
        }

        @Override
        public MessageInfo createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first readString gives the number and
            // the second the message, matching the order they were written.
            return new MessageInfo(source.readString(), source.readString());
        }

    };

}
