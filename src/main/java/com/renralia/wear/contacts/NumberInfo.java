/*
 * Parcelable for a single phone number with display name, label, numeric type and avatar. It uses
 * the same length-prefixed avatar layout as ContactInfo, with phoneType written between the label
 * and the avatar length.
 */
package com.renralia.wear.contacts;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.renralia.wear.util.BitmapUtils;

public class NumberInfo implements Parcelable{
    public String displayName;
    public String phoneNumber;
    public String label; 
    public int phoneType;
    public Bitmap avatar;
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayName);
        dest.writeString(phoneNumber);
        dest.writeString(label);
        // Must stay between label and the avatar length; createFromParcel reads it at that same
        // position.
        dest.writeInt(phoneType);
        byte[] buff = BitmapUtils.toBytes(avatar);
        int length = buff == null ? 0 : buff.length;
        // Example: an avatar that encodes to 2048 bytes writes 2048 then the array, while a null
        // avatar writes 0 and nothing after it.
        dest.writeInt(length);
        if(length>0) {
            dest.writeByteArray(buff);
        }
    }
    
    public static final Creator<NumberInfo> CREATOR = new Creator<NumberInfo>() {

        @Override
        public NumberInfo[] newArray(int size) {
            return new NumberInfo[size];
        }

        @Override
        public NumberInfo createFromParcel(Parcel source) {
            NumberInfo number = new NumberInfo();
            number.displayName = source.readString();
            number.phoneNumber = source.readString();
            number.label = source.readString();
            number.phoneType = source.readInt();
            int length = source.readInt();
            // Any length of 0 or below reads no bytes and leaves the avatar null.
            if(length > 0) {
                byte[] buff = new byte[length];
                source.readByteArray(buff);
                number.avatar = BitmapUtils.fromBytes(buff);
            } else {
                number.avatar = null;
            }
            return number;
        }
          
    };

}
