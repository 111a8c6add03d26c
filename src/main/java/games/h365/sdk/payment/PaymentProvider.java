/*
 * Starts payments against the platform and opens hosted payment pages. The typed pay serializes
 * PaymentData with Gson, delegates to the string overload, then logs an initiated-checkout
 * analytics event. The string overload merges merchant and service ids, channel, device info, a
 * deep link back into the app, the analytics configuration and the SDK version into the payment
 * JSON before calling PlatformAPI.createPayment. openPaymentURL appends similar values as query
 * parameters and hands the built URI to PaymentActivity.
 */
package games.h365.sdk.payment;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;

import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;
import games.h365.sdk.PlatformConfig;
import games.h365.sdk.R;
import games.h365.sdk.activity.PaymentActivity;
import games.h365.sdk.api.PlatformAPI;
import games.h365.sdk.dataanalyst.DataAnalystManager;
import games.h365.sdk.util.DeepLinkHelper;
import games.h365.sdk.util.SystemInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentProvider {

    private PlatformConfig config;
    private DataAnalystManager dataAnalystManager;

    public PaymentProvider(DataAnalystManager dataAnalystManager, PlatformConfig config) {
        this.dataAnalystManager = dataAnalystManager;
        this.config = config;
    }

    public void pay(String gameOrderId, Activity activity, String userId,
            PaymentData paymentData,
            HttpCallback callback) {
        Gson gson = new Gson();
        String paymentDataString = gson.toJson(paymentData);
        pay(gameOrderId, activity, userId, paymentDataString, callback);

        // Recorded after the string overload returns, whether or not it reported a JSON error
        // through the callback.
        dataAnalystManager
                .initiatedCheckoutEvent(paymentData.getItem().getItemId(),
                        paymentData.getItem().getItemName(),
                        paymentData.getItem().getUnitPrice(),
                        paymentData.getCurrency(),
                        paymentData.getItem().getQuantity());
    }

    public void pay(String gameOrderId, Activity activity, String userId, String paymentData,
            HttpCallback callback) {
        String dataAnalystConfig = "";
        try {
            Gson gson = new Gson();
            // Round-trips the analytics config through Gson and org.json so it can be nested as a
            // JSON object under appsflyerConfig rather than as a quoted string.
            dataAnalystConfig = gson.toJson(dataAnalystManager.getDataAnalystConfigData());
            Log.i("PaymentProvider", dataAnalystConfig);
            JSONObject dataAnalystConfigJSONObject = new JSONObject(dataAnalystConfig);
            // paymentData must be a JSON object string. Anything else throws JSONException, which
            // is reported through the callback as an HttpResult whose exception holds the message,
            // and createPayment is not called.
            JSONObject dataJSONObject = new JSONObject(paymentData);
            // put replaces any key of the same name already in paymentData, so these values take
            // precedence over the caller's.
            dataJSONObject.put("merchantId", config.getMerchantId());
            dataJSONObject.put("serviceId", config.getServiceId());
            dataJSONObject.put("utm_source", config.getChannel());
            dataJSONObject.put("utm_medium", "iap");
            dataJSONObject.put("applicationUrl", DeepLinkHelper
                    .getDeepLinkURL(activity, "payment"));
            dataJSONObject.put("appsflyerConfig", dataAnalystConfigJSONObject);
            dataJSONObject.put("deviceBrand", SystemInfo.getBrand());
            dataJSONObject.put("deviceModel", SystemInfo.getModel());
            // hideLogo is sent as its string form rather than as a JSON boolean.
            dataJSONObject.put("hideLogo", String.valueOf(config.getIsHideLogo()));
            dataJSONObject.put("sdkVersion", activity.getString(R.string.version));
            PlatformAPI.createPayment(gameOrderId, userId, dataJSONObject, callback);

        } catch (JSONException ex) {
            HttpResult httpResult = new HttpResult();
            httpResult.exception = ex.getMessage();
            callback.onCallback(httpResult);
        }
    }

    public void openPaymentURL(Activity activity, String url, String title,
            String uuid, String returnUrl, String language) {
        Uri uri = Uri.parse(url);
        Uri.Builder uriBuilder = uri.buildUpon();
        uriBuilder.appendQueryParameter("merchantId", config.getMerchantId());
        uriBuilder.appendQueryParameter("serviceId", config.getServiceId());
        uriBuilder.appendQueryParameter("utm_source", config.getChannel());
        uriBuilder.appendQueryParameter("utm_medium", "iap");
        uriBuilder.appendQueryParameter("brand", SystemInfo.getBrand());
        uriBuilder.appendQueryParameter("model", SystemInfo.getModel());
        uriBuilder.appendQueryParameter("os", "Android");
        uriBuilder.appendQueryParameter("language", language);
        uriBuilder.appendQueryParameter("sdkVersion", activity.getString(R.string.version));
        // uuid is appended only when present and non-empty. The other parameters are always
        // appended, after any query the url already carries.
        if (uuid != null && !uuid.isEmpty()) {
            uriBuilder.appendQueryParameter("uuid", uuid);
        }
        PaymentActivity.openPaymentURL(activity, uriBuilder.build(), title, returnUrl);
    }
}
