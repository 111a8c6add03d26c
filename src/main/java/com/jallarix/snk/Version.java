/*
 * Finds a CDN base address, downloads a version JSON from it and keeps the parsed values as public
 * fields of one shared instance. start chooses the base in one of two ways: it queries the
 * cdnSearchUrls list, whose answer body is the base itself, or it takes a fixed cdnUrl. reqVersion
 * then fetches base/versionFile, and parse fills the fields before VersionBack.onComplete is
 * called. Both steps retry without limit: the search moves through its list every 800 ms, and the
 * version request repeats the same URL every second. All HTTP results come back on the activity's
 * UI thread, which the Handler-based retries rely on.
 */
package com.jallarix.snk;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.bradarix.sdk.UnionParams;
import com.bradarix.sdk.UnionSdk;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Version {
    private static final String TAG = "union.Version";
    private static Version _inst = null;

    public static Version Inst() {
        if (_inst == null) {
            _inst = new Version();
        }
        return _inst;
    }

    private String cdnUrl;
    public String apiUrl;
    public String authUrl;
    public String packUrl;
    public String vvp4Url;
    public String packName;
    public int packUnzipCount;

    public int patch;
    public String patchUrl;
    public String writePath;

    private String[] cdnSearchUrls; // 全局查询地址列表
    private String versionFile = "version.json"; // 版本文件名称

    private int searchUrlIdx = 0;
    private VersionBack back;

    private Activity ctx;

    /**
     * Every key is required. A missing one throws, which onVersionGet treats as a failed request
     * and retries, but fields assigned before the throw keep their new values.
     */
    private void parse(String body) throws Exception {
        JSONObject obj = new JSONObject(body);

        patch = obj.getInt("patch");
        patchUrl = obj.getString("patchUrl");
        vvp4Url = obj.getString("vvp4Url");
        authUrl = obj.getString("authUrl");

        apiUrl = obj.getString("apiUrl"); // 实际api接口
        packName = obj.getString("packName"); // 安装包名称
        packUrl = obj.getString("packUrl"); // 安装包地址
        packUnzipCount = obj.getInt("packUnzipCount"); // 解压次数
    }

    public void start(Activity ctx, VersionBack back) {
        this.back = back;
        this.ctx = ctx;
        writePath = getWritePath(ctx);

        UnionParams p = UnionSdk.inst().getParams();


        // versionFile defaults to version.json. When both cdnSearchUrls and cdnUrl are configured,
        // the search list wins.
        if (p.contains("versionFile")) {
            versionFile = p.getString("versionFile");
        }

        if (p.contains("cdnSearchUrls")) {
            startSearchUrls();
            return;
        }

        if (p.contains("cdnUrl")) {
            cdnUrl = p.getString("cdnUrl");
            reqVersion();
            return;
        }

        back.onError("没有配置CDN URL");
    }

    private void startSearchUrls() {
        UnionParams p = UnionSdk.inst().getParams();

        try {
            JSONArray arr = p.getJsonArray("cdnSearchUrls");
            cdnSearchUrls = new String[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                cdnSearchUrls[i] = arr.getString(i);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }

        // If reading the list failed before the array was made, it is still null here, so that
        // case and an empty list both end in onError.
        if (cdnSearchUrls == null || cdnSearchUrls.length == 0) {
            back.onError("初始化版本失败");
            return;
        }

        startGetUrl();
    }

    private void startGetUrl() {
        final String searchUrl = getSearchUrl();
        Log.i(TAG, "searchUrl:" + searchUrl);
        httpGet(ctx, searchUrl, new HttpBack() {
            @Override
            public void onRes(HttpRes res) {
                if (res.error != null) {
                    onGetUrlError(searchUrl, res.error);
                    return;
                }

                onGetUrl(res.body);
            }
        });
    }

    // 按顺序循环使用地址
    private String getSearchUrl() {
        // Round robin: with three URLs the index goes 0, 1, 2 and then wraps back to 0.
        String url = cdnSearchUrls[searchUrlIdx];
        searchUrlIdx++;
        if (searchUrlIdx >= cdnSearchUrls.length) {
            searchUrlIdx = 0;
        }
        return url;
    }

    private void onGetUrl(String cdnUrl) {
        // The whole response body is taken as-is as the CDN base address.
        this.cdnUrl = cdnUrl;
        reqVersion();
    }

    private void onGetUrlError(String url, String error) {
        Log.i(TAG, "onGetUrlError:" + error + " url:" + url);
        // Each failure moves on to the next search URL after 800 ms, with no cap and no onProcess
        // message.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                startGetUrl();
            }
        }, 800);
    }

    private void reqVersion() {
        // With cdnUrl B and the default file, this requests B/version.json.
        final String url = cdnUrl + "/" + versionFile;
        Log.i(TAG, "reqVersion:" + url);
        httpGet(ctx, url, new HttpBack() {
            @Override
            public void onRes(HttpRes res) {
                if (res.error != null) {
                    onReqVersionError();
                    return;
                }

                onVersionGet(res.body);
            }
        });
    }

    private void onReqVersionError() {
        // 失败后同样的地址重复请求
        back.onProcess("获取版本信息失败，正在重试...");
        new Handler().postDelayed(new Runnable() {
            public void run() {
                reqVersion();
            }
        }, 1000);

    }

    /**
     * Public, but in this code it is reached only from reqVersion's callback on the UI thread.
     */
    public void onVersionGet(String body) {
        Log.i(TAG, "onVersionGet:" + body);
        try {
            parse(body);
        } catch (Exception e) {
            e.printStackTrace();
            onReqVersionError();
            return;
        }

        back.onComplete("获取版本信息成功");
    }

    public String getWritePath(Activity ctx) {
        // getExternalFilesDir returns null when shared storage is unavailable, so the internal
        // files directory is used instead.
        File ef = ctx.getExternalFilesDir(null);
        if (ef != null) {
            return ef.getPath();
        }

        return ctx.getFilesDir().getPath();
    }


    public static void httpGet(final Activity ctx, String url, final HttpBack back) {
        // A new client is built for each call. The request runs asynchronously, and the callback
        // below turns every outcome into one HttpRes.
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .url(url) //添加URL地址
                .get()
                .build();

        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            public void onResponse(Call call, Response response) {
                String body = null;
                String error = null;
                Headers hs = null;
                int code = response.code();
                // Any status other than 200, including other 2xx codes, becomes an error carrying
                // the status message and no body. Headers are kept only on success.
                if (code != 200) {
                    body = null;
                    error = response.message();
                } else {
                    try {
                        body = response.body().string();
                        hs = response.headers();
                        error = null;
                    } catch (IOException e) {
                        body = null;
                        error = e.getMessage();
                        e.printStackTrace();
                    }
                }

                onHttpGetRes(ctx, back, new HttpRes(error, hs, body));
            }

            public void onFailure(Call call, IOException e) {
                onHttpGetRes(ctx, back, new HttpRes(e.getMessage(), null, null));
            }
        });
    }


    private static void onHttpGetRes(Activity ctx, final HttpBack back, final HttpRes res) {
        // Callers may touch views and create Handlers in onRes because it always runs on the
        // activity's UI thread.
        ctx.runOnUiThread(new Runnable() { // 放UI线程中操作
            @Override
            public void run() {
                back.onRes(res);
            }
        });
    }

    /**
     * A non-null error marks failure, and body is then null.
     */
    public static class HttpRes {
        String error;
        Headers headers;
        String body;

        HttpRes(String error, Headers headers, String body) {
            this.error = error;
            this.headers = headers;
            this.body = body;
        }
    }

    public interface HttpBack {
        void onRes(HttpRes res);
    }
}
