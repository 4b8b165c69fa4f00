/*
 * Maps LocalApp objects to LOCAL_APP rows for greenDAO. bindValues writes the twelve fields to
 * statement slots 1 to 12 in column order, and readEntity reads them back from a cursor offset in
 * the same order. The key methods tie the entity id to the _id column. The Properties ordinals,
 * the column order in createTable, the bind slots and the read offsets must all agree, so adding a
 * column means changing all four together.
 */
package com.renralia.companion.base.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO of table LOCAL_APP.
 */
public class LocalAppDao extends AbstractDao<LocalApp, Long> {

    public static final String TABLENAME = "LOCAL_APP";

    /**
     * Columns of LOCAL_APP, for queries.
     */
    public static class Properties {
        /**
         * Each ordinal is the column's offset from the start of the row in readEntity and is one
         * less than its bind slot; the last argument is the column name used in queries.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Package_name = new Property(2, String.class, "packageName", false, "PACKAGE_NAME");
        public final static Property Version = new Property(3, String.class, "version", false, "VERSION");
        public final static Property Company = new Property(4, String.class, "company", false, "COMPANY");
        public final static Property Description = new Property(5, String.class, "description", false, "DESCRIPTION");
        public final static Property Developer_name = new Property(6, String.class, "developerName", false, "DEVELOPER_NAME");
        public final static Property Logo_url = new Property(7, String.class, "logoUrl", false, "LOGO_URL");
        public final static Property Apk_url = new Property(8, String.class, "apkUrl", false, "APK_URL");
        /**
         * File size and online id are primitive types, matching their NOT NULL columns; every
         * other column may hold NULL.
         */
        public final static Property File_size = new Property(9, long.class, "fileSize", false, "FILE_SIZE");
        public final static Property Online_id = new Property(10, int.class, "onlineId", false, "ONLINE_ID");
        public final static Property List_id = new Property(11, Integer.class, "listId", false, "LIST_ID");
    }

    public LocalAppDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // With AUTOINCREMENT, SQLite does not hand out an _id again after its row is deleted.
        db.execSQL("CREATE TABLE " + constraint + "\"LOCAL_APP\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"NAME\" TEXT," +
                "\"PACKAGE_NAME\" TEXT," +
                "\"VERSION\" TEXT," +
                "\"COMPANY\" TEXT," +
                "\"DESCRIPTION\" TEXT," +
                "\"DEVELOPER_NAME\" TEXT," +
                "\"LOGO_URL\" TEXT," +
                "\"APK_URL\" TEXT," +
                "\"FILE_SIZE\" INTEGER NOT NULL ," +
                "\"ONLINE_ID\" INTEGER NOT NULL ," +
                "\"LIST_ID\" INTEGER);");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, LocalApp entity) {
        // The statement is reused, so it is cleared first; fields skipped below then end up NULL
        // instead of keeping the previous entity's values.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves slot 1 unbound, letting the database assign the _id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // The shared helper skips null strings, so those columns are stored as NULL.
        InnerListDao.bindString(stmt, 2, entity.getName());
        InnerListDao.bindString(stmt, 3, entity.getPackageName());
        InnerListDao.bindString(stmt, 4, entity.getVersion());
        InnerListDao.bindString(stmt, 5, entity.getCompany());
        InnerListDao.bindString(stmt, 6, entity.getDescription());
        InnerListDao.bindString(stmt, 7, entity.getDeveloperName());
        InnerListDao.bindString(stmt, 8, entity.getLogoUrl());
        InnerListDao.bindString(stmt, 9, entity.getApkUrl());
        // Always bound: a new LocalApp writes 0 for both, which the NOT NULL columns accept.
        stmt.bindLong(10, entity.getFileSize());
        stmt.bindLong(11, entity.getOnlineId());
        // listId is the only nullable number; a null leaves LIST_ID as NULL.
        Integer listId = entity.getListId();
        if (listId != null) {
            stmt.bindLong(12, listId);
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, LocalApp entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The key sits at the given offset; a NULL there gives a null key.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected LocalApp readEntity(Cursor cursor, int offset) {
        LocalApp entity = new LocalApp();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, LocalApp entity, int offset) {
        // Every column is read at offset plus its ordinal; with offset 0 the package name comes
        // from column 2 and the list id from column 11.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPackageName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setVersion(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCompany(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setDescription(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDeveloperName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setLogoUrl(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setApkUrl(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        // No null check for these two, because their columns are NOT NULL.
        entity.setFileSize(cursor.getLong(offset + 9));
        entity.setOnlineId(cursor.getInt(offset + 10));
        // A NULL list id stays null instead of becoming 0.
        entity.setListId(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
    }

    @Override
    protected Long updateKeyAfterInsert(LocalApp entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(LocalApp entity) {
        // A null entity gives a null key instead of an exception.
        return entity == null ? null : entity.getId();
    }

    @Override
    protected boolean hasKey(LocalApp entity) {
        // Unlike getKey, this reads the entity directly, so it must not be given null.
        return entity.getId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
