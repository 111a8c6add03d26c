package com.norvoto.union;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What Android does for the app under Robolectric: it binds FileDownloader's service and runs the
 * main looper while the app's own threads work.
 */
final class Hosts {
    static final int PORT = 18080;

    private Hosts() {
    }

    /** The device's storage (this machine's free space) and FileDownloader's bound service. */
    static void hostApp() {
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        ShadowStatFs.registerStats("/", (int) (tmp.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (tmp.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (tmp.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        Application app = RuntimeEnvironment.getApplication();
        Class<?> service = FileDownloadService.SeparateProcessService.class;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class).create().get()
                        .onBind(new Intent(app, service)));
        FileDownloader.getImpl().bindService();
        pump(() -> FileDownloader.getImpl().isServiceConnected(), null);
    }

    /** Runs the main looper until done is true, calling onStep between steps; fails after 20 s. */
    static void pump(BooleanSupplier done, Runnable onStep) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (onStep != null) {
                onStep.run();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
