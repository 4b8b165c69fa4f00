/*
 * Builds the JSON contact list for an SMS action. buildDetails walks the contacts given at
 * construction in order and adds each record produced by contactToJson.
 */
package com.renralia.watch.apps.speech;

import com.renralia.be.speech.recognizer.jni.ACTION_CODE;
import com.renralia.speech.offline.action.SmsAction;
import com.renralia.speech.util.Logger;
import com.renralia.wear.contacts.ContactBase;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmsContactsJsonTask extends SmsAction {
    private static final String TAG = SmsContactsJsonTask.class.getSimpleName();

    private ArrayList<ContactBase> contacts = null;

    /**
     * A null list throws a RuntimeException after the superclass is initialized. An empty list
     * gives an empty array.
     */
    public SmsContactsJsonTask(ArrayList<ContactBase> contacts, ACTION_CODE actionCode, String text) {
        super(actionCode, text);
        this.contacts = contacts;
        if (this.contacts == null) {
            throw new RuntimeException(TAG + "mContactBeans is null");
        }
    }

    @Override
    protected JSONArray buildDetails() {
        JSONArray root = new JSONArray();

        for (ContactBase contact : contacts) {
            JSONObject jcontact = contactToJson(contact);
            if (jcontact != null) {
                root.put(jcontact);
            }
        }

        return root;
    }

    /**
     * The number goes under the key phoneNumber, and contactId and phoneType are written as
     * strings. Any exception returns null, which drops that contact because buildDetails skips
     * nulls.
     */
    private JSONObject contactToJson(ContactBase contact) {
        JSONObject jcontact = null;
        try {
            jcontact = new JSONObject();
            jcontact.put("name", contact.name);
            jcontact.put("phoneNumber", contact.number);
            jcontact.put("pinyin", contact.pinyin);

            jcontact.put("contactId", String.valueOf(contact.contactId));
            jcontact.put("phoneType", String.valueOf(contact.phoneType));
        } catch (Exception e) {
            Logger.debug(TAG, e.toString());
            jcontact = null;
        }
        return jcontact;
    }
}
