package games.h365.sdk.api;

import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the h365 platform API, kept in this process: a created payment is remembered and
 * answered with the order it was given; none is ever paid, as no billing happens here.
 */
public class PlatformAPI {
    private static final Map<String, String> orders = new HashMap<>();

    public static void createPayment(String gameOrderId, String userId, JSONObject paymentData,
            HttpCallback callback) {
        String paymentId = UUID.nameUUIDFromBytes((userId + "/" + gameOrderId)
                .getBytes(StandardCharsets.UTF_8)).toString();
        orders.put(gameOrderId, userId);
        try {
            JSONObject data = new JSONObject();
            data.put("paymentStatus", 0);
            data.put("paymentId", paymentId);
            data.put("transactionUrl", "https://pay.example.com/transaction/" + paymentId
                    + "?orderId=" + URLEncoder.encode(gameOrderId, "UTF-8"));
            data.put("order", paymentData);
            answer(callback, new JSONObject().put("code", 1).put("data", data));
        } catch (JSONException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void queryOrder(String userId, String orderId, int purchaseType, String appId,
            String itemId, HttpCallback callback) {
        try {
            if (orders.containsKey(orderId) && orders.get(orderId).equals(userId)) {
                answer(callback, new JSONObject().put("code", 200).put("data", false));
            } else {
                answer(callback, new JSONObject().put("code", 404).put("message", "order not found"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpCallback callback, JSONObject body) {
        HttpResult result = new HttpResult();
        result.statusCode = 200;
        result.data = body.toString();
        callback.onCallback(result);
    }
}
