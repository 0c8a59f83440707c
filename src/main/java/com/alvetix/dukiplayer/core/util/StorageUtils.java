/*
 * Static helpers for storage: a storage-type number kept in the private STORAGE_TYPE preferences,
 * the mount state of external storage, and paths built from the external storage root with the
 * data directory as fallback. hasSecondaryFiles builds on getSecondaryStoragePath, which gives a
 * path only while external storage is mounted.
 */
package com.alvetix.dukiplayer.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class StorageUtils {
    public static int getStorageType(Context context){
        SharedPreferences preferences = context.getSharedPreferences("STORAGE_TYPE", Context.MODE_PRIVATE);

        // Returns 3 when no type has been saved yet.
        return preferences.getInt("STORAGE",3);
    }

    public static void setStorageType(Context context,int type){
        SharedPreferences.Editor preferences = context.getSharedPreferences("STORAGE_TYPE", Context.MODE_PRIVATE).edit();
        preferences.putInt("STORAGE", type);
        // apply writes to disk in the background, but getStorageType sees the new value at once
        // through the shared in-memory preferences.
        preferences.apply();
    }
    public static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static String getExternalStoragePath() {
        if (Environment.getExternalStorageDirectory() != null) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        if (Environment.getDataDirectory() != null) {
            return Environment.getDataDirectory().getAbsolutePath();
        }
        return null;
    }

    public static String getSecondaryStoragePath() {
        if (isExternalStorageMounted()) {
            // The SECONDARY_STORAGE environment variable is used as it is when set.
            if (System.getenv("SECONDARY_STORAGE") != null) {
                return System.getenv("SECONDARY_STORAGE");
            } else if (Environment.getExternalStorageState() != null) {
                return Environment.getExternalStorageState();
            }
        }
        return null;
    }
    public static String getWhatsAppPath() {
        if (Environment.getExternalStorageDirectory() != null) {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WhatsApp";
        }
        if (Environment.getDataDirectory() != null) {
            return Environment.getDataDirectory().getAbsolutePath() + File.separator + "WhatsApp";
        }
        return null;
    }
    public static boolean hasSecondaryFiles() {
        boolean has = false;
        String path = StorageUtils.getSecondaryStoragePath();
        File sdCard = path != null ? new File(path) : null;
        if (sdCard != null) {
            try {
                // listFiles returns null for a path that is not a readable directory; the
                // resulting exception is swallowed and the answer stays false.
                if (sdCard.listFiles().length > 0) {
                    has = true;
                }
            } catch (Exception e) {
            }
        }
        return has;
    }
}
