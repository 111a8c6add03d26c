/*
 * Static wrappers returning the device brand and model from Build.
 */
package games.h365.sdk.util;

import android.os.Build;

public class SystemInfo {
    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
