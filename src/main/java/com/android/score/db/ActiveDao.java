/*
 * Stores and reads tracking data for a list of apps and for the device in two SQLite tables,
 * device_active and app_active, through one connection held in static fields. Every access method
 * is synchronized and first calls openDatabase, which reopens that connection if close() cleared
 * it. Apps enter app_active through insertAppList with is_active and is_upload both "F". setActive
 * and setUpload change those flags, and getUnactivatedApps and getPendingUploadApps select rows by
 * the flag pair through queryApps. resetAppList returns stored rows to the "F"/"F" state, and the
 * device_active methods read or overwrite columns of every row of that table.
 */
package com.android.score.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.score.pojo.SilApp;
import com.android.score.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * getInstance hands out a shared instance, but the constructor is public too, and each
 * construction reassigns the static helper and connection that all instances share.
 */
public class ActiveDao {
    private static ActiveDao instance;
    /**
     * Static, so a close() through any instance nulls the connection for all of them, and the next
     * call on any instance reopens it in openDatabase.
     */
    private static DatabaseHelper databaseHelper;
    private static SQLiteDatabase database;
    /**
     * Used only by openDatabase, to fetch the helper again when the static helper is null.
     */
    private Context context;

    /**
     * Creates the instance on the first call; later calls ignore their context argument and return
     * that first instance.
     */
    public synchronized static ActiveDao getInstance(Context context) {
        if (instance == null) {
            instance = new ActiveDao(context);
        }
        return instance;
    }

    public ActiveDao(Context context) {
        databaseHelper = DatabaseHelper.getInstance(context);
        this.context = context;
        // getWritableDatabase runs DatabaseHelper.onCreate or onUpgrade when the file is new or
        // has an older version, so that work happens during construction.
        database = databaseHelper.getWritableDatabase();
    }

    /**
     * The helper and database parameters shadow the static fields, and callers pass those static
     * fields themselves. The isWritable flag is read only when the static connection is null; a
     * connection that is already open is reused, whatever mode the caller asked for.
     */
    private synchronized void openDatabase(DatabaseHelper databaseHelper,
                                           SQLiteDatabase database, boolean isWritable) {
        if (ActiveDao.databaseHelper == null) {
            ActiveDao.databaseHelper = DatabaseHelper.getInstance(context);
        }
        if (ActiveDao.database == null) {
            if (isWritable == true) {
                ActiveDao.database = databaseHelper.getWritableDatabase();
            } else {
                ActiveDao.database = databaseHelper.getReadableDatabase();
            }
        }
        // A closed connection is only logged here, not reopened, so the caller's next query runs
        // on it unchanged.
        if (!ActiveDao.database.isOpen()) {
            Log.d("AutoAdb", "openDatabase, database.isOpen = "
                    + ActiveDao.database.isOpen());
        }
    }

    private synchronized void release(SQLiteDatabase database) {
    }

    /**
     * Nulling the field after closing makes the next openDatabase call open a new connection
     * through the helper rather than reuse the closed object.
     */
    public synchronized void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * 记录activit 的时间
     */
    public synchronized void setActivitTime(int activitTime) {
        openDatabase(databaseHelper, database, true);
        ContentValues values = new ContentValues();
        values.put("activit_time", activitTime);
        try {
            // A null where clause updates every row of device_active. If the table has no rows,
            // nothing is stored, because update never inserts; the same holds for the two setters
            // below.
            database.update("device_active", values, null, null);
        } finally {
            release(database);
        }
    }

    /**
     * 记录设备停留时间
     */
    public synchronized void setAlreadyLiveTime(int alreadyLiveTime) {
        openDatabase(databaseHelper, database, true);
        ContentValues values = new ContentValues();
        values.put("already_live_time", alreadyLiveTime);
        try {
            database.update("device_active", values, null, null);
        } finally {
            release(database);
        }
    }

    /**
     * 记录设备 finishtime
     */
    public synchronized void setFinishTime(long finishTime) {
        openDatabase(databaseHelper, database, true);
        ContentValues values = new ContentValues();
        // finish_time is declared varchar(20), so under SQLite's type affinity a value such as
        // 12345 is stored as the text "12345".
        values.put("finish_time", finishTime);
        try {
            database.update("device_active", values, null, null);
        } finally {
            release(database);
        }
    }

    /**
     * 获取设备停留时间
     */
    public synchronized int getAlreadyLiveTime() {
        openDatabase(databaseHelper, database, false);
        Cursor cursor = null;
        try {
            String[] columns = new String[]{"already_live_time"};
            // With no where clause every row is returned, but only the first row's value is used;
            // an empty table gives 0.
            cursor = database.query("device_active", columns, null, null,
                    null, null, null);
            if (cursor == null) {
                return 0;
            }
            if (cursor.getCount() <= 0) {
                return 0;
            }
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            release(database);
        }
    }

