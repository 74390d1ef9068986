/*
 * Runs the browser's file downloads through Android's DownloadManager and installs downloaded
 * APKs. confirm asks the user first, and enqueue queues the request and records its id under
 * "downloads" in the activity's store; APK ids also go into a list for automatic install. refresh
 * re-queries those ids, updates the toolbar button's progress, redraws the dialog list if it is
 * showing, and calls installReady, which opens the first finished pending APK. openFile launches
 * the installer or a viewer. When install permission is missing, it first sends the user to the
 * unknown-sources settings screen and saves the id so resume can retry. launchInFlight blocks
 * overlapping launches until activityResult, resume or a caught failure clears it, and foreground,
 * set by resume and pause, gates automatic installs.
 */
package kr.garlarix.browser;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;

// Owns DownloadManager queries, file/APK interchange, and install-source recovery.
final class DownloadPanel {
    static final String APK_MIME = "application/vnd.android.package-archive";
    /**
     * Store key for the JSON array of download ids whose installer should open automatically once
     * they finish; enqueue keeps at most 100.
     */
    static final String AUTO_APKS = "requested-apk-installs";
    /**
     * Preference key holding the id to install after the user returns from the unknown-sources
     * settings screen; resume treats a missing key (-1) as nothing pending.
     */
    static final String PERMISSION_ID = "apk-install-permission-id";
    /**
     * Request codes for startActivityForResult; activityResult clears launchInFlight when either
     * comes back.
     */
    static final int INSTALL_REQUEST = 73, PERMISSION_REQUEST = 74;
    final MainActivity activity;
    AlertDialog dialog;
    LinearLayout list;
    /**
     * pulse flips on each active indicator refresh to blink the button, foreground is set by
     * resume and pause, and launchInFlight is set while the installer or settings screen is
     * launching.
     */
    boolean pulse, foreground, launchInFlight;

