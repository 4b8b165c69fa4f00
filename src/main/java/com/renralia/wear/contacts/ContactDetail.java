/*
 * Contact with a picture, converted to and from wearable DataMaps. Encoding writes sortkey,
 * photoid, lookupkey, SELECTED and pinyin, none of which decoding reads. A round trip therefore
 * keeps only the id, name, number, formatted number, phone type and picture.
 */
package com.renralia.wear.contacts;

import android.graphics.Bitmap;

import com.renralia.android.wearable.Asset;
import com.renralia.android.wearable.DataMap;

import com.renralia.wear.util.AssetUtils;

public class ContactDetail extends ContactBase {

    public Asset headAsset;
    public Bitmap headBitmap;

    public static ContactDetail decodeFromDataMap(DataMap map) {
        if (map == null) {
            return null;
        }

        int contactId = map.getInt("contactid");
        String name = map.getString("displayname");
        String phoneNumber = map.getString("phonenum");

        String formatted = map.getString("formattednumber");

        Asset photo = map.getAsset("bitmap");
        int phoneType = map.getInt("phonetype");
        // Fields not read from the map keep their defaults: selected 0, photoId null, and the
        // string fields null.
        ContactDetail contact = new ContactDetail();
        contact.contactId = contactId;
        contact.name = name;
        contact.number = phoneNumber;
        contact.formattedNumber = formatted;
        contact.phoneType = phoneType;
        // Only the asset is filled; headBitmap stays null after decoding.
        contact.headAsset = photo;
        return contact;
    }

    public static void encodeToDataMap(ContactDetail detail, DataMap map) {
        map.putInt("contactid", detail.contactId);
        map.putString("displayname", detail.name);
        map.putString("phonenum", detail.number);
        map.putString("sortkey", detail.sortKey);
        // A null photoId leaves the key out rather than writing a placeholder.
        if (detail.photoId != null) {
            map.putLong("photoid", detail.photoId.longValue());
        }
        map.putString("lookupkey", detail.lookupKey);
        map.putInt("SELECTED", detail.selected);
        map.putString("formattednumber", detail.formattedNumber);
        map.putString("pinyin", detail.pinyin);

        map.putInt("phonetype", detail.phoneType);

        // The picture goes under "bitmap", the same key decodeFromDataMap reads into headAsset.
        if (detail.headBitmap != null) {
            Asset asset = AssetUtils.toAsset(detail.headBitmap);
            map.putAsset("bitmap", asset);
        }
    }

}
