package com.mivorio.dev516441.app912874;

import android.os.Environment;

/**
 * Whether the download cache can keep files and whether queued downloads resume.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** True while external storage is mounted, so cached files can be kept and looked up. */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued downloads of remote tracks resume on their own. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
