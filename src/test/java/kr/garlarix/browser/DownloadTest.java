/*
 * Tests the download panel, the update checks and the resuming of a suite install under
 * Robolectric, reading each DownloadManager request back from its shadow. The helpers start a
 * page's download, confirm the dialog, and then write a request's status and byte counts straight
 * onto its shadow. After such a write, refreshDownloads must run before the toolbar button and the
 * panel rows show the change. The update tests drive AppUpdates through the menu, through its
 * validate rules and through a source that always fails, timing its retries by idling the main
 * looper. The last test checks how file names are cleaned and what Entry.label shows for each
 * status.
 */
package kr.garlarix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.IOException;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * DeviceShadows.Downloads is installed for every test in this class, on top of Robolectric's
 * default shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceShadows.Downloads.class)
public class DownloadTest {
    /**
     * JUnit makes a new instance for each test, so this holds the application of the test that is
     * running.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gets the request the browser queued under this id from the shadow of its DownloadManager;
     * the id is the one stored in the panel's entry.
     */
    static DownloadManager.Request request(MainActivity browser, long id) {
        return shadowOf(browser.getSystemService(DownloadManager.class)).getRequest(id);
    }

    /**
     * Sets a queued download's status and byte counts on its shadow request; the browser sees the
     * change only after refreshDownloads.
     */
    static void progress(MainActivity browser, long id, int status, long done, long total) {
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest shadow = shadowOf(request(browser, id));
        shadow.setStatus(status); shadow.setBytesSoFar(done); shadow.setTotalSize(total);
    }

    /** A page's download link, confirmed in the dialog. */
    static long download(MainActivity browser, String url, String disposition, String mime) {
        // Calls the WebView's download listener as a link on the page would; the last argument is
        // the content length, here 0.
        shadowOf(browser.current().web).getDownloadListener().onDownloadStart(url, "agent", disposition, mime, 0);
        // Accepts the confirmation dialog the listener opened; the download is queued only after
        // this.
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        // Callers rely on the new download being entry 0 of the panel.
        return browser.downloadPanel.entries().get(0).id;
    }

