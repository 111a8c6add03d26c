/*
 * Checks small helpers under Robolectric with the application context: free external storage, the
 * float ball's ScrollRunner and DensityUtil, ReflectUtil, UnionParams and StoreUtils. Each test
 * builds its own input (stat counts, a display density, nested classes or a Bundle) and asserts
 * the exact values returned, including the null and empty answers for missing input.
 */
package com.norvoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.bradarix.sdk.StoreUtils;
import com.bradarix.sdk.UnionParams;

import games.h365.sdk.floatballwidget.runner.ICarrier;
import games.h365.sdk.floatballwidget.runner.ScrollRunner;
import games.h365.sdk.floatballwidget.serviceagency.exception.AgencyException;
import games.h365.sdk.floatballwidget.serviceagency.utils.ReflectUtil;
import games.h365.sdk.floatballwidget.utils.DensityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void freeExternalStorageIsRead() {
        // Registers 100 total, 50 free and 25 available blocks; the helper reports available
        // blocks times the block size, not free blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 50, 25);
        assertEquals(25L * ShadowStatFs.BLOCK_SIZE, SNKJavaUtils.GetExternalStorageAvailableSize());
    }

    @Test
    public void scrollRunnerMovesTheCarrierFrameByFrameThenIsDone() {
        List<String> moves = new ArrayList<>();
        // Holds the one runnable the runner has posted; null means nothing is pending.
        Runnable[] pending = new Runnable[1];
        ScrollRunner runner = new ScrollRunner(new ICarrier() {
            public Context getContext() {
                return ctx;
            }

            public void post(Runnable r) {
                pending[0] = r;
            }

            public void removeCallbacks(Runnable r) {
                // The loop below ends only when the runner cancels its frame this way.
                pending[0] = null;
            }

            public void onMove(int lastX, int lastY, int curX, int curY) {
                moves.add(lastX + "," + lastY + ">" + curX + "," + curY);
            }

            public void onDone() {
                moves.add("done");
            }
        });
        // Starts at (10,0) and covers (100,50): five frames of (20,10) each end at (110,50), then
        // onDone follows.
        runner.start(10, 0, 100, 50);
        while (pending[0] != null) {
            // The main looper clock moves 50 ms before each frame runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pending[0].run();
        }
        assertEquals("[10,0>30,10, 30,10>50,20, 50,20>70,30, 70,30>90,40, 90,40>110,50, done]", moves.toString());
    }

    @Test
    public void densityConversionsUseTheSnappedScale() {
        // The expected pixels imply a snapped scale. For 10 dp, 0.75 gives 10 px (scale 1), 1.2
        // gives 15 (1.5), 2.625 gives 30 (3) and 3.5 gives 35 (3.5).
        float[] densities = {0.75f, 1.2f, 2.625f, 3.5f};
        int[] px = {10, 15, 30, 35};
        for (int i = 0; i < densities.length; i++) {
            // Only scaledDensity changes, yet dip2px follows it as well.
            ctx.getResources().getDisplayMetrics().scaledDensity = densities[i];
            assertEquals(px[i], DensityUtil.dip2px(ctx, 10));
            assertEquals(px[i], DensityUtil.sp2px(ctx, 10));
            // The reverse conversions return 10 each time, so they use the same snapped scale.
            assertEquals(10, DensityUtil.px2dip(ctx, px[i]));
            assertEquals(10, DensityUtil.px2sp(ctx, px[i]));
        }
    }

    /**
     * Base's private name and greet let the test check lookups that reach a superclass's private
     * methods.
     */
    static class Base {
        private String name() {
            return "base";
        }

        private String greet(String who) {
            return "hi " + who;
        }
    }

    /**
     * A private constructor and a private name that shadows Base's.
     */
    static class Child extends Base {
        private Child() {
        }

        private String name() {
            return "child";
        }
    }

    abstract static class Abstract {
    }

    static class Throwing {
        Throwing() {
            throw new IllegalStateException();
        }
    }

    @Test
    public void reflectUtilBuildsInstancesAndCallsMethods() {
        Child child = ReflectUtil.newInstance(Child.class);
        // name resolves to Child's own method, and greet to Base's private one.
        assertEquals("child", ReflectUtil.invokeMethod(child, "name", new Object[0], new Class[0]));
        assertEquals("hi you", ReflectUtil.invokeMethod(child, "greet", new Object[]{"you"}, new Class[]{String.class}));
        // A missing method and a null target both give null rather than throwing.
        assertNull(ReflectUtil.invokeMethod(child, "missing", new Object[0], new Class[0]));
        assertNull(ReflectUtil.invokeMethod(null, "name", new Object[0], new Class[0]));
        // Abstract classes and array types also give null.
        assertNull(ReflectUtil.newInstance(Abstract.class));
        assertNull(ReflectUtil.newInstance(String[].class));
        try {
            // Unlike the null cases, an exception thrown by the constructor itself becomes an
            // AgencyException.
            ReflectUtil.newInstance(Throwing.class);
            fail();
        } catch (AgencyException e) {
            assertEquals("Do not do strange operation in the constructor.", e.getMessage());
        }
    }

    @Test
    public void unionParamsDecodePrefixedBase64Values() {
        Bundle b = new Bundle();
        // Keys carry the hhgu. prefix and string values are Base64; the getters take the name
        // without the prefix.
        b.putString("hhgu.name", "aMOpbGxv");
        b.putString("hhgu.obj", "eyJhIjoxfQ==");
        b.putString("hhgu.arr", "WzEsMl0=");
        // getJsonObj answers null for this entry rather than throwing.
        b.putString("hhgu.bad", "ew==");
        // Ints and booleans are stored as such and read without decoding.
        b.putInt("hhgu.n", 7);
        b.putBoolean("hhgu.on", true);
        // An unprefixed key is read only through getRaw, unchanged, and contains ignores it.
        b.putString("raw", "plain");
        UnionParams p = new UnionParams(b);
        assertEquals("héllo", p.getString("name"));
        assertEquals(1, p.getJsonObj("obj").optInt("a"));
        assertEquals(2, p.getJsonArray("arr").length());
        assertNull(p.getJsonObj("bad"));
        assertNull(p.getJsonArray("missing"));
        assertEquals(7, p.getInt("n"));
        assertTrue(p.getBoolean("on"));
        assertEquals("plain", p.getRaw("raw"));
        assertTrue(p.contains("n") && !p.contains("raw"));
    }

    @Test
    public void storeUtilsKeepsValuesInOneFile() {
        ReflectionHelpers.setStaticField(StoreUtils.class, "_sp", null);
        StoreUtils.putInt(ctx, "i", 3);
        StoreUtils.putBoolean(ctx, "b", true);
        StoreUtils.putString(ctx, "s", "v");
        StoreUtils.putlong(ctx, "l", 9L);
        StoreUtils.putFloat(ctx, "f", 1.5f);
        // Every value goes to the preferences file com.norvoto.unionhhgu_preferences.
        assertEquals(3, ctx.getSharedPreferences("com.norvoto.unionhhgu_preferences", 0).getInt("i", 0));
        assertTrue(StoreUtils.getBoolean(ctx, "b", false));
        assertEquals("v", StoreUtils.getString(ctx, "s"));
        // A missing string comes back as an empty string, not null.
        assertEquals("", StoreUtils.getString(ctx, "none"));
        assertEquals(Long.valueOf(9), StoreUtils.getLong(ctx, "l", 0));
        // getFloat accepts a null default and returns 0 for a missing key.
        assertEquals(1.5f, StoreUtils.getFloat(ctx, "f", null), 0);
        assertEquals(0f, StoreUtils.getFloat(ctx, "none", null), 0);
    }
}
