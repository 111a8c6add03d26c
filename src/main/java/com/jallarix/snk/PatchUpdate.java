/*
 * Incremental resource patching: start compares the server's patch number with the one saved on
 * the device and fetches the patch manifest. It keeps the entries newer than the local patch that
 * resolve inside the Bundles folder, then downloads them one after another into that folder.
 * Progress, errors and completion go to the VersionBack passed to start. The local patch number is
 * saved only after every queued file has completed. Every later step relies on the context,
 * Version and write path that start stores in fields.
 */
package com.jallarix.snk;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.bradarix.sdk.StoreUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PatchUpdate {
    private static final String TAG = "union." + "PatchUpdate";

    private static PatchUpdate _inst;

    /**
     * Lazily created single instance shared by all callers; every run reuses its fields.
     */
    public static PatchUpdate Inst() {
        if (_inst == null) {
            _inst = new PatchUpdate();
        }
        return _inst;
    }

    private Activity ctx;
    private Version ver;
    private VersionBack back;
    /**
     * Highest patch number already applied, persisted under snk.localPatch; 0 when nothing was
     * stored.
     */
    private int localPatch = 0;

    /**
     * One manifest entry; downloadCur holds the bytes of this file already counted into overall
     * progress.
     */
    class PatchItem {
        String file;
        String md5;
        int patch;
        int size;

        int downloadCur;
    }

    private String writePath;

    public void start(Activity owner, VersionBack back) {
        this.ctx = owner;
        this.ver = Version.Inst();
        this.back = back;

        localPatch = StoreUtils.getInt(ctx, "snk.localPatch", 0);
        Log.i(TAG, "start:" + localPatch);

        SubPack pack = SubPack.Inst();
        writePath = pack.getWritePath(ctx);

        // An equal or lower server patch needs no work: with ver.patch 5 and localPatch 5,
        // completion is reported at once with an empty message.
        if (ver.patch <= localPatch) {
            back.onComplete("");
            return;
        }

        reqPatch();
    }


    private void reqPatch() {
        // For patch 5 this requests patchUrl/5/patch.json.
        String path = ver.patchUrl + "/" + ver.patch + "/patch.json";
        Log.i(TAG, "reqPatch:" + path);

        Version.httpGet(ctx, path, new Version.HttpBack() {
            @Override
            public void onRes(Version.HttpRes res) {
                if (res.error != null) {
                    onReqPatchError();
                    return;
                }

                onPatchGet(res.body);
            }
        });
    }

    /**
     * Retries the manifest request every second with no limit and notifies the user through
     * onProcess each time. Parse errors in onPatchGet also take this path.
     */
    private void onReqPatchError() {
        back.onProcess("获取文件清单失败，正在重试...");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reqPatch();
            }
        }, 1000);
    }

    /**
     * The manifest is a JSON object whose values each carry file, md5, patch and size; the keys
     * themselves are not used. A file is queued when its patch exceeds localPatch: with localPatch
     * 3, an entry with patch 4 is downloaded and one with patch 3 is skipped.
     */
    private void onPatchGet(String str) {
        List<PatchItem> need = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(str);

            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject obj = json.getJSONObject(key);
                PatchItem item = new PatchItem();
                item.file = obj.getString("file");
                item.md5 = obj.getString("md5");
                item.patch = obj.getInt("patch");
                item.size = obj.getInt("size");
                if (!isInBundles(item.file)) {
                    Log.w(TAG, "skip item outside Bundles: " + item.file);
                    continue;
                }
                if (item.patch > localPatch) {
                    Log.i(TAG, "need download item: " + item.file + "-" + item.patch);
                    need.add(item);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            onReqPatchError();
            return;
        }

        // Nothing newer to fetch, so completion is reported without updating the stored patch
        // number.
        if (need.isEmpty()) {
            back.onComplete("");
            return;
        }

        downloadList(need);
    }

    /**
     * Both paths are resolved canonically, including symlinks, so a/b.bundle passes while ../b
     * does not. The trailing separator also rejects the base folder itself and siblings such as
     * Bundles2. Any IOException counts as outside.
     */
    private boolean isInBundles(String file) {
        try {
            File base = new File(writePath + "/Bundles").getCanonicalFile();
            File target = new File(base, file).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Maps each download URL to its manifest entry. Entries are removed on completion, and an
     * empty map marks the end of the run.
     */
    private Map<String, PatchItem> downloadMap;

    private void downloadList(List<PatchItem> need) {

        FileDownloadListener listener = new FileDownloadListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                onDownloadProcess(task, soFarBytes, totalBytes);
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                Log.i(TAG, "download error:" + task.getUrl());
                onDownloadError();
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                Log.i(TAG, "download completed:" + task.getUrl());
                onDownloadComplete(task);
            }

            @Override
            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void blockComplete(BaseDownloadTask task) {
            }

            @Override
            protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
                Log.i(TAG, "download retry:" + task.getUrl());
            }

            @Override
            protected void warn(BaseDownloadTask task) {
            }
        };

        FileDownloadQueueSet set = new FileDownloadQueueSet(listener);

        // Counters are reset for each run; downloadTotal is the sum of manifest sizes, not sizes
        // reported by the server.
        downloadTotal = 0;
        downloadCur = 0;
        completeCur = 0;
        downloadMap = new HashMap<>();
        List<BaseDownloadTask> queue = new ArrayList<>();
        for (int i = 0; i < need.size(); i++) {
            PatchItem item = need.get(i);

            // Each file is fetched from its own patch folder and written under Bundles; for
            // example, patchUrl/4/files/a.bundle is saved to writePath/Bundles/a.bundle.
            String url = ver.patchUrl + "/" + item.patch + "/files/" + item.file;
            String path = writePath + "/Bundles/" + item.file;

            downloadTotal += item.size;

            // Any existing copy is deleted so that no earlier version of the file remains at the
            // target path when its task starts.
            File f = new File(path);
            if (f.exists()) {
                f.delete();
            }

            downloadMap.put(url, item);
            BaseDownloadTask task = FileDownloader.getImpl().create(url).setPath(path);
            queue.add(task);
        }

        // Each task is retried up to 20 times before error fires, and files are downloaded one at
        // a time in list order.
        set.setAutoRetryTimes(20);
        set.downloadSequentially(queue);
        set.start();
    }

    /**
     * Progress snaps to the sum of finished manifest sizes, dropping any drift from progress
     * callbacks. The new patch number is persisted only when the last queued URL completes.
     */
    private void onDownloadComplete(BaseDownloadTask task) {
        String url = task.getUrl();
        PatchItem item = downloadMap.get(url);
        completeCur += item.size;
        downloadCur = completeCur;
        String msg = "下载进度：" + formatSize(downloadCur) + "/" + formatSize(downloadTotal);
        back.onProcess(msg);

        downloadMap.remove(url);
        if (downloadMap.isEmpty()) {
            localPatch = ver.patch;
            StoreUtils.putInt(ctx, "snk.localPatch", localPatch);

            back.onComplete("");
        }
    }

    /**
     * Adds only the bytes received since this file's last callback: with item.downloadCur 300 and
     * soFarBytes 800, it adds 500 and stores 800.
     */
    private void onDownloadProcess(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        PatchItem item = downloadMap.get(task.getUrl());
        downloadCur += soFarBytes - item.downloadCur;
        item.downloadCur = soFarBytes;
        String msg = "下载进度：" + formatSize(downloadCur) + "/" + formatSize(downloadTotal);
        back.onProcess(msg);
    }

    /**
     * Sizes below 1 MiB are shown in Kb and larger ones in Mb, with two decimals: 512000 gives
     * 500.00Kb and 3145728 gives 3.00Mb.
     */
    private String formatSize(int size) {
        double e = size;
        String out = "";
        if (size < 1024 * 1024) {
            e = e / 1024.0;
            out = String.format("%.2fKb", e);
        } else {
            e = e / (1024.0 * 1024.0);
            out = String.format("%.2fMb", e);
        }
        return out;
    }

    /**
     * Reached once a task's retries are used up. Nothing here restarts the task, and the stored
     * patch number is left as it was.
     */
    private void onDownloadError() {

        back.onError("更新出错，请稍后退出重试。。。");
    }

    /**
     * Byte counters for the current run, reset in downloadList and shown in the progress message.
     */
    private int downloadTotal = 0;
    private int downloadCur = 0;
    private int completeCur = 0;

}
