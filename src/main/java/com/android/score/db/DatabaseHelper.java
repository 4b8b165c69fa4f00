/*
 * Creates and upgrades the SQLite file behind ActiveDao, with its app_active and device_active
 * tables, and getInstance hands out one shared helper. The schema version is 2. Opening a file
 * with an older version runs onUpgrade, which drops both tables and rebuilds them, so all stored
 * rows are lost.
 */
package com.android.score.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes onUpgrade run on existing databases, which empties both tables.
     */
    private final static int version = 2;
    private final static String dbname = "hxx_box.db";
    private static DatabaseHelper instance;

    /**
     * Returns the first helper created; later calls ignore their context.
     */
    public synchronized static DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Lets a caller choose the file name and version; a helper built this way is separate from the
     * one getInstance returns.
     */
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public DatabaseHelper(Context context) {
        super(context, dbname, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The flag columns are varchar(2) and hold "T" or "F" as ActiveDao writes them; numbers
        // written to text columns are stored as text under SQLite's type affinity.
        db.execSQL("create table IF NOT EXISTS app_active ( "
                + "_id integer primary key autoincrement, "
                + "app_id integer, " // 应用序号
                + "app_name text, " // 应用名称
                + "app_link text, " // 应用链接
                + "net_type integer, " // 网络类型
                + "install_type integer, " // 安装类型
                + "package_name text, " // 包名
                + "class_name text, " // 类名
                + "apk_size text, " // apk大小
                + "version varchar(20), " // 版本
                + "link_net varchar(20), "
                + "active_num integer, "
                + "flow integer, " // 流量
                + "save_date integer, "
                + "already_live_date long, "
                + "app_space varchar(20), "
                + "start_time varchar(20), " // 任务开始时间
                + "end_time varchar(20), " // 任务结束时间
                + "show_time varchar(20), " // 任务可见时间
                + "user_open integer, "
                + "has_flow integer, "
                + "has_opennum integer, " // 已开启次数
                + "is_downloaded varchar(2), " // 是否已下载
                + "is_installed varchar(2), " // 是否已安装
                + "is_force_uninstall varchar(2), " // 是否已经被强制卸载
                + "is_active varchar(2), " // 是否已激活
                + "is_upload varchar(2), " // 是否上传数据
                + "installed_before varchar(2), " // 为T表示安装前应用以前安装过;为F表示安装前应用以前未安装过
                + "active_finish_time varchar(20), " // 激活完成时间
                + "app_download_time varchar(20),"  // 任务下载的时间
                + "app_install_time varchar(20), " // 任务安装的时间
                + "app_question text, "
                + "open_time varchar(20), "
                + "open_date varchar(40), "
                + "other_question text);");
        // No row is created here, so ActiveDao's device_active updates change nothing until a row
        // exists.
        db.execSQL("create table IF NOT EXISTS device_active (_id integer primary key autoincrement, acid varchar(20), activit_time integer, already_live_time integer, finish_time varchar(20), is_report varchar(2));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping rather than altering discards every app and device row on any upgrade; onCreate
        // then creates the tables again, empty.
        db.execSQL("DROP TABLE IF EXISTS app_active");
        db.execSQL("DROP TABLE IF EXISTS device_active");

        onCreate(db);
    }

}
