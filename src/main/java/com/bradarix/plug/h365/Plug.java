/*
 * Registers the h365 platform with the union SDK. init reads the h365 settings through UnionParams
 * and starts TapDB with the app version. onCreate then builds the H365 SDK for the activity and
 * registers a Platform under "h365". The other lifecycle hooks do nothing.
 */
package com.bradarix.plug.h365;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.bradarix.sdk.IPlug;
import com.bradarix.sdk.UnionParams;
import com.bradarix.sdk.UnionSdk;
import com.tds.tapdb.sdk.TapDB;

import games.h365.sdk.H365SDK;

public class Plug implements IPlug {
    private final static String TAG = "union.h365.Plug";

    private String merchantId;
    private String serviceId;
    /**
     * Default environment, replaced only when the config holds the key.
     */
    private String environmentStr = "production";
    private String callbackUrl;
    private H365SDK sdk;
    private String tapdbId;
    @Override
    public String getName() {
        return "h365";
    }

    @Override
    public void init(Application ctx, PlugBack back) {
        UnionParams params = UnionSdk.inst().getParams();
        merchantId = params.getString("h365.merchantId");
        serviceId = params.getString("h365.serviceId");
        // The "production" default stays when the key is absent.
        if (params.contains("h365.environmentStr")) {
            environmentStr = params.getString("h365.environmentStr");
        }
        callbackUrl = params.getString("h365.callbackUrl");
        tapdbId = params.getString("h365.tapdbId");
        Log.i(TAG,"TapDB init:" + tapdbId);
        TapDB.init(ctx , tapdbId, "h365", UnionSdk.inst().getAppVersion());
    }

    @Override
    public void attachBaseContext(Application ctx) {

    }

    @Override
    public void onCreate(Activity activity) {
        // The SDK is built here rather than in init because it needs an Activity. It uses the
        // values init read, so init must run first or the constructor gets nulls.
        sdk = new H365SDK(activity, merchantId, serviceId, environmentStr);
        UnionSdk.inst().regPlatform("h365",new Platform(sdk,callbackUrl));
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {

    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onExit(Activity activity) {
    }
}
