/*
 * Static helpers: free external-storage bytes, an APK type that is always null, and an event hook
 * that ignores its arguments.
 */
package com.norvoto;

import android.os.Environment;
import android.os.StatFs;

public class SNKJavaUtils {

    public static String TAG = "union." + "SNKJavaUtils";

    // 获取可用的磁盘空间
    public static long GetExternalStorageAvailableSize() {

        // This is also the result when StatFs or the storage path lookup throws; the int product
        // 1073741824 fits without overflow.
        long free = 1 * 1024 * 1024 * 1024; // 默认1G
        try {
            free = new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return free;
    }

    public static String GetApkType() {
        return null;
    }

    // 不做任何处理
    public static void EventTracking(String eventid, String param) {
    }
}
