/*
 * Checks the app's cold start under Robolectric. The application class and SDK setup must be in
 * place before any activity runs. The launcher activity must then hand over to StartupActivity
 * after a delay that the two idle steps bound between 400 and 600 ms of main-looper time.
 */
package com.norvoto.union;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bradarix.sdk.LaunchActivity;
import com.bradarix.sdk.UnionSdk;
import com.jallarix.snk.StartupActivity;
import com.jallarix.snk.libgame.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsStartupActivityAfterHalfASecond() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertEquals("1.0.2", UnionSdk.inst().getAppVersion());
        // The application's onCreate has already run when the test body starts, so the first line
        // logged under this tag must be the TapDB init.
        assertTrue(ShadowLog.getLogsForTag("union.h365.Plug").get(0).msg.equals("TapDB init:tapdb-local"));

        ActivityController<LaunchActivity> launch = Robolectric.buildActivity(LaunchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Idling advances the main looper's clock. peekNextStartedActivity leaves the queue as it
        // is, while getNextStartedActivity below takes the intent off it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(null, shadowOf(launch.get()).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        Intent next = shadowOf(launch.get()).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.get().isFinishing());

        // Only create() runs, so the check sees the text set during onCreate, before any later
        // lifecycle step could change it.
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class, next).create().get();
        TextView processText = startup.findViewById(R.id.processText);
        assertEquals("正在获取版本信息...", processText.getText().toString());
    }
}
