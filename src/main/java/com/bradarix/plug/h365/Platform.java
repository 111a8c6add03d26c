/*
 * Connects the union SDK's IPlatform calls to the H365 SDK and to TapDB analytics. Login runs the
 * SDK login, then validates the token with the server, and restarts the SDK login whenever
 * validation fails; the validated uuid is reported as openId. Pay builds a payment item from
 * PayInfo, sends it with the token saved at login, and opens the transaction page that comes back.
 * onPay and uploadRole feed TapDB and the H365 analytics manager. The login activity, the login
 * callback and the token stay in fields between calls, so the SDK login must succeed before pay
 * has a token to send.
 */
package com.bradarix.plug.h365;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.bradarix.sdk.IPlatform;
import com.bradarix.sdk.LoginInfo;
import com.bradarix.sdk.PayInfo;
import com.bradarix.sdk.RoleInfo;
import com.tds.tapdb.sdk.TapDB;

import games.h365.sdk.H365SDK;
import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;
import games.h365.sdk.LoginCallback;
import games.h365.sdk.LogoutCallback;
import games.h365.sdk.payment.PaymentData;
import games.h365.sdk.payment.PaymentItem;

import org.json.JSONException;
import org.json.JSONObject;

public class Platform implements IPlatform {

    private static final String TAG = "union.h365.Platform";

    private H365SDK sdk;
    private String callbackUrl;

    private Activity loginCtx;
    private LoginInfo loginInfo;
    /**
     * Token from the most recent SDK login success, saved before server validation. Pay sends it
     * with every order, so it is null until a login has reached onSuccess.
     */
    private String sdkToken;
    private String sdkOpenId;

    /**
     * callbackUrl is the base of the notify URL that pay builds for each order.
     */
    public Platform(H365SDK sdk,String callbackUrl) {
        this.sdk = sdk;
        this.callbackUrl = callbackUrl;
    }


    /**
     * The activity and callback are kept because the async callbacks and every login retry use
     * them later. A second login call replaces both.
     */
    @Override
    public void login(Activity activity, LoginInfo info) {
        loginCtx = activity;
        loginInfo = info;
        startLogin();
    }
    /**
     * SDK login failures are passed on to loginInfo.back.onFaild.
     */
    private void startLogin(){
        // Success continues in onLoginSuccess. This method is also the entry point for each retry
        // after a failed validation.
        sdk.login(new LoginCallback() {
            @Override
            public void onSuccess(String token, boolean createdUser) {
                onLoginSuccess(token);
            }

            @Override
            public void onFailure(String reason) {
                Log.i(TAG, "login onFailure:" + reason);
                loginInfo.back.onFaild(reason);
            }
        });
    }

