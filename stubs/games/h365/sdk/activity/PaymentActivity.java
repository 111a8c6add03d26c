package games.h365.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the h365 SDK's payment page: the URI is opened in whatever views it.
 */
public class PaymentActivity {
    public static void openPaymentURL(Activity activity, Uri uri, String title, String returnUrl) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
