/*
 * Mirrors the phone's recent call log and starred contacts onto the wearable data layer as data
 * items under two feature paths, one item per normalized number or contact id. Requests arrive
 * through three static starters and run one at a time on the IntentService worker thread. A full
 * sync puts every current record, collecting each path in a shared set, then deletes feature items
 * whose path is not in that set. The two partial syncs instead read the existing items, re-put
 * changed ones, delete those gone from the phone and put those the watch lacks. ContactManager
 * supplies missing names and photos.
 */
package com.renralia.companion.contacts;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.renralia.android.wearable.DataEntry;
import com.renralia.android.wearable.DataItem;
import com.renralia.android.wearable.DataItemBuffer;
import com.renralia.android.wearable.DataMap;
import com.renralia.android.wearable.PutDataBuilder;
import com.renralia.android.wearable.Wearable;
import com.renralia.companion.WatchApiClient;
import com.renralia.companion.contacts.pinyin.PinyinConverter;
import com.renralia.wear.contacts.CallsRecord;
import com.renralia.wear.contacts.ContactDetail;
import com.renralia.wear.util.PathUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ContactUpdateService extends IntentService {

    public static boolean debugEnabled = false;


    /**
     * Each action selects one of the three sync routines in onHandleIntent; an intent with any
     * other action is ignored.
     */
    private static final String ACTION_SYNC = "com.renralia.companion.contacts.action.SYNC";
    private static final String ACTION_SYNC_RECORD = "com.renralia.companion.contacts.action.SYNC_RECORD";
    private static final String ACTION_SYNC_CONTACT ="com.renralia.companion.contacts.action.SYNC_CONTACT";

    /**
     * Caps the number of distinct numbers taken from the call log, not the number of rows read.
     */
    private static int maxRecordCount = 20;


    public ContactUpdateService() {
        super("ContactUpdateService");
    }

    /**
     * Runs on the service's worker thread, so the blocking awaits below do not stall the main
     * thread, and intents are handled one after another in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SYNC.equals(action)) {
                syncAll();
            } else if (ACTION_SYNC_RECORD.equals(action)) {
                syncCallRecords();
            }else if (ACTION_SYNC_CONTACT.equals(action)) {
                syncKeepedContacts();
            }
        }
    }

    /**
     * Each starter only queues an intent; the work happens later in onHandleIntent.
     */
    public static void startSync(Context context) {
        Intent intent = new Intent(context, ContactUpdateService.class);
        intent.setAction(ACTION_SYNC);
        context.startService(intent);
    }

    public static void startSyncRecord(Context context) {
        Intent intent = new Intent(context, ContactUpdateService.class);
        intent.setAction(ACTION_SYNC_RECORD);
        context.startService(intent);
    }

    public static void startSyncContact(Context context){
        Intent intent = new Intent(context, ContactUpdateService.class);
        intent.setAction(ACTION_SYNC_CONTACT);
        context.startService(intent);
    }

    /**
     * Deletion comes last because removeUnusedDataItems deletes every feature item whose path the
     * two put steps did not add to the set.
     */
    private void syncAll(){
        Set<String> validDataItemUris = new HashSet<String>();
        putCallRecords(validDataItemUris);
        putKeepedContacts(validDataItemUris);
        removeUnusedDataItems(validDataItemUris);
    }

    private void putKeepedContacts(Set<String> validDataItemUris) {
        Map<Integer,ContactDetail> keepedContacts = queryStarredContacts();
        if (keepedContacts != null) {
            for (Map.Entry<Integer,ContactDetail> entry : keepedContacts.entrySet()) {
                putKeepedContact(validDataItemUris,entry.getValue());
            }
        }
    }

    private void putCallRecords(Set<String> validDataItemUris) {
        Map<String,CallsRecord> callRecords = queryCallRecords();
        if (callRecords != null) {
            for (Map.Entry<String,CallsRecord> entry : callRecords.entrySet()) {
                putCallRecord(validDataItemUris,entry.getValue());
            }
        }
    }

    /**
     * Paths are keyed by the normalized number, so a later put for the same number overwrites that
     * item instead of adding one.
     */
    private void putCallRecord(Set<String> validDataItemUris, CallsRecord record) {
        if (!TextUtils.isEmpty(record.number)) {
            String path = PathUtil.buildPath("call_record_feature",normalizePath(record.number));
            Log.d(TAG,"putDataCallDataItem: path= "+path );
            PutDataBuilder putDataMapRequest = PutDataBuilder.fromPath(path);
            CallsRecord.encodeToDataMap(record,putDataMapRequest.getDataMap());
            // The put result is not awaited; the path is recorded whether or not the put succeeds.
            Wearable.DataApi.putDataItem(WatchApiClient.getClient(), putDataMapRequest.asPutDataRequest());
            validDataItemUris.add(path);
        }
    }
    private void putKeepedContact(Set<String> validDataItemUris,ContactDetail detail) {
        // Keyed by contact id, e.g. id 42 gives the suffix "/42".
        String path = PathUtil.buildPath("keeped_contact_feature", "/"+detail.contactId);
        Log.d(TAG,"putKeepedContactItem: path= "+path);
        PutDataBuilder putDataMapRequest = PutDataBuilder.fromPath(path);
        ContactDetail.encodeToDataMap(detail,putDataMapRequest.getDataMap());
        Wearable.DataApi.putDataItem(WatchApiClient.getClient(), putDataMapRequest.asPutDataRequest());
        validDataItemUris.add(path);
    }




    /**
     * Waits up to 5 seconds for the item list, and on failure nothing is deleted. Only items under
     * the two features are checked; any whose path was not put in this sync is deleted.
     */
    private void removeUnusedDataItems(Set<String> validDataItemUris) {
        DataItemBuffer dataItemBuffer = Wearable.DataApi.getDataItems(WatchApiClient.getClient()).await(5000,TimeUnit.MILLISECONDS);
        if (!dataItemBuffer.getStatus().isSuccess()) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Can't get data item for unuesd watch face.");
            }
            return;
        }
        try {
            Iterator<DataEntry> iterator = dataItemBuffer.iterator();
            while(iterator.hasNext()){
                DataEntry dataItem = iterator.next();
                Uri uri = dataItem.getUri();
                if (PathUtil.matchesFeature(uri,
                        "call_record_feature") ||
                        PathUtil.matchesFeature(uri, "keeped_contact_feature")) {
                    if (!validDataItemUris.contains(uri.getPath())) {
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG,
                                    "Removing useless DataItem at: " + uri.getPath());
                        }
                        // Each deletion is requested without waiting for its result.
                        Wearable.DataApi.deleteDataItems(WatchApiClient.getClient(), uri);
                    }
                }
            }

            return;
        } finally {
            // Released in finally so the buffer is freed on every return after the status check.
            dataItemBuffer.release();
        }
    }



    /**
     * Reads the call log newest first and merges rows by normalized number: the first, newest row
     * fills the record and later rows only raise count. Example with rows A, B, A, C: A gets count
     * 2 and index ends at 3. Reading stops once 20 distinct numbers are collected, so counts cover
     * only rows seen up to then.
     */
    private Map<String,CallsRecord> queryCallRecords() {
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC ");
        Map<String,CallsRecord> callsRecordMap = new HashMap<String,CallsRecord>();
        try {
            if (cursor != null) {
                int index = 0;
                while (index < maxRecordCount && cursor.moveToNext()) {
                    String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                    if (!TextUtils.isEmpty(number)) {
                        String numberTemp = number.replaceAll(" ", "");
                        numberTemp = numberTemp.replaceAll("-","");
                        numberTemp = numberTemp.replaceAll("_", "");
                        CallsRecord existingRecord = callsRecordMap.get(numberTemp);
                        if (existingRecord == null) {
                            CallsRecord record = new CallsRecord();
                            record.number = numberTemp;
                            record.type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                            record.date = cursor.getLong(cursor
                                    .getColumnIndexOrThrow(CallLog.Calls.DATE));
                            record.name = cursor.getString(cursor
                                    .getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME));
                            // With no cached name in the log, ContactManager is asked; it returns
                            // "" rather than null when no contact matches, and it finds nothing
                            // while its list is still empty.
                            if (TextUtils.isEmpty(record.name)) {
                                record.name = ContactManager.getInstance().findNameByNumber(numberTemp);
                            }
                            record.duration = cursor.getInt(cursor
                                    .getColumnIndexOrThrow(CallLog.Calls.DURATION));
                            record.count = 1;
                            Bitmap photo=null;
                            try {
                                // Looked up with the number as logged, not the normalized one; a
                                // failure only leaves the record without a photo.
                                photo = ContactManager.getInstance()
                                        .getPhotoByNumber(number);
                            } catch (Exception e) {
                                Log.e(TAG,"query contact photo exception!",e);
                            }
                            if(photo!=null){
                                record.headBitmap = photo;
                                Log.d(TAG, "bitmap is not null");
                            }
                            callsRecordMap.put(numberTemp,record);
                            // index counts distinct numbers only, so repeated calls from one
                            // number do not use up the cap.
                            index++;
                        } else {
                            existingRecord.count++;
                        }
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return callsRecordMap;
    }

    /**
     * For each starred contact, reads its phone rows and builds one ContactDetail per row, loading
     * the contact's photo each time. The map is keyed by contact id, so for a contact with several
     * numbers only the last row read remains.
     */
    private Map<Integer, ContactDetail> queryStarredContacts() {
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,null,
                ContactsContract.Contacts.STARRED+" =  1 ",null,null);
        Map<Integer, ContactDetail> contactDetailMap = new HashMap<Integer, ContactDetail>();
        try {
            while (cursor != null && cursor.moveToNext()) {
                long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String[] projection = {
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.TYPE,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                                ? ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY
                                : ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY
                };
                // The id comes from the provider as a long and is concatenated into the selection
                // directly.
                String selectString=ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "="
                        + Long.toString(contactId);
                Cursor phonesCursor = cr.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
                        selectString, null, null);
                try{
                    while (phonesCursor.moveToNext()) {
                        int type = phonesCursor.getInt(phonesCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        String name = phonesCursor
                                .getString(
                                        phonesCursor.getColumnIndex(
                                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                                                        ? ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY
                                                        : ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
                                .replaceAll(" ", "");
                        String number = phonesCursor.getString(phonesCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                        ContactDetail contact = new ContactDetail();
                        contact.name = name;
                        if (number != null) {
                            number = number.replaceAll(" ", "");
                            number = number.replaceAll("-", "");
                            number = number.replaceAll("_", "");
                            contact.number = number;
                        }
                        contact.phoneType = type;
                        contact.contactId = (int)contactId;
                        contact.t9Key = PinyinConverter.toT9Digits(name);
                        contact.pinyin = PinyinConverter.toPinyin(name);
                        contact.headBitmap = ContactManager.getInstance().getPhotoById(contact.contactId);
                        contactDetailMap.put(contact.contactId,contact);
                    }
                }finally {
                    if (phonesCursor != null) {
                        phonesCursor.close();
                    }
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactDetailMap;
    }


    /**
     * Returns false when the watch's item list cannot be read within 5 seconds; onHandleIntent
     * ignores the result. Example: the watch holds A and B, the phone has A with a newer date and
     * C, so A is re-put, B is deleted and C is put.
     */
    private boolean syncCallRecords(){
        DataItemBuffer dataItemBuffer = Wearable.DataApi.getDataItems(WatchApiClient.getClient()).await(5000,TimeUnit.MILLISECONDS);
        if (!dataItemBuffer.getStatus().isSuccess()) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Can't get data item for unuesd watch face.");
            }
            return false;
        }
        Map<String,CallsRecord> existingRecordsMap = queryCallRecords();
        Map<String,CallsRecord> incomingRecordsMap = new HashMap<String,CallsRecord>();
        try{
            Iterator<DataEntry> iterator = dataItemBuffer.iterator();
            while(iterator.hasNext()){
                DataEntry dataItem = iterator.next();
                Uri uri = dataItem.getUri();
                if (!PathUtil.matchesFeature(uri, "call_record_feature")) {
                    continue;
                }
                // Read the record out of the data item:
                DataItem item = DataItem.fromDataEntry(dataItem);
                DataMap dataMap = item.getDataMap();
                CallsRecord incomingRecord = CallsRecord.decodeFromDataMap(dataMap);
                // Items that decode without a number are skipped entirely.
                if (incomingRecord.number != null) {
                    incomingRecordsMap.put(incomingRecord.number,incomingRecord);
                    // The path is rebuilt from the decoded number, so a re-put lands on the same
                    // normalized path the full sync used.
                    String path = PathUtil.buildPath("call_record_feature",
                            normalizePath(incomingRecord.number));
                    CallsRecord existingRecord = existingRecordsMap.get(incomingRecord.number);
                    if (existingRecord != null) {
                        // Only date, name and count are compared; a change in type, duration or
                        // photo alone does not re-put the item.
                        if (existingRecord.date != incomingRecord.date ||
                                objectsDiffer(existingRecord.name, incomingRecord.name)||
                                existingRecord.count != incomingRecord.count ) {
                            PutDataBuilder putDataMapRequest = PutDataBuilder.fromPath(path);
                            CallsRecord.encodeToDataMap(existingRecord,putDataMapRequest.getDataMap());
                            Wearable.DataApi.putDataItem(WatchApiClient.getClient(), putDataMapRequest.asPutDataRequest());
                        }
                    } else {
                        // The record is no longer on the phone, delete it.
                        Wearable.DataApi.deleteDataItems(WatchApiClient.getClient(), uri);
                    }
                }
            }

            //compare local callRecord with item message
            for(Map.Entry<String, CallsRecord> existingEntry: existingRecordsMap.entrySet()){
                // Any local record whose number was not found on the watch is put as a new item.
                CallsRecord incomingRecord = incomingRecordsMap.get(existingEntry.getKey());
                if( incomingRecord == null ){
                    String path = PathUtil.buildPath("call_record_feature",normalizePath(existingEntry.getKey()));
                    PutDataBuilder putDataMapRequest = PutDataBuilder.fromPath(path);
                    DataMap dataMap = putDataMapRequest.getDataMap();
                    CallsRecord.encodeToDataMap(existingEntry.getValue(),dataMap);
                    Wearable.DataApi.putDataItem(WatchApiClient.getClient(), putDataMapRequest.asPutDataRequest());
                }
            }
            return true;
        }finally{
            dataItemBuffer.release();
        }
    }

    /**
     * Follows the same steps as syncCallRecords, keyed by contact id and limited to starred
     * contacts.
     */
    private boolean syncKeepedContacts() {
        DataItemBuffer dataItemBuffer = Wearable.DataApi.getDataItems(WatchApiClient.getClient()).await(5000,TimeUnit.MILLISECONDS);
        if (!dataItemBuffer.getStatus().isSuccess()) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Can't get data item for unuesd watch face.");
            }
            return false;
        }
        Map<Integer, ContactDetail> existingContactsMap = queryStarredContacts();
        Map<Integer,ContactDetail> incomingContactsMap = new HashMap<Integer, ContactDetail>();
        try{
            Iterator<DataEntry> iterator = dataItemBuffer.iterator();
            while(iterator.hasNext()){
                DataEntry dataItem = iterator.next();
                Uri uri = dataItem.getUri();
                if (!PathUtil.matchesFeature(uri, "keeped_contact_feature")) {
                    continue;
                }
                // Read the record out of the data item:
                DataItem item = DataItem.fromDataEntry(dataItem);
                DataMap dataMap = item.getDataMap();
                ContactDetail incomingContact = ContactDetail.decodeFromDataMap(dataMap);

                    incomingContactsMap.put(incomingContact.contactId, incomingContact);
                    String path = PathUtil.buildPath("keeped_contact_feature",
                            "/"+incomingContact.contactId);
                    ContactDetail existingContact = existingContactsMap.get(incomingContact.contactId);
                    if (existingContact != null) {
                        // eitherNotNull is true whenever the phone has a photo or the watch item
                        // has an asset, so such contacts are re-put on every sync; only contacts
                        // with no photo on either side depend on the name and number checks alone.
                        if (objectsDiffer(existingContact.name, incomingContact.name) ||
                                objectsDiffer(existingContact.number, incomingContact.number)||
                                eitherNotNull(existingContact.headBitmap,incomingContact.headAsset) ) {
                            PutDataBuilder putDataMapRequest = PutDataBuilder.fromPath(path);
                            ContactDetail.encodeToDataMap(existingContact,putDataMapRequest.getDataMap());
                            Wearable.DataApi.putDataItem(WatchApiClient.getClient(), putDataMapRequest.asPutDataRequest());
                        }
                    } else {
                        // The contact is no longer starred on the phone, delete it.
                        Wearable.DataApi.deleteDataItems(WatchApiClient.getClient(), uri);
                    }

            }

            //compare local Contact with item message
            for (Map.Entry<Integer, ContactDetail> existEntry : existingContactsMap.entrySet()) {
                // Starred contacts missing from the watch are put as new items.
                ContactDetail incomingContact = incomingContactsMap.get(existEntry.getKey());
                if (incomingContact == null) {
                    String path = PathUtil.buildPath("keeped_contact_feature", "/"+existEntry.getKey());
                    PutDataBuilder putDataMapRequest = PutDataBuilder.fromPath(path);
                    DataMap dataMap = putDataMapRequest.getDataMap();
                    ContactDetail.encodeToDataMap(existEntry.getValue(),dataMap);
                    Wearable.DataApi.putDataItem(WatchApiClient.getClient(), putDataMapRequest.asPutDataRequest());
                }
            }

            return true;
        }finally{
            dataItemBuffer.release();
        }

    }


    /**
     * Ensures a single leading slash: "123" gives "/123" and "//123" gives "/123", since
     * replaceFirst collapses only the first run of slashes, which here is the leading one.
     */
    private String normalizePath(String path) {
        return !path.startsWith("/")? "/" + path: path.replaceFirst("/+", "/");
    }

    /**
     * Null-safe inequality: two nulls are equal, a single null differs, otherwise equals decides.
     */
    private boolean objectsDiffer(Object a, Object b) {
        boolean differ = true;
        if (a == null && b == null) {
            differ = false;
        } else if (a == null && b != null) {
            differ = true;
        } else if (a != null && b == null) {
            differ = true;
        } else {
            differ = !a.equals(b);
        }
        return differ;
    }

    /**
     * True when at least one argument is non-null; the values themselves are not compared.
     */
    private boolean eitherNotNull(Object src,Object dst){
        return (src!=null||dst!=null?true:false);
    }




    private static final String TAG = "ContactUpdateService";

}
