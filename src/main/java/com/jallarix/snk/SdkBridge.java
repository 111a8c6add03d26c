/*
 * Bridges the Unity game to the UnionSdk platform plugin for login, logout, payment, role
 * reporting and the user-center screens, and returns outcomes through SdkCallback. Login is a
 * chain. LogIn hops to the UI thread, and the plugin's login supplies an openid and token.
 * onSdkLogin posts them as JSON to the auth URL, and onLoginAuth parses the server reply. Then
 * backLoginSuccess or backLoginFaild answers the stored loginCB on the UI thread. The client IP
 * learned at login is reused by later Pay calls. InitSDK must run first, because the user-center
 * methods use the platform it caches; login, logout and pay fetch the platform afresh on each
 * call.
 */
package com.jallarix.snk;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.bradarix.sdk.IPlatform;
import com.bradarix.sdk.LoginInfo;
import com.bradarix.sdk.PayInfo;
import com.bradarix.sdk.RoleInfo;
import com.bradarix.sdk.UnionSdk;
import com.unity3d.player.UnityPlayer;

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

public class SdkBridge {
    public static String TAG = "union.SdkBridge";

	/**
	 * Returns the most recently constructed bridge, or null until the constructor has run once.
	 */
	public static SdkBridge Inst(){
		return _inst;
	}

	private static SdkBridge _inst;
	/**
	 * Overwritten from gm_user_info.client_ip during a successful login auth and copied into every
	 * PayInfo; keeps its initial text until then.
	 */
	public String clientIp = "unknow";
	private String channelSortId = "";

	protected Activity ctx;

	/**
	 * Registers itself as the shared instance and captures the activity Unity reports as current
	 * at this moment; all later UI-thread posts, toasts and plugin calls use that activity.
	 */
	public SdkBridge(){
	    _inst = this;
        ctx = UnityPlayer.currentActivity;
	}

	/**
	 * Replaced by startLogin on every login, so only the callback of the latest LogIn receives the
	 * result.
	 */
	public SdkCallback loginCB;
	public SdkCallback logoutCB;
	protected SdkCallback switchAccountBack;

	/**
	 * Stores the second argument in switchAccountBack, not logoutCB, and turns a missing
	 * channelSortId into an empty string. It caches the platform for the user-center methods and
	 * always reports true to initCB.
	 */
	public void InitSDK(SdkCallback initCB, SdkCallback logoutCB) {
		switchAccountBack = logoutCB;
		channelSortId =  UnionSdk.inst().getParams().getString("channelSortId");
		if(channelSortId == null){
			channelSortId = "";
		}
		platform = UnionSdk.inst().getPlatformOne();
		initCB.BoolCallback(true);
	}

	private IPlatform platform;

	/**
	 * Moves the plugin login onto the UI thread, so this may be called from any thread.
	 */
	public void LogIn(SdkCallback cb){
		ctx.runOnUiThread(new Runnable() {
			public void run() {
				startLogin(cb);
			}
		} );
	}

