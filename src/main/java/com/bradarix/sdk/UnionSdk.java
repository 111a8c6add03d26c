/*
 * Acts as a single hub between the game and its plugs. attachBaseContext must run first: it reads
 * the manifest params and builds the plug list, and init, the lifecycle methods and onExit walk
 * that list in manifest order. init gives every plug a callback that forwards the plug's outcome
 * to the InitInfo stored by that call. getPlatformOne returns the first platform passed to
 * regPlatform. app, params and initInfo are shared fields, so getAppVersion, getChannelId and
 * startNextActivity only work after the calls that set them.
 */
package com.bradarix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the params from the application's manifest meta-data, creates the plugs named in "plugs"
 * and forwards the Application and Activity lifecycle to them. Plugs register their platforms here.
 */
public class UnionSdk {

    private static final String TAG = "union";

    private static UnionSdk _inst;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static UnionSdk inst() {
        if (_inst == null) {
            _inst = new UnionSdk();
        }
        return _inst;
    }

    private Application app;
    private UnionParams params;
    private InitInfo initInfo;
    private List<IPlug> plugs = new ArrayList<>();
    /**
     * Keeps insertion order, so getPlatformOne's first value is the earliest registration.
     * Registering a name again replaces its platform but keeps its place.
     */
    private Map<String, IPlatform> platforms = new LinkedHashMap<>();

    public void attachBaseContext(Application app) {
        this.app = app;
        // Fresh collections drop the plugs and platforms from an earlier call, which is why
        // BridgeTest sees getPlatformOne return null right after calling this again.
        plugs = new ArrayList<>();
        platforms = new LinkedHashMap<>();
        try {
            params = new UnionParams(app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData);
            // The plugs param is a JSON array of fully qualified IPlug class names, each with a
            // public no-argument constructor. When the param is absent, getJsonArray gives null
            // and the exception that follows is caught below, leaving no plugs.
            JSONArray names = params.getJsonArray("plugs");
            for (int i = 0; i < names.length(); i++) {
                IPlug plug = (IPlug) Class.forName(names.getString(i)).newInstance();
                Log.i(TAG, "plug:" + plug.getName());
                plug.attachBaseContext(app);
                plugs.add(plug);
            }
        } catch (Exception e) {
            Log.e(TAG, "attachBaseContext:" + e);
        }
    }

    /**
     * Each plug's outcome is passed straight on, so with two plugs info.back hears twice. The
     * callbacks read the initInfo field only when they fire, so a later init call redirects
     * answers still pending from an earlier one.
     */
    public void init(Application app, InitInfo info) {
        initInfo = info;
        for (IPlug plug : plugs) {
            plug.init(app, new IPlug.PlugBack() {
                @Override
                public void onSuccess(IPlug plug) {
                    Log.i(TAG, "plug init success:" + plug.getName());
                    initInfo.back.onSuccess();
                }

                @Override
                public void onFaild(IPlug plug, String msg) {
                    Log.i(TAG, "plug init faild:" + plug.getName() + " " + msg);
                    initInfo.back.onFaild(msg);
                }
            });
        }
    }

    public UnionParams getParams() {
        return params;
    }

    public String getAppVersion() {
        try {
            // Reads versionName of the installed package; an unknown package yields an empty
            // string rather than null.
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public int getChannelId() {
        // Needs params from attachBaseContext; BridgeTest expects 1001 from its manifest.
        return params.getInt("channelId");
    }

    public void regPlatform(String name, IPlatform platform) {
        Log.i(TAG, "regPlatform:" + name);
        platforms.put(name, platform);
    }

    public IPlatform getPlatformOne() {
        // Returns null when nothing is registered; BridgeTest's Pay then answers with an
        // unknown-platform message.
        return platforms.isEmpty() ? null : platforms.values().iterator().next();
    }

    public void startNextActivity(Activity activity) {
        // Needs init to have stored initInfo; its game class is the activity launched from the
        // given one.
        activity.startActivity(new Intent(activity, initInfo.game));
    }

    public void onCreate(Activity activity) {
        for (IPlug plug : plugs) {
            plug.onCreate(activity);
        }
    }

    public void onResume(Activity activity) {
        for (IPlug plug : plugs) {
            plug.onResume(activity);
        }
    }

    public void onPause(Activity activity) {
        for (IPlug plug : plugs) {
            plug.onPause(activity);
        }
    }

    public void onDestroy(Activity activity) {
        for (IPlug plug : plugs) {
            plug.onDestroy(activity);
        }
    }

    public void onExit(Activity activity) {
        for (IPlug plug : plugs) {
            plug.onExit(activity);
        }
        // Finishing comes after every plug's onExit, so plugs still see an unfinished activity.
        activity.finish();
    }
}
