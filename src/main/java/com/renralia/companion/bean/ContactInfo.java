/*
 * Carries a contact's name, number and avatar bitmap across process boundaries as a Parcelable.
 * writeToParcel writes the name, the number, the PNG byte count and the PNG bytes, in that order.
 * CREATOR's readFromParcel reads them back in the same order and decodes the bytes into a new
 * Bitmap. The avatar must be non-null before writing or printing, since both encodePng and
 * toString call methods on it.
 */
package com.renralia.companion.bean;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;

public class ContactInfo implements Parcelable {

    private String mName;
    private String mNumber;
    private Bitmap avatar;

    public ContactInfo() {

    }

    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the wire format; readFromParcel must read in exactly this sequence
     * or every later field shifts.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mNumber);
        byte[] avatar_bytes = encodePng(avatar);
        dest.writeInt(avatar_bytes.length);
        dest.writeByteArray(avatar_bytes);
    }

    public static final Creator<ContactInfo> CREATOR = new Creator() {
        public ContactInfo createFromParcel(Parcel src) {
            return readFromParcel(src);
        }

        public Object[] newArray(int size) {
            return newContactArray(size);
        }

        public ContactInfo readFromParcel(Parcel src) {
            ContactInfo contactInfo_READ = new ContactInfo();
            contactInfo_READ.setName(src.readString());
            contactInfo_READ.setNumber(src.readString());
            // The count written by writeToParcel sizes the buffer to the length of the array that
            // readByteArray then fills.
            int i_len = src.readInt();
            byte[] bt_buf = new byte[i_len];
            src.readByteArray(bt_buf);
            Bitmap avatar_bitmap = decodeAvatar(bt_buf);
            contactInfo_READ.setAvatar(avatar_bitmap);
            return contactInfo_READ;
        }

        public ContactInfo[] newContactArray(int size) {
            return new ContactInfo[size];
        }
    };

    public static Bitmap decodeAvatar(byte[] buf) {
        Bitmap tempBitmap = BitmapFactory.decodeByteArray(buf, 0, buf.length);
        return tempBitmap;
    }

    private byte[] encodePng(Bitmap bit) {
        byte[] buf;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Bitmap avatarBitmap = bit;
        // PNG is lossless, so the quality argument of 0 has no effect on the output.
        avatarBitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
        buf = baos.toByteArray();
        return buf;
    }

    public void setAvatar(Bitmap bitmap) {
        this.avatar = bitmap;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setNumber(String number) {
        this.mNumber = number;
    }

    @Override
    public String toString() {
        return "Contact:" + "{" + "mName=" + mName + " mNumber=" + mNumber + " bitmap=" + avatar.toString() + "}";
    }
}
