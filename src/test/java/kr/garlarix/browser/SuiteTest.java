/*
 * Robolectric tests for the app-suite installer and its helpers: the content provider that serves
 * cached archives, the bootstrap that opens the installer from the browser, the installer
 * activity, the catalog's download and host checks, the status snapshot, the box launcher's update
 * check, the archive verifier and the live-app link matcher. Several tests share mutable state
 * across the run: the "suite-install-v1" preferences, the app's cache directory, the shadow
 * package manager and the static Stubs.hosts map, which one test swaps out and restores. The small
 * static helpers install packages into the shadow package manager and drain the intents an
 * activity has started, so each test can check only the launches it caused.
 */
package kr.garlarix.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Every test runs with the Archives shadow class from DeviceShadows added to Robolectric's own
 * shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceShadows.Archives.class)
public class SuiteTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Stubs.start runs before each test, so the hosts that downloads reach through Stubs.hosts are
     * started before any test body.
     */
    @Before public void stubs() throws Exception { Stubs.start(); }

    /**
     * Registers the package with the shadow package manager, so code under test sees it installed
     * with this version name and long version code; the same info is returned for further edits.
     */
    static PackageInfo installed(String pkg, String version, long code) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg; info.versionName = version; info.setLongVersionCode(code);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    /**
     * Drains the activity's queue of started intents, so a later call sees only launches made
     * after this one; tests call it with the result ignored just to clear launch intents.
     */
    static List<Intent> started(Activity activity) {
        List<Intent> out = new ArrayList<>();
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) out.add(next);
        return out;
    }

    /**
     * Returns the first intent whose explicit component names this class; intents with no
     * component are skipped, and null means none matched.
     */
    static Intent startedOf(List<Intent> intents, Class<?> type) {
        for (Intent intent : intents) if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) return intent;
        return null;
    }

    @Test public void providerServesCachedApkAndRefusesOtherNames() throws Exception {
        // A random name keeps this file apart from any other archive left in the cache directory.
        String name = "suite-" + UUID.randomUUID() + ".apk";
        // The bytes need only round-trip through the provider; the check compares them exactly.
        byte[] apk = {0x50, 0x4b, 3, 4, 1, 2};
        Files.write(new File(app.getCacheDir(), name).toPath(), apk);
        try (InputStream input = app.getContentResolver().openInputStream(SuiteApkProvider.uri(app, name))) {
            assertArrayEquals(apk, input.readAllBytes());
        }
        Files.write(new File(app.getCacheDir(), "other.apk").toPath(), apk);
        // Three refused names: a cached file without the suite- prefix, a suite- name never
        // written, and one whose path starts with an encoded parent-directory step. Each must give
        // FileNotFoundException.
        for (String other : new String[]{"other.apk", "suite-" + UUID.randomUUID() + ".apk", "..%2Fsuite-" + UUID.randomUUID() + ".apk"})
            assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openInputStream(Uri.parse("content://" + SuiteApkProvider.AUTHORITY + "/" + other)));
        // A name with a parent-directory step maps to no file at all.
        assertNull(SuiteApkProvider.file(app, "../" + name));
    }

    @Test public void bootstrapOpensInstallerOnceUntilAcknowledged() {
        MainActivity first = Phone.browser("restore");
        Intent install = startedOf(started(first), SuiteInstallActivity.class);
        // The launch opens the installer with a selection listing the browser first and then the
        // second app, and asks it to start on its own.
        assertEquals("garlarix-install://suite?apps=garlarix-browser,plaifor", install.getStringExtra("selection"));
        assertTrue(install.getBooleanExtra("autoStart", false));
        SuiteInstallActivity installer = Robolectric.buildActivity(SuiteInstallActivity.class, install).setup().get();
        assertEquals(Arrays.asList("garlarix-browser", "plaifor"), installer.queue);
        // Once the installer has been created from that intent, a second browser launch starts no
        // installer.
        assertNull(startedOf(started(Phone.browser("restore")), SuiteInstallActivity.class));
    }

    @Test public void installerDownloadsVerifiesHandsOverAndMovesOn() throws Exception {
        // With install requests allowed, the installer can reach the hand-off to the system
        // installer; the retry test below turns this off and lands in the "permission" phase
        // instead.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        SuiteInstallActivity installer = Robolectric.buildActivity(SuiteInstallActivity.class, new Intent(app, SuiteInstallActivity.class)
                .putExtra("selection", "garlarix-install://suite?apps=plaifor").putExtra("autoStart", true)).setup().get();
        // With no activity to load, this only runs the main looper until the installer has started
        // an activity for a result; the long limit allows for the download on a worker thread.
        Phone.until(null, () -> shadowOf(installer).peekNextStartedActivityForResult() != null, 60000);
        Intent handOff = shadowOf(installer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, handOff.getAction());
        assertEquals("file-installing", installer.phase);
        // Android's installer reads the archive through the provider and installs it.
        File copy = File.createTempFile("installer", ".apk");
        try (InputStream input = app.getContentResolver().openInputStream(handOff.getData())) { Files.write(copy.toPath(), input.readAllBytes()); }
        PackageInfo archive = DeviceShadows.archive(copy);
        assertEquals("kr.aisfor.app", archive.packageName);
        shadowOf(app.getPackageManager()).installPackage(archive);
        // The result is delivered only after the package is in the package manager, which is what
        // lets the installer mark the app done and move on to the box.
        shadowOf(installer).receiveResult(handOff, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("설치 완료", installer.states.get("plaifor"));
        assertEquals("complete", installer.phase);
        assertNotNull(startedOf(started(installer), PlaiBoxActivity.class));
    }

    @Test public void boxTapUpdatesANewerReleaseAndOpensAnUpToDateApp() throws Exception {
        // The first app is installed at 2.3.0 and the second at 1.8.2, so the update check finds a
        // newer release for the first and none for the second.
        installed("kr.aisfor.app", "2.3.0", 230);
        installed("com.aisfor.aistalk", "1.8.2", 182);
        // The second app needs a launcher activity registered so the box can resolve an intent
        // that opens it.
        ComponentName talk = new ComponentName("com.aisfor.aistalk", "com.aisfor.aistalk.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(talk);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(talk, launcher);
        PlaiBoxActivity box = Robolectric.buildActivity(PlaiBoxActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Clears the launch intents so later lookups see only what the taps start.
        started(box);
        assertEquals("설치된 앱 3개", box.count.getText().toString());
        Phone.click(box, "PLAI FOR 열기");
        // The update check runs off the main thread; the tap's outcome is only known once busy
        // goes false.
        Phone.until(null, () -> !box.updates.busy, 20000);
        Intent update = startedOf(started(box), SuiteInstallActivity.class);
        // Because a newer release exists, the tap starts the installer in update mode with the app
        // id and the served version, not the app itself.
        assertEquals("plaifor", update.getStringExtra("updateApp"));
        assertEquals("2.4.0", update.getStringExtra("updateVersion"));
        Phone.click(box, "PLAI Talk 열기");
        Phone.until(null, () -> !box.updates.busy, 20000);
        // The up-to-date app is launched directly by its package.
        assertEquals("com.aisfor.aistalk", shadowOf(box).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test public void boxOpensTheAppPageAndPinsItself() {
        // Pinning is only requested when the shortcut manager reports support for it.
        shadowOf(app.getSystemService(ShortcutManager.class)).setIsRequestPinShortcutSupported(true);
        PlaiBoxActivity box = Robolectric.buildActivity(PlaiBoxActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        started(box);
        Phone.click(box, "앱 더 설치하기");
        Intent more = shadowOf(box).getNextStartedActivity();
        // The more-apps button opens the apps page as an explicit VIEW intent to the browser's own
        // MainActivity, not to any handler.
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("https://suite.example/apps?tab=mobile", more.getDataString());
        assertEquals(MainActivity.class.getName(), more.getComponent().getClassName());
        Phone.click(box, "홈 화면에 GarlaRix 박스 추가");
        assertEquals(PlaiBoxActivity.SHORTCUT_ID, app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getId());
        assertEquals("휴대폰의 홈 화면 추가 안내를 확인해 주세요.", Phone.toast());
        // The broadcast is limited to this package, as the pin callback would send it; after the
        // looper runs, the pin button is gone or hidden, since find skips views that are not
        // visible.
        box.sendBroadcast(new Intent(PlaiBoxActivity.ACTION_PINNED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Phone.find(box.getWindow().getDecorView(), "홈 화면에 GarlaRix 박스 추가"));
    }

    @Test public void catalogSelectionAndHosts() throws Exception {
        // Selection keeps the listed order of the ids.
        assertEquals(Arrays.asList("plaifor", "aistalk"), SuiteCatalog.selection("garlarix-install://suite?apps=plaifor,aistalk"));
        // Rejected selections: a repeated id, an empty entry, an unknown id, a missing apps query
        // and a scheme other than the install scheme.
        for (String bad : new String[]{"garlarix-install://suite?apps=plaifor,plaifor", "garlarix-install://suite?apps=plaifor,,aistalk",
                "garlarix-install://suite?apps=unknown", "garlarix-install://suite", "https://suite?apps=plaifor"})
            assertThrows(bad, IllegalArgumentException.class, () -> SuiteCatalog.selection(bad));
        // Only the exact host over https on the default port is allowed; a subdomain, an explicit
        // port or plain http all fail.
        assertTrue(SuiteCatalog.allowed(new URL("https://for.portal.example/apps/x")));
        assertFalse(SuiteCatalog.allowed(new URL("https://evil.for.portal.example/apps/x")));
        assertFalse(SuiteCatalog.allowed(new URL("https://for.portal.example:8443/apps/x")));
        assertFalse(SuiteCatalog.allowed(new URL("http://for.portal.example/apps/x")));
    }

    @Test public void downloadFollowsTheServedRedirectAndFailsOnMissingBuilds() throws Exception {
        File target = File.createTempFile("download", ".apk");
        // Holds the last done and total values the progress callback reported.
        long[] last = new long[2];
        SuiteCatalog.download("aistalk", target, (done, total) -> { last[0] = done; last[1] = total; });
        assertEquals("com.aisfor.aistalk", DeviceShadows.archive(target).packageName);
        // The final progress report counts every byte written to the file.
        assertEquals(target.length(), last[0]);
        // An app the catalog knows but with no build served ends in a 404 message; an id the
        // catalog does not know fails before any request.
        assertEquals("다운로드 응답 404", assertThrows(IOException.class, () -> SuiteCatalog.download("garlarix-browser", target, (d, t) -> {})).getMessage());
        assertEquals("지원하지 않는 앱입니다.", assertThrows(IOException.class, () -> SuiteCatalog.download("nope", target, (d, t) -> {})).getMessage());
    }

    @Test public void downloadChecksEveryRedirectAndTheBody() throws Exception {
        File target = File.createTempFile("download", ".apk");
        // The original handler is kept so the finally block can restore it; Stubs.hosts is static,
        // so a leftover handler would change later tests.
        Stubs.Host store = Stubs.hosts.get("for.portal.example");
        String[] answer = new String[1];
        // answer[0] picks the reply: "empty" gives a 200 with no body, anything else a 302 to that
        // location.
        Stubs.hosts.put("for.portal.example", exchange -> {
            if (answer[0].equals("empty")) { Stubs.send(exchange, 200, DownloadPanel.APK_MIME, new byte[0]); return; }
            exchange.getResponseHeaders().set("Location", answer[0]);
            Stubs.send(exchange, 302, null, new byte[0]);
        });
        try {
            // A redirect to a host outside the allowed set is refused.
            answer[0] = "https://evil.example/app.apk";
            assertEquals("공식 설치 주소가 아닙니다.", assertThrows(IOException.class, () -> SuiteCatalog.download("aistalk", target, (d, t) -> {})).getMessage());
            // A redirect back to the install path repeats on every hop, so the download gives up
            // once its redirect limit is reached.
            answer[0] = "/apps/aistalk/install?platform=android";
            assertEquals("설치 주소 이동이 너무 많습니다.", assertThrows(IOException.class, () -> SuiteCatalog.download("aistalk", target, (d, t) -> {})).getMessage());
            // A 200 reply with an empty body fails as an incomplete download.
            answer[0] = "empty";
            assertEquals("설치 파일 다운로드가 완료되지 않았습니다.", assertThrows(IOException.class, () -> SuiteCatalog.download("aistalk", target, (d, t) -> {})).getMessage());
        } finally {
            Stubs.hosts.put("for.portal.example", store);
        }
    }

    @Test public void bootstrapSelectionRules() throws Exception {
        assertEquals(Arrays.asList("garlarix-browser", "plaifor"), SuiteBootstrap.parse(stream("{\"schemaVersion\":1,\"apps\":[\"garlarix-browser\",\"plaifor\"]}")));
        // Rejected documents: browser not first, schema version 2, a repeated id, an empty app
        // list, and an accepted document with a 2048-character pad field added.
        for (String bad : new String[]{"{\"schemaVersion\":1,\"apps\":[\"plaifor\",\"garlarix-browser\"]}", "{\"schemaVersion\":2,\"apps\":[\"garlarix-browser\"]}",
                "{\"schemaVersion\":1,\"apps\":[\"garlarix-browser\",\"garlarix-browser\"]}", "{\"schemaVersion\":1,\"apps\":[]}",
                "{\"schemaVersion\":1,\"apps\":[\"garlarix-browser\"],\"pad\":\"" + "x".repeat(2048) + "\"}"})
            assertThrows(bad, Exception.class, () -> SuiteBootstrap.parse(stream(bad)));
    }

    /**
     * getBytes uses the default charset; every input here is ASCII, so the bytes are the same
     * under any common default.
     */
    static InputStream stream(String text) { return new ByteArrayInputStream(text.getBytes()); }

    @Test public void statusSnapshotDropsUnknownAppsAndUninstalledResults() throws Exception {
        // The saved queue contains an id the catalog does not know, and a finished state for an
        // app that is not installed in this test.
        app.getSharedPreferences("suite-install-v1", 0).edit().putString("state", new JSONObject()
                .put("queue", new org.json.JSONArray().put("plaifor").put("ghost").put("aistalk"))
                .put("states", new JSONObject().put("plaifor", "설치 완료").put("aistalk", "대기")).put("phase", "running").toString()).commit();
        JSONObject snapshot = SuiteStatus.snapshot(app);
        // The unknown id is dropped and the order of the rest kept.
        assertEquals("[\"plaifor\",\"aistalk\"]", snapshot.getJSONArray("queue").toString());
        // A saved finished state is replaced with not installed when the package is absent.
        assertEquals("미설치", snapshot.getJSONObject("states").getString("plaifor"));
        assertTrue(snapshot.getJSONObject("installed").getBoolean("garlarix-browser"));
        // trusted accepts this exact origin and path; a trailing slash or an explicit port is
        // refused.
        assertTrue(SuiteStatus.trusted("https://for.portal.example/apps"));
        assertFalse(SuiteStatus.trusted("https://for.portal.example/apps/"));
        assertFalse(SuiteStatus.trusted("https://for.portal.example:444/apps"));
    }

    @Test public void boxVersionsCompareNumerically() throws Exception {
        // Parts compare as numbers, so 10 beats 9 where string order would not.
        assertTrue(BoxUpdates.compare("1.10.0", "1.9.0") > 0);
        // A hyphen suffix is ignored by compare.
        assertEquals(0, BoxUpdates.compare("2.4.0-preview", "2.4.0"));
        // normalized refuses two or four parts, a suffix, a seven-digit part and null, each with
        // IOException.
        for (String bad : new String[]{"1.2", "1.2.3.4", "1.2.3-beta", "1234567.0.0", null})
            assertThrows(IOException.class, () -> BoxUpdates.normalized(bad));
    }

    @Test public void verifierRejectsWrongPackageVersionAndSigners() throws Exception {
        // Builds a real archive with this package, version code 120 and version name, so read can
        // parse it through the shadow package manager.
        File apk = StubApks.build("kr.aisfor.group", 120, "1.2.0");
        assertEquals(120, SuiteApkVerifier.read(app.getPackageManager(), apk, "kr.aisfor.group").getLongVersionCode());
        assertEquals("다운로드한 파일의 앱 이름이 설치 요청과 다릅니다.", assertThrows(IOException.class,
                () -> SuiteApkVerifier.read(app.getPackageManager(), apk, "kr.aisfor.sharing")).getMessage());
        // The remaining cases pass a lambda in place of the package manager, returning a parsed
        // info with one field broken, or null, to reach each check's own message.
        PackageInfo unsigned = DeviceShadows.archive(apk);
        unsigned.signingInfo = null;
        assertEquals("APK의 서명 정보를 확인하지 못했습니다.", assertThrows(IOException.class,
                () -> SuiteApkVerifier.read((path, flags) -> unsigned, apk, "kr.aisfor.group")).getMessage());
        PackageInfo unversioned = DeviceShadows.archive(apk);
        unversioned.setLongVersionCode(0);
        assertEquals("APK의 버전 정보를 확인하지 못했습니다.", assertThrows(IOException.class,
                () -> SuiteApkVerifier.read((path, flags) -> unversioned, apk, "kr.aisfor.group")).getMessage());
        assertEquals("APK 파일을 읽지 못했습니다. 다시 다운로드해 주세요.", assertThrows(IOException.class,
                () -> SuiteApkVerifier.read((path, flags) -> null, apk, "kr.aisfor.group")).getMessage());
    }

    @Test public void liveShortcutMatchesOnlyLaunchLinks() {
        // Matches the launch path, an app query parameter on the sharing host, and the gateway
        // form that carries host and path as parameters.
        assertTrue(LiveAppShortcut.matches("https://suite.example/plai-live"));
        assertTrue(LiveAppShortcut.matches("https://sharing.suite.example/live?app=plai-live"));
        assertTrue(LiveAppShortcut.matches("https://suite.example/ipfs/?host=suite.example&path=%2Fplai-live%2F"));
        // Extra install query, install fragment, explicit port or another host each stop a match.
        assertFalse(LiveAppShortcut.matches("https://suite.example/plai-live?install=1"));
        assertFalse(LiveAppShortcut.matches("https://suite.example/plai-live#install"));
        assertFalse(LiveAppShortcut.matches("https://suite.example:8443/plai-live"));
        assertFalse(LiveAppShortcut.matches("https://other.example/plai-live"));
    }

    /**
     * Writes the saved state and creates the installer with no selection extras, so it starts from
     * what was saved.
     */
    SuiteInstallActivity installer(String state) throws Exception {
        app.getSharedPreferences("suite-install-v1", 0).edit().putString("state", state).commit();
        return Robolectric.buildActivity(SuiteInstallActivity.class, new Intent(app, SuiteInstallActivity.class)).setup().get();
    }

    @Test public void installerRestoresOnlyAConsistentQueue() throws Exception {
        // A repeated id, or a position past the end of the queue, makes the installer finish at
        // once.
        assertTrue(installer("{\"queue\":[\"plaifor\",\"plaifor\"],\"position\":0,\"phase\":\"idle\",\"states\":{}}").isFinishing());
        assertTrue(installer("{\"queue\":[\"plaifor\"],\"position\":2,\"phase\":\"idle\",\"states\":{}}").isFinishing());
        // A download cannot resume after a restart, so a saved downloading phase comes back as an
        // error and the app at the saved position is marked interrupted.
        SuiteInstallActivity restored = installer("{\"queue\":[\"plaifor\",\"aistalk\"],\"position\":1,\"phase\":\"downloading\",\"states\":{}}");
        assertEquals("error", restored.phase);
        assertEquals("설치 중단", restored.states.get("aistalk"));
    }

    @Test public void installerSkipsAfterAnErrorAndRewindsToWhatIsLeft() throws Exception {
        SuiteInstallActivity installer = installer("{\"queue\":[\"plaifor\",\"aistalk\",\"group\"],\"position\":0,\"phase\":\"idle\",\"states\":{}}");
        // In the idle phase skipping does nothing; the index stays at 0.
        installer.skipCurrent();
        assertEquals(0, installer.index);
        // After a failure, skipping marks the current app skipped and moves on.
        installer.fail("x");
        installer.skipCurrent();
        assertEquals("건너뜀", installer.states.get("plaifor"));
        // generation is bumped before each further failure; the test then fails the third app too.
        installer.generation++;
        installer.fail("y");
        installer.skipCurrent();
        installer.generation++;
        installer.fail("z");
        // The third app is then installed, and with the index past the end of the queue advance
        // finishes and counts two skipped apps in its message.
        installed("kr.aisfor.group", "1.2.0", 120);
        installer.index = 3;
        installer.phase = "running";
        installer.advance();
        assertEquals("complete", installer.phase);
        assertEquals("설치 진행을 마쳤습니다. 건너뛴 앱 2개는 목록에서 확인해 주세요.", installer.message);
    }

    @Test public void installerRetryStartsFromAFreshDownloadAndSessionResultsNeedTheirToken() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // Install requests are refused, and the saved state is an error with no session.
        SuiteInstallActivity installer = installer("{\"queue\":[\"plaifor\"],\"position\":0,\"phase\":\"error\",\"states\":{},\"session\":-1}");
        installer.apkName = "suite-" + UUID.randomUUID() + ".apk";
        // A leftover file under the current archive name must be removed when a retry begins, so
        // the retry downloads afresh.
        File stale = installer.apkFile();
        Files.write(stale.toPath(), new byte[]{1});
        installer.begin();
        assertFalse(stale.exists());
        // With install requests refused, begin stops in the "permission" phase.
        assertEquals("permission", installer.phase);
        installer.phase = "installing"; installer.session = 7; installer.token = "t";
        // A result carrying another ticket is ignored; the phase stays "installing".
        installer.result(new Intent(SuiteInstallActivity.ACTION_RESULT).putExtra("ticket", "other").putExtra("expectedSession", 7)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals("installing", installer.phase);
        // With the matching ticket, an aborted status sets the cancel message and clears the
        // session to -1.
        installer.result(new Intent(SuiteInstallActivity.ACTION_RESULT).putExtra("ticket", "t").putExtra("expectedSession", 7)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals("설치를 취소했습니다. 다시 시도하거나 이 앱을 건너뛸 수 있습니다.", installer.message);
        assertEquals(-1, installer.session);
    }
}
