/*
 * Runs the game-facing SdkBridge end to end against a local GameServer that serves stub files,
 * with the union SDK and h365 plug brought up by a real SdkActivity. Every bridge answer goes
 * through one SdkCallback, which appends B:, I: or S: followed by the value to answers, so each
 * test can compare the exact sequence. Asynchronous results are awaited with Hosts.pump until
 * answers fills or a screen finishes. Analytics and TapDB effects are checked through
 * Robolectric's captured log for their tags.
 */
package com.jallarix.snk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.bradarix.plug.h365.Platform;
import com.bradarix.sdk.UnionSdk;
import com.jallarix.snk.libgame.R;
import com.norvoto.union.Hosts;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Base of the local stub server; the Version URLs and expected values are built from it.
     */
    static final String CDN = "http://127.0.0.1:" + Hosts.PORT;
    /**
     * Role JSON with the upload type and level filled in by String.format.
     */
    static final String ROLE = "{\"uploadType\":\"%s\",\"serverId\":\"s1\",\"roleId\":\"r1\",\"roleName\":\"Hero\","
            + "\"level\":%d,\"vipLevel\":1,\"power\":900}";
    /**
     * An order priced 6 for product gem60 by role r1; the pay test expects its order id to start
     * with r1-gem60-.
     */
    static final String ORDER = "{\"price\":6,\"productId\":\"gem60\",\"productName\":\"60 gems\",\"roleId\":\"r1\","
            + "\"roleLevel\":\"2\",\"roleName\":\"Hero\",\"serverId\":\"s1\",\"serverName\":\"S1\",\"vipLevel\":\"0\","
            + "\"extraInfo\":\"x\"}";

    private GameServer server;
    private ActivityController<SdkActivity> gameController;
    private Activity game;
    private SdkBridge bridge;
    /**
     * Answers in arrival order, each prefixed with its callback type.
     */
    private final List<String> answers = new ArrayList<>();
    private final SdkCallback cb = new SdkCallback() {
        public void BoolCallback(boolean arg) {
            answers.add("B:" + arg);
        }

        public void IntCallback(int arg) {
            answers.add("I:" + arg);
        }

        public void StringCallback(String arg) {
            answers.add("S:" + arg);
        }
    };

    @Before
    public void setUp() throws Exception {
        Hosts.hostApp();
        server = new GameServer(Hosts.PORT, new File("stubs/cdn"));
        // Points auth and video downloads at the stub server; later tests swap authUrl to force
        // failures.
        Version.Inst().authUrl = CDN + "/auth";
        Version.Inst().vvp4Url = CDN + "/video";
        // Building SdkActivity brings up the union SDK and plug; the InitSDK call that follows
        // answers B:true.
        gameController = Robolectric.buildActivity(SdkActivity.class).setup();
        game = gameController.get();
        bridge = new SdkBridge();
        bridge.InitSDK(cb, cb);
    }

    @After
    public void tearDown() {
        // Stops the server, since each setUp starts a new one on the same fixed port.
        server.stop();
    }

    static List<String> logs(String tag) {
        // Messages logged under a tag, in order, taken from Robolectric's log capture.
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * Clears earlier answers, starts a login and waits for the first answer, which it removes and
     * returns: S: with the user JSON, or B:false.
     */
    private String login() throws Exception {
        answers.clear();
        bridge.LogIn(cb);
        Hosts.pump(() -> !answers.isEmpty(), null);
        return answers.remove(0);
    }

    @Test
    public void gameActivityForwardsItsLifecycleAndRegistersThePlatform() {
        // Re-attaching resets the plug and platform lists, so no platform exists until a new
        // activity creates one.
        UnionSdk.inst().attachBaseContext(game.getApplication());
        assertNull(UnionSdk.inst().getPlatformOne());
        // A full SdkActivity setup registers the h365 Platform again.
        ActivityController<SdkActivity> second = Robolectric.buildActivity(SdkActivity.class).setup();
        assertTrue(UnionSdk.inst().getPlatformOne() instanceof Platform);
        second.pause().stop().destroy();
        assertTrue(logs("union").contains("regPlatform:h365"));
        // An activity brought to the front finishes inside onCreate but still calls
        // super.onCreate.
        Intent toFront = new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        Activity front = Robolectric.buildActivity(SdkActivity.class, toFront).create().get();
        assertTrue(front.isFinishing());
        // Android throws SuperNotCalledException when onCreate leaves mCalled false
        assertTrue(ReflectionHelpers.getField(front, "mCalled"));
    }

    @Test
    public void initPicksThePlatformAndChannelComesFromTheParams() {
        // setUp's InitSDK has already answered once with B:true.
        assertEquals("[B:true]", answers.toString());
        // Channel 1001 and sort id 1 come from the manifest params.
        assertEquals(1001, bridge.GetChannel());
        assertEquals("1", bridge.getChannelSortId());
        // Without the channelSortId param, a fresh InitSDK yields an empty string rather than
        // null.
        Hosts.setParam("channelSortId", null);
        bridge.InitSDK(cb, cb);
        assertEquals("", bridge.getChannelSortId());
    }

    @Test
    public void loginSignsInThenAuthenticatesWithTheGameServer() throws Exception {
        // substring(2) drops the S: prefix before the user JSON is parsed.
        JSONObject user = new JSONObject(login().substring(2));
        String uuid = game.getSharedPreferences("h365sdk", 0).getString("uuid", null);
        assertTrue(user.getBoolean("suc"));
        assertEquals(10001, user.getLong("userID"));
        // sdkUserID is the uuid the h365 SDK keeps in its preferences.
        assertEquals(uuid, user.getString("sdkUserID"));
        assertFalse(user.getString("token").isEmpty());
        // The client IP reported back is the local server's address.
        assertEquals("127.0.0.1", bridge.clientIp);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());

        // A refused auth and an empty authUrl both answer B:false; the refusal also shows a
        // failure toast.
        Version.Inst().authUrl = CDN + "/refused";
        assertEquals("B:false", login());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败:"));
        Version.Inst().authUrl = "";
        assertEquals("B:false", login());
    }

    @Test
    public void loginWaitScreenLogsInAndHandsTheResultToTheBridge() {
        // The wait screen reports through the bridge's loginCB, so it is set here directly.
        bridge.loginCB = cb;
        answers.clear();
        Activity wait = Robolectric.buildActivity(LoginWaitActivity.class).setup().get();
        assertEquals("登录中...", ((TextView) wait.findViewById(R.id.processText)).getText().toString());
        Hosts.pump(() -> !answers.isEmpty(), null);
        // The screen finishes itself once the result arrives.
        assertTrue(wait.isFinishing());
        assertTrue(answers.get(0).contains("\"userID\":10001"));

        answers.clear();
        // With an empty authUrl the same screen still finishes and answers B:false.
        Version.Inst().authUrl = "";
        wait = Robolectric.buildActivity(LoginWaitActivity.class).setup().get();
        Hosts.pump(() -> !answers.isEmpty(), null);
        assertTrue(wait.isFinishing());
        assertEquals("[B:false]", answers.toString());
    }

    @Test
    public void logoutClearsTheTapdbUserAndPlatformLogoutReachesTheGame() throws Exception {
        login();
        bridge.SetLogoutCallback(cb);
        // LogOut goes through the platform, which logs its logout success, and clears the TapDB
        // user.
        bridge.LogOut();
        assertTrue(logs("union.h365.Platform").contains("logout onSuccess"));
        assertTrue(logs("TapDB").contains("clearUser:null"));
        // backLogout answers B:false asynchronously, hence the pump.
        bridge.backLogout();
        Hosts.pump(() -> !answers.isEmpty(), null);
        assertEquals("[B:false]", answers.toString());
    }

    @Test
    public void payCreatesThePaymentAndOpensItsPage() throws Exception {
        login();
        bridge.Pay(ORDER, cb);
        // Two I:10 answers come back before the payment page is started.
        assertEquals("[I:10, I:10]", answers.toString());
        // The payment page is started as an activity whose data URI carries merchantId, serviceId
        // and orderId.
        Uri page = shadowOf(game).getNextStartedActivity().getData();
        assertEquals("M1001", page.getQueryParameter("merchantId"));
        assertEquals("S2001", page.getQueryParameter("serviceId"));
        assertTrue(page.getQueryParameter("orderId").startsWith("r1-gem60-"));
        // The checkout event logs price 6 as 0.84.
        assertTrue(logs("DataAnalystManager").contains("initiatedCheckout:gem60 60 gems 0.84  x1"));
    }

    @Test
    public void payWithoutSignInOrPlatformFails() {
        answers.clear();
        bridge.Pay(ORDER, cb);
        // Without a login, the second answer is I:1 rather than I:10.
        assertEquals("[I:10, I:1]", answers.toString());
        answers.clear();
        // Re-attaching clears the platforms, so Pay finds none and answers with a string.
        UnionSdk.inst().attachBaseContext(game.getApplication());
        bridge.Pay(ORDER, cb);
        assertEquals("[S:unknow union platform]", answers.toString());
    }

    @Test
    public void roleUploadTypesMapToCreateEnterAndLevelUp() {
        bridge.UploadRoleInfo(String.format(ROLE, "createRole", 1));
        bridge.UploadRoleInfo(String.format(ROLE, "enterServer", 1));
        bridge.UploadRoleInfo(String.format(ROLE, "levelUp", 2));
        // createRole, enterServer and levelUp map to completedRegistration, login and
        // levelAchieved with the new level 2.
        assertEquals("[completedRegistration, login, levelAchieved:2 1]", logs("DataAnalystManager").toString());
        List<String> tapdb = logs("TapDB");
        assertTrue(tapdb.contains("setUser:r1"));
        // The last TapDB call is a userUpdate with level, name, first server, power and VIP level;
        // diamond and gold, absent from the role JSON, are sent as 0.
        assertTrue(tapdb.get(tapdb.size() - 1).startsWith("userUpdate user:r1 {\"level\":2,\"user_name\":\"Hero\","
                + "\"first_server\":\"s1\",\"power\":900,\"diamond\":0,\"vipLevel\":1,\"gold\":0}"));
    }

    @Test
    public void chargeIsReportedToTapdb() {
        com.bradarix.sdk.PayInfo info = new com.bradarix.sdk.PayInfo();
        info.orderId = "o1";
        info.productName = "60 gems";
        info.money = 60000;
        // No login happens in this test, so the charge is reported with user null; money 60000
        // passes through unchanged, with USD and payment h365.
        UnionSdk.inst().getPlatformOne().onPay(game, info);
        assertTrue(logs("TapDB").contains("onCharge user:null order:o1 product:60 gems amount:60000 USD payment:h365"));
    }

    @Test
    public void videoIsDownloadedByItsScreenThenPlayable() {
        // The first check fails and starts the download screen; that started intent is what builds
        // the screen below.
        assertFalse(bridge.CheckStartVVP4("intro"));
        Intent next = shadowOf(game).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(VVP4Activity.class, next).setup().get();
        // Waits until the screen finishes downloading, after which the same name is playable.
        Hosts.pump(screen::isFinishing, null);
        assertEquals("视频下载完成，请再次点击观看", ShadowToast.getTextOfLatestToast());
        assertTrue(bridge.CheckStartVVP4("intro"));

        // A name the server lacks makes the screen show its error text and stay open until the
        // close button is tapped.
        Activity failing = Robolectric.buildActivity(VVP4Activity.class,
                new Intent().putExtra("name", "missing")).setup().get();
        TextView text = failing.findViewById(R.id.processText);
        Hosts.pump(() -> text.getText().toString().equals("视频下载出错"), null);
        failing.findViewById(R.id.closeBtn).performClick();
        assertTrue(failing.isFinishing());
    }

    @Test
    public void videoDownloadRunsOnceAndRestartsAfterAnError() {
        VVP4.Inst().startDownload(game, "once");
        VVP4.VVP4Item item = VVP4.Inst().getItem("once");
        VVP4.Inst().startDownload(game, "once");
        assertSame(item, VVP4.Inst().getItem("once"));
        // Once the existing item's error flag is set, startDownload replaces it with a new item.
        item.error = true;
        VVP4.Inst().startDownload(game, "once");
        assertNotSame(item, VVP4.Inst().getItem("once"));
    }

    @Test
    public void exitAppExitsThePlugsAndFinishesTheGame() {
        // ExitApp runs each plug's exit and then finishes the game activity.
        bridge.ExitApp(cb);
        assertTrue(game.isFinishing());
    }

    @Test
    public void capabilityQueriesAnswerAsWritten() {
        assertFalse(bridge.CanOpenUsrCenter());
        assertFalse(bridge.CanShowAccountService());
        assertFalse(bridge.CanShowPrivacySetting());
        assertFalse(bridge.SupportWebview());
        assertFalse(bridge.isEmulator());
        // Each of the four device ids is an empty string, so their concatenation is empty.
        assertEquals("", bridge.getImei() + bridge.getImsi() + bridge.getOAID() + bridge.getAndroidId());
    }
}
