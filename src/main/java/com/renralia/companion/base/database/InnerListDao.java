/*
 * Maps InnerList objects to INNER_LIST rows for greenDAO. Binding writes the fields to slots 1 to
 * 4 in column order, reading takes them back from a cursor offset in the same order, and the key
 * methods tie the entity id to _id. The Properties ordinals, the column order in createTable, the
 * bind slots and the read offsets must all stay in step.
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
 * DAO of table INNER_LIST.
 */
public class InnerListDao extends AbstractDao<InnerList, Long> {

    public static final String TABLENAME = "INNER_LIST";

    /**
     * Columns of INNER_LIST, for queries.
     */
    public static class Properties {
        /**
         * Each ordinal is the column's offset used by readEntity, and the last argument is the
         * column name createTable defines.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Show_name = new Property(2, String.class, "showName", false, "SHOW_NAME");
        public final static Property Type = new Property(3, String.class, "type", false, "TYPE");
    }

    public InnerListDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left alone instead of making execSQL fail.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"INNER_LIST\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "\"NAME\" TEXT," +
                "\"SHOW_NAME\" TEXT," +
                "\"TYPE\" TEXT);");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, InnerList entity) {
        // The statement is reused, so clearing it first makes every slot skipped below read as
        // NULL; this is how null fields get stored.
        stmt.clearBindings();
        Long id = entity.getId();
        // A null id leaves slot 1 unbound, so on insert AUTOINCREMENT assigns the _id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        bindString(stmt, 2, entity.getName());
        bindString(stmt, 3, entity.getShowName());
        bindString(stmt, 4, entity.getType());
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, InnerList entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    /**
     * Skips null values so the slot stays NULL after clearBindings; LocalAppDao uses this helper
     * too.
     */
    static void bindString(DatabaseStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        // The key sits at the given offset; a NULL there gives a null key.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected InnerList readEntity(Cursor cursor, int offset) {
        InnerList entity = new InnerList();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, InnerList entity, int offset) {
        // Each column is read at offset plus its ordinal; with offset 3 the name comes from column
        // 4.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setShowName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(InnerList entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(InnerList entity) {
        // A null entity gives a null key instead of an exception.
        return entity == null ? null : entity.getId();
    }

    @Override
    protected boolean hasKey(InnerList entity) {
        // Unlike getKey, this reads the entity directly, so it must not be given null.
        return entity.getId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Lets the library refill an existing object through the three-argument readEntity.
        return true;
    }
}
