/*
 * Tracks video downloads by name and opens the screen that shows their progress. checkStart looks
 * for the finished file and, when it is absent, opens VVP4Activity, which calls startDownload and
 * then polls getItem. startDownload registers one VVP4Item per name in itemMap and gives it to
 * FileDownloader as the task tag. The listener callbacks then write progress and the complete or
 * error flags straight into that shared item.
 */
package com.jallarix.snk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class VVP4 {
    private static final String TAG = "union.VVP4";

    private static VVP4 _inst = null;

    public static VVP4 Inst() {
        if (_inst == null) {
            _inst = new VVP4();
        }
        return _inst;
    }

    /**
     * Per-name download state. The listener writes to it and VVP4Activity reads it, with complete
     * and error as the two end states.
     */
    public class VVP4Item {
        String name;
        String path;
        String url;
        int totalBytes;
        int soFarBytes;
        boolean complete;
        boolean error;
    }

    /**
     * Keyed by video name. An entry stays after it completes, so in this process a finished name
     * is not downloaded again unless its item is flagged error.
     */
    private Map<String, VVP4Item> itemMap = new HashMap<>();

    public boolean checkStart(Activity ctx, final String name) {
        // Must build the same path as startDownload, so a file saved there makes later calls
        // return true without opening any screen.
        String path = SubPack.Inst().getWritePath(ctx) + "/Video/" + name + ".mp4";
        if (new File(path).exists()) return true;
        final Intent intent = new Intent(ctx, VVP4Activity.class);
        intent.putExtra("name", name);
        // The activity is started on the UI thread and false is returned at once, before the
        // download has begun.
        ctx.runOnUiThread(new Runnable() { // 放UI线程中操作
            @Override
            public void run() {
                ctx.startActivityForResult(intent, 10086);
            }
        });

        return false;
    }

    public void startDownload(Activity ctx, String name) {
        VVP4Item item = itemMap.get(name);
        // A running or finished item makes this call a no-op. Only an item flagged error is
        // dropped, so its download can start afresh.
        if (item != null) {
            if (!item.error) return;
            itemMap.remove(name);
        }

        String path = SubPack.Inst().getWritePath(ctx) + "/Video/" + name + ".mp4";
        // For name intro the file is fetched from vvp4Url/intro.vvp4 and written to
        // .../Video/intro.mp4. vvp4Url is only set once Version has parsed its version file.
        String url = Version.Inst().vvp4Url + "/" + name + ".vvp4";

        item = new VVP4Item();
        item.name = name;
        item.path = path;
        item.url = url;
        item.totalBytes = 0;
        item.soFarBytes = 0;
        item.complete = false;
        item.error = false;

        itemMap.put(name, item);

        Log.i(TAG, "download vvp4:" + url);
        // The library makes up to 20 automatic retries before reporting an error. The item is
        // attached as the tag so every callback below reaches it without looking it up in itemMap.
        FileDownloader.getImpl().create(url)
                .setPath(path)
                .setAutoRetryTimes(20)
                .setMinIntervalUpdateSpeed(0)
                .setTag(item).setListener(new FileDownloadListener() {

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                Log.i(TAG, "download pending:" + soFarBytes + "-" + totalBytes);
            }

            @Override
            protected void started(BaseDownloadTask task) {
                Log.i(TAG, "download started:" + task.getPath());
            }

            @Override
            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                Log.i(TAG, "download connected:" + etag);
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                Log.i(TAG, "download progress:" + soFarBytes + "-" + totalBytes);
                // The tag is the item built for this task, so the callbacks of an old task never
                // write into a newer item that replaced it.
                VVP4Item item = (VVP4Item) task.getTag();
                item.soFarBytes = soFarBytes;
                item.totalBytes = totalBytes;
            }

            @Override
            protected void blockComplete(BaseDownloadTask task) {
                Log.i(TAG, "download blockComplete");
            }

            @Override
            protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
                Log.i(TAG, "download retry:" + retryingTimes);
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                Log.i(TAG, "download completed");
                ((VVP4Item) task.getTag()).complete = true;
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                Log.i(TAG, "download error:" + e.toString());
                ((VVP4Item) task.getTag()).error = true;
            }

            @Override
            protected void warn(BaseDownloadTask task) {
            }
        }).start();
    }

    public VVP4Item getItem(String name) {
        return itemMap.get(name);
    }
}
