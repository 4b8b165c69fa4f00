/*
 * Keeps serialized data items in the DataItemRecord table, one row per owner, item path and node
 * id, with the full record encoded by DataItemCodec in the content blob. Owners on the system app
 * whitelist are stored and looked up under one shared owner key, so whitelisted apps read and
 * overwrite the same rows. Writes replace any row with the same key. Every lookup except
 * getAllDataItems returns only records whose ready flag is false. Failures are logged and turned
 * into an empty list, a null or a skipped write instead of being thrown.
 */
package com.renralia.android.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renralia.android.asset.ChannelInfo;
import com.renralia.android.util.SystemAppWhitelist;
import com.renralia.android.wearable.AppKey;
import com.renralia.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class DataItemStorage {

    private final NodeDatabaseHelper databaseHelper;

    public DataItemStorage(NodeDatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    /**
     * Get all dataItem records from storage, ready is true or false
     */
    public List<ChannelInfo> getAllDataItems() {
        // Declared outside the try so the finally block can close it even when the query itself
        // fails.
        Cursor dataItemRecords = null;
        try {
            SQLiteDatabase localDatabase = databaseHelper.getWritableDatabase();
            dataItemRecords = localDatabase.query("DataItemRecord", null, null, null, null, null, null);
            List<ChannelInfo> channelInfos = new ArrayList<>();
            // The column index is looked up once, before the loop, rather than for each row.
            int contentIndex = dataItemRecords.getColumnIndex("content");
            while (dataItemRecords.moveToNext()) {
                byte[] content = dataItemRecords.getBlob(contentIndex);
                // Unlike the owner-specific queries, ready records are kept here, and a blob that
                // fails to parse adds a null entry.
                channelInfos.add(DataItemCodec.fromBytes(content));
            }
            return channelInfos;
        } catch (Exception e) {
            Logger.debug("DataItemStorage", "Invalid dataItem format", e);
            return new ArrayList<>();
        } finally {
            if (dataItemRecords != null) {
                dataItemRecords.close();
            }
        }
    }

    /**
     * Insert or update a dataItem record to storage
     */
    public final void saveDataItem(ChannelInfo channelInfo) {
        try {
            Logger.debug("DataItemStorage", "save the record " + channelInfo.timestamp);
            // system app saves the same record
            ContentValues values = new ContentValues();
            // Whitelisted owners collapse to the fixed pair system / metsys in the key columns,
            // while the content blob still carries the real owner from channelInfo.
            if (!SystemAppWhitelist.isSystemApp(channelInfo.owner)) {
                values.put("packageName", channelInfo.owner.packageName);
                values.put("signatureDigest", channelInfo.owner.signature);
            } else {
                values.put("packageName", "system");
                values.put("signatureDigest", "metsys");
            }
            values.put("dataItemName", channelInfo.item.getPath());
            // nodeId is part of the unique key, so the same path saved for two nodes gives two
            // rows. Saving the same owner, path and node again replaces the earlier row.
            values.put("nodeId", channelInfo.label);
            values.put("content", DataItemCodec.toBytes(channelInfo));
            this.databaseHelper.getWritableDatabase().insertWithOnConflict("DataItemRecord", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            // Any failure, such as a serialization error, is logged and the write is dropped
            // without telling the caller.
            Logger.debug("DataItemStorage", "insert dataItem failed.", e);
        }
    }

    /**
     * Get a dataItem record from storage, ready is false
     */
    public ChannelInfo getDataItem(AppKey owner, String name, String nodeId) {
        try {
            String packageName = owner.packageName;
            String signature = owner.signature;
            // Lookups must map whitelisted owners to the same fixed pair used by saveDataItem, or
            // they would never find those rows.
            if (SystemAppWhitelist.isSystemApp(owner)) {
                // system app requests the same record
                packageName = "system";
                signature = "metsys";
            }
            SQLiteDatabase localDatabase = databaseHelper.getWritableDatabase();
            Cursor dbCursor = localDatabase.query("DataItemRecord", null, "packageName=? and signatureDigest=? and dataItemName=? and nodeId=?",
                    new String[]{packageName, signature, name, nodeId}, null, null, null);
            try {
                // The unique index allows at most one matching row, so the loop returns on its
                // first pass. No match falls through to the final null.
                while (dbCursor.moveToNext()) {
                    byte[] content = dbCursor.getBlob(dbCursor.getColumnIndex("content"));
                    ChannelInfo dataItemRecord = DataItemCodec.fromBytes(content);
                    Logger.debug("WearableServiceStub", "in getDataItemRecord(), dataItemRecord: " + dataItemRecord);
                    // A ready record is reported as absent, returning null just as when no row
                    // exists.
                    if (dataItemRecord.ready) {
                        return null;
                    }
                    return dataItemRecord;
                }
            } catch (Exception e) {
                Logger.debug("DataItemStorage", "Invalid dataItem format", e);
            } finally {
                dbCursor.close();
            }
        } catch (Exception e) {
            Logger.debug("DataItemStorage", "get dataItem failed.", e);
        }
        return null;
    }

    /**
     * Get the dataItem records with the given name from storage, ready is false
     */
    public List<ChannelInfo> getDataItems(AppKey owner, String name) {
        // Without nodeId in the filter, this returns the record for the path from every node,
        // skipping ready ones. For example, rows for nodes a and b with only b ready give a
        // one-item list.
        try {
            String packageName = owner.packageName;
            String signature = owner.signature;
            if (SystemAppWhitelist.isSystemApp(owner)) {
                // system app requests the same record
                packageName = "system";
                signature = "metsys";
            }
            SQLiteDatabase localDatabase = databaseHelper.getWritableDatabase();
            Cursor dbCursor = localDatabase.query("DataItemRecord", null, "packageName=? and signatureDigest=? and dataItemName=?",
                    new String[]{packageName, signature, name}, null, null, null);
            try {
                List<ChannelInfo> channelInfos = new ArrayList<>();
                while (dbCursor.moveToNext()) {
                    byte[] content = dbCursor.getBlob(dbCursor.getColumnIndex("content"));
                    ChannelInfo dataItemRecord = DataItemCodec.fromBytes(content);
                    if (!dataItemRecord.ready) {
                        channelInfos.add(dataItemRecord);
                    }
                }
                return channelInfos;
            } catch (Exception e) {
                Logger.debug("DataItemStorage", "Invalid dataItem format", e);
                return new ArrayList<>();
            } finally {
                dbCursor.close();
            }
        } catch (Exception e) {
            // Failures before the cursor exists, such as opening the database, also end in an
            // empty list.
            Logger.debug("DataItemStorage", "insert dataItem failed.", e);
            return new ArrayList<>();
        }
    }

    /**
     * Get all dataItem records of the owner from storage, ready is false
     */
    public List<ChannelInfo> getDataItems(AppKey owner) {
        try {
            String packageName = owner.packageName;
            String signature = owner.signature;
            if (SystemAppWhitelist.isSystemApp(owner)) {
                // system app requests the same record
                packageName = "system";
                signature = "metsys";
            }
            SQLiteDatabase localDatabase = databaseHelper.getWritableDatabase();
            // Filtering on the owner alone returns every non-ready record of that owner across all
            // paths and nodes.
            Cursor dbCursor = localDatabase.query("DataItemRecord", null, "packageName=? and signatureDigest=?",
                    new String[]{packageName, signature}, null, null, null);
            try {
                List<ChannelInfo> channelInfos = new ArrayList<>();
                while (dbCursor.moveToNext()) {
                    byte[] content = dbCursor.getBlob(dbCursor.getColumnIndex("content"));
                    ChannelInfo dataItemRecord = DataItemCodec.fromBytes(content);
                    if (!dataItemRecord.ready) {
                        channelInfos.add(dataItemRecord);
                    }
                }
                return channelInfos;
            } catch (Exception e) {
                Logger.debug("DataItemStorage", "Invalid dataItem format", e);
                return new ArrayList<>();
            } finally {
                dbCursor.close();
            }
        } catch (Exception e) {
            Logger.debug("DataItemStorage", "insert dataItem failed.", e);
            return new ArrayList<>();
        }
    }

}