    DownloadPanel(MainActivity activity) { this.activity = activity; }
    /**
     * Decimal megabytes with one digit; for example 2,500,000 bytes gives "2.5 MB".
     */
    static String size(long bytes) { return String.format(Locale.KOREA, "%.1f MB", bytes / 1_000_000.0); }
    /**
     * Matches either the APK MIME type or a case-insensitive ".apk" suffix; a null name with
     * another type is not an APK.
     */
    static boolean apk(String name, String type) {
        return APK_MIME.equals(type) || name != null && name.toLowerCase(Locale.ROOT).endsWith(".apk");
    }
    DownloadManager manager() { return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE); }

    void confirm(String url, String filename, String mimetype) {
        if (!UrlPolicy.isWeb(url)) { activity.toast("이 형식의 다운로드는 지원하지 않습니다."); return; }
        // Every character other than letters, digits, dot, underscore, parentheses, space and
        // hyphen becomes "_", so "a/b?.apk" becomes "a_b_.apk"; a null or empty name becomes
        // "download".
        String name = filename == null || filename.isEmpty() ? "download" : filename.replaceAll("[^\\p{L}\\p{N}._() -]", "_");
        // Keep the tail, which holds the extension, when the sanitized name is too long.
        if (name.length() > 150) name = name.substring(name.length() - 150);
        // Effectively final copy so the button lambda can capture it.
        String safeName = name;
        boolean installable = apk(safeName, mimetype);
        new AlertDialog.Builder(activity)
                .setTitle(installable ? "앱 설치" : "파일 다운로드")
                .setMessage(safeName + "\n" + MainActivity.origin(url) + (installable
                        ? "\n\n다운로드가 끝나면 Android 설치 확인창이 바로 열립니다." : "\n\n완료되면 다운로드 목록에서 열 수 있습니다."))
                .setNegativeButton("취소", null)
                .setPositiveButton(installable ? "다운로드 후 설치" : "다운로드", (d, w) -> enqueue(url, safeName, mimetype))
                .show();
    }

    void enqueue(String url, String filename, String mimetype) {
        // Checked again here because enqueueUpdate calls enqueue directly, without confirm.
        if (!UrlPolicy.isWeb(url)) return;
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle(filename);
            if (mimetype != null && !mimetype.isEmpty()) request.setMimeType(mimetype);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // APK files get a random UUID before the extension, so "app.APK" is saved as
            // "app-<uuid>.apk" and saved files never collide; the request title keeps the plain
            // name, and entries later matches on that title.
            String privateName = apk(filename, mimetype)
                    ? filename.replaceFirst("(?i)\\.apk$", "") + "-" + UUID.randomUUID() + ".apk" : filename;
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, privateName);
            long id = manager().enqueue(request);
            JSONArray ids = activity.store.read("downloads"); ids.put(id);
            while (ids.length() > 100) ids.remove(0);
            if (!activity.store.write("downloads", ids)) throw new IllegalStateException("다운로드 기록 저장 실패");
            if (apk(filename, mimetype)) {
                JSONArray pending = activity.store.read(AUTO_APKS); pending.put(id);
                while (pending.length() > 100) pending.remove(0);
                activity.store.write(AUTO_APKS, pending);
            }
            // Refreshing right away makes the indicator show the new download without waiting for
            // the next poll.
            refresh();
            activity.toast(apk(filename, mimetype)
                    ? "다운로드가 끝나면 설치 확인창을 엽니다." : "다운로드를 시작했습니다. ↓ 버튼에서 진행 상황을 확인하세요.");
        } catch (Exception e) { activity.toast("다운로드를 시작하지 못했습니다. 저장 공간과 연결을 확인해 주세요."); }
    }

    // Reuse an update download that is already running or finished instead of
    // starting a second one; a finished one is opened only when asked manually.
    void enqueueUpdate(String apkUrl, String filename, boolean launchWhenComplete) {
        try {
            // Matching is by title, which enqueue sets to the plain filename, not the UUID file
            // name; entries are newest first, so the newest matching download decides.
            for (Entry entry : entries()) {
                if (!filename.equals(entry.name)) continue;
                if (entry.active()) {
                    if (launchWhenComplete) activity.toast("업데이트를 이미 다운로드하고 있습니다.");
                    refresh(); return;
                }
                // A successful download counts only while the provider still returns a URI for it;
                // otherwise the loop goes on and may end in a fresh download.
                if (entry.status == DownloadManager.STATUS_SUCCESSFUL
                        && manager().getUriForDownloadedFile(entry.id) != null) {
                    if (launchWhenComplete) openFile(entry.id); else refresh();
                    return;
                }
            }
        } catch (Exception e) {
            // A failed status query stops here instead of risking a duplicate update download.
            activity.toast("업데이트 다운로드 상태를 확인하지 못했습니다. 다시 시도해 주세요."); return;
        }
        activity.toast("새 버전을 자동으로 받습니다. 완료되면 Android 업데이트 설치창이 열립니다.");
        enqueue(apkUrl, filename, APK_MIME);
    }

    List<Entry> entries() {
        List<Entry> rows = new ArrayList<>();
        JSONArray remembered = activity.store.read("downloads");
        // With no remembered ids, the method returns without querying the provider.
        if (remembered.length() == 0) return rows;
        long[] ids = new long[remembered.length()];
        for (int i = 0; i < ids.length; i++) ids[i] = remembered.optLong(i);
        // Ids the system no longer knows produce no row, so they silently drop out of the list.
        try (Cursor cursor = manager().query(new DownloadManager.Query().setFilterById(ids))) {
            while (cursor != null && cursor.moveToNext()) {
                Entry entry = new Entry();
                entry.id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                entry.name = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
                entry.status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                entry.reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
                // Bytes so far are clamped at zero; total stays raw and may be non-positive when
                // the size is unknown, so callers test total > 0.
                entry.received = Math.max(0, cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                entry.total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                rows.add(entry);
            }
        }
        // Sorted by id in descending order, so higher ids come first.
        rows.sort((a, b) -> Long.compare(b.id, a.id));
        return rows;
    }

    void refresh() {
        // Until the toolbar button exists there is nothing to update, so the dialog and automatic
        // installs wait as well.
        if (activity.downloadButton == null) return;
        try {
            List<Entry> rows = entries();
            renderIndicator(rows);
            if (dialog != null && dialog.isShowing()) render(rows);
            // Automatic installs use the same snapshot of rows that was just drawn.
            installReady(rows);
        } catch (Exception e) {
            // Status polling must never crash or mislabel a transient provider error as idle.
            activity.downloadButton.setContentDescription("다운로드 목록 · 상태를 확인할 수 없습니다.");
            if (dialog != null && dialog.isShowing()) { list.removeAllViews(); list.addView(activity.text("상태를 불러오지 못했습니다. 아래 기기 다운로드 폴더를 열어 확인해 주세요.", 16, 0xff293915)); }
        }
    }

    void renderIndicator(List<Entry> rows) {
        long received = 0, total = 0; int active = 0; boolean unknown = false;
        for (Entry entry : rows) if (entry.active()) { active++; received += entry.received; if (entry.total <= 0) unknown = true; else total += entry.total; }
        // Two active downloads at 30/100 and 20/50 bytes give 50/150, or 33%; any active download
        // with an unknown total forces -1, and the cap at 99 means 100% is never shown while one
        // is active.
        int percent = total > 0 && !unknown ? (int) Math.min(99, 100 * received / total) : -1;
        activity.downloadButton.setText(active == 0 ? "↓" : percent < 0 ? "↓ ·" : percent + "%");
        activity.downloadButton.setTextSize(active == 0 ? 22 : 12);
        activity.downloadButton.setContentDescription(active == 0 ? "다운로드 목록"
                : "다운로드 " + active + "개 진행 중" + (percent < 0 ? "" : " · " + percent + "%"));
        activity.downloadButton.setTextColor(MainActivity.ACCENTS[activity.theme]);
        // With nothing active, the button gets a flat tinted background at full opacity, and the
        // method returns before building the fill.
        if (active == 0) { BrowserStyle.button(activity, activity.downloadButton, BrowserStyle.mix(MainActivity.ACCENTS[activity.theme], Color.WHITE, .90F), MainActivity.ACCENTS[activity.theme], 14); activity.downloadButton.setAlpha(1); return; }
        // Show real progress, not just activity: determinate fill only when the
        // server reports a total; otherwise a half fill with the "↓ ·" label.
        ClipDrawable fill = new ClipDrawable(activity.rounded(BrowserStyle.mix(MainActivity.ACCENTS[activity.theme], Color.WHITE, .68F), 14), Gravity.BOTTOM, ClipDrawable.VERTICAL);
        LayerDrawable bg = new LayerDrawable(new Drawable[]{activity.rounded(BrowserStyle.mix(MainActivity.ACCENTS[activity.theme], Color.WHITE, .90F), 14), fill});
        // ClipDrawable levels run from 0 to 10000, so 33% becomes 3300; the 400 floor keeps a
        // visible sliver near 0%, and an unknown total fills half (5000).
        activity.downloadButton.setBackground(bg); fill.setLevel(percent < 0 ? 5000 : Math.max(400, percent * 100));
        // Opacity alternates on each refresh, so the blink rate follows the polling rate.
        pulse = !pulse; activity.downloadButton.setAlpha(pulse ? 1 : .78F);
    }

    void open() {
        // An already visible dialog is refreshed instead of stacking a second one.
        if (dialog != null && dialog.isShowing()) { refresh(); return; }
        list = activity.column(); list.setPadding(activity.dp(14), activity.dp(8), activity.dp(14), activity.dp(8));
        ScrollView scroll = new ScrollView(activity); scroll.addView(list);
        dialog = new AlertDialog.Builder(activity).setTitle("다운로드").setView(scroll)
                .setNeutralButton("기기 다운로드 폴더", (d, w) -> systemDownloads()).setNegativeButton("닫기", null).create();
        // Show must come before refresh, because refresh only renders into the list while the
        // dialog is showing.
        dialog.show(); refresh();
    }

    void render(List<Entry> rows) {
        // Relies on list having been created by open.
        list.removeAllViews();
        if (rows.isEmpty()) list.addView(activity.text("아직 다운로드한 파일이 없습니다.", 16, 0xff293915));
        for (Entry item : rows) {
            Button row = activity.button(item.name + "\n" + item.label(), item.name + " · " + item.label(),
                    () -> { if (item.status == DownloadManager.STATUS_SUCCESSFUL) openFile(item.id); });
            row.setTextColor(0xff223544); row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            row.setPadding(activity.dp(8), activity.dp(12), activity.dp(8), activity.dp(12));
            row.setMinHeight(activity.dp(64));
            list.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    void openFile(long id) {
        // Ignore a second tap while Android is already checking the source/installer.
        if (launchInFlight) return;
        try {
            Entry entry = null;
            // Status is re-read from the provider rather than taken from the caller's row, since
            // it may have changed since that row was drawn.
            for (Entry row : entries()) if (row.id == id) entry = row;
            if (entry == null || entry.status != DownloadManager.STATUS_SUCCESSFUL) {
                activity.toast("완료된 파일만 열 수 있습니다."); return;
            }
            Uri uri = manager().getUriForDownloadedFile(id);
            // Only content URIs are opened; a null or file URI is reported as moved or deleted.
            if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                activity.toast("파일이 이동되었거나 삭제되었습니다."); return;
            }
            String type = manager().getMimeTypeForDownloadedFile(id);
            if (apk(entry.name, type)) {
                // A still-pending automatic intent must not steal this explicit tap.
                forgetAutomatic(id);
                if (!activity.getPackageManager().canRequestPackageInstalls()) {
                    // The id is committed synchronously before leaving for settings, so resume can
                    // find it; a failed commit throws into the generic handler below.
                    if (!activity.store.prefs.edit().putLong(PERMISSION_ID, id).commit()) throw new IllegalStateException("설치 요청 저장 실패");
                    launchInFlight = true;
                    activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())), PERMISSION_REQUEST);
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_MIME)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // ClipData carries the same URI so the read grant reaches the installer.
                intent.setClipData(ClipData.newRawUri(entry.name, uri));
                launchInFlight = true;
                activity.startActivityForResult(intent, INSTALL_REQUEST);
                // The download dialog closes once the installer is launched.
                close(); return;
            }
            // Non-APK files open with plain startActivity and no request code, so launchInFlight
            // is left unchanged; a null type falls back to application/octet-stream.
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri,
                    type == null ? "application/octet-stream" : type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException e) {
            // Both failure paths clear the flag and the saved permission id, so a later tap is not
            // blocked.
            launchInFlight = false; activity.store.prefs.edit().remove(PERMISSION_ID).apply();
            activity.toast("설치 화면 또는 파일을 열 앱을 찾지 못했습니다. 휴대폰의 앱 설정을 확인해 주세요.");
        }
        catch (Exception e) {
            launchInFlight = false; activity.store.prefs.edit().remove(PERMISSION_ID).apply();
            activity.toast("파일을 열지 못했습니다. 다운로드 완료 파일을 다시 누르거나 새로 받아 주세요.");
        }
    }

    void forgetAutomatic(long downloadId) {
        JSONArray old = activity.store.read(AUTO_APKS), kept = new JSONArray();
        // Rebuilds the list without every occurrence of the given id.
        for (int i = 0; i < old.length(); i++) if (old.optLong(i, -1) != downloadId) kept.put(old.optLong(i));
        // Throws when the store write fails; openFile catches this itself, and calls from
        // installReady end up in refresh's catch.
        if (!activity.store.write(AUTO_APKS, kept)) throw new IllegalStateException("설치 요청 저장 실패");
    }

    // Launch automatic APK installs only while the Activity is in the foreground
    // and only one at a time. The persisted id is removed first so it is not replayed.
    void installReady(List<Entry> rows) {
        if (!foreground || launchInFlight || activity.isFinishing() || activity.isDestroyed()) return;
        JSONArray pending = activity.store.read(AUTO_APKS);
        for (int i = 0; i < pending.length(); i++) {
            long id = pending.optLong(i, -1); Entry entry = null;
            for (Entry row : rows) if (row.id == id) entry = row;
            // Ids that the system has lost, or that failed, are dropped for good; pending or
            // running ones stay for a later poll.
            if (entry == null || entry.status == DownloadManager.STATUS_FAILED) { forgetAutomatic(id); continue; }
            if (entry.status != DownloadManager.STATUS_SUCCESSFUL) continue;
            // The id is removed before launching, so a later poll cannot open it twice; a finished
            // file that is not an APK by name or MIME type is simply dropped.
            forgetAutomatic(id); String type = manager().getMimeTypeForDownloadedFile(id);
            // Returning after the first launch keeps automatic installs to one at a time.
            if (apk(entry.name, type)) { openFile(id); return; }
        }
    }

    void resume() {
        foreground = true; long permission = activity.store.prefs.getLong(PERMISSION_ID, -1);
        if (permission >= 0) {
            // Clearing the flag and the key before retrying lets openFile's guard pass and stops
            // the same id from being retried on the next resume.
            launchInFlight = false; activity.store.prefs.edit().remove(PERMISSION_ID).commit();
            if (activity.getPackageManager().canRequestPackageInstalls()) openFile(permission);
            else activity.toast("설치 출처 허용을 취소했습니다. 다운로드 목록의 ‘설치’를 누르면 다시 시도할 수 있습니다.");
        }
        // Because foreground is now true, this refresh can also start pending automatic installs.
        refresh();
    }
    void pause() { foreground = false; }
    /**
     * Either request code clears the flag, whatever the result was.
     */
    void activityResult(int request) { if (request == INSTALL_REQUEST || request == PERMISSION_REQUEST) launchInFlight = false; }
    void systemDownloads() {
        // Opens the system's own downloads screen; if no app handles it, the user is told to use a
        // files app.
        try { activity.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)); }
        catch (Exception e) { activity.toast("파일 앱에서 다운로드 폴더를 열어 주세요."); }
    }
    void close() { if (dialog != null && dialog.isShowing()) dialog.dismiss(); }

    /**
     * Snapshot of one DownloadManager row, taken by entries.
     */
    static final class Entry {
        long id, received, total; String name; int status, reason;
        /**
         * Paused and pending count as active, so they keep the indicator in progress mode.
         */
        boolean active() { return status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_PAUSED; }
        String label() {
            // Only the name is checked here, since no MIME type is stored in the entry.
            if (status == DownloadManager.STATUS_SUCCESSFUL) return apk(name, null) ? "완료 · 설치" : "완료 · 파일 열기";
            // reason is DownloadManager's raw numeric code, shown as it is.
            if (status == DownloadManager.STATUS_FAILED) return "다운로드 실패 (" + reason + ") · 원래 페이지에서 다시 시도해 주세요.";
            if (status == DownloadManager.STATUS_PAUSED) return "연결 대기 중";
            if (status == DownloadManager.STATUS_PENDING) return "다운로드 준비 중";
            // For example, 5,000,000 of 20,000,000 bytes reads "25% · 5.0 MB / 20.0 MB"; the
            // percentage is capped at 99.
            if (total > 0) return (Math.min(99, received * 100 / total)) + "% · " + size(received)
                    + " / " + size(total);
            return size(received) + " 다운로드 중";
        }
    }
}
