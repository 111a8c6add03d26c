/*
 * Drives Platform against an h365 SDK whose network answers come from a queue. Every login, price
 * and opened page is recorded in one list, so each test can assert the whole sequence. The login
 * test shows that each rejected validation (by status, by code or by an unparseable body) starts a
 * fresh login until a real validation succeeds, and that a refused login fails at once. The pay
 * test runs five payments, one per queued answer, to show which status codes and body fields
 * decide failure and what a success opens.
 */
package com.bradarix.plug.h365;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.bradarix.sdk.LoginInfo;
import com.bradarix.sdk.PayInfo;

import games.h365.sdk.H365SDK;
import games.h365.sdk.HttpCallback;
import games.h365.sdk.HttpResult;
import games.h365.sdk.LoginCallback;
import games.h365.sdk.payment.PaymentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Queued answers for validate and pay, consumed first in, first out; validate falls back to
     * the real call once the queue is empty.
     */
    private final Deque<HttpResult> answers = new ArrayDeque<>();
    /**
     * Trace of calls and outcomes, compared as a whole through toString, so order matters.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * When set, the fake login fails with "cancelled" without calling the real SDK.
     */
    private boolean refuseLogin;

    /** The h365 SDK answering validate and pay from the queue while it lasts. */
    private final H365SDK sdk = new H365SDK(activity, "M", "S", "test") {
        @Override
        public void login(LoginCallback callback) {
            // Recorded before deciding, so refused and real logins both appear.
            seen.add("login");
            if (refuseLogin) {
                callback.onFailure("cancelled");
            } else {
                super.login(callback);
            }
        }

        @Override
        public void validate(String token, HttpCallback callback) {
            if (answers.isEmpty()) {
                super.validate(token, callback);
            } else {
                // poll hands over the oldest answer, so the 500, code 3 and bad-body answers
                // arrive in that order.
                callback.onCallback(answers.poll());
            }
        }

        @Override
        public void pay(PaymentData data, String token, HttpCallback callback) {
            seen.add("price " + data.getItem().getUnitPrice());
            // Each pay call in these tests has a matching queued answer.
            callback.onCallback(answers.poll());
        }

        @Override
        public void openPaymentURL(String url, String paymentId) {
            // Records the page and payment id instead of opening anything.
            seen.add("open " + url + " " + paymentId);
        }
    };
    /**
     * Platform is built around the overridden sdk, so every network step above is under the test's
     * control.
     */
    private final Platform platform = new Platform(sdk, "http://cb");

    /**
     * Builds an answer with a status and body; exception stays null, as when the server replied.
     */
    private static HttpResult result(int status, String data) {
        HttpResult r = new HttpResult();
        r.statusCode = status;
        r.data = data;
        return r;
    }

    @Test
    public void failedValidationsStartTheLoginAgainAndARefusedLoginFails() {
        // Three rejections in a row: a 500 status, a code that isn't accepted, and a body that
        // isn't JSON.
        answers.add(result(500, ""));
        answers.add(result(200, "{\"code\":3}"));
        answers.add(result(200, "not json"));
        LoginInfo info = new LoginInfo();
        info.back = new LoginInfo.LoginBack() {
            public void onSuccess(LoginInfo.LoginResult res) {
                seen.add("openId " + res.openId + " token '" + res.token + "'");
            }

            public void onFaild(String msg) {
                seen.add("faild " + msg);
            }

            public void onLogout() {
            }
        };
        // Ends after four logins: three rejected validations, then the empty queue lets the real
        // validate accept.
        platform.login(activity, info);
        // The expected openId is the uuid the SDK keeps in its h365sdk preferences, and the token
        // is empty.
        String uuid = activity.getSharedPreferences("h365sdk", 0).getString("uuid", null);
        assertEquals("[login, login, login, login, openId " + uuid + " token '']", seen.toString());
        seen.clear();
        // A refused login passes its reason straight to LoginBack.onFaild, with no validation.
        refuseLogin = true;
        platform.login(activity, info);
        assertEquals("[login, faild cancelled]", seen.toString());
    }

    @Test
    public void payConvertsThePriceAndChecksStatusAndBody() {
        // One answer per pay call, in order. Status 206 is refused, code 0 is refused,
        // paymentStatus 2 is refused and an unparseable body is refused. Status 205 with code 1
        // and paymentStatus 0 succeeds.
        answers.add(result(206, "{}"));
        answers.add(result(200, "{\"code\":0}"));
        answers.add(result(200, "{\"code\":1,\"data\":{\"paymentStatus\":2}}"));
        answers.add(result(200, "oops"));
        answers.add(result(205, "{\"code\":1,\"data\":{\"paymentStatus\":0,\"paymentId\":\"p1\",\"transactionUrl\":\"u\"}}"));
        PayInfo info = new PayInfo();
        // A money value of 12345 becomes a unit price of 0.17 in every PaymentData, as the price
        // entries show.
        info.money = 12345;
        info.back = new PayInfo.Back() {
            public void onSuccess() {
                seen.add("success");
            }

            public void onFaild(String msg) {
                seen.add(msg);
            }
        };
        for (int i = 0; i < 5; i++) {
            platform.pay(activity, info);
        }
        // Only the success opens transactionUrl u with paymentId p1, and it does so before
        // onSuccess. Each failure text is exactly what onFaild receives.
        assertEquals("[price 0.17, statusCode error, price 0.17, res.code != 1, price 0.17, data.paymentStatus != 0, "
                + "price 0.17, parse data faild, price 0.17, open u p1, success]", seen.toString());
    }
}
