/*
 * Both checks read the external storage state and pass only when it is MEDIA_MOUNTED;
 * isDownloadAllowed adds no condition of its own, so read-only or removed storage blocks downloads
 * too.
 */
package com.mivorio.dev453956.app1042916;

import android.os.Environment;

/**
 * Storage checks for the audio cache, which lives on the external storage.
 */
public class StorageUtils {

    /**
     * @return true when the storage holding the audio cache is mounted and writable
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return true when queued downloads may start now: their storage can be written
     */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
