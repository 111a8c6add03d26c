/*
 * Shared setup for the Robolectric runs. hostApp gives the app a file system size and an
 * in-process FileDownloader service, and StartApp calls it before launching any activity. setParam
 * rewrites the installed manifest meta-data and re-attaches UnionSdk. pump is the loop every wait
 * goes through: it advances the main looper in 50 ms slices while real threads keep running.
 */
package com.norvoto.union;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.bradarix.sdk.UnionSdk;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.liulishuo.filedownloader.util.FileDownloadProperties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

/**
 * What Android does for the app under Robolectric: it runs FileDownloader's service and the main
 * looper while the app's own threads work.
 */
public final class Hosts {
    /**
     * Port the test GameServer listens on; StartApp passes it when it creates the server.
     */
    public static final int PORT = 18080;

    private Hosts() {
    }

    /** The device's storage (this machine's free space) and FileDownloader's service, started. */
    public static void hostApp() {
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // Registers "/" with the temp dir's total, free and usable space as block counts: each
        // byte count is divided by ShadowStatFs.BLOCK_SIZE and cast to int.
        ShadowStatFs.registerStats("/", (int) (tmp.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (tmp.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (tmp.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        // process.non-separate=true, as filedownloader.properties would set it: the service runs in
        // the app's process, where Robolectric runs it
        ReflectionHelpers.setField(FileDownloadProperties.getImpl(), "processNonSeparate", true);
        // Creating the service and calling startCommand (flags 0, startId 1) runs it in this
        // process. pump then loops until FileDownloader reports the service connected, or fails
        // after 20 s.
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class).create().startCommand(0, 1);
        pump(() -> FileDownloader.getImpl().isServiceConnected(), null);
    }

    /** Sets a "hhgu." param in the manifest's meta-data (a string Base64-encoded, or removed when
     * null) and has UnionSdk read the params again, as an app built with that param would. */
    public static void setParam(String key, String value) {
        // The edit is made on the package info Robolectric holds as installed, so later reads
        // through the package manager see it.
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        if (value == null) {
            metaData.remove("hhgu." + key);
        } else {
            // Values are stored as Base64 of their UTF-8 bytes; for example, "abc" is stored as
            // "YWJj".
            metaData.putString("hhgu." + key,
                    Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)));
        }
        UnionSdk.inst().attachBaseContext(app);
    }

    /** Runs the main looper until done is true, calling onStep between steps; fails after 20 s. */
    public static void pump(BooleanSupplier done, Runnable onStep) {
        // The deadline is wall-clock time, not looper time. Each pass advances the looper 50 ms
        // but also sleeps 5 ms of real time.
        long end = System.currentTimeMillis() + 20000;
        // done is checked before the first step, so a condition that is already true returns at
        // once, without running the looper or onStep.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (onStep != null) {
                onStep.run();
            }
            try {
                // The short real sleep lets the app's background threads make progress between
                // looper slices.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the loop goes on until done is true or the
                // deadline passes.
                Thread.currentThread().interrupt();
            }
        }
    }
}
