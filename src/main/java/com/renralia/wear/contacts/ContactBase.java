/*
 * Shared contact fields, with identity based only on contactId and a JSON export of five of them.
 */
package com.renralia.wear.contacts;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactBase {
    /**
     * Sent as "SELECTED" by ContactDetail.encodeToDataMap.
     */
    public int selected = 0;
    public int contactId;
    public org.json.JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Android's JSONObject.put removes the key when given a null value, so a null name or
        // number is simply absent from the output.
        try {
            json.put("name", this.name);
            json.put("number", this.number);
            json.put("contact_id", contactId);
            json.put("phone_type", phoneType);
            json.put("pinyin", pinyin);

        } catch (JSONException e) {
            // On failure the partly filled object is still returned.
            e.printStackTrace();
        }
        return json;
    }
    
    public String name;    
    /**
     * Boxed so null can mean no photo; ContactDetail writes "photoid" only when this is set.
     */
    public Long photoId;
    public String sortKey;
    public String formattedNumber;
    public String number;
    public String lookupKey;
    public String pinyin;
    public String t9Key;
    public int phoneType;
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Example: contactId 5 hashes to 31*1+5 = 36, matching equals, which compares only
        // contactId.
        result = prime * result + contactId;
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
        ContactBase other = (ContactBase)obj;
        if (contactId != other.contactId)
            return false;
        return true;
    }
    
}
