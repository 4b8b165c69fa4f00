/*
 * Mutable app entry (label, package, class, sort position, icon) whose equality and hash use
 * packageName alone.
 */
package com.renralia.companion.bean;

import android.graphics.drawable.Drawable;

public class AppInfo {
    public String label = "";
    public String packageName = "";
    public String className = "";
    public int sortIndex = 0;
    public Drawable icon = null;

    public AppInfo() {

    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AppInfo appInfo = (AppInfo) o;

        // Entries for different classes of one package therefore count as duplicates in sets and
        // map keys.
        return packageName.equals(appInfo.packageName);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }

}