    /**
     * 获取activit 的时间
     */
    public synchronized int getActivitTime() {
        openDatabase(databaseHelper, database, false);
        Cursor cursor = null;
        try {
            String[] columns = new String[]{"activit_time"};
            cursor = database.query("device_active", columns, null, null,
                    null, null, null);
            if (cursor == null) {
                return 0;
            }
            if (cursor.getCount() <= 0) {
                return 0;
            }
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            release(database);
        }
    }

    /**
     * 获取设备是否上报状态
     */
    public synchronized int getIsReport() {
        openDatabase(databaseHelper, database, false);
        Cursor cursor = null;
        try {
            String[] columns = new String[]{"is_report"};
            // Only rows whose is_report equals "1" match, and the column read is that same
            // is_report, so the result is 1 when any row is marked and 0 otherwise. A row holding
            // "T" or "0" counts as unmarked.
            String[] args = new String[]{"1"};
            cursor = database.query("device_active", columns, "is_report=?",
                    args, null, null, null);
            if (cursor == null) {
                return 0;
            }
            if (cursor.getCount() <= 0) {
                return 0;
            }
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            release(database);
        }
    }

    /**
     * 批量插入应用
     */
    public synchronized boolean insertAppList(List<SilApp> list) {
        openDatabase(databaseHelper, database, true);
        // A null list skips all work and still returns true, and an empty list returns true
        // without opening a transaction.
        if (list != null) {
            try {
                if (list.size() > 0) {
                    // All inserts share one transaction. The batch commits only through
                    // setTransactionSuccessful; an exception leaves it unmarked, and the finally
                    // block then rolls it back.
                    database.beginTransaction();
                    for (int i = 0; i < list.size(); i++) {
                        SilApp app = list.get(i);
                        // 判断应用是否存在
                        if (isAppExist(app)) {
                            Logger.logDebug("====>insertAppList app exist: " + app.package_name);
                            // Marking success before returning commits the apps inserted before
                            // this one, and the rest of the list is not inserted. For a list [A
                            // new, B stored, C new], A is kept, C is dropped and false is
                            // returned.
                            database.setTransactionSuccessful();
                            database.endTransaction();
                            return false;
                        }
                        ContentValues values = new ContentValues();
                        values.put("app_id", app.app_id);
                        values.put("app_name", app.app_name);
                        values.put("app_link", app.app_link);
                        values.put("net_type", app.net_type);
                        values.put("install_type", app.install_type);
                        values.put("package_name", app.package_name);
                        values.put("class_name", app.class_name);
                        values.put("apk_size", app.apk_size);
                        values.put("version", app.version);
                        values.put("link_net", app.link_net);
                        values.put("active_num", app.active_num);
                        values.put("flow", app.flow);
                        values.put("save_date", app.save_date);
                        values.put("app_space", app.app_space);
                        values.put("start_time", app.start_time);
                        values.put("end_time", app.end_time);
                        values.put("show_time", app.show_time);
                        // New rows start with both flags "F", the pair getUnactivatedApps selects.
                        values.put("is_active", "F");
                        values.put("is_upload", "F");
                        database.insert("app_active", null, values);
                    }
                    database.setTransactionSuccessful();
                    database.endTransaction();
                }
            } finally {
                // A transaction is still open here only when an exception left the loop; ending it
                // without setTransactionSuccessful rolls back every insert of this call.
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                release(database);
            }
        }
        return true;
    }

    /**
     * Unlike insertAppList, apps not yet stored are skipped rather than inserted. Each stored app
     * matching on app_id and package_name gets both flags set back to "F", which returns it to
     * getUnactivatedApps. The result is true for every input.
     */
    public synchronized boolean resetAppList(List<SilApp> list) {
        openDatabase(databaseHelper, database, true);
        if (list != null) {
            try {
                if (list.size() > 0) {
                    database.beginTransaction();
                    for (int i = 0; i < list.size(); i++) {
                        SilApp app = list.get(i);
                        // 判断应用是否存在
                        if (isAppExist(app)) {
                            Logger.logDebug("====>resetAppList app exist: " + app.package_name);
                            ContentValues values = new ContentValues();
                            values.put("is_active", "F");
                            values.put("is_upload", "F");
                            String[] args = {String.valueOf(app.app_id), String.valueOf(app.package_name)};
                            database.update("app_active", values, "app_id = ? and package_name = ?", args);
                        }
                    }
                    database.setTransactionSuccessful();
                    database.endTransaction();
                }
            } finally {
                if (database.inTransaction()) {
                    database.endTransaction();
                }
                release(database);
            }
        }
        return true;
    }

