/*
 * Checks whether one installed suite app has a newer release and then either starts its update or
 * opens it. check reads that app's release record on a worker thread and compares its version with
 * the installed versionName. complete then runs on the UI thread. busy lets only one check run at
 * a time, and a failed check still opens the installed app.
 */
package kr.garlarix.browser;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class BoxUpdates {
    interface Source { JSONObject read(String app) throws Exception; }
    final PlaiBoxActivity activity; final ExecutorService worker = Executors.newSingleThreadExecutor(); Source source = BoxUpdates::fetch; boolean busy, active, closed;
    BoxUpdates(PlaiBoxActivity activity) { this.activity = activity; }
    /**
     * Only three numeric parts of 1 to 6 digits are accepted, with an optional "-preview" suffix;
     * "1.4.10-preview" becomes "1.4.10".
     */
    static String normalized(String value) throws IOException { if (value == null || !value.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}(?:-preview)?")) throw new IOException("버전 정보 오류"); return value.replace("-preview", ""); }
    /**
     * Parts are compared as numbers, so "1.10.0" is above "1.9.0" and a preview equals its
     * release. A versionName that does not match the pattern throws.
     */
    static int compare(String first, String second) throws IOException { String[] left = normalized(first).split("\\."), right = normalized(second).split("\\."); for (int i=0;i<3;i++) { int diff = Integer.compare(Integer.parseInt(left[i]), Integer.parseInt(right[i])); if (diff != 0) return diff; } return 0; }
    static JSONObject fetch(String app) throws Exception {
        // Apps unknown to SuiteCatalog are rejected before any URL is built.
        if (SuiteCatalog.index(app) < 0) throw new IOException("지원하지 않는 앱"); HttpURLConnection connection = (HttpURLConnection) new URL("https://for.example/apps/" + app + "/android-release").openConnection(); connection.setConnectTimeout(5000); connection.setReadTimeout(5000); connection.setInstanceFollowRedirects(false);
        try { if (connection.getResponseCode() != 200) throw new IOException("버전 확인 응답 오류"); try (InputStream input = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] chunk = new byte[2048]; int count; while ((count = input.read(chunk)) != -1) { if (out.size() + count > 16384) throw new IOException("버전 정보 크기 오류"); out.write(chunk, 0, count); } return new JSONObject(out.toString("UTF-8")); } } finally { connection.disconnect(); }
    }
    void check(String app) {
        if (busy || closed || SuiteCatalog.index(app) < 0 || !SuiteStatus.installed(activity, app)) return; busy = true; activity.count.setText(SuiteCatalog.name(app) + " 업데이트 확인 중…");
        // A mismatched id, a bad version or a missing package throws and ends on the failure path.
        worker.execute(() -> { try { JSONObject value = source.read(app); if (!app.equals(value.getString("id"))) throw new IOException("앱 정보 불일치"); String latest = normalized(value.getString("version")); PackageInfo installed = activity.getPackageManager().getPackageInfo(SuiteCatalog.pkg(app), 0); boolean newer = compare(latest, installed.versionName) > 0; activity.runOnUiThread(() -> complete(app, latest, newer, false)); }
            catch (Exception ignored) { activity.runOnUiThread(() -> complete(app, "", false, true)); } });
    }
    void complete(String app, String latest, boolean newer, boolean failed) {
        // Results are dropped once closed, inactive or finishing, but busy is always cleared.
        busy = false; if (closed || activity.isDestroyed() || activity.isFinishing() || !active) return; activity.refresh(); if (failed) Toast.makeText(activity, "업데이트를 확인하지 못해 설치된 앱을 엽니다. 다음 실행 때 다시 확인합니다.", Toast.LENGTH_LONG).show();
        // The selection URI lists only this app, and autoStart begins the install at once.
        if (newer) activity.startActivity(new Intent(activity, SuiteInstallActivity.class).putExtra("selection", "garlarix-install://suite?apps=" + app).putExtra("updateApp", app).putExtra("updateVersion", latest).putExtra("autoStart", true));
        else activity.openApp(app);
    }
    void close() { closed = true; worker.shutdownNow(); }
}
