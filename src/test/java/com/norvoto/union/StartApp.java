/*
 * Plays a full session as the hosts. It starts the test GameServer and the downloader service,
 * launches the launcher activity, and keeps pumping until an SdkActivity is current. On each step,
 * follow answers permission requests, builds each activity the app starts and prints new toasts.
 * playAsUnity then drives SdkBridge in game order (init, sign-in, role uploads, a payment,
 * CheckStartVVP4 and exit), waiting on callbacks through await. current, shownToasts and answers
 * are the state shared by the pump steps, the text watchers and the callbacks.
 */
package com.norvoto.union;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.bradarix.sdk.LaunchActivity;
import com.jallarix.snk.SdkActivity;
import com.jallarix.snk.SdkBridge;
import com.jallarix.snk.SdkCallback;
import com.jallarix.snk.libgame.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.GameServer;

/**
 * The start example (README: mvn -B test -Dtest=StartApp). It does the hosts' part only: Android's
 * (Robolectric: the launcher, the permission answer, the activities started) and the Unity game's
 * (the SdkBridge calls), and prints what a player would see.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * The activity last built by show; follow reads permission requests and started intents from
     * this one only.
     */
    private Activity current;
    /**
     * Number of toasts already printed, so follow prints only when the count grows.
     */
    private int shownToasts;
    /**
     * Callback texts received since the last await, which clears it.
     */
    private final List<String> answers = new ArrayList<>();

    @Test
    public void start() throws Exception {
        // Serves files from stubs/cdn on Hosts.PORT; the finally block stops it even when a step
        // throws.
        GameServer server = new GameServer(Hosts.PORT, new File("stubs/cdn"));
        try {
            System.out.println("[android] application " + RuntimeEnvironment.getApplication().getClass().getName());
            Hosts.hostApp();
            show(Robolectric.buildActivity(LaunchActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get());
            // follow runs between looper slices, so each activity in the launcher chain is built
            // in turn until one is an SdkActivity.
            Hosts.pump(() -> current instanceof SdkActivity, this::follow);
            playAsUnity();
        } finally {
            server.stop();
        }
    }

    private void playAsUnity() {
        SdkBridge bridge = new SdkBridge();
        bridge.InitSDK(callback("InitSDK"), callback("logout"));
        // await(1) returns after the first callback answer of any kind.
        await(1);
        System.out.println("[unity] GetChannel " + bridge.GetChannel() + ", getChannelSortId " + bridge.getChannelSortId());
        bridge.LogIn(callback("LogIn"));
        await(1);
        // The three role uploads take no callback and are not waited on.
        bridge.UploadRoleInfo("{\"uploadType\":\"createRole\",\"serverId\":\"1\",\"roleId\":\"r1\",\"roleName\":\"Hero\",\"level\":1,\"vipLevel\":0,\"power\":100}");
        bridge.UploadRoleInfo("{\"uploadType\":\"enterServer\",\"serverId\":\"1\",\"roleId\":\"r1\",\"roleName\":\"Hero\",\"level\":1,\"vipLevel\":0,\"power\":100}");
        bridge.UploadRoleInfo("{\"uploadType\":\"levelUp\",\"serverId\":\"1\",\"roleId\":\"r1\",\"roleName\":\"Hero\",\"level\":2,\"vipLevel\":0,\"power\":150}");
        bridge.Pay("{\"price\":6,\"productId\":\"gem60\",\"productName\":\"60 gems\",\"roleId\":\"r1\",\"roleLevel\":\"2\",\"roleName\":\"Hero\",\"serverId\":\"1\",\"serverName\":\"S1\",\"vipLevel\":\"0\",\"extraInfo\":\"x\"}",
                callback("Pay"));
        // Pay is waited on for two answers; any further answers that arrive before await returns
        // are cleared with them.
        await(2);
        // Prints the data URI of the next intent started from the current activity, which is the
        // payment page address.
        System.out.println("[android] payment page opened: " + shadowOf(current).getNextStartedActivity().getData());
        System.out.println("[unity] CheckStartVVP4 " + bridge.CheckStartVVP4("intro"));
        // The pump below waits for follow to show a different activity that is already finishing.
        // current is then set back to the game activity so the second check and ExitApp act on it.
        Activity game = current;
        Hosts.pump(() -> current != game && current.isFinishing(), this::follow);
        current = game;
        System.out.println("[unity] CheckStartVVP4 " + bridge.CheckStartVVP4("intro"));
        bridge.ExitApp(callback("ExitApp"));
        // No onStep is needed here: the wait is only for the game activity itself to finish.
        Hosts.pump(game::isFinishing, null);
        System.out.println("[android] " + game.getClass().getSimpleName() + " finishing: " + game.isFinishing());
    }

    /** One step of Android's part: the permission answer, the next activity, new texts and toasts. */
    private void follow() {
        // Robolectric keeps the last request until a newer one replaces it, so the same request is
        // seen on every step. The checkSelfPermission test below keeps it from being answered
        // twice. Only the first permission of a request is handled.
        String permission = shadowOf(current).getLastRequestedPermission() == null ? null
                : shadowOf(current).getLastRequestedPermission().requestedPermissions[0];
        if (permission != null && current.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            System.out.println("[player] grants " + permission);
            shadowOf(current).grantPermissions(permission);
            // The request code passed back is always 1, whatever code the app asked with.
            current.onRequestPermissionsResult(1, new String[]{permission},
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        Intent next = shadowOf(current).getNextStartedActivity();
        // Intents with no component, such as implicit views, are taken off the queue but not
        // built.
        if (next != null && next.getComponent() != null) {
            try {
                // setup() takes the new activity through create, start and resume before show
                // makes it current.
                show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Only the latest toast's text is printed, so two toasts shown within one step produce one
        // line.
        if (ShadowToast.shownToastCount() > shownToasts) {
            shownToasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void show(Activity activity) {
        current = activity;
        System.out.println("[android] started " + activity.getClass().getSimpleName());
        TextView text = activity.findViewById(R.id.processText);
        if (text != null) {
            System.out.println("[screen] " + text.getText());
            // The watcher prints each later change to processText as it happens.
            text.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    System.out.println("[screen] " + s);
                }
            });
        }
    }

    private void await(int count) {
        // Waits for at least count answers, then drops all of them, including any beyond count.
        Hosts.pump(() -> answers.size() >= count, this::follow);
        answers.clear();
    }

    /**
     * Each callback kind records the name, the kind and the value; for example,
     * callback("Pay").IntCallback(0) records "Pay IntCallback(0)".
     */
    private SdkCallback callback(String name) {
        return new SdkCallback() {
            public void BoolCallback(boolean arg) {
                answer(name + " BoolCallback(" + arg + ")");
            }

            public void IntCallback(int arg) {
                answer(name + " IntCallback(" + arg + ")");
            }

            public void StringCallback(String arg) {
                answer(name + " StringCallback(" + arg + ")");
            }
        };
    }

    private void answer(String text) {
        System.out.println("[unity] " + text);
        answers.add(text);
    }
}