    /**
     * 判断应用是否存在
     */
    private synchronized boolean isAppExist(SilApp app) {
        // Called from inside the transactions of insertAppList and resetAppList; Java's re-entrant
        // monitor lets this synchronized method run while those methods hold the same lock.
        openDatabase(databaseHelper, database, false);
        Cursor cursor = null;
        try {
            String[] columns = new String[]{"app_id"};
            // String.valueOf turns a null package_name into the text "null", which does not match
            // a row whose package_name was stored as SQL NULL, so such an app is never found.
            String[] args = new String[]{String.valueOf(app.app_id), String.valueOf(app.package_name)};
            cursor = database.query("app_active", columns, "app_id = ? and package_name = ?", args,
                    null, null, null);
            if (cursor == null) {
                return false;
            }
            // Any count above zero gives true, so a pair stored twice is reported the same as one
            // stored once.
            if (cursor.getCount() > 0) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            release(database);
        }
        return false;
    }

    /**
     * Matches on app_id alone, unlike isAppExist, so every row sharing the app_id is updated
     * whatever its package_name. The set methods below each build a one-column ContentValues and
     * route it through here.
     */
    public synchronized void updateApp(ContentValues values, SilApp app) {
        openDatabase(databaseHelper, database, true);
        String[] args = {String.valueOf(app.app_id)};
        try {
            database.update("app_active", values, "app_id = ?", args);
        } finally {
            release(database);
        }
    }

    /**
     * 记录激活完成时间
     */
    public synchronized void setActiveFinishTime(SilApp app,
                                                 long activeFinishTime) {
        ContentValues values = new ContentValues();
        // active_finish_time is a varchar(20) column; getActiveFinishTime reads it back with
        // getLong.
        values.put("active_finish_time", activeFinishTime);
        updateApp(values, app);
    }

    /**
     * 获取激活完成时间
     */
    public synchronized long getActiveFinishTime(SilApp app) {
        openDatabase(databaseHelper, database, false);
        Cursor cursor = null;
        try {
            String[] columns = new String[]{"active_finish_time"};
            String[] args = {String.valueOf(app.app_id)};
            // When several rows share the app_id, the first row returned supplies the value; no
            // matching row gives 0.
            cursor = database.query("app_active", columns, "app_id=?", args,
                    null, null, null);
            if (cursor == null) {
                return 0;
            }
            if (cursor.getCount() <= 0) {
                return 0;
            }
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            release(database);
        }
    }

    public synchronized void setOpenNum(SilApp app, int openNum) {
        ContentValues values = new ContentValues();
        values.put("has_opennum", openNum);
        updateApp(values, app);
    }

    public synchronized void setHasFlow(SilApp app, int hasFlow) {
        ContentValues values = new ContentValues();
        values.put("has_flow", hasFlow);
        updateApp(values, app);
    }

    public synchronized int getHasFlow(SilApp app) {
        openDatabase(databaseHelper, database, false);
        Cursor cursor = null;
        try {
            String[] columns = new String[]{"has_flow"};
            String[] args = {String.valueOf(app.app_id)};
            // As in getActiveFinishTime, the first row matching the app_id is read, and no match
            // gives 0.
            cursor = database.query("app_active", columns, "app_id = ?", args,
                    null, null, null);
            if (cursor == null) {
                return 0;
            }
            if (cursor.getCount() <= 0) {
                return 0;
            }
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            release(database);
        }
    }

    /**
     * Only the exact strings "T" and "F" are matched by getPendingUploadApps, getUnactivatedApps
     * and isAppUploaded.
     */
    public synchronized void setUpload(SilApp app, String upload) {
        ContentValues values = new ContentValues();
        values.put("is_upload", upload);
        updateApp(values, app);
    }

    /**
     * 查询需要上传的应用
     */
    public synchronized List<SilApp> getPendingUploadApps() {
        // Selects apps marked active but not yet uploaded; when none match, the result is null
        // rather than an empty list (see queryApps).
        String[] selectionArgs = new String[2];
        selectionArgs[0] = "T";
        selectionArgs[1] = "F";
        String selection = "is_active=? and is_upload = ?";
        return queryApps(selection, selectionArgs);
    }

    /**
     * 未激活的应用
     */
    public synchronized List<SilApp> getUnactivatedApps() {
        String[] selectionArgs = new String[2];
        selectionArgs[0] = "F";
        selectionArgs[1] = "F";
        String selection = "is_active=? and is_upload = ?";
        return queryApps(selection, selectionArgs);
    }