    /**
     * Worked example: 30,000,000 of 60,000,000 bytes shows as 50% on the button and as 30.0 MB /
     * 60.0 MB in the row, so sizes use megabytes of 1,000,000 bytes. On success the button goes
     * back to the plain arrow, and tapping the finished row opens the file's downloads content URI
     * with the saved MIME type.
     */
    @Test public void downloadsAreConfirmedQueuedAndShowTheirProgress() throws Exception {
        MainActivity browser = BrowserTest.page("https://files.example/");
        shadowOf(browser.current().web).getDownloadListener().onDownloadStart("https://files.example/r", "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 0);
        assertEquals("파일 다운로드", shadowOf(Phone.latest()).getTitle().toString());
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("다운로드를 시작했습니다. ↓ 버튼에서 진행 상황을 확인하세요.", Phone.toast());
        long id = browser.downloadPanel.entries().get(0).id;
        // The title comes from the filename in Content-Disposition, not from the last part of the
        // URL path.
        assertEquals("report.pdf", shadowOf(request(browser, id)).getTitle().toString());
        progress(browser, id, DownloadManager.STATUS_RUNNING, 30_000_000, 60_000_000);
        browser.refreshDownloads();
        assertEquals("50%", browser.downloadButton.getText().toString());
        Phone.click(browser, "다운로드 1개 진행 중 · 50%");
        Phone.find(Phone.latest().getWindow().getDecorView(), "report.pdf\n50% · 30.0 MB / 60.0 MB").performClick();
        progress(browser, id, DownloadManager.STATUS_SUCCESSFUL, 60_000_000, 60_000_000);
        browser.refreshDownloads();
        assertEquals("↓", browser.downloadButton.getText().toString());
        Phone.click(Phone.latest(), "report.pdf\n완료 · 파일 열기");
        Intent open = shadowOf(browser).getNextStartedActivity();
        // The file is opened through the downloads provider's content URI for this id.
        assertEquals("content://downloads/all_downloads/" + id, open.getDataString());
        assertEquals("application/pdf", open.getType());
    }

    /**
     * An APK finishing its download first sends the user to the unknown-sources setting. Once
     * installs are allowed and the activity has paused and resumed, the installer is started with
     * read access to the file, and the AUTO_APKS list is left empty.
     */
    @Test public void aFinishedApkAsksForUnknownSourcesThenOpensTheInstaller() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity browser = controller.get();
        // Throws away every activity started at launch, so the later getNextStartedActivity calls
        // see only the ones this test causes.
        while (shadowOf(browser).getNextStartedActivity() != null) { }
        browser.navigate("https://files.example/");
        long id = download(browser, "https://files.example/app.apk", null, DownloadPanel.APK_MIME);
        assertEquals("다운로드가 끝나면 설치 확인창을 엽니다.", Phone.toast());
        progress(browser, id, DownloadManager.STATUS_SUCCESSFUL, 10, 10);
        browser.refreshDownloads();
        // Install permission is not granted yet, so a finished download starts the settings screen
        // for a result instead of the installer.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(browser).getNextStartedActivityForResult().intent.getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The result code given here is 0, yet the installer still follows, so the granted
        // permission decides and the code does not.
        browser.onActivityResult(DownloadPanel.PERMISSION_REQUEST, 0, null);
        controller.pause().resume();
        Intent install = shadowOf(browser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(DownloadPanel.APK_MIME, install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The stored list of APKs waiting to install is emptied once the installer has been
        // started.
        assertEquals(0, browser.store.read(DownloadPanel.AUTO_APKS).length());
    }

    /**
     * Runs the menu's update check against Stubs and waits up to 20 s for an id under "downloads".
     * That request's URI and title come from the feed's APK, and auto-update-resume-code is stored
     * as 39.
     */
    @Test public void manualUpdateCheckPutsTheNewBuildInTheDownloadList() throws Exception {
        Stubs.start();
        MainActivity browser = Phone.browser("restore");
        browser.menu(); Phone.choose("업데이트 확인");
        assertEquals("새 버전을 확인하고 있습니다.", Phone.toast());
        Phone.until(browser, () -> browser.store.read("downloads").length() > 0, 20000);
        DownloadManager.Request request = request(browser, browser.store.read("downloads").getLong(0));
        assertEquals("https://talk.example/downloads/browser/Browser-Android-0.1.61-preview.apk", shadowOf(request).getUri().toString());
        assertEquals("Browser-Android-0.1.61-preview.apk", shadowOf(request).getTitle().toString());
        assertEquals(39, browser.store.prefs.getInt("auto-update-resume-code", 0));
    }

    /**
     * A feed entry that validate accepts; each case in updateFeedRules changes exactly one field
     * of a fresh copy.
     */
    static JSONObject release() throws Exception {
        return new JSONObject().put("packageId", "kr.garlarix.browser").put("version", "1.2.3").put("versionCode", 40)
                .put("url", "https://talk.example/downloads/browser/Browser-Android-1.2.3-preview.apk").put("sha256", "a".repeat(64)).put("bytes", 10);
    }

    /**
     * The bad entries are: another package id, a version with two parts, version code 0, a URL
     * whose file name is for 1.2.4 and not 1.2.3, an upper-case hash, and 0 bytes. Each one must
     * raise IOException, and the entry's JSON is used as the failure message.
     */
    @Test public void updateFeedRules() throws Exception {
        AppUpdates.validate(release());
        for (JSONObject bad : new JSONObject[]{release().put("packageId", "other"), release().put("version", "1.2"), release().put("versionCode", 0),
                release().put("url", "https://talk.example/downloads/browser/Browser-Android-1.2.4-preview.apk"), release().put("sha256", "A".repeat(64)), release().put("bytes", 0)})
            assertThrows(bad.toString(), IOException.class, () -> AppUpdates.validate(bad));
    }

    /**
     * Timeline: the first read fails at once, a retry runs at 5 s and another 10 s after that, and
     * no read happens in the next minute, so there are three reads in all.
     */
    @Test public void failedChecksAreRetriedTwiceAfterFiveAndTenSeconds() throws Exception {
        MainActivity browser = Phone.browser("restore");
        int[] reads = new int[1];
        // The counting source throws on every read, so every attempt is a failure.
        browser.updates.source = () -> { reads[0]++; throw new IOException("offline"); };
        browser.updates.check(true);
        Phone.until(browser, () -> reads[0] == 1 && browser.updates.failures == 1, 5000);
        assertEquals("업데이트를 확인하지 못했습니다. 연결을 확인하고 다시 시도해 주세요.", Phone.toast());
        // At 4.9 s the first retry has not run yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(1, reads[0]);
        // Reaching 5 s runs the first retry, which raises failures to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Phone.until(browser, () -> browser.updates.failures == 2, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        // After 10 s more the third read runs and busy clears, which ends the retries.
        Phone.until(browser, () -> reads[0] == 3 && !browser.updates.busy, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
        assertEquals(3, reads[0]);
    }

    /**
     * For these inputs resumeSuite returns true only for a MAIN intent while the suite install is
     * in the error phase and the stored code is 38. That call also removes the key. Code 39 does
     * not resume, and the complete phase does not resume but still removes the key.
     */
    @Test public void anUpdateResumesAnUnfinishedSuiteInstallOnce() throws Exception {
        MainActivity browser = Phone.browser("restore");
        app.getSharedPreferences("suite-install-v1", 0).edit().putString("state", "{\"queue\":[\"plaifor\"],\"phase\":\"error\"}").commit();
        browser.store.prefs.edit().putInt("auto-update-resume-code", 38).commit();
        assertFalse(AppUpdates.resumeSuite(browser, new Intent(Intent.ACTION_VIEW)));
        assertTrue(AppUpdates.resumeSuite(browser, new Intent(Intent.ACTION_MAIN)));
        assertFalse(browser.store.prefs.contains("auto-update-resume-code"));
        browser.store.prefs.edit().putInt("auto-update-resume-code", 39).commit();
        assertFalse(AppUpdates.resumeSuite(browser, new Intent(Intent.ACTION_MAIN)));
        app.getSharedPreferences("suite-install-v1", 0).edit().putString("state", "{\"queue\":[\"plaifor\"],\"phase\":\"complete\"}").commit();
        browser.store.prefs.edit().putInt("auto-update-resume-code", 38).commit();
        assertFalse(AppUpdates.resumeSuite(browser, new Intent(Intent.ACTION_MAIN)));
        assertFalse(browser.store.prefs.contains("auto-update-resume-code"));
    }

    /**
     * Names are cleaned before the dialog opens: / and : become _, an .apk switches the title to
     * app install, and a 200-character base is cut to 146 characters plus .pdf, 150 in all. A
     * data: URL is refused with a toast.
     */
    @Test public void fileNamesAreCleanedAndRowsLabelled() throws Exception {
        MainActivity browser = BrowserTest.page("https://files.example/");
        browser.downloadPanel.confirm("https://files.example/x", "a/b:c.apk", null);
        assertEquals("앱 설치", shadowOf(Phone.latest()).getTitle().toString());
        assertTrue(shadowOf(Phone.latest()).getMessage().toString().startsWith("a_b_c.apk\nhttps://files.example"));
        browser.downloadPanel.confirm("https://files.example/x", "n".repeat(200) + ".pdf", null);
        assertTrue(shadowOf(Phone.latest()).getMessage().toString().startsWith("n".repeat(146) + ".pdf\n"));
        browser.downloadPanel.confirm("data:text/plain,x", "x.txt", null);
        assertEquals("이 형식의 다운로드는 지원하지 않습니다.", Phone.toast());
        // Labels: a finished APK offers install, a failure shows its reason code, an unknown total
        // shows only the bytes received, and a running download whose received count equals its
        // total shows 99%, not 100%.
        DownloadPanel.Entry entry = new DownloadPanel.Entry();
        entry.name = "a.apk"; entry.status = DownloadManager.STATUS_SUCCESSFUL;
        assertEquals("완료 · 설치", entry.label());
        entry.status = DownloadManager.STATUS_FAILED; entry.reason = 1006;
        assertEquals("다운로드 실패 (1006) · 원래 페이지에서 다시 시도해 주세요.", entry.label());
        entry.status = DownloadManager.STATUS_RUNNING; entry.received = 2_500_000; entry.total = 0;
        assertEquals("2.5 MB 다운로드 중", entry.label());
        entry.total = 2_500_000;
        assertEquals("99% · 2.5 MB / 2.5 MB", entry.label());
    }
}
