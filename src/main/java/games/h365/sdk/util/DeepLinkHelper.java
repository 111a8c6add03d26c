package games.h365.sdk.util;

import android.app.Activity;

public class DeepLinkHelper {
    /**
     * A link back into this app for the given path, with the package name as its scheme.
     */
    public static String getDeepLinkURL(Activity activity, String path) {
        return activity.getPackageName() + "://" + path;
    }
}
