/*
 * Persists connection settings in the private preferences file "hll_wearable_service": peer
 * address, connected flag, role, name and type. Getters read with fixed defaults and setters write
 * single keys with apply. updateConfiguration merges a whole ConnectionConfiguration through one
 * editor and writes only the fields that changed.
 */
package com.renralia.android.wearable;

import android.content.Context;
import android.content.SharedPreferences;

import com.renralia.android.wearable.internal.ConnectionConfiguration;
import com.renralia.log.Logger;

/**
 * Class used for wearable settings
 * 以供设置穿戴
 */
public class WearableSettings {

    private final Context context;
    private SharedPreferences prefs = null;

    /**
     * Constructor
     */
    public WearableSettings(Context context) {
        this.context = context;
        // Loads the preferences eagerly; getPrefs also opens them lazily if they are still unset.
        getPrefs();
    }

    private final SharedPreferences getPrefs() {
        if (prefs == null)
            prefs = context.getSharedPreferences("hll_wearable_service", Context.MODE_PRIVATE);
        return prefs;
    }

    private void storeBoolean(String key, boolean val) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, val);
        editor.apply();
    }

    private void storeString(String key,String val){
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, val);
        editor.apply();
    }

    public String getAddress() {
        return getPrefs().getString("addr", "");
    }

    public boolean isConnected() {
        return getPrefs().getBoolean("conn", false);
    }

    public int getRole() {
        // Defaults when unset: role 5010, type -1, empty address and name, and not connected.
        return getPrefs().getInt("role", 5010);
    }

    public String getName() {
        return getPrefs().getString("name", "");
    }

    public int getType() {
        return getPrefs().getInt("type", -1);
    }

    public void setConnected(boolean connected){
        storeBoolean("conn",connected) ;
    }
    public   void  setAddress(String addr){
        storeString("addr",addr);
    }
    public void setName(String n){
        storeString("name",n);
    }
    /**
     * Returns true only when at least one field differed and was written. Example: with stored
     * role 5010, a config with role 5002 and a new valid address writes both addr and role and
     * returns true.
     */
    public boolean updateConfiguration(ConnectionConfiguration config) {
        SharedPreferences.Editor editor = getPrefs().edit();

        boolean different = false;

        // Read name
        if (!getName().equals(config.getName())) {
            // Null or blank names are skipped, so this method can never clear a name.
            if (isValid(config.getName())) {
                editor.putString("name", config.getName());
                // getName() here still returns the old value, because the editor has not been
                // applied yet.
                Logger.info("BluetoothTransferService", "different getName() new " + config.getName() + " old " + getName());
                different = true;
            }
        }

        // Read address
        int role = config.getRole();
        // The address is compared only for roles 5002 and 5004; for other roles the stored address
        // is left as is.
        if (role == 5002 || role == 5004) {
            if (!getAddress().equals(config.getAddress())) {
                if (isValid(config.getAddress())) {
                    editor.putString("addr",config.getAddress());
                    Logger.info("BluetoothTransferService", "different getAddress() new " + config.getAddress() + " old " + getAddress());
                    different = true;
                }
            }
        }

        // Read role
        if (getRole() != role) {
            // Role and type are written without validation whenever they differ.
            editor.putInt("role", role);
            Logger.info("BluetoothTransferService", "different getRole() new " + role + " old " + getRole());
            different = true;
        }

        // Read type
        if (getType() != config.getType()) {
            editor.putInt("type", config.getType());
            Logger.info("BluetoothTransferService", "different getType() " + config.getType() + " " + getType());
            different = true;
        }

        if (different) {
            editor.apply();
        }

        return different;
    }

    private boolean isValid(String str) {
        if (str == null) {
            return false;
        }
        if (str.trim().isEmpty()) {
            return false;
        }
        return true;
    }
}
