/*
 * Describes an asset's contents in one of four forms and moves them across a Binder call. Each
 * static factory fills a single field, writeToParcel flattens all four with presence markers, and
 * CREATOR reads them back into the private constructor. The getters return the stored references,
 * so a factory-made asset leaves the other three null. describeContents tells the parcel framework
 * when a file descriptor travels inside.
 */
package com.renralia.android.wearable;

import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

/**
 * A binary blob attached to a data item. It is given by exactly one source: inline bytes, a file
 * descriptor, a content URI, or the digest of an asset already stored by the service.
 */
public class Asset implements Parcelable {

    public static final Parcelable.Creator<Asset> CREATOR = new Parcelable.Creator<Asset>() {
        @Override
        public Asset createFromParcel(Parcel source) {
            // Read in the order writeToParcel writes: data, digest, fd, uri.
            byte[] data = source.createByteArray();
            String digest = source.readString();
            ParcelFileDescriptor fd = source.readInt() != 0
                    ? ParcelFileDescriptor.CREATOR.createFromParcel(source) : null;
            Uri uri = source.readInt() != 0 ? Uri.CREATOR.createFromParcel(source) : null;
            return new Asset(data, digest, fd, uri);
        }

        @Override
        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };

    private final byte[] data;
    private final String digest;
    private final ParcelFileDescriptor fd;
    private final Uri uri;

    /**
     * Private so that callers go through the factories, which each set one source; only CREATOR
     * passes all four fields at once.
     */
    private Asset(byte[] data, String digest, ParcelFileDescriptor fd, Uri uri) {
        this.data = data;
        this.digest = digest;
        this.fd = fd;
        this.uri = uri;
    }

    public static Asset createFromBytes(byte[] data) {
        return new Asset(data, null, null, null);
    }

    public static Asset createFromFd(ParcelFileDescriptor fd) {
        return new Asset(null, null, fd, null);
    }

    public static Asset createFromUri(Uri uri) {
        return new Asset(null, null, null, uri);
    }

    /**
     * Refers to an asset the service already holds, by its digest.
     */
    public static Asset createFromRef(String digest) {
        return new Asset(null, digest, null, null);
    }

    public byte[] getData() {
        return data;
    }

    public String getDigest() {
        return digest;
    }

    public ParcelFileDescriptor getFd() {
        return fd;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public int describeContents() {
        // Reporting CONTENTS_FILE_DESCRIPTOR tells the framework that the parcel carries an fd, as
        // it does when an asset made by createFromFd is sent.
        return fd != null ? Parcelable.CONTENTS_FILE_DESCRIPTOR : 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(data);
        dest.writeString(digest);
        // Presence flags precede the fd and the uri, which have no null form of their own.
        if (fd != null) {
            dest.writeInt(1);
            fd.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
        if (uri != null) {
            dest.writeInt(1);
            uri.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
    }

    @Override
    public String toString() {
        // Example: createFromBytes with 3 bytes gives Asset[@ followed by the hash, then size=3].
        // The hash identifies the instance, not its contents.
        StringBuilder sb = new StringBuilder("Asset[@").append(Integer.toHexString(hashCode()));
        if (digest != null) {
            sb.append(", ").append(digest);
        }
        if (data != null) {
            sb.append(", size=").append(data.length);
        }
        if (fd != null) {
            sb.append(", fd=").append(fd);
        }
        if (uri != null) {
            sb.append(", uri=").append(uri);
        }
        return sb.append("]").toString();
    }
}