    public synchronized boolean isAppUploaded(SilApp app) {
        openDatabase(databaseHelper, database, false);
        Cursor cursor = null;
        try {
            String[] columns = new String[]{"app_id"};
            // is_upload is compared with "T" only, so any other value, including null, counts as
            // not uploaded.
            String[] args = new String[]{String.valueOf(app.app_id), "T"};
            cursor = database.query("app_active", columns,
                    "app_id=? and is_upload = ?", args, null, null,
                    null);
            if (cursor == null) {
                return false;
            }
            if (cursor.getCount() > 0) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            release(database);
        }
        return false;
    }

    /**
     * In queryApps only the text "T" in is_active reads back as isFullTime true.
     */
    public synchronized void setActive(SilApp app, String active) {
        ContentValues values = new ContentValues();
        values.put("is_active", active);
        updateApp(values, app);
    }

    /**
     * Builds one SilApp per matching app_active row from every column. When nothing matches, the
     * result is null rather than an empty list, so callers must check for null.
     */
    public synchronized List<SilApp> queryApps(String selection,
                                               String[] selectionArgs) {
        Cursor cursor = null;
        List<SilApp> list = null;
        SilApp app;
        openDatabase(databaseHelper, database, false);
        try {
            // A null column array selects every column, which the getColumnIndex lookups below
            // need, since each of them names a column by its text.
            cursor = database.query("app_active", null, selection,
                    selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                list = new ArrayList<SilApp>();
                while (cursor.moveToNext()) {
                    app = new SilApp();
                    app.app_id = cursor.getInt(cursor.getColumnIndex("app_id"));
                    app.app_question = cursor.getString(cursor.getColumnIndex("app_question"));
                    app.app_name = cursor.getString(cursor.getColumnIndex("app_name"));
                    app.app_link = cursor.getString(cursor.getColumnIndex("app_link"));
                    app.net_type = cursor.getInt(cursor.getColumnIndex("net_type"));
                    app.install_type = cursor.getInt(cursor.getColumnIndex("install_type"));
                    app.package_name = cursor.getString(cursor.getColumnIndex("package_name"));
                    app.class_name = cursor.getString(cursor.getColumnIndex("class_name"));
                    app.apk_size = cursor.getString(cursor.getColumnIndex("apk_size"));
                    app.version = cursor.getString(cursor.getColumnIndex("version"));
                    app.link_net = cursor.getString(cursor.getColumnIndex("link_net"));
                    app.active_num = cursor.getInt(cursor.getColumnIndex("active_num"));
                    app.flow = cursor.getInt(cursor.getColumnIndex("flow"));
                    app.save_date = cursor.getInt(cursor.getColumnIndex("save_date"));
                    app.app_space = cursor.getString(cursor.getColumnIndex("app_space"));
                    app.start_time = cursor.getString(cursor.getColumnIndex("start_time"));
                    app.end_time = cursor.getString(cursor.getColumnIndex("end_time"));
                    app.show_time = cursor.getString(cursor.getColumnIndex("show_time"));
                    app.user_open = cursor.getInt(cursor.getColumnIndex("user_open"));
                    app.has_openNum = cursor.getInt(cursor.getColumnIndex("has_opennum"));
                    app.has_flow = cursor.getInt(cursor.getColumnIndex("has_flow"));
                    // Each "T"/"F" column becomes a boolean: only the exact text "T" gives true,
                    // and "F" or null give false. isFullTime is taken from is_active.
                    app.isDownload = "T".equals(cursor.getString(cursor.getColumnIndex("is_downloaded"))) ? true : false;
                    app.isInstalled = "T".equals(cursor.getString(cursor.getColumnIndex("is_installed"))) ? true : false;
                    app.isFullTime = "T".equals(cursor.getString(cursor.getColumnIndex("is_active"))) ? true : false;
                    app.isInstalledByUser = "T".equals(cursor.getString(cursor.getColumnIndex("installed_before"))) ? true : false;
                    app.isForceUninstalled = "T".equals(cursor.getString(cursor.getColumnIndex("is_force_uninstall"))) ? true : false;
                    app.download_time = cursor.getString(cursor.getColumnIndex("app_download_time"));
                    app.install_time = cursor.getString(cursor.getColumnIndex("app_install_time"));
                    // already_save_time comes from app_active's already_live_date, not from
                    // device_active's already_live_time.
                    app.already_save_time = cursor.getLong(cursor.getColumnIndex("already_live_date"));
                    app.open_time = cursor.getString(cursor.getColumnIndex("open_time"));
                    app.open_date = cursor.getString(cursor.getColumnIndex("open_date"));
                    app.other_question = cursor.getString(cursor.getColumnIndex("other_question"));
                    list.add(app);
                }
            } else {
                list = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            release(database);
        }
        return list;
    }

}
