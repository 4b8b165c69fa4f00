/*
 * Persists asset references in the assetRecords table, one row per owner package, signature digest
 * and asset digest. A process-wide instance is created by init and read through getInstance, which
 * returns null until init has run. close shuts the database helper only if an instance exists.
 * Saves replace any row with the same three keys, reads rebuild AssetRef values from every row,
 * and deletes match all three keys.
 */
package com.renralia.android.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renralia.android.asset.AssetRef;
import com.renralia.android.wearable.AppKey;
import com.renralia.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stores asset records in the local database.
 */
public class AssetStorage {
    private final NodeDatabaseHelper databaseHelper;

    public AssetStorage(NodeDatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }

    private static AssetStorage instance;
    public static void init(NodeDatabaseHelper databaseHelper) {
        instance = new AssetStorage(databaseHelper);
    }
    public static AssetStorage getInstance() {
        return instance;
    }
    public static void close() {
        if (instance != null) {
            instance.databaseHelper.close();
        }
    }

    /**
     * Query all asset records from local storage.
     */
    public List<AssetRef> queryAssets() {
        // Any failure while reading or converting rows, including a missing column, yields an
        // empty list rather than a partial one. The finally block closes the cursor in both cases.
        SQLiteDatabase localDatabase = databaseHelper.getWritableDatabase();
        Cursor assetRecords = localDatabase.query("assetRecords", null, null, null, null, null, null);
        try {
            List<AssetRef> assetList = new ArrayList<>();
            while (assetRecords.moveToNext()) {
                assetList.add(AssetRef.create(
                        AppKey.of(assetRecords.getString(assetRecords.getColumnIndex("packageName")),
                                assetRecords.getString(assetRecords.getColumnIndex("signatureDigest"))),
                        assetRecords.getString(assetRecords.getColumnIndex("assetDigest"))
                ));
            }
            return assetList;
        } catch (Exception e) {
            Logger.debug("AssetStorage", "Invalid asset format", e);
            return new ArrayList<>();
        } finally {
            assetRecords.close();
        }
    }

    /**
     * Upsert asset to local storage.
     */
    public final void saveRecord(AssetRef asset) {
        Logger.debug("AssetStorage", "save the record " + asset.digest.getId());
        ContentValues values = new ContentValues();
        values.put("packageName", asset.appKey.packageName);
        values.put("signatureDigest", asset.appKey.signature);
        values.put("assetDigest", asset.digest.getId());
        // The unique index on package, signature and asset digest makes CONFLICT_REPLACE overwrite
        // an existing row, so saving the same asset again only refreshes its timestamp.
        values.put("timestamp", new Date().getTime());
        this.databaseHelper.getWritableDatabase().insertWithOnConflict("assetRecords", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Delete asset from local storage.
     */
    public void deleteRecord(AssetRef asset) {
        // Only a row matching all three keys is removed; the timestamp plays no part in the match.
        this.databaseHelper.getWritableDatabase().delete("assetRecords", "packageName=? and signatureDigest=? and assetDigest=?",
                new String[]{asset.appKey.packageName, asset.appKey.signature, asset.digest.getId()});
    }

}
