package com.tds.tapdb.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the TapDB analytics service: each call is recorded in the log, nothing is sent.
 */
public class TapDB {
    private static final String TAG = "TapDB";
    private static String deviceId;
    private static String user;

    public static void init(Context ctx, String appId, String channel, String version) {
        Log.i(TAG, "init appId:" + appId + " channel:" + channel + " version:" + version);
    }

    public static String getDeviceId(Context ctx) {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }
        return deviceId;
    }

    public static void setUser(String userId) {
        user = userId;
        Log.i(TAG, "setUser:" + userId);
    }

    public static void clearUser() {
        Log.i(TAG, "clearUser:" + user);
        user = null;
    }

    public static void onCharge(String orderId, String product, long amount, String currency,
            String payment) {
        Log.i(TAG, "onCharge user:" + user + " order:" + orderId + " product:" + product
                + " amount:" + amount + " " + currency + " payment:" + payment);
    }

    public static void userUpdate(JSONObject properties) {
        Log.i(TAG, "userUpdate user:" + user + " " + properties);
    }
}
