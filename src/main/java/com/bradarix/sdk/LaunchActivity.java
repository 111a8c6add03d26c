package com.bradarix.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry screen: if the task was only brought to the front it finishes at once; otherwise it hides
 * the system bars and checks runtime permissions. After 500 ms it hands off to
 * UnionSdk.startNextActivity and finishes. The permission list is built empty here, so needReq
 * stays empty and the delayed start runs directly from onCreate.
 */
public class LaunchActivity extends Activity {

    private static final String TAG = "union";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This flag is set when an existing task is brought to the front. Returning early means
        // the next activity is not started a second time.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        hideNav();

        List<String> permissions = new ArrayList<String>();

        Log.d("union","permissions:" + permissions.size());

        String[] reqPermissions = new String[permissions.size()];
        List<String> needReq = new ArrayList<String>();
        // Runtime checks run only on API 23 and above. Below that, needReq stays empty and the
        // delayed start path runs.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            if(permissions.size() > 0){
                PackageManager pm = this.getPackageManager();
                for (String permission : permissions) {
                    if(pm.checkPermission(permission, this.getPackageName())!= PackageManager.PERMISSION_GRANTED){
                        needReq.add(permission);
                    }
                }
                if( needReq.size() > 0){
                    // The full list is requested, not only needReq. The answer arrives in
                    // onRequestPermissionsResult, which then starts the next activity.
                    requestPermissions(permissions.toArray(reqPermissions), 1);
                }
            }
        }

        Log.d("union","needReq:" + needReq.size());
        // The two paths exclude each other: either startNext is posted here, or it is posted by
        // the permission callback.
        if(needReq.size() == 0) {
            Log.d("union","not need request permissions");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startNext();
                }
            }, 500);
        }
    }

    /**
     * finish() after the hand-off removes this launcher from the back stack.
     */
    private void startNext() {
        UnionSdk.inst().startNextActivity(this);
        finish();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int i = 0; i < permissions.length; i++) {
            int grantResult = grantResults[i];
        }
        // The next activity starts 500 ms later whatever the user granted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startNext();
            }
        }, 500);
    }

    /**
     * With the immersive sticky flags, the status and navigation bars stay hidden and reappear
     * only briefly after a swipe from the edge.
     */
    public void hideNav() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        //全屏
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        //隐藏导航栏
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        Log.d("union", "隐藏导航栏");
    }
}
