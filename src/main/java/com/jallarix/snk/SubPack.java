/*
 * Downloads and unpacks an extra resource archive when the pack name stored on the device differs
 * from the one Version.Inst() reports, and signals the outcome through a VersionBack. start sets
 * the state the later steps share. downloadPack fetches the archive into the writable files
 * directory, and unzipPack schedules extraction on the UI thread. startUnzipSection then extracts
 * ten files per turn of the UI message queue until the archive is exhausted. unzipComplete stores
 * the new pack name and deletes the archive, so the next start completes at once; entries
 * resolving outside the target directory abort extraction.
 */
package com.jallarix.snk;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.bradarix.sdk.StoreUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SubPack {
    private static final String TAG = "union.SubPack";

    private static SubPack _inst;
    /**
     * Creates the shared instance on first call.
     */
    public static SubPack Inst() {
        if(_inst == null) _inst = new SubPack();
        return _inst;
    }

    private Version ver;

    private Activity ctx;
    private VersionBack back;

    /**
     * Name of the last pack unpacked, read from StoreUtils under "snk.subPack" and written back by
     * unzipComplete.
     */
    private String packName;
    private String packFile;
    private String writePath;

    /**
     * Files extracted so far and the expected total from Version; used only for the progress text.
     */
    private int unzipCur = 0;
    private int unzipTotal = 0;

    public SubPack(){

    }

    /**
     * Must run before any other step, since it sets ctx, back, ver, writePath and packFile, which
     * they all read.
     */
    public void start(Activity ctx, VersionBack back){
        this.ctx = ctx;
        this.back = back;
        this.ver = Version.Inst();

        packName = StoreUtils.getString(ctx,"snk.subPack");
        writePath = getWritePath(ctx);
        // The archive is saved inside the extraction directory, named after Version's pack name.
        packFile = writePath + "/" + ver.packName;
        writeAppVersionFile();
        Log.i(TAG, "packName:" + packName);

        // A stored name that differs from Version's starts a download; a match completes without
        // network access.
        if (packName.equals(ver.packName) == false) {
            downloadPack();
            return;
        }
        back.onComplete("检查完成");
    }

    /**
     * Replaces appVersion.json in the write directory with a fixed version string on every start;
     * write errors are only printed.
     */
    private void writeAppVersionFile(){
        String path = writePath + "/appVersion.json";
        File f = new File(path);
        if(f.exists()){
            f.delete();
        }
        try{
            FileOutputStream out = new FileOutputStream(f);
            out.write("1.0.2.0".getBytes());
            out.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void downloadPack(){
        back.onProcess("开始下载分包资源。。。");

        String url = ver.packUrl;
        Log.i(TAG, "downloadPack:" + url);

        // The downloader retries up to 20 times, and the identity encoding header keeps the server
        // from compressing the transfer.
        FileDownloader.getImpl().create(url)
                .setPath(packFile)
                .setAutoRetryTimes(20)
                .addHeader("Accept-Encoding", "identity")
                .setListener(new FileDownloadLargeFileListener() {
                    @Override
                    protected void started(BaseDownloadTask baseDownloadTask) {
                        Log.i(TAG, "download started:" + baseDownloadTask.getPath());
                    }

                    @Override
                    protected void completed(BaseDownloadTask baseDownloadTask) {
                        Log.i(TAG, "download completed");
                        // Extraction starts only after the whole archive is on disk.
                        unzipPack();
                    }

                    @Override
                    protected void pending(BaseDownloadTask baseDownloadTask, long soFarBytes, long totalBytes) {
                        Log.i(TAG, "download pending:" + soFarBytes + "-" + totalBytes);
                    }

                    @Override
                    protected void progress(BaseDownloadTask baseDownloadTask, long soFarBytes, long totalBytes) {
                        Log.i(TAG, "download progress:" + soFarBytes + "-" + totalBytes);
                        back.onProcess("下载进度:" + formatSize(soFarBytes) + "/" + formatSize(totalBytes));
                    }

                    @Override
                    protected void paused(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {

                    }

                    @Override
                    protected void paused(BaseDownloadTask baseDownloadTask, long soFarBytes, long totalBytes) {

                    }

                    @Override
                    protected void blockComplete(BaseDownloadTask baseDownloadTask) {
                        Log.i(TAG, "download blockComplete");
                    }

                    @Override
                    protected void error(BaseDownloadTask baseDownloadTask, Throwable throwable) {
                        Log.i(TAG, "download error:" + throwable.toString());
                        // A failed download ends the flow with onError; there is no retry beyond
                        // the downloader's own attempts.
                        back.onError(throwable.getMessage());
                    }

                    @Override
                    protected void warn(BaseDownloadTask baseDownloadTask) {

                    }
                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, long soFarBytes, long totalBytes) {
                        super.connected(task, etag, isContinue, soFarBytes, totalBytes);
                        Log.i(TAG, "download connected:" + etag + " " +totalBytes);
                    }
                    @Override
                    protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, long soFarBytes) {
                        super.retry(task, ex, retryingTimes, soFarBytes);
                        Log.i(TAG, "download retry:" + retryingTimes);
                    }

                }).start();
    }

    /**
     * The 200 ms delayed post lets the progress message reach the screen before extraction starts
     * occupying the UI thread.
     */
    private void unzipPack(){
        back.onProcess("正在解压资源，请不要关闭游戏。。。");
        ctx.runOnUiThread(new Runnable() {
            public void run() {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startUnzipPack();
                    }
                }, 200);
            }
        });
    }

    /**
     * Catches errors opening the archive; errors inside the batches are caught in
     * startUnzipSection.
     */
    private void startUnzipPack(){
        try {
            preUnzip();
        }catch (Exception e){
            e.printStackTrace();
            back.onError("解压资源失败，请清理手机储存后重试");
        }
    }

    /**
     * Prefers app-specific external storage and falls back to internal files storage when
     * getExternalFilesDir returns null.
     */
    public String getWritePath(Activity ctx){
        File dataPath = ctx.getExternalFilesDir(null);
        String dir = "";
        if(dataPath != null){
            dir = dataPath.getPath();
        }
        else{
            dataPath = ctx.getFilesDir();
            dir = dataPath.getPath();
        }
        return dir;
    }

    /**
     * Uses 1048576 bytes as the cut-off: 512000 bytes prints "500.00Kb" and 3145728 prints
     * "3.00Mb".
     */
    private String formatSize(long size){
        if(size < 1048576){
            return String.format("%.2fKb", size/1024.0);
        }
        return String.format("%.2fMb", size/1048576.0);
    }

    /**
     * The displayed total comes from Version, not from counting the archive's entries.
     */
    public void preUnzip() throws Exception {
        File targetDir = new File(writePath);
        if (!targetDir.exists()) {
            targetDir.mkdir();
        }

        unzipTotal = ver.packUnzipCount;
        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(packFile));
        startUnzipSection(zipIn);
    }

    // Unzips in batches of 10 files on the UI thread so progress can be shown between batches
    private void startUnzipSection(final ZipInputStream zipIn){
        ctx.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    int cnt = unzipSection(zipIn, 10);
                    unzipCur += cnt;
                    back.onProcess("解压进度: " + unzipCur + "/" + unzipTotal);
                    // A count of 0 means no file entries remained. With 25 files the batches
                    // return 10, 10, 5 and 0, and only the last closes the stream and completes.
                    if(cnt <= 0){
                        zipIn.close();
                        unzipComplete();
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        zipIn.close();
                    } catch (IOException ignored) {
                    }
                    back.onError("解压文件出错，请重启游戏后重试");
                    return;
                }
                // Reposting through a Handler on the UI thread lets queued work, such as the
                // progress text, run between batches; the same open stream carries over.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        startUnzipSection(zipIn);
                    }
                });
            }
        });
    }

    /**
     * Writes up to max file entries and returns how many; directory entries are created but not
     * counted. Returning at max stops before reading the next entry, which the following call
     * reads first.
     */
    private int unzipSection(ZipInputStream zipIn, int max) throws Exception {
        int readLen = 0;
        byte[] buffer = new byte[4096];

        int cnt = 0;
        ZipEntry entry = zipIn.getNextEntry();
        while (entry != null) {
            // Every entry name, file or directory, is checked before anything is created on disk.
            String filePath = resolveEntryPath(entry.getName());
            if (!entry.isDirectory()) {
                File path = new File(filePath);
                if (!path.getParentFile().exists()) {
                    path.getParentFile().mkdirs();
                }

                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
                    // Reads from ZipInputStream stop at the end of the current entry, so each file
                    // gets only its own bytes.
                    while ((readLen = zipIn.read(buffer)) != -1) {
                        bos.write(buffer, 0, readLen);
                    }
                }

                cnt++;
                if(cnt >= max) return cnt;
            } else {
                File dir = new File(filePath);
                dir.mkdir();
            }
            entry = zipIn.getNextEntry();
        }
        return cnt;
    }

    /**
     * Canonicalizes the base directory and the joined path, resolving ".." and symbolic links, and
     * throws unless the result is the base itself or lies below it: "a/b.txt" passes and "../x"
     * throws. The trailing-separator prefix keeps a sibling such as "files2" from matching base
     * "files".
     */
    private String resolveEntryPath(String entryName) throws Exception {
        File base = new File(writePath).getCanonicalFile();
        File target = new File(base, entryName).getCanonicalFile();
        String basePath = base.getPath();
        String targetPath = target.getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new Exception("zip entry outside of target dir: " + entryName);
        }
        return targetPath;
    }

    /**
     * Saves the pack name before deleting the archive, so a later start skips the download even if
     * deletion fails.
     */
    private void unzipComplete(){
        packName = ver.packName;
        StoreUtils.putString(ctx, "snk.subPack", packName);
        File f = new File(packFile);
        if(f.exists()){
            f.delete();
        }
        back.onComplete("解压完成");
    }
}
