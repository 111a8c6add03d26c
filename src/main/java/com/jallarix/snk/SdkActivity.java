/*
 * Unity host activity that records the screen size and forwards its create, pause, resume and
 * destroy events to UnionSdk after the Unity base class has handled them.
 */
package com.jallarix.snk;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;

import com.bradarix.sdk.UnionSdk;
import com.unity3d.player.UnityPlayerActivity;

public class SdkActivity extends UnityPlayerActivity {

    private static final String TAG = "union." + "SdkActivity";

    public int screenWidth;
    public int screenHeight;

    @Override
    protected void onCreate(Bundle bundle) {
        // An instance launched only to bring an existing task forward still calls super.onCreate,
        // which Android requires, then closes without touching UnionSdk.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            super.onCreate(bundle);
            finish();
            return;
        }


        super.onCreate(bundle);

        // getSize reports the display area available to the app, which can exclude system bars.
        Display display = getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        screenWidth = screenSize.x;
        screenHeight = screenSize.y;

        UnionSdk.inst().onCreate(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        UnionSdk.inst().onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UnionSdk.inst().onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UnionSdk.inst().onDestroy(this);
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        super.onBackPressed();
    }
}
