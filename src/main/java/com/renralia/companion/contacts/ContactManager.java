/*
 * Keeps an in-memory copy of the phone's contacts in sort-key order, with one ContactBase per
 * phone-number row, and answers lookups against it. requestContacts posts a message to a
 * HandlerThread that it starts on demand. That thread's callback reads the Contacts provider,
 * swaps the list under the instance lock, sets loaded and hands a copy to the one pending callback
 * on that worker thread. The list, the loaded flag and the callback are shared between that thread
 * and callers, and readers lock the instance while walking the list. The photo helpers query the
 * provider directly and shrink images toward 120 pixels a side without touching the cached list.
 */
package com.renralia.companion.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.renralia.log.Logger;
import com.renralia.companion.CompanionApplication;
import com.renralia.companion.common.DebugLog;
import com.renralia.companion.contacts.pinyin.PinyinConverter;
import com.renralia.wear.contacts.ContactBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class ContactManager {

    /**
     * Created on first use; getInstance is synchronized so concurrent first calls create only one
     * instance.
     */
    private static ContactManager sInstance  = null;
    /**
     * Rows in provider sort-key order, replaced as a whole under the instance lock by
     * loadContactsFromProvider and read under the same lock.
     */
    private ArrayList<ContactBase> contacts = new ArrayList<ContactBase>();
    /**
     * Gates getContacts and getContactNames only; the lookup and search methods read the list
     * whatever this flag holds.
     */
    private boolean loaded = false;
    private Context appContext;
    /**
     * Created by requestContacts when null and set back to null once the handler quits it, so a
     * later request starts a fresh thread.
     */
    private HandlerThread workerThread = null;
    private android.os.Handler workerHandler = null;

    /**
     * Number of delayed forced reloads posted for the current request.
     */
    private int retryCount = 0;

    private ContactManager() {
        appContext = CompanionApplication.getInstance();
    }

    public static synchronized ContactManager getInstance() {
        if (sInstance == null) {
            sInstance = new ContactManager();
        }
        return sInstance;
    }

    /**
     * Receives the list on the worker thread, not on the thread that called requestContacts, so UI
     * work must be posted back.
     */
    public static interface ContactsCallback {
        void onContactsLoaded(ArrayList<ContactBase> contacts);
    }

    /**
     * Only the latest request's callback is kept: a second request before loading finishes
     * replaces the first, which is then never called.
     */
    private ContactsCallback callback;


    /**
     * Message what 1 (invalidateCache true) retries an empty load every second; what 2 loads once.
     * Both reload from the provider, so the cache is never handed out here without a fresh query.
     */
    public void requestContacts(boolean invalidateCache, ContactsCallback cb) {
        synchronized (this) {
            callback = cb;

            if (workerThread == null) {
                workerThread = new HandlerThread("ContactManager");
                workerThread.start();
                workerHandler = new android.os.Handler(workerThread.getLooper(),handlerCallback);
            }

            // Resetting here gives each request its own budget of retries.
            retryCount = 0;
            int what = invalidateCache ? 1 : 2;
            Message.obtain(workerHandler, what).sendToTarget();

        }


    }

    /**
     * Runs on the worker thread. Example for what 1 with an empty provider: each empty load raises
     * retryCount and posts a new what 1 a second later, and the load that raises it to 7 also
     * meets the quit condition below.
     */
    private android.os.Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int contactCount = loadContactsFromProvider();
            if (contactCount > 0) {
                loaded = true;
                if (callback != null) {
                    callback.onContactsLoaded(getContacts());
                    // Cleared so a later reload does not deliver to the same callback a second
                    // time.
                    callback = null;
                }
            }else if(msg.what == 1 && retryCount < 7){
                // Nothing loaded yet: retry a forced load after a second.
                retryCount += 1;
                // Drops any queued loads so this delayed retry is the only one pending.
                workerHandler.removeMessages(1);
                workerHandler.removeMessages(2);
                workerHandler.sendMessageDelayed(Message.obtain(workerHandler, 1),1000);
            }

            // Quits once contacts arrived, after a single what 2 load, or when the retry budget is
            // spent; otherwise the thread stays alive for the delayed retry.
            if(contactCount > 0 || msg.what != 1 || retryCount >= 7 ){
                quitWorkerThread();
            }
            return true;
        }

        private void quitWorkerThread(){
            if(workerThread != null){
                // quitSafely lets messages already due finish first; the field is cleared only
                // when the quit was accepted, so requestContacts can then create a new thread.
                boolean quitSafely = workerThread.quitSafely();
                if(quitSafely){
                    workerThread = null;
                }

            }
        }

    };


    /**
     * Returns the cursor's row count, which counts phone-number rows, so a contact with two
     * numbers yields two entries. Any exception is logged and swallowed, and the count read before
     * it is still returned.
     */
    private int loadContactsFromProvider() {
        int count = 0;
        Cursor cursor = null;
        try {
            Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
            ContentResolver cr = appContext.getContentResolver();
            String[] projection = {
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                            ? ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY
                            : ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY
            };
            // COLLATE LOCALIZED orders by the device locale, so the cached list and search results
            // follow that order.
            String sortOrder = ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY
                    + " COLLATE LOCALIZED asc";
            cursor = cr.query(uri, projection, null, null, sortOrder);
            if (cursor != null) {
                count = cursor.getCount();
            }

            if(DebugLog.enabled)
                Log.d(TAG, "cursor:" + cursor + ", count:" + count);
            if (cursor != null && count > 0) {
                // Filled outside the lock so readers see either the old list or the complete new
                // one, never a partial list.
                ArrayList<ContactBase> contactTmpList = new ArrayList<ContactBase>();
                while (cursor.moveToNext()) {
                    int contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    // Spaces are stripped from names before the T9 key and pinyin are built from
                    // them.
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                            .replaceAll(" ", "");
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                    ContactBase contact = new ContactBase();
                    contact.name = name;
                    if (number != null) {
                        // Spaces, hyphens and underscores are removed, e.g. "123-456 7_890"
                        // becomes "1234567890", the same normalization the lookup methods apply to
                        // their argument.
                        number = number.replaceAll(" ", "");
                        number = number.replaceAll("-", "");
                        number = number.replaceAll("_", "");
                        contact.number = number;
                    }
                    contact.phoneType = type;
                    contact.contactId = contactId;
                    contact.t9Key = PinyinConverter.toT9Digits(name);
                    contact.pinyin = PinyinConverter.toPinyin(name);

                    contactTmpList.add(contact);
                }
                synchronized(this) {
                    contacts.clear();
                    contacts.addAll(contactTmpList);
                    loaded = true;
                }
                if(DebugLog.enabled) {
                    Log.d(TAG, "contacts success sync");
                    for (int i = 0; i < contacts.size(); i++) {
                        Log.d(TAG, "conacts:" + contacts.get(i).toJson().toString());
                    }
                }

            }
        } catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    public void registerObserver(ContentObserver obs) {
        appContext.getContentResolver().registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, obs);
    }

    /**
     * Only clears the flag: the list stays, so getContacts and getContactNames return null until
     * the next successful load while searches and lookups still see the old rows.
     */
    public void invalidate() {
        loaded = false;
    }

    /**
     * Returns a new list holding the same ContactBase objects, or null when not loaded; changing
     * the returned list leaves the cache alone, but changing a contact in it does not.
     */
    public ArrayList<ContactBase> getContacts() {
        ArrayList<ContactBase> dupContacts = null;
        if(loaded) {
            dupContacts = new ArrayList<ContactBase>(contacts.size());
            synchronized(this) {
                for(ContactBase contact: contacts) {
                    dupContacts.add(contact);
                    if(DebugLog.enabled)
                        Log.d(TAG, "contact:" + contact.toJson().toString());
                }
            }
        }

        return dupContacts;
    }

    /**
     * Returns null when not loaded and also when the cache is empty, because the list is created
     * only on the first contact.
     */
    public ArrayList<String> getContactNames() {
        ArrayList<String> contactNames = null;
        if(loaded) {
            synchronized(this) {
                for(ContactBase contact: contacts) {
                    if(contactNames == null) {
                        contactNames = new ArrayList<String>(contacts.size());
                    }
                    contactNames.add(contact.name);
                    if(DebugLog.enabled)
                        Log.d(TAG, "contact:" + contact.toJson().toString());
                }
            }
        }

        return contactNames;
    }

    /**
     * Returns the first cached contact in sort-key order that matches after normalizing the
     * argument. Example: "+1 234-5678" becomes "+12345678" (9 chars) and matches a cached
     * "2345678" because it contains it, while "12345" must equal a cached number exactly.
     */
    public ContactBase findContactByNumber(String number) {
        if(TextUtils.isEmpty(number)) {
            return null;
        }

        number = number.replaceAll(" ", "");
        number = number.replaceAll("-", "");
        number = number.replaceAll("_", "");
        int numberLen = number.length();

        synchronized(this) {
            ContactBase contact;
            if(contacts != null && contacts.size() > 0) {
                Iterator<ContactBase> iterator = contacts.iterator();
                while(iterator.hasNext()) {
                    contact = iterator.next();
                    if(contact.number != null) {
                        // Long numbers match when one contains the other, short ones must be equal.
                        if(numberLen >= 7 && contact.number.length() >= 7) {
                            if(contact.number.contains(number) || number.contains(contact.number)) {
                                return contact;
                            }
                        } else {
                            if(contact.number.equals(number)) {
                                return contact;
                            }
                        }
                    }
                }
            }

            return null;
        }
    }


    /**
     * Unlike findContactByNumber, this needs an exact match after normalizing both sides. It
     * returns "" when nothing matches but null for an empty argument, so callers treating null as
     * "no name" must also check for the empty string.
     */
    public String findNameByNumber(String number) {
        if(TextUtils.isEmpty(number)) {
            return null;
        }

        number = number.replaceAll(" ", "");
        number = number.replaceAll("-", "");
        number = number.replaceAll("_", "");

        synchronized(this) {
            ContactBase contact;
            if(contacts != null && contacts.size() > 0) {
                Iterator<ContactBase> iterator = contacts.iterator();
                while(iterator.hasNext()) {
                    contact = iterator.next();
                    if(!TextUtils.isEmpty(contact.number)) {
                        String cacheNumber = contact.number.replaceAll(" ", "");
                        cacheNumber = cacheNumber.replaceAll("-", "");
                        cacheNumber = cacheNumber.replaceAll("_", "");
                        if(cacheNumber.equals(number)) {
                            return contact.name;
                        }
                    }
                }
            }

            return "";
        }

    }


    /**
     * Never returns null; with an empty or null pattern nothing matches and the list is empty.
     */
    public ArrayList<ContactBase> searchContacts(String pattern) {
        ArrayList<ContactBase> contactList = new ArrayList<ContactBase>();
        synchronized(this) {
            for(ContactBase contact: contacts) {
                if(matchesContact(contact, pattern)) {
                    contactList.add(contact);
                }
            }
        }

        if(DebugLog.enabled)
            Log.d(TAG, "contactList.size():" + contactList.size());
        return contactList;
    }

    /**
     * Matches whole names, not prefixes, and compares case-sensitively, so a latin pattern
     * succeeds only when it equals the name's entire pinyin string.
     */
    private boolean matchesContact(ContactBase contact, String pattern) {
        boolean match = false;
        if(TextUtils.isEmpty(contact.name) || TextUtils.isEmpty(pattern)) {
            return match;
        }

        match = contact.name.equals(pattern);
        if(!match) {
            // Compare both sides as latin letters, converting to pinyin where needed.
            String tmpPt = pattern.matches("^[a-zA-Z]*$")? pattern : PinyinConverter.toPinyin(pattern);
            String tmpName = contact.name.matches("^[a-zA-Z]*$")? contact.name : PinyinConverter.toPinyin(contact.name);
            match = tmpPt.equals(tmpName);
        }

        return match;
    }


    /**
     * Takes the contact_id of the first row the provider returns for the number and opens that
     * contact's photo, asking for the high-resolution one (the true argument). Returns null when
     * nothing matches, no photo exists or decoding fails; query exceptions reach the caller.
     */
    public Bitmap getPhotoByNumber(String number) {
        Bitmap bitmap = null;
        Uri uri = Uri
                .parse("content://com.android.contacts/data/phones/filter/"+ number);
        Cursor cursor = appContext.getContentResolver().query(uri,null,null,null,null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                Long contactId = cursor.getLong(cursor
                        .getColumnIndex("contact_id"));
                uri = ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, contactId);
                InputStream input = ContactsContract.Contacts
                        .openContactPhotoInputStream(
                                appContext.getContentResolver(), uri,true);
                if(input != null) {
                    try {
                        bitmap = decodeScaledBitmap(input);
                    } finally {
                        closeQuietly(input);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bitmap ;
    }

    /**
     * Only NumberFormatException is caught here; any other failure propagates to the caller.
     */
    public Bitmap getPhotoById(int id){
        Bitmap bitmap = null;
        try{
            Uri uri = ContentUris.withAppendedId(
                    ContactsContract.Contacts.CONTENT_URI, id);
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                            appContext.getContentResolver(), uri, true);

            if (input != null) {
                try {
                    bitmap = decodeScaledBitmap(input);
                } finally {
                    closeQuietly(input);
                }

            }
        }catch (NumberFormatException e){
            Logger.e(TAG," id = " + id);
        }
        return bitmap;
    }


    /**
     * Example: a 480x360 photo exceeds 120, so it is re-encoded as JPEG, beSize is 480/120 + 0.1 =
     * 4.1, inSampleSize rounds to 4, and the result is about 120x90. Images no larger than 120 on
     * either side are returned as first decoded.
     */
    public Bitmap decodeScaledBitmap(InputStream inputStream){
        BitmapFactory.Options options = new BitmapFactory.Options();
        Rect outPadding = new Rect();
        long start=System.currentTimeMillis();
        options.inJustDecodeBounds = false;
        // RGB_565 uses two bytes per pixel and drops alpha, half the memory of ARGB_8888.
        options.inPreferredConfig=Bitmap.Config.RGB_565;
        Bitmap bitmaptmp = BitmapFactory.decodeStream(inputStream,outPadding,options);
        if(bitmaptmp == null){
            return null;
        }
        Log.d(TAG," width >"+options.outWidth+" height >"+options.outHeight+" bitmap getByteCount >"+bitmaptmp.getByteCount());
        float beSize = 1f;
        float outWidth = options.outWidth;
        float outHeight = options.outHeight;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Re-encode and subsample images larger than 120px on a side.
        if(options.outHeight>120||options.outWidth>120){
            // Bitmaps over 1 MiB in memory are re-encoded at quality 50 and smaller ones at 100
            // before the subsampled decode.
            if(bitmaptmp.getByteCount()>1024*1024){
                bitmaptmp.compress(Bitmap.CompressFormat.JPEG, 50, baos);
            }else{
                bitmaptmp.compress(Bitmap.CompressFormat.JPEG,100,baos);
            }
            if(options.outHeight>options.outWidth){
                beSize= outHeight/120.0F;
            }else{
                beSize= outWidth/120.0F;
            }
            // The added 0.1 makes ratios from 2.4 upward round to 3 instead of 2. BitmapFactory
            // rounds inSampleSize down to a power of two, so for a 300-pixel side 2.6 rounds to 3,
            // which acts as 2 and gives 150.
            beSize+=0.1f;
            options.inSampleSize=Math.round(beSize);
            ByteArrayInputStream bais1=new ByteArrayInputStream(baos.toByteArray());
            baos.reset();
            // The JPEG bytes are already copied into bais1, so the full-size bitmap can be freed
            // before the second decode.
            if(bitmaptmp!=null&&!bitmaptmp.isRecycled()){
                bitmaptmp.recycle();
            }
            bitmaptmp = BitmapFactory.decodeStream(bais1,outPadding,options);
            Log.d(TAG," width >"+options.outWidth+" height >"+options.outHeight+" bitmap getByteCount >"+bitmaptmp.getByteCount()+" beSize > "+options.inSampleSize);
        }
        baos.reset();
        try{
            baos.close();
        }catch (Exception e){
            Log.e(TAG,"close fail",e);
        }

        return  bitmaptmp;
    }



    /**
     * Logs close failures instead of throwing, so a finally block does not replace the result or
     * an earlier exception.
     */
    private static void closeQuietly(InputStream input) {
        try {
            input.close();
        } catch (Exception e) {
            Log.e(TAG, "close fail", e);
        }
    }

    private static final String TAG = "ContactManager";
}
