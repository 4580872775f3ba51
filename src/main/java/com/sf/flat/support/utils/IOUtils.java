package com.sf.flat.support.utils;

import android.os.Environment;
import android.os.StatFs;

public class IOUtils {

    /**
     * True when external storage is mounted with at least mb MB free.
     */
    public static boolean isAvailableSpaceSDCard(int mb) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return false;
        }
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes() >= (long) mb * 1024 * 1024;
    }
}
