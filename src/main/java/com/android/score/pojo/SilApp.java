/*
 * A plain mutable record with public fields and no behaviour. Whatever code fills or reads a row
 * uses the fields directly, so nothing here validates them or keeps them consistent with each
 * other. A row that is built but not filled reads as 0, false and null until each field is set.
 */
package com.android.score.pojo;

/**
 * One row of the app_active table: an app of the report list, with its activation state.
 */
public class SilApp {
    public int app_id;
    public String app_name;
    public String app_link;
    public int net_type;
    public int install_type;
    public String package_name;
    public String class_name;
    public String apk_size;
    public String version;
    public String link_net;
    public int active_num;
    public int flow;
    public int save_date;
    public String app_space;
    public String start_time;
    public String end_time;
    public String show_time;
    public int user_open;
    public int has_openNum;
    public int has_flow;
    public boolean isDownload;
    public boolean isInstalled;
    public boolean isFullTime;
    public boolean isInstalledByUser;
    public boolean isForceUninstalled;
    public String download_time;
    public String install_time;
    public long already_save_time;
    public String open_time;
    public String open_date;
    public String app_question;
    public String other_question;
}
