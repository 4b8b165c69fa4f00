/*
 * Call-log entry moved through wearable DataMaps and also Serializable. Encoding turns the
 * in-memory headBitmap into an asset, while decoding yields only headAsset and leaves headBitmap
 * null. Equality and hashing use the number alone, so hash-based collections treat all records for
 * one number as the same entry.
 */
package com.renralia.wear.contacts;

import android.graphics.Bitmap;

import com.renralia.android.wearable.Asset;
import com.renralia.android.wearable.DataMap;

import com.renralia.wear.util.AssetUtils;

import java.io.Serializable;

public class CallsRecord implements Serializable {
    public int type;
    public String number;
    public long date;
    public int duration;
    public String name;
    /**
     * Filled by decodeFromDataMap; encodeToDataMap never writes this field, it reads headBitmap
     * instead.
     */
    public Asset headAsset;
    public Bitmap headBitmap;
    public int count;
    
    public CallsRecord() {
    }
    
    public CallsRecord(int type, String number, long date, String name, Asset headAsset, int count) {
        super();
        this.type = type;
        this.number = number;
        this.date = date;
        this.name = name;
        this.headAsset = headAsset;
        this.count = count;
    }
    
    public static CallsRecord decodeFromDataMap(DataMap map) {
        if (map == null) {
            return null;
        }
        int type = map.getInt("type");
        String number = map.getString("number");
        String name = map.getString("name");
        long date = map.getLong("date");
        // The "bitmap" key exists only if the sender had a bitmap; "duration" is written by encode
        // but not read here, so it stays 0 after decoding.
        Asset headAsset = map.getAsset("bitmap");
        int count = map.getInt("count");
        return new CallsRecord(type, number, date, name, headAsset, count);
    }
    
    public static void encodeToDataMap(CallsRecord record, DataMap map) {
        map.putInt("type", record.type);
        map.putString("number", record.number);
        map.putLong("date", record.date);
        map.putString("name", record.name);
        map.putInt("duration", record.duration);
        // A record that was only decoded has headAsset but no headBitmap, so re-encoding it sends
        // no picture.
        if (record.headBitmap != null) {
            Asset asset = AssetUtils.toAsset(record.headBitmap);
            map.putAsset("bitmap", asset);
        }
        map.putInt("count", record.count);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("type:" + type);
        sb.append(", number:" + number);
        sb.append(", date:" + date);
        sb.append(", name:" + name);
        sb.append(", duration:" + duration);
        sb.append(", count:" + count);
        sb.append("]");
        return sb.toString();
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Example: number "123" with different dates and types gives equal hashes and equals()
        // true; a null number hashes to 31*1+0 = 31.
        result = prime * result + ((number == null) ? 0 : number.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CallsRecord other = (CallsRecord)obj;
        // Two records with null numbers count as equal.
        if (number == null) {
            if (other.number != null)
                return false;
        } else if (!number.equals(other.number))
            return false;
        return true;
    }
    
}
