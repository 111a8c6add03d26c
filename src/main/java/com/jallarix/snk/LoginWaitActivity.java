/*
 * Wait screen for login: it asks the first UnionSdk platform to log in, sends the returned openid
 * and token to the auth server, and reports the outcome to SdkBridge. Control passes from the
 * platform callback to onSdkLogin, then through an asynchronous JSON POST, then to onLoginAuth.
 * Every path ends in backLoginFaild or backLoginSuccess, which close the activity before
 * forwarding the result. Logout notices from the platform go straight to SdkBridge.
 */
package com.jallarix.snk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.jallarix.snk.libgame.R;
import com.bradarix.sdk.IPlatform;
import com.bradarix.sdk.LoginInfo;
import com.bradarix.sdk.UnionSdk;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginWaitActivity extends Activity {
    private static final String TAG = "union." + "LoginWaitActivity";
    private TextView processText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.snk_login_wait_activity);

        processText = findViewById(R.id.processText);
        processText.setText("登录中...");

        // With no platform the activity closes without reporting anything to SdkBridge.
        IPlatform platform = UnionSdk.inst().getPlatformOne();
        if (platform == null) {
            finish();
            return;
        }

        LoginInfo info = new LoginInfo();
        info.back = new LoginInfo.LoginBack() {
            @Override
            public void onSuccess(LoginInfo.LoginResult result) {
                // Exceptions while preparing the auth request become a login failure instead of
                // escaping into the platform's callback.
                try {
                    onSdkLogin(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                    backLoginFaild(e.getMessage());
                }
            }

            @Override
            public void onFaild(String msg) {
                backLoginFaild(msg);
            }

            @Override
            public void onLogout() {
                // 退出登录
                SdkBridge.Inst().backLogout();
            }
        };
        platform.login(this, info);
    }

    private void onSdkLogin(LoginInfo.LoginResult ret) throws Exception {
        int channelId = ret.channelId;
        // A channel id of 0 from the platform is replaced by the SDK-wide channel id, so the
        // server always gets the UnionSdk value in that case.
        if (channelId == 0) {
            channelId = UnionSdk.inst().getChannelId();
        }

        // Request body has the shape {"openid":"u1","auth_token":"t","channel_id":7}.
        JSONObject reqData = new JSONObject();
        reqData.put("openid", ret.openId);
        reqData.put("auth_token", ret.token);
        reqData.put("channel_id", channelId);

        Version ver = Version.Inst();
        Log.i(TAG, "auth login:" + ver.authUrl);
        Log.i(TAG, "auth login: openid=" + ret.openId + " channel_id=" + channelId);
        httpPost(ver.authUrl, reqData.toString(), new SdkBridge.HttpBack() {
            @Override
            public void onFail(String err) {
                backLoginFaild(err);
            }

            @Override
            public void onSuccess(String res) {
                onLoginAuth(res);
            }
        });

    }

    /**
     * Expects success, an optional message, and a data object holding session_token, user_id,
     * openid and gm_user_info.client_ip. Any missing required field throws JSONException, which is
     * reported as a login failure.
     */
    private void onLoginAuth(String res) {
        Log.i(TAG, "onLoginAuth");
        try {
            JSONObject json = new JSONObject(res);
            boolean success = json.getBoolean("success");

            String msg = json.optString("message");
            if (!success) {
                backLoginFaild("onLoginAuth faild:" + msg);
                return;
            }

            JSONObject data = json.getJSONObject("data");
            JSONObject info = data.getJSONObject("gm_user_info");

            // This is stored on the shared SdkBridge before the remaining fields are read. If a
            // later field is missing, the IP stays set even though login is reported as failed.
            SdkBridge.Inst().clientIp = info.getString("client_ip");
            String token = data.getString("session_token");
            long user_id = data.getLong("user_id");
            String openID = data.getString("openid");

            // The other AuthResult fields keep their Java defaults.
            AuthResult result = new AuthResult();
            result.suc = true;
            result.userID = user_id;
            result.sdkUserID = openID;
            result.token = token;
            backLoginSuccess(result);

        } catch (JSONException e) {
            e.printStackTrace();
            backLoginFaild(e.getMessage());
        }
    }

    /**
     * Both outcomes close this activity first and then hand the result to SdkBridge. When reached
     * from the HTTP callback they run on an OkHttp worker thread.
     */
    private void backLoginFaild(String err) {
        finish();
        SdkBridge.Inst().backLoginFaild(err);
    }

    private void backLoginSuccess(AuthResult result) {
        finish();
        SdkBridge.Inst().backLoginSuccess(result);
    }


    /**
     * Posts data as application/json asynchronously. The callback runs later on an OkHttp
     * background thread, never within this call.
     */
    private void httpPost(String url, String data, SdkBridge.HttpBack back) {

        Log.i(TAG, "httpPost:" + url);
        OkHttpClient okHttpClient = new OkHttpClient();

        MediaType JSON = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(JSON, data);

        Request request = new Request.Builder().url(url).post(body).build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                back.onFail(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only status 200 counts as success. Any other code, including other 2xx codes,
                // reports the HTTP reason phrase as the error.
                if (response.code() != 200) {
                    back.onFail(response.message());
                    return;
                } else {
                    String resStr = response.body().string();
                    back.onSuccess(resStr);
                }
            }
        });
    }


    protected void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    interface HttpBack {
        void onFail(String error);

        void onSuccess(String response);
    }
}
