/*
 * Converts between dp or sp and pixels using a scale factor snapped up to 1, 1.5, 2 or 3, or left
 * as-is above 3. Also reads the display cutout of an activity's window when one is available.
 */
package games.h365.sdk.floatballwidget.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

public class DensityUtil {

    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds to nearest for positive values: 3 dp at scale 1.5
        // gives 4.5, plus 0.5 is 5.0, cast to 5.
        return (int) (dpValue * getScale(context) + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        return (int) (pxValue / getScale(context) + 0.5f);
    }

    public static int px2sp(Context context, float pxValue) {
        return (int) (pxValue / getScale(context) + 0.5f);
    }

    public static int sp2px(Context context, float spValue) {
        return (int) (spValue * getScale(context) + 0.5f);
    }

    private static float getScale(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return findScale(dm.scaledDensity);
    }

    /**
     * Snaps up to the next bucket: 1.3 becomes 1.5, 2.6 becomes 3, and 3.5 stays 3.5. Anything at
     * or below 1 becomes 1.
     */
    private static float findScale(float scale) {
        if (scale <= 1)
            return 1;
        else if (scale <= 1.5)
            return 1.5f;
        else if (scale <= 2)
            return 2;
        else if (scale <= 3)
            return 3;
        else
            return scale;
    }

    public static DisplayCutout isAndroidP(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // getDisplayCutout needs API 28 (P). Null is returned on older devices, or when the root
        // insets are null, as before the view is attached.
        if (decorView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets windowInsets = decorView.getRootWindowInsets();
            if (windowInsets != null) {
                return windowInsets.getDisplayCutout();
            }
        }
        return null;
    }

}
