/*
 * Tests the SDK's order path against the in-process PlatformAPI and a bare Robolectric activity.
 * It covers placing an order and then checking it, the rules of PurchaseResponseParser, the fields
 * PaymentProvider merges into an order, and the query parameters of the payment page it opens.
 * JUnit builds a new instance per test, so results and the activity start empty each time. results
 * collects every callback value in arrival order, and the assertions read it by index.
 */
package games.h365.sdk.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;

import games.h365.sdk.HttpResult;
import games.h365.sdk.PlatformConfig;
import games.h365.sdk.PurchaseVerificationCallback;
import games.h365.sdk.dataanalyst.DataAnalystManager;
import games.h365.sdk.payment.PaymentProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The config supplies the values expected back: "M" as merchantId, "S" as serviceId and "ch"
     * as utm_source. The analytics app id "app" comes back as appsflyerConfig.appId.
     */
    private final PaymentProvider provider = new PaymentProvider(new DataAnalystManager("app"),
            new PlatformConfig("M", "S", "ch", true));
    private final List<Object> results = new ArrayList<>();
    /**
     * Both outcomes go into results: a Boolean on success, the reason string on failure.
     */
    private final PurchaseVerificationCallback check = new PurchaseVerificationCallback() {
        public void onSuccess(boolean purchased) {
            results.add(purchased);
        }

        public void onFailure(String reason) {
            results.add(reason);
        }
    };

    @Test
    public void purchaseCheckAnswersTheOrdersPurchasedFlag() {
        // Index 0 of results holds the HttpResult from this pay call, so the two check answers sit
        // at 1 and 2.
        provider.pay("o1", activity, "u1", "{}", results::add);
        // PlatformAPI.queryOrder answers code 200 with data false for an order it holds for that
        // user, so this check succeeds with false. An unknown order gets the 404 message "order
        // not found" as the failure reason.
        new PurchaseProvider().checkPurchase("u1", "o1", 1, "app", "gem", check);
        new PurchaseProvider().checkPurchase("u1", "o-unknown", 1, "app", "gem", check);
        assertEquals(Arrays.asList(false, "order not found"), results.subList(1, 3));
    }

    @Test
    public void purchaseResponseParserRules() {
        // Each bad input must throw a RuntimeException. fail throws AssertionError, which is an
        // Error, so the catch does not swallow it, and a parse that returns stops the test.
        for (String bad : new String[]{null, " ", "[1]", "{}", "{\"code\":200,\"data\":\"yes\"}", "{"}) {
            try {
                PurchaseResponseParser.parse(bad);
                fail(bad);
            } catch (RuntimeException expected) {
                results.add(expected.getMessage());
            }
        }
        // null and blank input give the empty-response message. A JSON array gives the invalid
        // one, an object without code the missing-code one, and non-boolean data the missing-data
        // one.
        assertEquals(Arrays.asList("Purchase verification returned an empty response",
                "Purchase verification returned an empty response",
                "Purchase verification returned an invalid response",
                "Purchase verification response is missing code",
                "Purchase verification response is missing boolean data"), results.subList(0, 5));
        // A non-200 code gives purchased false even with data true, and a missing message comes
        // back as "".
        PurchaseResponse error = PurchaseResponseParser.parse("{\"code\":500,\"data\":true}");
        assertFalse(error.purchased);
        assertEquals("", error.message);
        PurchaseResponse paid = PurchaseResponseParser.parse("{\"code\":200,\"data\":true,\"message\":\"ok\"}");
        assertTrue(paid.purchased);
        assertEquals("ok", paid.message);
    }

    @Test
    public void paymentMergesConfigChannelDeviceAndDeepLinkFields() throws Exception {
        // The game's merchantId "old" is overwritten by the config's "M", while amount 5, which
        // the provider does not set, passes through.
        provider.pay("o2", activity, "u1", "{\"merchantId\":\"old\",\"amount\":5}", results::add);
        HttpResult created = (HttpResult) results.get(0);
        // PlatformAPI.createPayment echoes the submitted order under data.order of its answer,
        // which is where these fields are read from.
        JSONObject order = new JSONObject(created.data).getJSONObject("data").getJSONObject("order");
        assertEquals("M", order.get("merchantId"));
        assertEquals("S", order.get("serviceId"));
        assertEquals("ch", order.get("utm_source"));
        assertEquals("iap", order.get("utm_medium"));
        assertEquals("com.norvoto.union://payment", order.get("applicationUrl"));
        assertEquals("app", order.getJSONObject("appsflyerConfig").get("appId"));
        // The device fields must equal Build.BRAND and Build.MODEL as Robolectric reports them.
        assertEquals(Build.BRAND, order.get("deviceBrand"));
        assertEquals(Build.MODEL, order.get("deviceModel"));
        assertEquals("true", order.get("hideLogo"));
        assertEquals("1.0.0", order.get("sdkVersion"));
        assertEquals(5, order.get("amount"));

        // Input that is not JSON is answered through the callback, with exception set and data
        // null, rather than thrown; it lands at index 1.
        provider.pay("o3", activity, "u1", "not json", results::add);
        HttpResult refused = (HttpResult) results.get(1);
        assertTrue(refused.exception != null && refused.data == null);
    }

    @Test
    public void paymentPageUrlCarriesTheParameters() {
        // The empty uuid "" adds no uuid parameter. The merchantId already in the URL is kept, and
        // the config's value is appended after it.
        provider.openPaymentURL(activity, "https://pay/x?merchantId=keep", "t", "", "ret", "zh");
        // The page address is read from the intent the activity was asked to start.
        Uri page = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals(Arrays.asList("keep", "M"), page.getQueryParameters("merchantId"));
        assertEquals("S", page.getQueryParameter("serviceId"));
        assertEquals("ch", page.getQueryParameter("utm_source"));
        assertEquals("iap", page.getQueryParameter("utm_medium"));
        assertEquals(Build.BRAND, page.getQueryParameter("brand"));
        assertEquals(Build.MODEL, page.getQueryParameter("model"));
        assertEquals("Android", page.getQueryParameter("os"));
        assertEquals("zh", page.getQueryParameter("language"));
        assertEquals("1.0.0", page.getQueryParameter("sdkVersion"));
        assertNull(page.getQueryParameter("uuid"));
        // A non-empty uuid is added as the uuid parameter.
        provider.openPaymentURL(activity, "https://pay/x", "t", "u9", "ret", "zh");
        assertEquals("u9", shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("uuid"));
    }
}
