/*
 * Parcelable contact carrying a display name, number, nickname and avatar bitmap. The avatar is
 * converted through BitmapUtils to bytes and travels after an explicit int length. writeToParcel
 * and CREATOR must agree on the exact order of all four parts.
 */
package com.renralia.wear.contacts;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.renralia.wear.util.BitmapUtils;

public class ContactInfo implements Parcelable {
    
    private String displayName;
    
    private String phoneNumber;

    private String nickName;
    
    private Bitmap avatar;

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
    
    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public void setAvatar(Bitmap photo) {
        this.avatar = photo;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.displayName);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.nickName);
        // Parcel layout: displayName, phoneNumber, nickName, then an int length and, only when it
        // is positive, the bytes. A null avatar, or a null result from toBytes, writes length 0
        // and no array.
        byte[] buff = BitmapUtils.toBytes(this.avatar);
        int length = buff == null ? 0 : buff.length;
        dest.writeInt(length);
        if (length > 0){
            // Parcel.writeByteArray adds its own length before the data, and readByteArray(byte[])
            // requires the array to match it, which the leading int makes possible.
            dest.writeByteArray(buff);
        }
    }

    public static final Creator<ContactInfo> CREATOR = new Creator<ContactInfo>() {

        @Override
        public ContactInfo[] newArray(int size) {
            return new ContactInfo[size];
        }

        @Override
        public ContactInfo createFromParcel(Parcel source) {
            ContactInfo contactInfo = new ContactInfo();
            // Strings are read in the order they were written.
            contactInfo.displayName = source.readString();
            contactInfo.phoneNumber = source.readString();
            contactInfo.nickName = source.readString();
            int length = source.readInt();
            // Zero means no array follows, so nothing more is read and the avatar stays null.
            if (length != 0) {
                byte[] buff = new byte[length];
                source.readByteArray(buff);
                contactInfo.avatar = BitmapUtils.fromBytes(buff);
            } else {
                contactInfo.avatar = null;
            }
            return contactInfo;
        }

    };

}
