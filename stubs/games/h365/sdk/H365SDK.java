package games.h365.sdk;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import games.h365.sdk.dataanalyst.DataAnalystManager;
import games.h365.sdk.payment.PaymentData;
import games.h365.sdk.payment.PaymentProvider;
import games.h365.sdk.util.DeepLinkHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the h365 sign-in and billing SDK. It signs in this device's one player (a uuid kept
 * in the app's preferences) without a sign-in page, issues a token per sign-in and validates only
 * the tokens it issued; payments go through the project's PaymentProvider.
 */
public class H365SDK {
    private static final String TAG = "H365SDK";
    private static final Map<String, String> issuedTokens = new HashMap<>();

    private final Activity activity;
    private final PaymentProvider paymentProvider;
    private final DataAnalystManager dataAnalystManager;
    private String uuid;

    public H365SDK(Activity activity, String merchantId, String serviceId, String environment) {
        this.activity = activity;
        Log.i(TAG, "environment:" + environment);
        dataAnalystManager = new DataAnalystManager(activity.getPackageName());
        paymentProvider = new PaymentProvider(dataAnalystManager,
                new PlatformConfig(merchantId, serviceId, activity.getPackageName(), false));
    }

    public void login(LoginCallback callback) {
        SharedPreferences sp = activity.getSharedPreferences("h365sdk", Activity.MODE_PRIVATE);
        uuid = sp.getString("uuid", null);
        boolean createdUser = uuid == null;
        if (createdUser) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString("uuid", uuid).commit();
        }
        String token = UUID.randomUUID().toString();
        issuedTokens.put(token, uuid);
        callback.onSuccess(token, createdUser);
    }

    public void validate(String token, HttpCallback callback) {
        HttpResult result = new HttpResult();
        result.statusCode = 200;
        try {
            JSONObject body = new JSONObject();
            if (issuedTokens.containsKey(token)) {
                body.put("code", 0).put("data", new JSONObject().put("uuid", issuedTokens.get(token)));
            } else {
                body.put("code", 401).put("message", "invalid token");
            }
            result.data = body.toString();
        } catch (JSONException e) {
            result.exception = e.getMessage();
        }
        callback.onCallback(result);
    }

    public void logout(LogoutCallback callback) {
        issuedTokens.values().removeAll(Collections.singleton(uuid));
        uuid = null;
        callback.onSuccess();
    }

    public void pay(PaymentData data, String token, HttpCallback callback) {
        String userId = issuedTokens.get(token);
        if (userId == null) {
            HttpResult result = new HttpResult();
            result.statusCode = 401;
            result.data = "{\"code\":401,\"message\":\"not signed in\"}";
            callback.onCallback(result);
            return;
        }
        paymentProvider.pay(data.getOrderId(), activity, userId, data, callback);
    }

    public void openPaymentURL(String url, String paymentId) {
        Log.i(TAG, "openPaymentURL:" + paymentId);
        paymentProvider.openPaymentURL(activity, url, "h365", uuid,
                DeepLinkHelper.getDeepLinkURL(activity, "payment"),
                Locale.getDefault().getLanguage());
    }

    public DataAnalystManager getDataAnalystManager() {
        return dataAnalystManager;
    }
}