    /**
     * The token is stored before validation runs, so pay can already use a token that the server
     * has not yet accepted.
     */
    private void onLoginSuccess(String token){
        Log.i(TAG,"TapDB id:"+ TapDB.getDeviceId(loginCtx));
        Log.i(TAG,"TapDB id:"+ this.loginCtx);
        Log.i(TAG, "login onSuccess");
        sdkToken = token;
        sdk.validate(token, new HttpCallback() {
            @Override
            public void onCallback(HttpResult res) {
                // Only exactly 200 counts as success here. Pay accepts the whole 200 to 205 range.
                if(res.statusCode != 200){
                    onValidateFaild();
                    return;
                }
                onValidate(res.data);
            }
        });
    }
    /**
     * Expects a body like {"code":0,"data":{"uuid":"..."}}. Any other code, a missing key or
     * malformed JSON goes to onValidateFaild.
     */
    private void onValidate(String data){
        Log.i(TAG,"onValidate:" + data);
        try {
            JSONObject obj =   new JSONObject(data);
            int code = obj.getInt("code");
            if(code != 0){
                onValidateFaild();
                return;
            }
            JSONObject dataObj =  obj.getJSONObject("data");
            String openId = dataObj.getString("uuid");
            onValidateSuc(openId);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            onValidateFaild();
        }
    }
    /**
     * Restarts the SDK login on the login activity's UI thread. There is no retry limit, so this
     * repeats until validation passes or the SDK login itself reports failure.
     */
    private void onValidateFaild(){
        Log.i(TAG,"onValidateFaild");
        loginCtx.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startLogin();
            }
        });

    }
    /**
     * The uuid becomes openId, and token is sent empty rather than the SDK token.
     */
    private void onValidateSuc(String openId){
        Log.i(TAG,"onValidateSuc:" + openId);
        LoginInfo.LoginResult res = new LoginInfo.LoginResult();
        sdkOpenId = openId;
        res.openId = openId;
        res.token = "";
        loginInfo.back.onSuccess(res);
    }

    /**
     * The TapDB user is cleared only when the SDK logout succeeds. A failure is only logged.
     */
    @Override
    public void logout(Activity activity) {
        sdk.logout(new LogoutCallback() {
            @Override
            public void onSuccess() {
                TapDB.clearUser();
                Log.i(TAG, "logout onSuccess");
            }

            @Override
            public void onFailure(String reason) {
                Log.i(TAG, "logout onFailure:" + reason);
            }
        });
    }
    /**
     * Worked price: money 123456 gives 123456/10000.0 = 12.3456, times 14 = 172.8384, floor 172,
     * divided by 100 = 1.72; money 10000 gives 0.14. For the notify URL, extend "a b" becomes
     * callbackUrl + "?extend=a%20b".
     */
    @Override
    public void pay(final Activity ctx, final PayInfo info) {
        // converts the order amount into the price sent to the SDK, rounded down to two decimals
        double money = Math.floor(info.money / 10000.0 * 14.0) / 100.0;
        // extend is URL-encoded as a query value.
        String surl = this.callbackUrl +
                "?extend=" + Uri.encode(info.extend);
        Log.i(TAG,"pay callback:" + money);
        // The quantity is fixed at 1.
        PaymentItem it = new PaymentItem(info.productId,info.productName,money,1,null,info.productDesc);
        PaymentData data = new PaymentData(info.orderId,surl,"",it);
        sdk.pay(data, sdkToken, new HttpCallback() {
            @Override
            public void onCallback(HttpResult res) {
                Log.i(TAG,"pay callback:" + res.statusCode + " " + res.data);
                // Accepts status 200 through 205 inclusive. onFaild is called straight from the
                // HTTP callback, while the success path moves to the UI thread before parsing.
                if(res.statusCode < 200 || res.statusCode > 205){
                    info.back.onFaild("statusCode error");
                    return;
                }
                ctx.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPayRes(res.data,info);
                    }
                });
            }
        });
    }
    /**
     * Expects {"code":1,"data":{"paymentStatus":0,"paymentId":...,"transactionUrl":...}}.
     * onSuccess is reported right after the payment page is opened, and any parse error reports
     * "parse data faild".
     */
    private void onPayRes(String data,PayInfo info){
        try {
            JSONObject res =  new JSONObject(data);
            int code = res.getInt("code");
            if(code != 1){
                info.back.onFaild("res.code != 1");
                return;
            }
            int paymentStatus =   res.getJSONObject("data").getInt("paymentStatus");
            if(paymentStatus != 0){
                info.back.onFaild("data.paymentStatus != 0");
                return;
            }
            String paymentId = res.getJSONObject("data").getString("paymentId");
            String transactionUrl = res.getJSONObject("data").getString("transactionUrl");
            sdk.openPaymentURL(transactionUrl, paymentId);
            info.back.onSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,"onPayResError:" + e.getMessage());
            info.back.onFaild("parse data faild");
        }
    }
    /**
     * Reports the raw info.money to TapDB, not the converted price sent in pay, with currency
     * "USD" and the label "h365".
     */
    @Override
    public void onPay(Activity activity, PayInfo info) {
        TapDB.onCharge(info.orderId,info.productName,info.money,"USD","h365");
    }
    @Override
    public void uploadRole(Activity activity, int type, RoleInfo info) {
        // On enter, any previous TapDB user is cleared before the role id is set as the new user.
        if(type == RoleInfo.UPLOAD_ENTER){
            Log.i(TAG,"TapDB setUser:" + info.roleId);
            TapDB.clearUser();
            TapDB.setUser(info.roleId);
            sdk.getDataAnalystManager().loginEvent();
        }
        if(type == RoleInfo.UPLOAD_CREATE) {
            sdk.getDataAnalystManager().completedRegistrationEvent();
        }
        if(type == RoleInfo.UPLOAD_LEVEUP) {
            // roleLevel is a long and is cast to int here.
            sdk.getDataAnalystManager().levelAchievedEvent((int)info.roleLevel,1);
        }
        // Every upload type, including unlisted ones, ends by sending these user properties to
        // TapDB.
        JSONObject h365Obj = new JSONObject();
        try {
            h365Obj.put("level",info.roleLevel);
            h365Obj.put("user_name",info.roleName);
            h365Obj.put("first_server",info.serverId);
            h365Obj.put("power",info.rolePower);
            h365Obj.put("diamond",info.roleDiamond);
            h365Obj.put("vipLevel",info.vipLevel);
            h365Obj.put("gold",info.roleGold);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TapDB.userUpdate(h365Obj);
    }

    @Override
    public void openUserCenter(Activity activity) {
    }

    @Override
    public void openService(Activity activity) {
    }

    @Override
    public boolean canUserCenter() {
        return false;
    }

    @Override
    public boolean canOpenService() {
        return false;
    }
}
