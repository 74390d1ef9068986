/*
 * Checks a fixed release feed for a newer build of this browser and starts its download. schedule
 * posts a first check one second later on the main-thread handler, and pause cancels it. check
 * runs the fetch and validate on a single worker thread and hands the result back to the UI
 * thread. There a higher versionCode either queues the APK in MainActivity, after saving a resume
 * code, or relaunches MainActivity. Failed checks retry up to twice, and automatic checks are
 * throttled by a timestamp saved only after a successful check.
 */
package kr.garlarix.browser;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppUpdates {
    /**
     * fetch disables redirects, so this address must answer 200 itself.
     */
    static final String FEED = "https://talk.example/downloads/browser/android-latest.json";
    interface Source { JSONObject read() throws Exception; }
    final Activity activity; final BrowserStore store; final Handler handler = new Handler(Looper.getMainLooper());
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * retry calls check(false), so retries are still subject to the 60-second throttle.
     */
    final Runnable retry = () -> check(false); Source source = AppUpdates::fetch;
    /**
     * force is read and reset before the check, so it applies to this run only.
     */
    final Runnable initial = () -> { scheduled = false; boolean manual = this.force; force = false; check(manual); };
    /**
     * failures counts retries already scheduled and stays between 0 and 2; busy marks a fetch in
     * flight.
     */
    boolean active; boolean scheduled; boolean busy; boolean force; boolean closed; int failures;
    AppUpdates(Activity activity) { this.activity = activity; store = new BrowserStore(activity); }
    /**
     * The failure count is reset only when moving from paused to active, and at most one initial
     * check is pending at a time.
     */
    void schedule() { if (!active) failures = 0; active = true; if (!scheduled && !closed) { scheduled = true; handler.postDelayed(initial, 1000); } }
    /**
     * A fetch already running is not cancelled, but its result is dropped because available() is
     * now false.
     */
    void pause() { active = false; scheduled = false; handler.removeCallbacks(initial); handler.removeCallbacks(retry); }
    boolean available() { return active && !closed && !activity.isDestroyed() && !activity.isFinishing() && !(activity instanceof SuiteInstallActivity && ((SuiteInstallActivity) activity).busy()); }
    void toast(String text) { Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }
    static JSONObject fetch() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(FEED).openConnection(); connection.setConnectTimeout(7000); connection.setReadTimeout(7000); connection.setInstanceFollowRedirects(false); connection.setUseCaches(false); connection.setRequestProperty("Cache-Control", "no-cache");
        // The size test runs before each write, so a body of exactly 16384 bytes is accepted and
        // any larger body throws.
        try { if (connection.getResponseCode() != 200) throw new IOException("업데이트 정보를 불러오지 못했습니다."); try (InputStream input = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] chunk = new byte[4096]; int count; while ((count = input.read(chunk)) != -1) { if (out.size() + count > 16384) throw new IOException("업데이트 정보 오류"); out.write(chunk, 0, count); } return validate(new JSONObject(out.toString("UTF-8"))); } }
        finally { connection.disconnect(); }
    }
    /**
     * Missing keys throw from getString, getInt or getLong. For version "1.2.3", url must equal
     * the feed folder plus "Browser-Android-1.2.3-preview.apk".
     */
    static JSONObject validate(JSONObject release) throws Exception {
        if (!"kr.garlarix.browser".equals(release.getString("packageId")) || release.getInt("versionCode") < 1 || !release.getString("version").matches("[0-9]+\\.[0-9]+\\.[0-9]+")) throw new IOException("업데이트 버전 오류");
        String url = "https://talk.example/downloads/browser/Browser-Android-" + release.getString("version") + "-preview.apk"; if (!url.equals(release.getString("url")) || !release.getString("sha256").matches("[a-f0-9]{64}") || release.getLong("bytes") <= 0) throw new IOException("업데이트 주소 오류"); return release;
    }
    void check(boolean manual) {
        // A manual check skips the throttle. With the last success at t, an automatic check at
        // t+30000 returns early and one at t+60000 proceeds.
        if (busy || !available()) return; if (!manual && System.currentTimeMillis() - store.prefs.getLong("auto-update-checked-v2", 0) < 60000) return;
        // Pending initial and retry callbacks are removed so the same check cannot run twice.
        handler.removeCallbacks(initial); scheduled = false; handler.removeCallbacks(retry); busy = true; if (manual) toast("새 버전을 확인하고 있습니다.");
        worker.execute(() -> { try { JSONObject release = validate(source.read()); activity.runOnUiThread(() -> {
            // busy is cleared before the availability test so that a later check can still start.
            busy = false; if (!available()) return; failures = 0; handler.removeCallbacks(retry); store.prefs.edit().putLong("auto-update-checked-v2", System.currentTimeMillis()).apply();
            if (release.optInt("versionCode") <= BuildConfig.VERSION_CODE) { if (manual) toast("최신 버전입니다. 0.1.60"); return; }
            // The resume code is committed synchronously before the download is queued, so
            // resumeSuite can read it after the install.
            if (activity instanceof MainActivity) { String name = "Browser-Android-" + release.optString("version") + "-preview.apk"; store.prefs.edit().putInt("auto-update-resume-code", release.optInt("versionCode")).commit(); ((MainActivity) activity).downloadPanel.enqueueUpdate(release.optString("url"), name, manual); }
            else activity.startActivity(new Intent(activity, MainActivity.class).putExtra("checkBrowserUpdate", true)); }); }
        catch (Exception ignored) { activity.runOnUiThread(() -> { busy = false; if (available() && failures < 2) { failures++; handler.postDelayed(retry, failures * 5000L); } if (manual && available()) toast("업데이트를 확인하지 못했습니다. 연결을 확인하고 다시 시도해 주세요."); }); }
    });
    }
    static boolean resumeSuite(Activity activity, Intent intent) {
        // Resumes only after an update to a build at or below this one has been installed. The key
        // is cleared whenever the saved state is read.
        if (intent == null || !Intent.ACTION_MAIN.equals(intent.getAction())) return false; SharedPreferences prefs = activity.getSharedPreferences("browser-v1", Activity.MODE_PRIVATE); int target = prefs.getInt("auto-update-resume-code", 0); if (target < 1 || BuildConfig.VERSION_CODE < target) return false;
        // A queue that is missing or empty, or a phase of "complete", means nothing is left to
        // resume.
        try { JSONObject state = new JSONObject(activity.getSharedPreferences(SuiteInstallActivity.PREFS, Activity.MODE_PRIVATE).getString("state", "{}")); JSONArray apps = state.optJSONArray("queue"); if (apps == null || apps.length() == 0 || "complete".equals(state.optString("phase"))) { prefs.edit().remove("auto-update-resume-code").commit(); return false; } activity.startActivity(new Intent(activity, SuiteInstallActivity.class).putExtra("autoStart", true)); prefs.edit().remove("auto-update-resume-code").commit(); return true; }
        catch (Exception ignored) { return false; }
    }
    /**
     * shutdownNow interrupts the worker, and any result it still posts is ignored because closed
     * makes available() false.
     */
    void close() { closed = true; handler.removeCallbacks(initial); handler.removeCallbacks(retry); worker.shutdownNow(); }
}
