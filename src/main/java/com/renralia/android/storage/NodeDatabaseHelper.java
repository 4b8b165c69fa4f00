/*
 * Opens the node_v1.db SQLite database at schema version 6 and defines its two tables,
 * DataItemRecord and assetRecords. Each table has a unique index over its logical key, which is
 * what lets the storage classes upsert with CONFLICT_REPLACE.
 */
package com.renralia.android.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NodeDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATA_ITEM_RECORD_TABLE = "DataItemRecord";
    private static final String ASSET_RECORD_TABLE = "assetRecords";

    public NodeDatabaseHelper(Context context) {
        super(context, "node_v1.db", null, 6);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade drops both tables and their indexes and recreates them empty, so all stored
        // data items and asset records are lost.
        db.execSQL("DROP TABLE IF EXISTS " + DATA_ITEM_RECORD_TABLE);
        db.execSQL("DROP INDEX IF EXISTS " + DATA_ITEM_RECORD_TABLE + "_PackageDataItem");
        db.execSQL("DROP TABLE IF EXISTS " + ASSET_RECORD_TABLE);
        db.execSQL("DROP INDEX IF EXISTS " + ASSET_RECORD_TABLE + "_PackageDataItem");
        createTables(db);
    }

    private static void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + DATA_ITEM_RECORD_TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "packageName STRING NOT NULL,"
                + "signatureDigest STRING NOT NULL,"
                + "dataItemName STRING NOT NULL,"
                + "nodeId STRING NOT NULL,"
                + "content BLOB NOT NULL );");
        // Owner, item path and node id together identify one data item row.
        db.execSQL(
                "CREATE UNIQUE INDEX " + DATA_ITEM_RECORD_TABLE + "_PackageDataItem ON " + DATA_ITEM_RECORD_TABLE
                        + " (packageName, signatureDigest, dataItemName, nodeId)");

        db.execSQL("CREATE TABLE " + ASSET_RECORD_TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "packageName STRING NOT NULL,"
                + "signatureDigest STRING NOT NULL,"
                + "assetDigest STRING NOT NULL,"
                + "timestamp INTEGER NOT NULL );");
        // Owner and asset digest identify one asset row; the timestamp is not part of the key.
        db.execSQL(
                "CREATE UNIQUE INDEX " + ASSET_RECORD_TABLE + "_PackageDataItem ON " + ASSET_RECORD_TABLE
                        + " (packageName, signatureDigest, assetDigest)");
    }
}
