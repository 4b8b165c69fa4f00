/*
 * Persists the sync task list in a SQLite table sync_tasks with one row per song id, so that
 * SyncTaskManager can write it out and read it back. A single shared instance caches one open
 * database handle, which the ensure helpers reopen on demand. save updates the row for an existing
 * id or else inserts one, and deleteById removes by id. Both of those are synchronized on the
 * helper; getAllTasks is not.
 */
package com.renralia.companion.music.info;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 音乐传输列表
 */
public class SyncTaskDbHelper extends SQLiteOpenHelper {

    private static SyncTaskDbHelper instance;
    /**
     * Shared by all methods and replaced whenever it is null or closed. The first
     * getWritableDatabase or getReadableDatabase call is what runs onCreate or onUpgrade.
     */
    private SQLiteDatabase database;
    private Context appContext;

    private SyncTaskDbHelper(Context context) {

        // Version 2: opening a database stored at a lower version runs onUpgrade.
        super(context, "sync_task_info_db",
                null, 2);
        appContext = context.getApplicationContext();
    }

    /**
     *
     * @return 返回对象实例
     */
    public static SyncTaskDbHelper getInstance(Context context) {
        // Only the first context passed is used to build the helper.
        if (instance == null) {
            synchronized (SyncTaskDbHelper.class) {
                if (instance == null) {
                    instance = new SyncTaskDbHelper(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // id is the integer primary key, so each song id has at most one row; synced holds
        // MusicWithSyncInfo.syncState.
        database.execSQL("CREATE TABLE IF NOT EXISTS sync_tasks(id integer primary key, title text, " +
                "filename text, album album, artist text, size int, duration int, url text, albumid int, synced int )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every stored task is discarded on upgrade and the empty table is recreated; no rows are
        // carried over.
        db.execSQL("DROP TABLE IF EXISTS sync_tasks");
        onCreate(db);
        Log.e("Database", "onUpgrade");
    }

    private void ensureWritable() {
        if (database == null || ! database.isOpen()) {
            database = getWritableDatabase();
        }
    }

    /**
     * Reuses any open handle, whether ensureWritable or this method opened it.
     */
    private void ensureReadable() {
        if (database == null || ! database.isOpen()) {
            database = getReadableDatabase();
        }
    }


    public List<MusicWithSyncInfo> getAllTasks() {

        List<MusicWithSyncInfo> list = new ArrayList<MusicWithSyncInfo>();

        ensureReadable();
        Cursor cursor = null;
        String sql = "SELECT * FROM sync_tasks";

        try {

            list.clear();

            cursor = database.rawQuery(sql, null);
            // Each row becomes a new MusicWithSyncInfo; an empty table gives an empty list.
            while (cursor != null && cursor.moveToNext()) {

                MusicWithSyncInfo musicInfo = new MusicWithSyncInfo();

                // Columns are looked up by name, so their order in the CREATE statement does not
                // matter.
                musicInfo.id = cursor.getLong(cursor.getColumnIndex("id"));
                musicInfo.filename = cursor.getString(cursor.getColumnIndex("filename"));
                musicInfo.title = cursor.getString(cursor.getColumnIndex("title"));
                musicInfo.album = cursor.getString(cursor.getColumnIndex("album"));
                musicInfo.duration = cursor.getInt(cursor.getColumnIndex("duration"));
                musicInfo.size = cursor.getLong(cursor.getColumnIndex("size"));
                musicInfo.artist = cursor.getString(cursor.getColumnIndex("artist"));
                musicInfo.url = cursor.getString(cursor.getColumnIndex("url"));
                musicInfo.albumId = cursor.getLong(cursor.getColumnIndex("albumid"));
                musicInfo.syncState = cursor.getInt(cursor.getColumnIndex("synced"));

                list.add(musicInfo);

            }
        } finally {
            // Closing in finally keeps an exception during reading from leaving the cursor open;
            // the exception still reaches the caller.
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }


    public synchronized void save(MusicWithSyncInfo musicInfo) {

        if(TextUtils.isEmpty(String.valueOf(musicInfo.id))){
            return;
        }

        ensureWritable();
        String sql = "SELECT * FROM sync_tasks WHERE id = ? ";
        Cursor cursor = null;

        try {

            // Looks the id up first to choose between update and insert; the id is bound as a
            // string argument.
            cursor = database.rawQuery(sql, new String[]{String.valueOf(musicInfo.id)});

            if (cursor != null && cursor.getCount() > 0) {

                // Because id is the primary key, the cursor holds at most one row and the update
                // runs at most once.
                while (cursor.moveToNext()) {

                    cursor.getShort(cursor.getColumnIndex("synced"));

                    //update
                    ContentValues values = new ContentValues();

                    values.put("id", musicInfo.id);
                    values.put("filename", musicInfo.filename);
                    values.put("title", musicInfo.title);
                    values.put("album", musicInfo.album);
                    values.put("size", musicInfo.size);
                    values.put("duration", musicInfo.duration);
                    values.put("artist", musicInfo.artist);
                    values.put("url", musicInfo.url);
                    values.put("albumid", musicInfo.albumId);
                    values.put("synced", musicInfo.syncState);

                    // Overwrites every column, including synced, with the values passed in.
                    database.update("sync_tasks", values, "id = ? ", new String[]{String.valueOf(musicInfo.id)});
                }
            } else {

                // No row has this id yet, so the same column set is inserted as a new row.
                ContentValues values = new ContentValues();

                values.put("id", musicInfo.id);
                values.put("filename", musicInfo.filename);
                values.put("title", musicInfo.title);
                values.put("album", musicInfo.album);
                values.put("size", musicInfo.size);
                values.put("duration", musicInfo.duration);
                values.put("artist", musicInfo.artist);
                values.put("url", musicInfo.url);
                values.put("albumid", musicInfo.albumId);
                values.put("synced", musicInfo.syncState);

                //insert
                database.insert("sync_tasks", null, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Takes the id as text, which is how saveTasksToDb passes it.
     */
    public synchronized void deleteById(String id) {

        // An empty or null id returns without opening the database.
        if(TextUtils.isEmpty(id)){
            return;
        }

        ensureWritable();
        String sql = "SELECT * FROM sync_tasks WHERE id = ? ";
        Cursor cursor = null;

        try {

            cursor = database.rawQuery(sql, new String[]{id});

            if (cursor != null && cursor.getCount() > 0) {

                while (cursor.moveToNext()) {

                    // Deletes the row with this id; with id as the primary key the loop body runs
                    // at most once.
                    database.delete("sync_tasks", "id = ? ", new String[]{id});

                }

            }
        } catch (Exception e) {

            // Failures are printed and swallowed, so a caller looping over ids, like
            // saveTasksToDb, goes on to the next one.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
