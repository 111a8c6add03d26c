/*
 * Checks the startup chain of Version, SubPack, PatchUpdate and StartupActivity against a local
 * GameServer. The server serves either the stub CDN folder or files written into a temporary
 * folder for each test. Every VersionBack report lands in steps as P: for progress, C: for
 * completion or E: for an error, and awaitEnd pumps until a C: or E: appears. setUp clears the
 * stored preferences so no earlier pack name or patch number skips work. The rule tests cover the
 * early exits that answer without any request, paths that try to leave their target folder, and
 * retrying a bad version file.
 */
package com.jallarix.snk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.bradarix.sdk.StoreUtils;
import com.norvoto.union.Hosts;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private static final String CDN = "http://127.0.0.1:" + Hosts.PORT;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GameServer server;
    private Activity activity;
    /**
     * Progress and outcome reports in arrival order.
     */
    private final List<String> steps = new ArrayList<>();
    private final VersionBack back = new VersionBack() {
        public void onProcess(String status) {
            steps.add("P:" + status);
        }

        public void onComplete(String status) {
            steps.add("C:" + status);
        }

        public void onError(String error) {
            steps.add("E:" + error);
        }
    };

    @Before
    public void setUp() {
        Hosts.hostApp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears the stored pack name and patch number so each test starts from an empty store.
        StoreUtils.getSharedPreferences(activity).edit().clear().commit();
    }

    @After
    public void tearDown() {
        // Only tests that called serve have a server to stop.
        if (server != null) {
            server.stop();
        }
    }

    private void serve(File folder) throws Exception {
        // Serves the folder at the fixed port, so request paths map to file paths under it.
        server = new GameServer(Hosts.PORT, folder);
    }

    private File write(String path, String text) throws Exception {
        // Paths are relative to the temporary folder, with parent folders created as needed.
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    private void awaitEnd() {
        // Returns once any completion or error is reported; progress steps alone don't end the
        // wait.
        Hosts.pump(() -> steps.stream().anyMatch(s -> s.startsWith("C:") || s.startsWith("E:")), null);
    }

    @Test
    public void versionFileIsFetchedAndEveryFieldParsed() throws Exception {
        serve(new File("stubs/cdn"));
        Version.Inst().start(activity, back);
        awaitEnd();
        // A good version file completes at once, with no progress step before it.
        assertEquals("C:获取版本信息成功", steps.get(0));
        Version v = Version.Inst();
        assertEquals(1, v.patch);
        assertEquals(CDN + "/patch", v.patchUrl);
        assertEquals(CDN + "/video", v.vvp4Url);
        assertEquals(CDN + "/auth", v.authUrl);
        assertEquals(CDN + "/api", v.apiUrl);
        assertEquals("subpack-1.zip", v.packName);
        assertEquals(CDN + "/pack/subpack-1.zip", v.packUrl);
        assertEquals(12, v.packUnzipCount);
        // Files are written under the app's external files folder.
        assertEquals(activity.getExternalFilesDir(null).getPath(), v.writePath);
    }

    @Test
    public void versionRules() throws Exception {
        Hosts.setParam("cdnUrl", null);
        Version.Inst().start(activity, back);
        // Without cdnUrl the error arrives synchronously, before any request.
        assertEquals("E:没有配置CDN URL", steps.remove(0));

        // search addresses in turn: the first is missing (404), the second names the CDN
        write("search.txt", CDN + "/cdn");
        write("cdn/version.json", "{bad");
        serve(tmp.getRoot());
        // The search addresses are stored as a JSON array param and tried in order.
        Hosts.setParam("cdnSearchUrls", "[\"" + CDN + "/none.txt\",\"" + CDN + "/search.txt\"]");
        Version.Inst().start(activity, back);
        Hosts.pump(() -> !steps.isEmpty(), null);
        // the bad version file is fetched again every second until it parses
        assertEquals("P:获取版本信息失败，正在重试...", steps.get(0));
        // Putting the stub version file in place lets the next retry succeed.
        write("cdn/version.json", new String(Files.readAllBytes(new File("stubs/cdn/version.json").toPath()), "UTF-8"));
        awaitEnd();
        assertEquals("C:获取版本信息成功", steps.get(steps.size() - 1));
        assertEquals("subpack-1.zip", Version.Inst().packName);
    }

    @Test
    public void subPackIsDownloadedAndUnzippedInBatches() throws Exception {
        serve(new File("stubs/cdn"));
        Version.Inst().start(activity, back);
        awaitEnd();
        steps.clear();
        // SubPack uses the packName and packUrl that Version has just read.
        SubPack.Inst().start(activity, back);
        awaitEnd();
        assertEquals("C:解压完成", steps.get(steps.size() - 1));
        // Progress counts run out of 12, for example 10/12, and end at 12/12.
        assertTrue(steps.contains("P:解压进度: 10/12"));
        assertTrue(steps.contains("P:解压进度: 12/12"));
        File dir = activity.getExternalFilesDir(null);
        assertTrue(new File(dir, "Data/Config/game.cfg").isFile());
        assertTrue(new File(dir, "Audio/click.txt").isFile());
        // The zip is deleted after unpacking, and its name is stored under snk.subPack so a later
        // start can skip it.
        assertFalse(new File(dir, "subpack-1.zip").exists());
        assertEquals("subpack-1.zip", StoreUtils.getString(activity, "snk.subPack"));
        assertEquals("1.0.2.0", new String(Files.readAllBytes(new File(dir, "appVersion.json").toPath())));
    }

    @Test
    public void subPackRules() throws Exception {
        Version ver = Version.Inst();
        // Points Version at a zip built here, with no version file read.
        ver.packName = "evil.zip";
        ver.packUrl = CDN + "/evil.zip";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(tmp.getRoot(), "evil.zip")))) {
            // An entry whose name climbs out of the target folder.
            zip.putNextEntry(new ZipEntry("../escaped.txt"));
            zip.write("x".getBytes());
        }
        serve(tmp.getRoot());
        SubPack.Inst().start(activity, back);
        awaitEnd();
        assertEquals("E:解压文件出错，请重启游戏后重试", steps.get(steps.size() - 1));
        // Unpacking fails with an error report, and nothing lands in the parent folder.
        assertFalse(new File(activity.getExternalFilesDir(null).getParentFile(), "escaped.txt").exists());

        // the stored pack name matches: nothing is downloaded
        steps.clear();
        StoreUtils.putString(activity, "snk.subPack", "evil.zip");
        SubPack.Inst().start(activity, back);
        // Answered synchronously with a single completion.
        assertEquals("[C:检查完成]", steps.toString());
    }

    @Test
    public void patchFilesAreDownloadedThenTheGameStarts() throws Exception {
        serve(new File("stubs/cdn"));
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // Granting the storage permission starts the chain that ends by launching SdkActivity.
        startup.onRequestPermissionsResult(1, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_GRANTED});
        List<Intent> started = new ArrayList<>();
        Hosts.pump(() -> !started.isEmpty(), () -> {
            Intent next = shadowOf(startup).getNextStartedActivity();
            // Each pump polls for a started intent; intents without a component are ignored, so
            // only the explicit launch counts.
            if (next != null && next.getComponent() != null) {
                started.add(next);
            }
        });
        assertEquals(SdkActivity.class.getName(), started.get(0).getComponent().getClassName());
        File bundles = new File(activity.getExternalFilesDir(null), "Bundles");
        // Each bundle is downloaded at its full size under Bundles/.
        assertEquals(4500, new File(bundles, "ui/main.bundle").length());
        assertEquals(3000, new File(bundles, "ui/shop.bundle").length());
        assertEquals(4400, new File(bundles, "audio/sfx.bundle").length());
        // The applied patch number is stored as snk.localPatch.
        assertEquals(1, StoreUtils.getInt(activity, "snk.localPatch", 0));
    }

    @Test
    public void patchRules() throws Exception {
        Version ver = Version.Inst();
        ver.patch = 2;
        ver.patchUrl = CDN;
        StoreUtils.putInt(activity, "snk.localPatch", 2);
        PatchUpdate.Inst().start(activity, back);
        // Patch 2 against a stored 2 completes at once with an empty status.
        assertEquals("[C:]", steps.toString());

        // an item outside Bundles/ is skipped, the others are fetched
        steps.clear();
        StoreUtils.putInt(activity, "snk.localPatch", 1);
        // patch.json sits in a folder named after the patch number under patchUrl, and its files
        // sit under files/.
        write("2/patch.json", "{\"a\":{\"file\":\"../escaped.txt\",\"md5\":\"\",\"patch\":2,\"size\":2},"
                + "\"b\":{\"file\":\"new.bundle\",\"md5\":\"\",\"patch\":2,\"size\":3}}");
        write("2/files/new.bundle", "new");
        serve(tmp.getRoot());
        PatchUpdate.Inst().start(activity, back);
        awaitEnd();
        // The few bytes fetched show as 0.00Kb at two decimals, and completion follows.
        assertEquals("[P:下载进度：0.00Kb/0.00Kb, C:]", steps.subList(steps.size() - 2, steps.size()).toString());
        File dir = activity.getExternalFilesDir(null);
        assertTrue(new File(dir, "Bundles/new.bundle").isFile());
        assertFalse(new File(dir, "escaped.txt").exists());
        // The stored patch number rises to 2 after the fetch.
        assertEquals(2, StoreUtils.getInt(activity, "snk.localPatch", 0));
    }
}
