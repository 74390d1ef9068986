/*
 * Runs a persisted, resumable queue that installs the selected apps one at a time. A selection
 * intent fills the queue and per-app labels. begin() checks install permission, and advance() then
 * downloads the next missing app on a worker thread. The downloaded file goes to the system
 * installer, and after it returns, polling confirms the installed version before the index moves
 * on. A PackageInstaller session path (ready/installing) reports back through a PendingIntent to
 * this activity. All progress lives in one `phase` string plus counters, saved to
 * SharedPreferences on every change, and generation counters make callbacks from superseded
 * downloads or polls do nothing.
 */
package kr.garlarix.browser;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuiteInstallActivity extends Activity {
    /**
     * PREFS names the SharedPreferences file holding the saved state. ACTION_RESULT marks intents
     * that carry installer session results rather than a new selection.
     */
    static final String PREFS = "suite-install-v1", ACTION_RESULT = "kr.garlarix.browser.SUITE_RESULT";
    /**
     * VERIFY_ATTEMPTS works with the 500 ms delay in verifyInstalled: attempts 0 to 30 allow 30
     * delayed retries, about 15 seconds of polling.
     */
    static final int APK_INSTALL_REQUEST = 43, VERIFY_ATTEMPTS = 30;
    /**
     * Ordered app ids with no duplicates (restore rejects duplicates). `index` points into it, and
     * index == size means past the end.
     */
    final ArrayList<String> queue = new ArrayList<>();
    /**
     * Per-app display label, in queue order, saved as a JSON object.
     */
    final Map<String, String> states = new LinkedHashMap<>();
    /**
     * A single thread, so downloads never run concurrently and never block the UI thread.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    TextView status, summary;
    ProgressBar overall;
    Button start, skip, box;
    LinearLayout list;
    AppUpdates browserUpdates;
    /**
     * session is a PackageInstaller session id, or -1 for none. generation is bumped for each
     * download and on abort or destroy, so stale download callbacks do nothing.
     * verificationGeneration is bumped to cancel pending verifyInstalled polls.
     */
    int index, session = -1, generation, verificationGeneration;
    /**
     * Version code of the downloaded archive. installed(app, target) must reach it before an
     * install counts as done.
     */
    long target;
    boolean activityVisible, closed, boxShown;
    /**
     * Set once the system installer has been shown and control has come back, so onResume may
     * start polling.
     */
    boolean fileInstallerReturned;
    /**
     * A non-empty updateApp means single-app update mode, where updateVersion is also the minimum
     * versionName.
     */
    String updateApp = "", updateVersion = "";
    /**
     * The token is regenerated for every prepared APK. Callbacks and polls carrying an older token
     * are ignored.
     */
    String token = "", phase = "idle", message = "선택한 앱을 확인한 뒤 설치 시작을 눌러 주세요.", apkName = "";

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); browserUpdates = new AppUpdates(this);
        // Saved state is loaded before the new selection so acceptSelection can compare against
        // it. Session result intents skip selection entirely.
        restore();
        if (!ACTION_RESULT.equals(getIntent().getAction())) {
            acceptSelection(getIntent());
            SuiteBootstrap.acknowledge(this, getIntent(), queue);
        }
        if (queue.isEmpty()) { finish(); return; }
        // A saved phase of downloading at creation means the previous process died mid-download,
        // so it becomes an error the user can retry. fail() here saves but draws nothing, because
        // the views do not exist yet.
        if ("downloading".equals(phase)) fail("다운로드가 중단되었습니다. 다시 시도하면 이어서 설치합니다.");
        if ("permission".equals(phase) && !getPackageManager().canRequestPackageInstalls()) fail("설치 출처 허용을 확인한 뒤 다시 시도해 주세요.");

        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(18), dp(24), dp(18), dp(24));
        body.setBackgroundColor(0xff132c42);
        body.addView(label(updateApp.isEmpty() ? "GarlaRix 앱 전체 설치" : SuiteCatalog.name(updateApp) + " 업데이트", 25));
        body.addView(label("설치할 전체 목록입니다. 앱마다 Android의 ‘설치’를 확인하면 다음 앱으로 진행합니다. 기존 앱의 데이터는 유지됩니다. 업데이트가 있으면 새 버전을 설치합니다.", 15));
        summary = label("", 16); body.addView(summary);
        overall = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        body.addView(overall, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(8)));
        status = label(message, 16);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(status);
        start = button("설치 시작", this::begin); body.addView(start);
        skip = button("이 앱 건너뛰기", this::skipCurrent); body.addView(skip);
        list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); body.addView(list);
        box = button("GarlaRix 박스 열기", this::openBox); body.addView(box);
        body.addView(button("닫기", this::onBackPressed));
        ScrollView scroll = new ScrollView(this);
        scroll.setFitsSystemWindows(true);
        // Handles the case where the activity was created directly by a session result
        // PendingIntent.
        scroll.addView(body); setContentView(scroll); result(getIntent()); render();
    }

    /**
     * Converts dp to pixels and rounds. With density 2.75, dp(18) = round(49.5) = 50.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    TextView label(String text, int size) {
        TextView view = new TextView(this); view.setText(text); view.setTextSize(size); view.setTextColor(0xffffffff);
        view.setPadding(0, dp(8), 0, dp(8)); return view;
    }
    Button button(String text, Runnable action) {
        Button button = new Button(this); button.setText(text); button.setAllCaps(false); button.setMinHeight(dp(50));
        button.setOnClickListener(view -> action.run()); return button;
    }
    /**
     * Returns null once index has moved past the last queued app.
     */
    String current() { return index < queue.size() ? queue.get(index) : null; }
    /**
     * Phases in which a step is in flight. Start is disabled during them, and Back asks for
     * confirmation.
     */
    boolean busy() { return Arrays.asList("permission", "downloading", "ready", "installing", "file-ready", "file-installing").contains(phase); }

    /**
     * requiredCode 0 accepts any installed version. An app that is not installed throws inside the
     * try and yields false. Example: target 120 with 119 installed gives false. In update mode the
     * versionName must also be at least updateVersion.
     */
    boolean installed(String app, long requiredCode) {
        try {
            PackageInfo installed = getPackageManager().getPackageInfo(SuiteCatalog.pkg(app), 0);
            if (installed.getLongVersionCode() < requiredCode) return false;
            if (app.equals(updateApp)) {
                String currentVersion = getPackageManager().getPackageInfo(SuiteCatalog.pkg(app), 0).versionName;
                if (BoxUpdates.compare(currentVersion, updateVersion) < 0) return false;
            }
            return true;
        } catch (Exception ignored) { return false; }
    }

    void acceptSelection(Intent intent) {
        String encodedSelection = intent.getStringExtra("selection");
        if (encodedSelection == null) return;
        try {
            ArrayList<String> next = SuiteCatalog.selection(encodedSelection);
            // A new selection is ignored while an install is in progress.
            if (!queue.isEmpty() && busy()) return;
            // Re-sending the same queue without an update request keeps the current progress,
            // unless the run already completed.
            if (queue.equals(next) && !"complete".equals(phase) && !intent.hasExtra("updateApp")) return;
            updateApp = ""; updateVersion = "";
            if (intent.hasExtra("updateApp")) {
                String requested = intent.getStringExtra("updateApp");
                // Update mode needs exactly one selected app, and it must be the requested one.
                // Otherwise the catch below leaves the existing queue untouched.
                if (next.size() != 1 || !next.get(0).equals(requested)) throw new IOException("업데이트 앱 불일치");
                updateApp = requested;
                updateVersion = BoxUpdates.normalized(intent.getStringExtra("updateVersion"));
            }
            // Deletes any cached APK from the previous selection before the queue is replaced.
            clearApk(); queue.clear(); queue.addAll(next); states.clear(); index = 0; session = -1;
            boxShown = false;
            phase = "idle";
            message = "선택한 앱 " + queue.size() + "개입니다. 설치 시작을 눌러 주세요.";
            for (String app : queue) states.put(app, installed(app, 0) ? "이미 설치됨" : "대기");
            save();
        } catch (Exception e) { message = "설치할 앱 목록이 올바르지 않습니다."; }
    }

    void render() {
        // Returns early until onCreate has built the views, because fail() and acceptSelection may
        // run before that.
        if (list == null) return; list.removeAllViews(); int done = 0;
        // The done count comes from the package manager, not from the labels. Labels that say
        // installed are reset if the app has since been removed.
        for (String app : queue) {
            if (installed(app, 0)) {
                done++;
                if (!"설치 완료".equals(states.get(app))) states.put(app, "이미 설치됨");
            } else if ("설치 완료".equals(states.get(app)) || "이미 설치됨".equals(states.get(app))) {
                states.put(app, "미설치");
            }
        }
        // Example: 3 queued with 2 installed shows "2 / 3" and sets the bar to 2 of max 3.
        summary.setText(done + " / " + queue.size() + "개 설치됨"); overall.setMax(queue.size()); overall.setProgress(done);
        box.setVisibility("complete".equals(phase) ? View.VISIBLE : View.GONE);
        for (int i = 0; i < queue.size(); i++) {
            String app = queue.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(12), dp(5), dp(12), dp(5));
            GradientDrawable background = new GradientDrawable();
            // The row at `index` is highlighted as the current app.
            background.setColor(i == index ? 0xff305667 : 0xff203f52);
            background.setCornerRadius(dp(12));
            background.setStroke(dp(1), i == index ? 0xffe5cd7e : 0xff426072);
            row.setBackground(background);
            TextView name = label(SuiteCatalog.name(app), 16), state = label(states.getOrDefault(app, "대기"), 14);
            state.setGravity(Gravity.END);
            state.setTextColor(installed(app, 0) ? 0xffa6efd3 : 0xffffe584);
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(state, new LinearLayout.LayoutParams(dp(120), LinearLayout.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLayout.bottomMargin = dp(8); list.addView(row, rowLayout);
        }
        status.setText(message); start.setEnabled(!busy() && !"complete".equals(phase));
        start.setText("error".equals(phase) ? "최신 파일로 다시 시도" : "설치 시작");
        // Skipping is offered only after a failure, and only while an app is current.
        skip.setEnabled("error".equals(phase) && current() != null);
    }

    /**
     * commit() writes synchronously, so the state is on disk before an external installer takes
     * over. A failed write becomes an IllegalStateException for the caller.
     */
    void save() {
        try {
            JSONObject value = new JSONObject().put("queue", new JSONArray(queue)).put("states", new JSONObject(states)).put("position", index).put("phase", phase)
                .put("session", session).put("target", target).put("token", token).put("message", message).put("boxShown", boxShown)
                .put("updateApp", updateApp).put("updateVersion", updateVersion).put("apkName", apkName);
            if (!getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("state", value.toString()).commit())
                throw new IOException("상태 저장 실패");
        } catch (Exception e) { throw new IllegalStateException("설치 상태를 저장하지 못했습니다.", e); }
    }
    /**
     * An absent state parses as "{}" and has no queue, so getJSONArray throws and the catch starts
     * with an empty queue. Unknown or duplicate ids, a bad position, or an inconsistent update app
     * also reset everything.
     */
    void restore() {
        try {
            JSONObject value = new JSONObject(getSharedPreferences(PREFS, MODE_PRIVATE).getString("state", "{}"));
            JSONArray queued = value.getJSONArray("queue");
            for (int i = 0; i < queued.length(); i++) {
                String app = queued.getString(i);
                if (SuiteCatalog.index(app) < 0 || queue.contains(app)) throw new IOException();
                queue.add(app);
            }
            index = value.getInt("position"); if (index < 0 || index > queue.size()) throw new IOException();
            updateApp = value.optString("updateApp", ""); updateVersion = value.optString("updateVersion", "");
            if (!updateApp.isEmpty() && (queue.size() != 1 || !queue.get(0).equals(updateApp) || SuiteCatalog.index(updateApp) < 0))
                throw new IOException();
            if (!updateApp.isEmpty()) updateVersion = BoxUpdates.normalized(updateVersion);
            JSONObject savedStates = value.getJSONObject("states");
            for (String app : queue) states.put(app, savedStates.optString(app, "대기"));
            phase = value.getString("phase"); session = value.optInt("session", -1); target = value.optLong("target");
            token = value.optString("token"); message = value.optString("message");
            boxShown = value.optBoolean("boxShown", false); apkName = value.optString("apkName", "");
            if (!apkName.isEmpty() && !SuiteApkProvider.validName(apkName)) throw new IOException();
            // A saved file-installing phase means the installer was already shown, so the next
            // onResume polls for the result.
            fileInstallerReturned = "file-installing".equals(phase);
        } catch (Exception ignored) { queue.clear(); states.clear(); updateApp = ""; updateVersion = ""; index = 0; phase = "idle"; session = -1; }
    }

    void begin() {
        if (busy() || current() == null) return;
        verificationGeneration++;
        // Retrying after an error discards the cached APK, target and session, so a fresh file is
        // downloaded.
        if ("error".equals(phase)) { clearApk(); target = 0; abandon(session); session = -1; }
        // Scans only from the current index onward.
        boolean needsInstall = false; for (int i = index; i < queue.size(); i++) if (!installed(queue.get(i), 0)) needsInstall = true;
        // Nothing left to install, so advance() goes straight to completion.
        if (!needsInstall) { phase = "running"; advance(); return; }
        if (!getPackageManager().canRequestPackageInstalls()) {
            phase = "permission";
            if (current() != null && !installed(current(), 0)) states.put(current(), "설치 권한 확인");
            message = "PLAI BROWSER의 ‘이 출처 허용’을 켠 뒤 돌아오면 설치를 계속합니다.";
            save(); render();
            try {
                // Request code 42 is matched in onActivityResult. The phase was saved first so a
                // resume can continue the run.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())), 42);
            } catch (Exception e) {
                fail("설치 출처 설정을 열지 못했습니다.");
            }
            return;
        }
        // A cached APK that is still valid and not yet installed at `target` is reopened instead
        // of downloaded again. apkFile() returns null for a name it rejects.
        if (!apkName.isEmpty() && apkFile() != null && apkFile().isFile() && !installed(current(), target)) {
            phase = "file-ready"; save(); openPreparedApk(); return;
        }
        clearApk(); phase = "running"; save(); advance();
    }

    void advance() {
        // Runs only while visible, not closed, and in running, so it can safely be called from
        // many places.
        if (!activityVisible || closed || !"running".equals(phase)) return;
        // Past the end, it rewinds to the first app that is neither skipped nor installed.
        // Example: queue [a,b,c], index 3, b removed and not skipped gives index 1.
        if (current() == null) for (int i = 0; i < queue.size(); i++) if (!"건너뜀".equals(states.get(queue.get(i))) && !installed(queue.get(i), 0)) { index = i; break; }
        while (current() != null && installed(current(), 0)) { states.put(current(), "이미 설치됨"); index++; }
        if (current() == null) {
            // Completion. Skipped apps are counted so the message can point to them.
            phase = "complete"; long skipped = states.values().stream().filter("건너뜀"::equals).count();
            message = skipped == 0 ? "선택한 앱이 모두 설치되어 있습니다." : "설치 진행을 마쳤습니다. 건너뛴 앱 " + skipped + "개는 목록에서 확인해 주세요.";
            // The launcher opens only once per selection, and only if nothing was skipped. Update
            // mode launches the updated app and closes this screen.
            save(); render(); if (skipped == 0 && !boxShown) {
                if (!updateApp.isEmpty()) {
                    boxShown = true;
                    save();
                    startActivity(new Intent(this, PlaiBoxActivity.class).putExtra("launchUpdated", updateApp));
                    finish();
                } else openBox();
            }
            return;
        }
        String app = current(); phase = "downloading"; states.put(app, "다운로드 준비");
        message = SuiteCatalog.name(app) + " 설치 파일을 준비합니다."; save(); render(); download(app);
    }

    void openBox() {
        // boxShown is saved first so completion does not open the launcher again.
        boxShown = true; save(); startActivity(new Intent(this, PlaiBoxActivity.class));
    }

    void download(String app) {
        // The ticket captures this download's generation. Any later download, abort or destroy
        // makes its callbacks do nothing.
        int ticket = ++generation;
        worker.execute(() -> {
            // Each download gets a unique cache file name. `moved` records that the UI callback
            // now owns the file.
            File file = new File(getCacheDir(), "suite-" + UUID.randomUUID() + ".apk");
            boolean moved = false;
            try {
                SuiteCatalog.download(app, file, (done, total) -> runOnUiThread(() -> {
                    if (closed || ticket != generation) return;
                    // Progress in percent when the size is known (5 MiB of 10 MiB is 50%),
                    // otherwise whole MiB received (5242880 bytes is 5 MB).
                    states.put(app, total > 0 ? "다운로드 " + Math.min(100, done * 100 / total) + "%" : "다운로드 " + (done / 1048576) + " MB");
                    save(); render();
                }));
                // When closed or interrupted, it returns and `finally` deletes the partial file.
                if (closed || Thread.currentThread().isInterrupted()) return;
                PackageInfo archive = SuiteApkVerifier.read(getPackageManager(), file, SuiteCatalog.pkg(app));
                // An archive needing a newer Android than this device fails before the installer
                // is opened.
                if (archive.applicationInfo != null && archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT)
                    throw new IOException("이 휴대폰의 Android 버전에서 지원하지 않는 앱입니다.");
                if (app.equals(updateApp)) {
                    PackageInfo installed = getPackageManager().getPackageInfo(archive.packageName, 0);
                    // In update mode the archive must have a higher version code than the
                    // installed app and a versionName not below the requested one.
                    if (archive.getLongVersionCode() <= installed.getLongVersionCode()
                            || BoxUpdates.compare(archive.versionName, updateVersion) < 0)
                        throw new IOException("서버의 새 버전 설치 파일을 확인하지 못했습니다. 다시 시도해 주세요.");
                }
                long code = archive.getLongVersionCode();
                // A stale ticket deletes the file here, because ownership already left the finally
                // block.
                runOnUiThread(() -> { if (!closed && ticket == generation) preparedApk(file, code); else file.delete(); });
                moved = true;
            } catch (Exception e) {
                runOnUiThread(() -> { if (!closed && ticket == generation) fail("설치 파일 준비 실패: " + errorDetail(e)); });
            } finally {
                if (!moved) file.delete();
            }
        });
    }

    String errorDetail(Exception e) {
        String value = e.getMessage();
        // Returns the exception class name plus at most 240 characters of its message.
        return e.getClass().getSimpleName() + (value == null || value.isEmpty() ? "" : ": " + value.substring(0, Math.min(240, value.length())));
    }

    File apkFile() { return SuiteApkProvider.file(this, apkName); }

    void clearApk() {
        File file = apkFile();
        if (file != null) file.delete();
        // Also clears fileInstallerReturned so polling from an earlier install cannot carry over.
        apkName = ""; fileInstallerReturned = false;
    }

    void preparedApk(File file, long code) {
        // The file must lie exactly where the provider resolves its name, so later apkFile() and
        // uri() calls find the same file.
        if (!SuiteApkProvider.validName(file.getName()) || !file.equals(SuiteApkProvider.file(this, file.getName())))
            throw new IllegalArgumentException("Invalid APK cache file");
        clearApk();
        // A new token invalidates polls and callbacks tied to the previous file. session = -1
        // because this path does not use PackageInstaller.
        apkName = file.getName(); target = code; session = -1; token = UUID.randomUUID().toString();
        phase = "file-ready"; states.put(current(), "설치 화면 준비");
        save(); render(); openPreparedApk();
    }

    void openPreparedApk() {
        // Does nothing unless visible and in file-ready, so onResume can call it without harm.
        if (!activityVisible || !"file-ready".equals(phase) || current() == null) return;
        try {
            File file = apkFile();
            if (file == null || !file.isFile()) throw new IOException("설치 파일이 없습니다. 다시 받아 주세요.");
            Uri uri = SuiteApkProvider.uri(this, apkName);
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(uri, DownloadPanel.APK_MIME)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // ClipData carries the read grant to the installer alongside the data URI.
            // EXTRA_RETURN_RESULT makes the installer report back to onActivityResult.
            install.setClipData(ClipData.newRawUri("Android APK", uri));
            install.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            fileInstallerReturned = false;
            // The phase is saved as file-installing before the installer starts, so a process
            // restart still resumes polling.
            phase = "file-installing";
            states.put(current(), "Android 설치 확인");
            message = SuiteCatalog.name(current()) + "의 Android 설치 화면에서 ‘설치’를 눌러 주세요. 완료되면 다음 앱으로 이어집니다.";
            save(); render();
            startActivityForResult(install, APK_INSTALL_REQUEST);
        } catch (Exception e) { fail("Android 설치 화면을 열지 못했습니다. " + errorDetail(e)); }
    }

    void verifiedInstall() {
        // Invalidates any other running poll before moving to the next app.
        verificationGeneration++;
        states.put(current(), "설치 완료"); index++; session = -1; clearApk(); phase = "running"; message = "설치를 확인했습니다. 다음 앱을 준비합니다."; save(); render(); advance();
    }

    void verifyInstalled(int attempt, int generation, String handoffToken, String expectedPhase) {
        // Each poll checks its generation, token and expected phase. Any change since scheduling
        // stops the chain.
        if (closed || generation != verificationGeneration || !token.equals(handoffToken) || !expectedPhase.equals(phase) || current() == null) return;
        if (installed(current(), target)) { verifiedInstall(); return; }
        // After the last retry the session is abandoned and the run stops with an error.
        if (attempt >= VERIFY_ATTEMPTS) {
            abandon(session); session = -1;
            fail("설치가 완료되지 않았습니다. Android 설치 화면에서 취소하거나 차단했는지 확인해 주세요. ‘최신 파일로 다시 시도’를 누르면 최신 설치 파일을 다시 받아 진행합니다.");
            return;
        }
        states.put(current(), "설치 결과 확인 중"); message = SuiteCatalog.name(current()) + " 설치 결과를 확인하고 있습니다.";
        render();
        new Handler(Looper.getMainLooper()).postDelayed(
            () -> verifyInstalled(attempt + 1, generation, handoffToken, expectedPhase), 500);
    }

    void commitReady() {
        // Requires the ready phase and a valid session. Otherwise it does nothing, so onResume can
        // call it freely.
        if (!activityVisible || !"ready".equals(phase) || session < 0) return;
        try {
            Intent callback = new Intent(this, SuiteInstallActivity.class).setAction(ACTION_RESULT)
                .putExtra("ticket", token).putExtra("expectedSession", session)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_MUTABLE on API 31+ lets the installer add its status extras to the callback
            // intent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            ActivityOptions options = ActivityOptions.makeBasic();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
                options.setPendingIntentCreatorBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            // The session id is the request code, so different sessions get distinct
            // PendingIntents.
            PendingIntent result = PendingIntent.getActivity(this, session, callback, flags, options.toBundle());
            // Installing is saved before commit so the callback and onResume accept the result.
            phase = "installing"; states.put(current(), "Android 설치 확인 대기");
            message = SuiteCatalog.name(current()) + "의 Android 설치 안내를 확인해 주세요."; save(); render();
            try (PackageInstaller.Session opened = getPackageManager().getPackageInstaller().openSession(session)) {
                opened.commit(result.getIntentSender());
            }
        } catch (Exception e) {
            abandon(session); session = -1; fail("Android 설치를 시작하지 못했습니다. 설치 권한과 저장 공간을 확인해 주세요.");
        }
    }

    void result(Intent intent) {
        result(intent, 0);
    }

    void result(Intent intent, int attempt) {
        // Rejects intents that are not results, arrive outside installing, or carry another token
        // or session.
        if (!ACTION_RESULT.equals(intent.getAction()) || !"installing".equals(phase) || session < 0
            || !token.equals(intent.getStringExtra("ticket")) || session != intent.getIntExtra("expectedSession", -1)) return;
        int result = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (result == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer needs user confirmation, and launching its intent shows the system
            // prompt.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            try {
                if (confirm == null) throw new IOException(); startActivity(confirm);
            } catch (Exception e) {
                abandon(session); session = -1; fail("Android 설치 확인 화면을 열지 못했습니다.");
            }
        } else if (result == PackageInstaller.STATUS_SUCCESS && current() != null && installed(current(), target)) verifiedInstall();
        else if (result == PackageInstaller.STATUS_SUCCESS) verifyInstalled(0, ++verificationGeneration, token, "installing");
        else {
            abandon(session); session = -1;
            // A user cancel gets its own message. Other codes show the number and the installer's
            // status text.
            fail(result == PackageInstaller.STATUS_FAILURE_ABORTED ? "설치를 취소했습니다. 다시 시도하거나 이 앱을 건너뛸 수 있습니다."
                : "Android 설치 실패 (코드 " + result + "): " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }

    void fail(String why) {
        // Cancels pending polls, so a late poll cannot override the error.
        verificationGeneration++;
        phase = "error"; message = why; if (current() != null) states.put(current(), "설치 중단"); save(); render();
        // Update checks are scheduled only while the screen is visible.
        if (activityVisible && !closed && browserUpdates != null) browserUpdates.schedule();
    }
    void skipCurrent() {
        // Allowed only in error. The skipped label excludes the app from the rewind in advance()
        // and is counted at completion.
        if (!"error".equals(phase) || current() == null) return; verificationGeneration++; clearApk();
        states.put(current(), "건너뜀"); index++; phase = "running"; save(); render(); advance();
    }
    void abandon(int id) {
        // Negative ids mean no session. Errors from abandoning are ignored.
        if (id < 0) return; try { getPackageManager().getPackageInstaller().abandonSession(id); } catch (Exception ignored) {}
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == APK_INSTALL_REQUEST && "file-installing".equals(phase)) {
            fileInstallerReturned = true;
            // The installer returned, so polling starts under a new generation.
            verifyInstalled(0, ++verificationGeneration, token, "file-installing");
        }
        else if (requestCode == 42 && "permission".equals(phase)) {
            // Once permission is granted, a prepared APK reopens and otherwise the queue
            // continues.
            if (getPackageManager().canRequestPackageInstalls()) { if (!apkName.isEmpty()) { phase = "file-ready"; save(); openPreparedApk(); } else { phase = "running"; save(); advance(); } }
            else fail("설치 출처 허용을 취소했습니다. 허용 후 다시 시도해 주세요.");
        }
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent);
        // Callbacks built with CLEAR_TOP|SINGLE_TOP arrive here while the activity is alive.
        if (ACTION_RESULT.equals(intent.getAction())) result(intent);
        else { acceptSelection(intent); SuiteBootstrap.acknowledge(this, intent, queue); }
        render();
    }
    @Override protected void onResume() {
        super.onResume(); activityVisible = true; browserUpdates.schedule();
        // An app installed after a failure, for example from a late installer, still counts as a
        // success.
        if ("error".equals(phase) && current() != null && installed(current(), target)) verifiedInstall();
        if ("permission".equals(phase) && getPackageManager().canRequestPackageInstalls()) {
            phase = apkName.isEmpty() ? "running" : "file-ready";
            save();
        }
        if ("installing".equals(phase) && current() != null) {
            // An install that is already visible is passed to result() as a synthetic success
            // carrying the current token and session.
            if (installed(current(), target)) result(new Intent(ACTION_RESULT).putExtra("ticket", token)
                .putExtra("expectedSession", session).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
            else if (getPackageManager().getPackageInstaller().getSessionInfo(session) == null)
                verifyInstalled(0, ++verificationGeneration, token, "installing");
        }
        if ("file-installing".equals(phase) && current() != null) {
            if (installed(current(), target)) verifiedInstall();
            else if (fileInstallerReturned) verifyInstalled(0, ++verificationGeneration, token, "file-installing");
        }
        render();
        // Each call does nothing unless its phase matches, so only the step for the current phase
        // proceeds.
        commitReady(); openPreparedApk(); advance();
        if (("idle".equals(phase) || "error".equals(phase)) && getIntent().getBooleanExtra("autoStart", false)) {
            // The extra is removed so later resumes do not start the run again.
            getIntent().removeExtra("autoStart");
            begin();
        }
    }
    @Override protected void onPause() {
        activityVisible = false; browserUpdates.pause();
        // Pausing during file-installing is treated as the installer having been shown, so the
        // next resume polls.
        if ("file-installing".equals(phase)) fileInstallerReturned = true;
        super.onPause();
    }
    @Override public void onBackPressed() {
        if (!busy()) { finish(); return; }
        new AlertDialog.Builder(this)
            .setMessage("진행 중인 설치를 중단할까요? 이미 설치한 앱은 유지됩니다.")
            .setNegativeButton("계속", null)
            .setPositiveButton("중단", (dialog, which) -> { generation++; abandon(session); session = -1; fail("설치를 중단했습니다. 다시 시작할 수 있습니다."); finish(); })
            .show();
    }
    @Override protected void onDestroy() {
        // closed and generation stop all callbacks. shutdownNow interrupts the worker.
        closed = true; generation++; worker.shutdownNow(); if (browserUpdates != null) browserUpdates.close();
        // An unfinished download is saved as an error so the next launch offers a retry.
        if ("downloading".equals(phase)) fail("다운로드가 중단되었습니다. 다시 시도해 주세요.");
        super.onDestroy();
    }
}
