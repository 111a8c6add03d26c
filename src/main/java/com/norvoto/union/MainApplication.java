/*
 * Application entry point that passes the base context and startup to UnionSdk, naming
 * StartupActivity in its InitInfo, and prepares FileDownloader.
 */
package com.norvoto.union;

import android.app.Application;
import android.content.Context;

import com.jallarix.snk.StartupActivity;
import com.bradarix.sdk.InitInfo;
import com.bradarix.sdk.UnionSdk;
import com.liulishuo.filedownloader.FileDownloader;

public class MainApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        UnionSdk.inst().attachBaseContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        InitInfo initInfo = new InitInfo(StartupActivity.class);
        UnionSdk.inst().init(this, initInfo);

        // FileDownloader must be set up before tasks are created through getImpl, as PatchUpdate
        // does.
        FileDownloader.setup(this);
    }
}
