/*
 * Uses reflection to point an Android context's private data locations at a fresh folder on
 * external storage. It reads the base context held in ContextWrapper.mBase and deletes and
 * recreates the external-storage folder named by appname. It then overwrites the base context's
 * preferences, files, databases and cache directory fields with subfolders of that folder. A
 * missing field or denied access is logged and skips the remaining steps, while fields already
 * changed stay changed.
 */
package com.renralia.android.node.bluetooth.local;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import com.renralia.log.Logger;

import java.io.File;
import java.lang.reflect.Field;

public class DirectoryRedirect
{
    public static void redirectDirs(String appname, Context context)
    {
        try
        {
            Field privateField = ContextWrapper.class.getDeclaredField("mBase");
            privateField.setAccessible(true);
            // If the context is not a ContextWrapper, this read throws IllegalArgumentException,
            // which is caught below.
            Object context_instance = privateField.get(context);

            String directory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + appname + "/";
            File path = new File(directory);

            // Data left from an earlier call is deleted, so every call starts with an empty
            // folder.
            if(path.exists()){
                deleteRecursive(path);
                Logger.debug("change_dir", "remove the existing files");
            }
            // Only the top folder is created here; the subfolders are only named in the fields.
            path.mkdirs();

            Field contextImplField = context_instance.getClass().getDeclaredField("mPreferencesDir");
            contextImplField.setAccessible(true);
            File file = new File(directory + "shared_prefs");
            contextImplField.set(context_instance, file);
            Logger.debug("change_dir", "preference: " + contextImplField.get(context_instance));

            contextImplField = context_instance.getClass().getDeclaredField("mFilesDir");
            contextImplField.setAccessible(true);
            file = new File(directory + "files");
            contextImplField.set(context_instance, file);
            Logger.debug("change_dir", "file: " + contextImplField.get(context_instance));

            contextImplField = context_instance.getClass().getDeclaredField("mDatabasesDir");
            contextImplField.setAccessible(true);
            file = new File(directory + "database");
            contextImplField.set(context_instance, file);
            Logger.debug("change_dir", "databse: " + contextImplField.get(context_instance));

            contextImplField = context_instance.getClass().getDeclaredField("mCacheDir");
            contextImplField.setAccessible(true);
            file = new File(directory + "cache");
            contextImplField.set(context_instance, file);
            Logger.debug("change_dir", "databse: " + contextImplField.get(context_instance));

        } catch (NoSuchFieldException e)
        {
            Logger.debug("change_dir_error", "", e);
        } catch (IllegalArgumentException e)
        {
            Logger.debug("change_dir_error", "", e);
        } catch (IllegalAccessException e)
        {
            Logger.debug("change_dir_error", "", e);
        }

    }


    /**
     * Works depth-first, deleting children before their parent because File.delete fails on a
     * directory that is not empty. Returns whether the argument itself was deleted.
     */
    private static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.exists()) {
            File[] list = fileOrDirectory.listFiles();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    if (list[i].isDirectory()) {
                        deleteRecursive(list[i]);
                    } else
                        list[i].delete();
                }
            }
        }
        return fileOrDirectory.delete();
    }

}
