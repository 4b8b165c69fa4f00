/*
 * Keeps recent search keywords in a private SharedPreferences file as one string joined by '|'.
 * getHistory loads that string into an in-memory list on first use. addHistory moves a repeated
 * keyword to the end, trims the oldest entry and rewrites the whole string. clearHistory wipes the
 * file and drops the list, so the next read reloads it.
 */
package com.renralia.companion.appstore.module.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.renralia.companion.CompanionApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 本地搜索历史记录
 */
public class SearchHistory {
    private static String PREFS_NAME = "search_history";
    private static String HISTORY_KEY = "search_history";
    private static String SEPARATOR = "|";

    private static SearchHistory instance;

    private SharedPreferences prefs;
    private ArrayList<String> history;

    /**
     * Lazily creates the single instance under a class lock.
     */
    public static SearchHistory getInstance() {

        if (instance == null) {
            synchronized (SearchHistory.class) {
                if (instance == null) {
                    instance = new SearchHistory();
                }
            }

        }

        return instance;
    }

    private SearchHistory() {
        prefs = CompanionApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public List<String> getHistory() {
        if (history == null) {
            history = new ArrayList<String>();
            String historysString = prefs.getString(HISTORY_KEY, null);
            if (!TextUtils.isEmpty(historysString)) {
                // Pattern.quote is required here because '|' is a regex metacharacter for split.
                String[] arrayOfString = historysString.split(Pattern.quote(SEPARATOR));
                if (arrayOfString != null && arrayOfString.length > 0) {
                    for (String s : arrayOfString) {
                        history.add(s);
                    }
                }
            }
        }

        return history;
    }

    /**
     * The newest keyword is always last in the list.
     */
    public void addHistory(String key) {
        getHistory();
        if (history.contains(key)) {
            history.remove(key);
        }

        // The trim runs before the add, so the list holds at most 11 entries. With 11 stored, the
        // oldest is removed and the new key added, which leaves 11.
        if (history.size() > 10) {
            history.remove(0);
        }

        history.add(key);

        StringBuilder historysBuidler = new StringBuilder();
        for (String s : history) {
            historysBuidler.append(s).append(SEPARATOR);
        }
        // Drops the trailing separator. The list is never empty here because a key was just added.
        historysBuidler.deleteCharAt(historysBuidler.length() - 1);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(HISTORY_KEY, historysBuidler.toString());
        // From API 9 on, apply writes in the background; older versions use the blocking commit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply();
        } else {
            editor.commit();
        }

    }

    public void clearHistory() {
        history = null;
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }
}
