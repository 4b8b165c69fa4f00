/*
 * Reads and writes notification settings in the private "notification_center_config" preferences:
 * boolean switches for preview, vibration, QQ, SMS and screen-on skipping, plus a package
 * blacklist kept as one comma-separated string. addToBlacklist and removeFromBlacklist edit that
 * string in place and can leave empty entries. getBlacklist splits the string and drops the empty
 * entries. rewriteBlacklist stores getBlacklist's result back in compact form. The static prefs,
 * editor and blacklist fields are reassigned on each call and shared by all callers.
 */
package com.renralia.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class NotificationConfig {
    /**
     * Reassigned by the getters and by rewriteBlacklist; addToBlacklist and removeFromBlacklist
     * use a local variable instead.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;
    private static List<String> blacklist;

    /**
     * Preview, vibrate, QQ and SMS default to true when never set, while screen_on_skip below
     * defaults to false.
     */
    public static Boolean getMessagePreview(Context context) {
        prefs = context.getSharedPreferences("notification_center_config", Context.MODE_PRIVATE);
        return prefs.getBoolean("message_preview", true);
    }

    public static Boolean getMessageVibrate(Context context) {
        prefs = context.getSharedPreferences("notification_center_config", Context.MODE_PRIVATE);
        return prefs.getBoolean("message_vibrate", true);
    }

    public static Boolean getMessageQq(Context context) {
        prefs = context.getSharedPreferences("notification_center_config", Context.MODE_PRIVATE);
        return prefs.getBoolean("message_qq", true);
    }

    public static Boolean getMessageSms(Context context) {
        prefs = context.getSharedPreferences("notification_center_config", Context.MODE_PRIVATE);
        return prefs.getBoolean("message_sms", true);
    }

    public static Boolean getScreenOnSkip(Context context) {
        prefs = context.getSharedPreferences("notification_center_config", Context.MODE_PRIVATE);
        return prefs.getBoolean("screen_on_skip", false);
    }

    public static void addToBlacklist(Context context, String pkgName) {
        if (!TextUtils.isEmpty(pkgName)) {
            SharedPreferences prefs = context.getSharedPreferences("notification_center_config", Context.MODE_PRIVATE);
            // Always prefixes a comma, so an empty list "" becomes ",a". Duplicates are not
            // checked, and getBlacklist skips the leading empty entry.
            String update = prefs.getString("message_blacklist", "") + "," + pkgName;
            // commit writes synchronously, unlike the apply in rewriteBlacklist.
            prefs.edit().putString("message_blacklist", update).commit();
        }
    }
    public static void removeFromBlacklist(Context context, String pkgName) {
        if (!TextUtils.isEmpty(pkgName)) {
            SharedPreferences prefs = context.getSharedPreferences("notification_center_config", Context.MODE_PRIVATE);

            String removed = prefs.getString("message_blacklist", "");
            // The lookarounds match only a whole entry bounded by commas or the string ends, and
            // Pattern.quote keeps dots in package names from acting as wildcards. Removing b from
            // "a,b,c" gives "a,,c", while an entry "ab" is left untouched.
            removed = removed.replaceAll("(?<=^|,)" + Pattern.quote(pkgName) + "(?=,|$)", "");
            // Collapses the doubled comma, so "a,,c" becomes "a,c". A single leading or trailing
            // comma can remain and is skipped on read.
            removed = removed.replaceAll(",{2,}", ",");
            prefs.edit().putString("message_blacklist", removed).commit();


        }

    }

    public static List<String> getBlacklist(Context context) {

        prefs = context.getSharedPreferences("notification_center_config", Context.MODE_PRIVATE);
        List<String> blacklist = new ArrayList<>();
        // The null default plus the isEmpty check cover both an unset key and an empty string, and
        // each gives an empty list rather than null.
        String list = prefs.getString("message_blacklist", null);
        if (!TextUtils.isEmpty(list)) {
            String[] packages = list.split(",");
            for (int i = 0; i < packages.length; i++) {
                // Skips blanks left by leading commas or removals, so ",a,,b" yields [a, b].
                if (!TextUtils.isEmpty(packages[i])){
                    blacklist.add(packages[i]);
                }

            }
        }
        return blacklist;
    }


    // Rewrites the stored blacklist without empty entries, appending the given package if any
    public static void rewriteBlacklist(Context context,String pkgName) {

        prefs = context.getSharedPreferences("notification_center_config", Context.MODE_PRIVATE);
        editor = prefs.edit();
        StringBuilder builder = new StringBuilder();
        // Reads through getBlacklist, so empty entries are dropped before joining: ",a,,b" is
        // stored back as "a,b".
        blacklist=getBlacklist(context);
        if (blacklist!=null&&blacklist.size()>0) {
            for (int i=0;i<blacklist.size();i++){
                builder.append(blacklist.get(i));
                if (i!=(blacklist.size()-1))builder.append(",");
            }
        }
        // A non-null pkgName is appended after the existing entries without a duplicate check. An
        // empty string with existing entries adds only a trailing comma, which getBlacklist
        // ignores.
        if (pkgName!=null){
            if (builder.length()==0){
                builder.append(pkgName);
            }else {
                builder.append(",");
                builder.append(pkgName);
            }
        }
        editor.putString("message_blacklist",builder.toString());
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }
}
