/*
 * Answers two path questions for the app: where its cache folder lives, which crash records and
 * upgrade packages are placed under, and whether a given path exists.
 */
package com.lorranor.driver;

import android.content.Context;

import java.io.File;

public class FileUtil {

    /** The app's external cache folder when there is one, else its internal cache folder. */
    public static String getCachePath(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getPath();
    }

    public static boolean isFileExist(String path) {
        return new File(path).exists();
    }
}