	private void startLogin(SdkCallback cb){
		loginCB = cb;
		// Fetched afresh here instead of using the cached platform; a null result fails the login
		// immediately.
		IPlatform plug = UnionSdk.inst().getPlatformOne();
		if(plug == null){
			backLoginFaild("unknow plug.platform");
			return;
		}

		LoginInfo info = new LoginInfo();
		info.back = new LoginInfo.LoginBack() {
			@Override
			public void onSuccess(LoginInfo.LoginResult result) {
				// Any exception while building or sending the auth request, such as a
				// JSONException, becomes a login failure instead of escaping into the plugin.
				try {
					onSdkLogin(result);
				}
				catch (Exception e) {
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
				// The plugin's logout notification reaches logoutCB through backLogout.
				backLogout();
			}
		};
		plug.login(ctx, info);
	}

	/**
	 * Sends openid, auth_token and channel_id as a JSON body to the authUrl of Version.Inst(). The
	 * reply arrives on an OkHttp background thread and goes to onLoginAuth; transport errors and
	 * non-200 replies become login failures.
	 */
	private void onSdkLogin(LoginInfo.LoginResult result) throws Exception{
		JSONObject obj = new JSONObject();
		obj.put("openid", result.openId);
		obj.put("auth_token", result.token);
		obj.put("channel_id",UnionSdk.inst().getChannelId());

		Version ver = Version.Inst();
		Log.i(TAG, "auth login:" + ver.authUrl);
		Log.i(TAG, "auth login:" + result.openId);

		httpPost(ver.authUrl, obj.toString(), new HttpBack() {
			@Override
			public void onFail(String msg) {
				backLoginFaild(msg);
			}

			@Override
			public void onSuccess(String content) {
				onLoginAuth(content);
			}
		});
	}

	/**
	 * Expects a reply shaped like
	 * {"success":true,"data":{"session_token","user_id","openid","gm_user_info":{"client_ip"}}}. A
	 * false success fails with the server message, and any missing key throws JSONException, which
	 * also fails the login.
	 */
	private void onLoginAuth(String result) {
		Log.i(TAG, "onLoginAuth");
		try {
			JSONObject retObj = new JSONObject(result);
			boolean success = retObj.getBoolean("success");
			String message = retObj.optString("message");

			if(success == false){
				backLoginFaild("onLoginAuth faild:" + message);
				return;
			}
			JSONObject data = retObj.getJSONObject("data");
			JSONObject user = data.getJSONObject("gm_user_info");
			// Stored before the remaining fields are read, so a reply missing session_token still
			// updates the client IP before failing.
			SdkBridge.Inst().clientIp = user.getString("client_ip");

			String sessionToken = data.getString("session_token");
			long user_id = data.getLong("user_id");
			String openId = data.getString("openid");

			// Only suc, userID, sdkUserID and token are filled here; backLoginSuccess serializes
			// the other fields as they stand.
			AuthResult authResult = new AuthResult();
			authResult.suc = true;
			authResult.userID = user_id;
			authResult.sdkUserID = openId;
			authResult.token = sessionToken;

			backLoginSuccess(authResult);
		} catch (JSONException e) {
			e.printStackTrace();
			backLoginFaild(e.getMessage());
		}
	}

	/**
	 * Does nothing without a plugin; otherwise the plugin logout runs on the UI thread and this
	 * method reports nothing back.
	 */
	public void LogOut() {
		IPlatform plug = UnionSdk.inst().getPlatformOne();
		if(plug == null){
			return;
		}
		ctx.runOnUiThread(new Runnable() {
			public void run() {
				plug.logout(ctx);
			}
		} );
	}

	/**
	 * Reports through IntCallback: 10 at once before the order is built and again on plugin
	 * success, and 1 on plugin failure or malformed arguments. A missing plugin is reported as
	 * text through StringCallback instead.
	 */
	public void Pay(String args, final SdkCallback cb) {
		final IPlatform plug = UnionSdk.inst().getPlatformOne();
		if(plug == null){
			cb.StringCallback("unknow union platform");
			return;
		}

		cb.IntCallback(10);

		Log.i(TAG, "Pay:" + args);

		try {
			// args must contain price, productId, productName, roleId, roleLevel, roleName,
			// serverId, serverName, vipLevel and extraInfo; any missing key jumps to the catch and
			// reports 1.
			JSONObject obj = new JSONObject(args);
			int price = obj.getInt("price");
			final PayInfo info = new PayInfo();
			info.productId = obj.getString("productId");
			info.productName = obj.getString("productName");
			info.productDesc = obj.getString("productName");

			info.roleId = obj.getString("roleId");
			info.roleLevel = obj.getString("roleLevel");
			info.roleName = obj.getString("roleName");
			info.serverId = obj.getString("serverId");
			info.serverName = obj.getString("serverName");
			info.roleVip = obj.getString("vipLevel");
			info.clientIp = clientIp;
			// Computed in int arithmetic: a price of 6 gives 60000, and prices above 214748
			// overflow.
			info.money = price*10000;
			// Joins with ";;": extraInfo "abc", role "r7" and server "s2" give "abc;;r7;;s2;;"
			// followed by the current epoch milliseconds.
			info.extend = obj.getString("extraInfo") + ";;" + info.roleId + ";;" + info.serverId + ";;" + System.currentTimeMillis();

			// Order ids are roleId-productId-millis, so two orders for the same role and product
			// differ only if they start in different milliseconds.
			info.orderId = info.roleId + "-" + info.productId + "-" + System.currentTimeMillis();
			info.apiUrl = Version.Inst().apiUrl;

			info.back = new PayInfo.Back() {
				@Override
				public void onSuccess() {
					cb.IntCallback(10);
				}

				@Override
				public void onFaild(String msg) {
					cb.IntCallback(1);
				}
			};
			// Only the plugin call moves to the UI thread; parsing above runs on the caller's
			// thread.
			ctx.runOnUiThread(new Runnable() {
				public void run() {
					plug.pay(ctx, info);
				}
			} );


		} catch (JSONException e) {
			e.printStackTrace();
			cb.IntCallback(1);
		}
	}

	/**
	 * Runs on the caller's thread. Malformed input is only printed, and nothing is reported to the
	 * caller.
	 */
	public void UploadRoleInfo(String msg) {
		Log.i(TAG, "UploadRoleInfo:" + msg);
		final IPlatform plug = UnionSdk.inst().getPlatformOne();
		if(plug == null){
			return;
		}
		try {
			JSONObject obj = new JSONObject(msg);
			RoleInfo info = new RoleInfo();

			//1: createRole, 2: enterServer, 3: other
			int uploadType = 0;
			String type = obj.getString("uploadType");
			// Exact string match. Any value other than enterServer or createRole maps to
			// UPLOAD_LEVEUP.
			if("enterServer".equals(type)){
				uploadType = RoleInfo.UPLOAD_ENTER;
			}
			else if("createRole".equals(type)){
				uploadType = RoleInfo.UPLOAD_CREATE;
			}
			else{
				uploadType = RoleInfo.UPLOAD_LEVEUP;
			}

			info.serverId = obj.getString("serverId");
			info.serverName = obj.getString("serverId");

			info.roleId = obj.getString("roleId");
			info.roleName = obj.getString("roleName");
			// level and vipLevel must parse as ints and power as a long, or JSONException ends the
			// upload.
			info.roleLevel = obj.getInt("level");
			info.vipLevel = obj.getInt("vipLevel");
			info.rolePower = obj.getLong("power");

			plug.uploadRole(ctx, uploadType, info);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Uses the platform cached by InitSDK, which is null until InitSDK has run.
	 */
	public boolean CanOpenUsrCenter(){
		return platform.canUserCenter();
	}

	public void OpenUsrCenter(){
		platform.openUserCenter(ctx);
	}

	public boolean CanShowAccountService()
	{
		boolean suc = platform.canOpenService();
		Log.i(TAG, "CanShowAccountService:" + suc);
		return suc;
	}

	public void ShowAccountService(String args){
		platform.openService(ctx);
	}

	public void SetLogoutCallback(final SdkCallback cb)
	{
		Log.i(TAG, "SetLogoutCallback");
		logoutCB = cb;
	}

	public int GetChannel(){
		return UnionSdk.inst().getChannelId();
	}
	public String getChannelSortId(){
		return channelSortId;
	}

	public String getImsi() {
		return "";
	}


	/**
	 * 获取imei
	 */
	public String getImei() {
		return "";
	}

	public boolean isEmulator() {
		return false;
	}

	/**
	 * 获取OAID
	 */
	public String getOAID() {
		return "";
	}


	public String getAndroidId(){
		return "";
	}

	public boolean CanShowPrivacySetting(){
		return false;
	}

	public void ShowPrivacySetting(SdkCallback callback){

	}

    public void ExitApp(final SdkCallback callback){
	    ctx.runOnUiThread(new Runnable() {
            public void run() {
                UnionSdk.inst().onExit(ctx);
            }
        });

    }

	public void ShowProtocol(SdkCallback callback){

	}

	public void OpenWebView(String data,SdkCallback callback){

	}

	public boolean SupportWebview(){
		return false;
	}

	public boolean CheckStartVVP4(String channelId){
		return VVP4.Inst().checkStart(ctx, channelId);
	}

	/**
	 * Posts to the UI thread because callers include OkHttp background callbacks and the toast
	 * needs the UI thread; the player sees the message and loginCB receives false.
	 */
	public void backLoginFaild(String msg){
	    ctx.runOnUiThread(new Runnable() {
            public void run() {
                showToast("登录失败:" + msg);
                Log.i(TAG, "lyserver 登录失败:" + msg);
                loginCB.BoolCallback(false);
            }
        });

	}

	/**
	 * Builds the JSON string for Unity. If a put throws, the object sent holds only the keys added
	 * before it.
	 */
	public void backLoginSuccess(AuthResult authResult){
		JSONObject obj = new JSONObject();
		try {
			obj.put("suc", authResult.suc);
			obj.put("userID", authResult.userID);
			obj.put("sdkUserID", authResult.sdkUserID);
			obj.put("sdkUsername", authResult.sdkUsername);
			obj.put("token", authResult.token);
			obj.put("extension", authResult.extension);
			obj.put("loginTime", authResult.loginTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}

        ctx.runOnUiThread(new Runnable() {
            public void run() {
                showToast("登录成功");
                Log.i(TAG, "lyserver 登录成功:" + authResult.userID);
                loginCB.StringCallback(obj.toString());
            }
        });

	}

	/**
	 * Always reports false to logoutCB, on the UI thread.
	 */
	public void backLogout(){
        ctx.runOnUiThread(()-> {
            logoutCB.BoolCallback(false);
        });
	}

	/**
	 * httpPost invokes these from OkHttp's background thread, so implementations post any UI work
	 * themselves.
	 */
	interface HttpBack{
		void onFail(String msg);
		void onSuccess(String content);
	}

	/**
	 * Queues an asynchronous JSON POST on a new OkHttpClient for each call and returns at once;
	 * the outcome arrives through back.
	 */
	private void httpPost(String url, String content, final HttpBack back){
	    Log.i(TAG, "httpPost:" + url);
		OkHttpClient httpClient = new OkHttpClient();
		MediaType mediaType = MediaType.parse("application/json");

		RequestBody body = RequestBody.create(mediaType, content);
		Request request = new Request.Builder()
				.url(url) //请求的url
				.post(body)
				.build();
		final Call call = httpClient.newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				back.onFail(e.getMessage());

			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Only status 200 counts as success; any other code, including other 2xx codes,
				// goes to onFail with the HTTP reason phrase.
				if (response.code() != 200) {
					back.onFail(response.message());
					return;
				}
				String content = response.body().string();
				back.onSuccess(content);
			}
		});
	}

	/**
	 * Must run on the UI thread; every caller here posts to it first.
	 */
	protected void showToast(String msg){
		Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
		toast.show();
	}
}
