/*
 * Contract for a plug-in: a name, an init call that takes a PlugBack for the success or failure
 * result, and hooks that mirror the Activity lifecycle and its results.
 */
package com.bradarix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

public interface  IPlug {
    String getName();
    void init(Application ctx, PlugBack back);
    void onCreate(Activity ctx);
    void attachBaseContext(Application ctx);
    void onResume(Activity ctx);
    void onPause(Activity ctx);
    void onDestroy(Activity ctx);
    void onExit(Activity ctx);
    void onActivityResult(Activity ctx,int requestCode, int resultCode, Intent data);
    interface PlugBack{
        void onSuccess(IPlug plug);
        void onFaild(IPlug plug,String msg);
    }
}
