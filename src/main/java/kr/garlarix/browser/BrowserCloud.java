/*
 * Keeps the browser's library, theme and first window of tabs in step with a per-account workspace
 * on a central server, using the WebView session cookie as the credential. A five-second account
 * tick on the UI handler checks the cookie and starts syncs. run() snapshots the screen on the UI
 * thread, does the GET, merge, PUT and verify steps on a single worker thread, then applies the
 * result back on the UI thread. Shared state (busy, generation, closed, the verified cookie and
 * the user id) is rechecked at each hop, so a login change or invalidateAccount() abandons a sync
 * in flight. Each account's local and base copies live in SharedPreferences under "cloud:" keys,
 * and "cloud-active" names the account currently shown.
 */
package kr.garlarix.browser;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class BrowserCloud {
    static final String URL = BrowserAccountLink.CENTRAL + "/api/browser/workspace";
    final MainActivity activity;
    /**
     * Runs network syncs one at a time off the UI thread; close() shuts it down.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * busy is set in run() and cleared only in its UI-thread completion or failure callbacks, so
     * at most one sync is in flight.
     */
    boolean closed, busy;
    /**
     * Bumped by invalidateAccount(); each run() captures it and drops its result if it has
     * changed. It is volatile because the worker thread reads it.
     */
    volatile long generation;
    final BrowserAccountLink link;
    boolean administrator;
    /**
     * verifiedCookie is the session cookie of the last successful sync; isAdmin() and
     * checkAccount() compare the live cookie against it.
     */
    String verifiedCookie = "", userid = "", syncError = "";
    /**
     * Time in elapsedRealtime milliseconds of the last started check, used for the 15-second
     * throttle in checkAccount().
     */
    long lastCheck;
    /**
     * Automatic sync fired after edits settle; while another sync is busy it re-posts itself every
     * 500 ms instead of dropping the change.
     */
    final Runnable pendingSync = new Runnable() { public void run() {
        if (closed || link.enabled && !link.started) return;
        if (busy) activity.uiHandler.postDelayed(this, 500); else BrowserCloud.this.run(false, false, true);
    }};
    /**
     * Repeats every 5 s until closed; start() schedules it and pause() removes it.
     */
    final Runnable accountTick = new Runnable() { public void run() {
        link.refresh(); checkAccount();
        if (!closed) activity.uiHandler.postDelayed(this, 5000);
    }};

    BrowserCloud(MainActivity activity) { this.activity = activity; link = new BrowserAccountLink(this); }
    /**
     * Raising generation makes any running sync discard its result at the worker or UI-thread
     * check, and the queued automatic sync is cancelled before the account is suspended.
     */
    void invalidateAccount() { generation++; activity.uiHandler.removeCallbacks(pendingSync); suspendAccount(); }
    /**
     * Extracts the connect.sid pair from a cookie header. For example, "a=1; connect.sid=xyz"
     * gives "connect.sid=xyz". It returns null when the pair is absent, empty or over 4096
     * characters. "connect.sid=x; connect.sid=y" also gives null, while a repeated identical value
     * is accepted.
     */
    static String sessionCookie(String cookie) {
        if (cookie == null) return null;
        String value = null;
        for (String part : cookie.split(";")) {
            String item = part.trim(); int equal = item.indexOf('=');
            // Parts without '=' and other names are skipped; the name must match exactly after
            // trimming.
            if (equal < 0 || !item.substring(0, equal).equals("connect.sid")) continue;
            String next = item.substring(equal + 1);
            if (next.isEmpty() || next.length() > 4096 || value != null && !value.equals(next)) return null;
            value = next;
        }
        return value == null ? null : "connect.sid=" + value;
    }
    /**
     * Uses the cookie CookieManager would send to the workspace endpoint.
     */
    static String currentCookie() { return sessionCookie(CookieManager.getInstance().getCookie(URL)); }

    /**
     * Requires the link to permit (when enabled), the server's admin flag and the userid
     * "superadmin". The live cookie must also still equal the verified one, so a session change
     * removes admin rights at once, before the next check runs.
     */
    boolean isAdmin() { return (!link.enabled || link.permits()) && administrator && "superadmin".equals(userid) && Objects.equals(verifiedCookie, currentCookie()); }

    String accountLabel() { return userid.isEmpty() ? link.label : userid + (isAdmin() ? " · 관리자" : ""); }
    /**
     * Precedence is a running sync, then the last error, then the signed-out link label, then the
     * connected message.
     */
    String syncLabel() { return busy ? "사이트 동기화 중…" : !syncError.isEmpty() ? syncError : userid.isEmpty() ? link.label : "본인 계정의 사이트가 연결되어 있습니다."; }

    /**
     * Each call restarts a 750 ms timer, so a burst of edits triggers one automatic sync; nothing
     * is scheduled once closed, or while the link is enabled but not started.
     */
    void changed() {
        activity.uiHandler.removeCallbacks(pendingSync);
        if (!closed && (!link.enabled || link.started)) activity.uiHandler.postDelayed(pendingSync, 750);
    }

    /**
     * Non-admins may not use the id "garlarix-admin" or any id starting with "admin-".
     */
    boolean allowed(String id) { return isAdmin() || !"garlarix-admin".equals(id) && !id.startsWith("admin-"); }
    /**
     * Walks backwards so removing an entry does not shift entries still to be visited; a removed
     * node's children go with it, and kept nodes are searched recursively.
     */
    static void stripAdmin(JSONArray array) throws Exception {
        for (int i = array.length() - 1; i >= 0; i--) {
            JSONObject node = array.getJSONObject(i); String id = node.optString("id");
            if (id.equals("garlarix-admin") || id.startsWith("admin-")) array.remove(i);
            else if (node.has("children")) stripAdmin(node.getJSONArray("children"));
        }
    }

    /**
     * Works on BrowserLibrary.copy of the source. For an admin it adds a copy of the default admin
     * folder when find() does not locate it. Otherwise it strips admin nodes and drops their ids
     * from the "expanded" list.
     */
    JSONObject authorized(JSONObject source, boolean asAdmin) throws Exception {
        JSONObject data = BrowserLibrary.copy(source); JSONObject library = data.getJSONObject("library");
        if (asAdmin) { if (BrowserLibrary.find(library.getJSONArray("nodes"), "garlarix-admin") == null) library.getJSONArray("nodes").put(BrowserLibrary.copy(activity.library.adminDefault)); }
        else { stripAdmin(library.getJSONArray("nodes")); JSONArray expanded = library.optJSONArray("expanded"); if (expanded != null) for (int i = expanded.length() - 1; i >= 0; i--) if (expanded.optString(i).equals("garlarix-admin") || expanded.optString(i).startsWith("admin-")) expanded.remove(i); }
        return data;
    }

    /**
     * Dismisses private dialogs if anyone was signed in, then clears identity. If an account was
     * active, it saves the current screen as that account's local copy, clears cloud-active and
     * shows the guest copy without admin entries, tabs included. Any failure shows a toast and
     * finishes the activity.
     */
    void suspendAccount() {
        if (!activity.store.prefs.getString("cloud-active", "").isEmpty() || administrator || !userid.isEmpty()) activity.dismissPrivateDialogs();
        administrator = false; userid = ""; verifiedCookie = "";
        String account = activity.store.prefs.getString("cloud-active", "");
        if (account.isEmpty()) return;
        try {
            JSONObject local = snapshot(); String raw = activity.store.prefs.getString("cloud:" + account, null);
            JSONObject entry = raw == null ? new JSONObject() : new JSONObject(raw); entry.put("local", local);
            String guestRaw = activity.store.prefs.getString("cloud:guest", null);
            // Falls back to the bundled defaults when no guest copy has been stored.
            JSONObject guest = guestRaw == null ? defaults() : new JSONObject(guestRaw).getJSONObject("local");
            JSONObject display = authorized(guest, false);
            // commit() is synchronous, so a failed write is detected here rather than lost; the
            // theme is stored as its position in THEME_IDS.
            if (!activity.store.prefs.edit().putString("cloud:" + account, entry.toString()).putString("cloud-active", "").putString("library-v2", display.getJSONObject("library").toString()).putInt("theme", Arrays.asList(MainActivity.THEME_IDS).indexOf(display.getString("themeId"))).commit()) throw new IOException("계정 자료를 보관하지 못했습니다.");
            apply(display, true);
        } catch (Exception error) { activity.toast("계정 자료 확인 필요: " + error.getMessage()); activity.finish(); }
    }

    /**
     * Removing first keeps repeated start() calls from stacking several ticks.
     */
    void start() { link.start(); activity.uiHandler.removeCallbacks(accountTick); activity.uiHandler.postDelayed(accountTick, 500); }
    void pause() { link.pause(); activity.uiHandler.removeCallbacks(accountTick); activity.uiHandler.removeCallbacks(pendingSync); }

    void checkAccount() { checkAccount(false); }

    /**
     * A refused link or missing cookie suspends the account and stops. A cookie different from the
     * verified one suspends but still syncs to verify the new one. The same cookie is rechecked at
     * most every 15 s unless forced; verified at 100000 ms, a tick at 110000 returns and one at
     * 116000 syncs.
     */
    void checkAccount(boolean force) {
        if (closed) return;
        if (link.enabled && !link.permits()) { suspendAccount(); activity.refreshAccountLabel(); return; }
        String cookie = currentCookie();
        if (cookie == null || cookie.isEmpty()) { suspendAccount(); activity.refreshAccountLabel(); return; }
        else if (!Objects.equals(cookie, verifiedCookie)) { suspendAccount(); activity.refreshAccountLabel(); }
        else if (!force && SystemClock.elapsedRealtime() - lastCheck < 15000) return;
        // Checked after the suspend branches so the label still refreshes while a sync runs;
        // lastCheck moves only when a sync actually starts.
        if (busy) return;
        lastCheck = SystemClock.elapsedRealtime();
        run(false, false, true);
    }

    /**
     * Signals that the server rejected the session or returned a different account; the failure
     * path suspends the account for it.
     */
    static final class AccountExpired extends IOException {}

    static JSONObject request(String method, String cookie, JSONObject body, String csrf, String account) throws Exception { return requestAt(URL, method, cookie, body, csrf, account); }

    /**
     * Redirects are not followed, so a redirect counts as a non-200 failure. 401 and 403 raise
     * AccountExpired. 409 comes back as {"conflict":true} for the caller to retry, any other
     * non-200 code is an IOException, and response bodies are capped at 1,200,000 bytes.
     */
    static JSONObject requestAt(String endpoint, String method, String cookie, JSONObject body, String csrf, String account) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        connection.setConnectTimeout(10000); connection.setReadTimeout(15000);
        connection.setInstanceFollowRedirects(false); connection.setRequestMethod(method);
        connection.setRequestProperty("Cookie", cookie); connection.setRequestProperty("Origin", BrowserAccountLink.CENTRAL);
        connection.setRequestProperty("Content-Type", "application/json"); if (csrf != null) connection.setRequestProperty("X-GARLARIX-Browser-CSRF", csrf); if (account != null) connection.setRequestProperty("X-GARLARIX-Browser-Account", account);
        try {
            if (body != null) {
                connection.setDoOutput(true); byte[] bytes = body.toString().getBytes("UTF-8");
                connection.setFixedLengthStreamingMode(bytes.length); try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int code = connection.getResponseCode();
            if (code == 401 || code == 403) throw new AccountExpired();
            if (code == 409) return new JSONObject().put("conflict", true);
            if (code != 200) throw new IOException("동기화 서버에 연결하지 못했습니다. 기존 자료는 유지됩니다.");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                // The size check runs before each write, so the read stops as soon as the total
                // would pass the cap.
                byte[] buffer = new byte[8192]; int count; while ((count = input.read(buffer)) != -1) { if (output.size() + count > 1_200_000) throw new IOException("동기화 자료가 너무 큽니다."); output.write(buffer, 0, count); }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Signature of the GET and PUT calls run() makes; the transport field defaults to request()
     * and can be replaced.
     */
    interface Transport { JSONObject call(String method, String cookie, JSONObject body, String csrf, String account) throws Exception; }
    Transport transport = BrowserCloud::request;

    /**
     * Captures the screen as a schema-1 workspace with one window. Titles are cut to 120
     * characters, panes are stored as tab indexes (-1 for a pane not in tabs), and sidebarOpen is
     * always true.
     */
    JSONObject snapshot() throws Exception {
        JSONArray tabs = new JSONArray();
        for (MainActivity.Tab tab : activity.tabs) tabs.put(new JSONObject().put("url", tab.url).put("title", tab.title.length() > 120 ? tab.title.substring(0, 120) : tab.title));
        JSONArray panes = new JSONArray(); for (MainActivity.Tab pane : activity.panes) panes.put(activity.tabs.indexOf(pane));
        JSONObject window = new JSONObject().put("sidebarOpen", true).put("splitCount", activity.splitCount).put("paneIndexes", panes).put("activeIndex", activity.selected).put("tabs", tabs);
        return WorkspaceMerge.validate(new JSONObject().put("schema", 1).put("library", BrowserLibrary.copy(activity.library.data)).put("themeId", MainActivity.THEME_IDS[activity.theme]).put("windows", new JSONArray().put(window)));
    }

    /**
     * Fallback workspace: bundled library asset, the "plum" theme and one blank tab.
     */
    JSONObject defaults() throws Exception {
        return new JSONObject().put("schema", 1).put("library", new JSONObject(BrowserLibrary.asset(activity, "library-defaults.json"))).put("themeId", "plum").put("windows", new JSONArray().put(new JSONObject().put("sidebarOpen", true).put("splitCount", 1).put("paneIndexes", new JSONArray()).put("activeIndex", 0).put("tabs", new JSONArray().put(new JSONObject().put("url", "").put("title", "새 탭")))));
    }

    void run(boolean downloadMain, boolean uploadMain) { run(downloadMain, uploadMain, false); }

    /**
     * downloadMain takes the server's first window as the local tabs, and uploadMain writes the
     * local first window into the server's window 0. automatic hides the dialog and the success
     * and busy toasts.
     */
    void run(boolean downloadMain, boolean uploadMain, boolean automatic) {
        if (link.enabled && !link.permits()) { link.refresh(); if (!automatic) activity.toast("PLAI FOR 계정을 자동 연결하는 중입니다."); return; }
        // The generation and expected account are captured before any work so later checks can
        // tell whether the account changed while the sync ran.
        long expected = generation; String expectedAccount = link.enabled ? link.expectedAccount : null;
        if (busy) { if (!automatic) activity.toast("동기화 중입니다."); return; }
        String cookie = currentCookie(); if (cookie == null || cookie.isEmpty()) { suspendAccount(); if (!automatic) activity.toast("PLAI FOR 계정을 자동 연결하는 중입니다."); return; }
        // The snapshot is taken on the UI thread before the worker starts, so the worker reads
        // only capturedLocal and never live UI state.
        JSONObject capturedLocal; try { capturedLocal = snapshot(); } catch (Exception error) { activity.toast(error.getMessage()); return; }
        busy = true; syncError = ""; activity.refreshAccountLabel();
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("계정 동기화").setMessage("계정과 저장 자료를 확인하는 중…").setCancelable(false).create();
        if (!automatic) dialog.show();
        worker.execute(() -> {
            try {
                JSONObject remote = transport.call("GET", cookie, null, null, expectedAccount);
                String account = remote.getString("accountKey");
                // The key must be 64 lowercase hex characters and, with the link enabled, equal
                // the account the link expects.
                if (!account.matches("[a-f0-9]{64}") || link.enabled && !account.equals(expectedAccount)) throw new AccountExpired();
                JSONObject accountInfo = remote.optJSONObject("account");
                String nextUserid = accountInfo == null ? "GARLARIX 계정" : accountInfo.optString("userid", "GARLARIX 계정");
                // Admin needs both the server's flag and the userid "superadmin".
                boolean nextAdmin = accountInfo != null && accountInfo.optBoolean("isAdmin", false) && "superadmin".equals(nextUserid);
                String previous = activity.store.prefs.getString("cloud-active", "");
                boolean changed = !previous.equals(account);
                String raw = activity.store.prefs.getString("cloud:" + account, null);
                JSONObject entry = raw == null ? null : new JSONObject(raw);
                // For the same account the current screen is the local side; after a switch it is
                // that account's stored local copy, or the defaults.
                JSONObject localInput = !changed ? BrowserLibrary.copy(capturedLocal) : entry != null ? WorkspaceMerge.validate(entry.getJSONObject("local")) : defaults();
                // base is the last merged result stored for this account and acts as the common
                // ancestor of the three-way merge.
                JSONObject baseInput = entry == null || entry.isNull("base") ? defaults() : WorkspaceMerge.validate(entry.getJSONObject("base"));
                JSONObject local = authorized(migrateWorkspace(localInput), nextAdmin);
                JSONObject base = authorized(migrateWorkspace(baseInput), nextAdmin);
                JSONObject merged = null;
                // Retried on revision conflicts; merged stays null if every attempt conflicts.
                for (int attempt = 0; attempt < 4; attempt++) {
                    // Rechecked on every attempt because the network calls can take long enough
                    // for the user to log out or switch.
                    if (closed || expected != generation || !Objects.equals(cookie, currentCookie())) throw new IOException("로그인 상태가 변경되어 동기화를 중단했습니다.");
                    if (!account.equals(remote.optString("accountKey")) || link.enabled && !account.equals(link.expectedAccount)) throw new AccountExpired();
                    JSONObject remoteData = remote.isNull("data") ? null : authorized(migrateWorkspace(remote.getJSONObject("data")), nextAdmin);
                    JSONObject localForMerge = BrowserLibrary.copy(local);
                    // Tabs are not merged; the base windows stand in for the local ones.
                    localForMerge.put("windows", base.getJSONArray("windows"));
                    JSONObject preliminary = remoteData == null ? BrowserLibrary.copy(local) : WorkspaceMerge.merge(base, localForMerge, remoteData);
                    if (uploadMain) {
                        // Keeps the server's other windows and overwrites only index 0; with no
                        // remote data the array starts empty and put(0) appends.
                        JSONArray preliminaryWindows = remoteData == null ? new JSONArray() : new JSONArray(remoteData.getJSONArray("windows").toString());
                        preliminaryWindows.put(0, local.getJSONArray("windows").getJSONObject(0));
                        preliminary.put("windows", preliminaryWindows);
                    }
                    merged = WorkspaceMerge.validate(preliminary);
                    // When the merge adds nothing to what the server holds, no PUT is sent.
                    if (WorkspaceMerge.equal(remoteData, merged)) break;
                    String csrf = remote.getString("csrf");
                    if (!csrf.matches("[a-f0-9]{64}")) throw new IOException("세션 확인에 실패했습니다.");
                    JSONObject write = transport.call("PUT", cookie, new JSONObject().put("revision", remote.getInt("revision")).put("data", merged), csrf, account);
                    if (write.optBoolean("conflict")) { remote = transport.call("GET", cookie, null, null, expectedAccount); merged = null; continue; }
                    // The server must report exactly one revision higher; a PUT at revision 7 must
                    // return 8.
                    if (write.getInt("revision") != remote.getInt("revision") + 1) throw new IOException("저장 결과를 확인하지 못했습니다.");
                    // Re-reading confirms the stored data equals what was sent, guarding against a
                    // concurrent writer slipping in.
                    JSONObject saved = transport.call("GET", cookie, null, null, expectedAccount);
                    if (!account.equals(saved.optString("accountKey"))) throw new AccountExpired();
                    if (!WorkspaceMerge.equal(saved.opt("data"), merged)) throw new IOException("온라인 저장 결과가 변경되었습니다. 다시 동기화해 주세요.");
                    break;
                }
                // Reached only when all four attempts met a conflict.
                if (merged == null) throw new IOException("PC에서 자료가 변경 중입니다. 다시 시도해 주세요.");
                JSONObject savedMerged = merged;
                // Tabs are replaced only on an explicit import or an account switch.
                boolean replaceLocalTabs = downloadMain || changed;
                activity.runOnUiThread(() -> {
                    try {
                        // A closed activity or a changed generation drops the result silently,
                        // because a newer state owns the screen.
                        if (closed || activity.isDestroyed() || expected != generation) return;
                        if (!Objects.equals(cookie, currentCookie()) || link.enabled && !account.equals(link.expectedAccount)) throw new IOException("로그인 상태가 변경되었습니다. 다시 동기화해 주세요.");
                        // On a switch, the screen as it was before the sync is saved as the
                        // previous account's local copy, or the guest's if none was active.
                        if (changed) {
                            String previousAccount = previous.isEmpty() ? "guest" : previous;
                            String old = activity.store.prefs.getString("cloud:" + previousAccount, null);
                            JSONObject take = old == null ? new JSONObject() : new JSONObject(old); take.put("local", capturedLocal);
                            activity.store.prefs.edit().putString("cloud:" + previousAccount, take.toString()).commit();
                        }
                        // Keeps the pre-sync screen under a separate key for that account.
                        activity.store.prefs.edit().putString("cloud-before:" + (previous.isEmpty() ? "guest" : previous), capturedLocal.toString()).commit();
                        JSONObject display = BrowserLibrary.copy(savedMerged);
                        // For the same account, edits made during the sync are kept by merging
                        // with capturedLocal as base, a fresh snapshot as local and the server
                        // result as remote.
                        if (!changed) display = WorkspaceMerge.merge(capturedLocal, snapshot(), display);
                        // Windows come from the server on import, from the stored copy on an
                        // account switch, and otherwise from the current screen.
                        display.put("windows", downloadMain ? savedMerged.getJSONArray("windows") : changed ? local.getJSONArray("windows") : capturedLocal.getJSONArray("windows"));
                        JSONObject cacheData = BrowserLibrary.copy(display);
                        // The local cache keeps only the first window, while base keeps every
                        // merged window for the next three-way merge.
                        cacheData.put("windows", new JSONArray().put(display.getJSONArray("windows").getJSONObject(0)));
                        JSONObject cached = new JSONObject().put("local", cacheData).put("base", savedMerged);
                        SharedPreferences.Editor edit = activity.store.prefs.edit().putString("cloud:" + account, cached.toString()).putString("cloud-active", account).putBoolean("cloud-claimed", true).putString("library-v2", display.getJSONObject("library").toString()).putInt("theme", Arrays.asList(MainActivity.THEME_IDS).indexOf(display.getString("themeId")));
                        if (replaceLocalTabs) {
                            JSONObject window = display.getJSONArray("windows").getJSONObject(0);
                            edit.putString("tabs", window.getJSONArray("tabs").toString()).putString("paneIndexes", window.optJSONArray("paneIndexes") == null ? "[]" : window.getJSONArray("paneIndexes").toString()).putInt("splitCount", window.optInt("splitCount", 1)).putInt("selected", window.optInt("activeIndex"));
                        }
                        // All keys go in one commit, so a failure leaves the previous active
                        // account and library in place.
                        if (!edit.commit()) throw new IOException("기기에 저장하지 못했습니다.");
                        // Private dialogs close whenever the account or the admin state changes.
                        if (changed || administrator != nextAdmin) activity.dismissPrivateDialogs();
                        administrator = nextAdmin; userid = nextUserid; verifiedCookie = cookie; lastCheck = SystemClock.elapsedRealtime();
                        // The UI is rebuilt only when tabs, library or theme actually differ;
                        // otherwise just the label refreshes.
                        if (replaceLocalTabs || !WorkspaceMerge.equal(activity.library.data, display.getJSONObject("library")) || !MainActivity.THEME_IDS[activity.theme].equals(display.getString("themeId"))) apply(display, replaceLocalTabs);
                        else activity.refreshAccountLabel();
                        if (!automatic) activity.toast(downloadMain ? "PC의 첫 번째 창 탭을 불러왔습니다." : "본인 계정의 폴더·사이트·테마를 동기화했습니다.");
                    } catch (Exception error) {
                        syncError = "사이트 동기화를 완료하지 못했습니다. 다시 시도해 주세요."; activity.toast(error.getMessage());
                    } finally {
                        // Runs even after an exception, so busy cannot stay stuck and block later
                        // syncs.
                        busy = false;
                        if (!activity.isDestroyed()) {
                            dialog.dismiss(); activity.refreshAccountLabel();
                        }
                    }
                });
            } catch (Exception error) {
                activity.runOnUiThread(() -> {
                    busy = false;
                    if (!activity.isDestroyed()) {
                        dialog.dismiss();
                        // Only when no invalidation happened meanwhile; otherwise the newer state
                        // is left alone.
                        if (expected == generation) {
                            // A transient error keeps the account only if the cookie is unchanged
                            // and verified and an account is active. With the link enabled, it
                            // must also permit and match the active account.
                            boolean validSession = Objects.equals(cookie, currentCookie()) && Objects.equals(cookie, verifiedCookie) && !activity.store.prefs.getString("cloud-active", "").isEmpty() && (!link.enabled || link.permits() && expectedAccount.equals(activity.store.prefs.getString("cloud-active", "")));
                            if (error instanceof AccountExpired || !validSession) suspendAccount();
                            syncError = error instanceof AccountExpired ? "PLAI FOR 계정을 다시 확인해 주세요." : "사이트 동기화가 지연되고 있습니다. 다시 시도해 주세요.";
                            activity.refreshAccountLabel();
                            // A rejected session on a started link is reported to the link instead
                            // of as a toast.
                            if (error instanceof AccountExpired && link.started) link.rejected();
                            else if (!automatic) activity.toast(syncError);
                        }
                    }
                });
            }
        });
    }

    /**
     * Validates first, then migrates the library through the activity's library.
     */
    JSONObject migrateWorkspace(JSONObject source) throws Exception {
        JSONObject output = WorkspaceMerge.validate(source);
        output.put("library", activity.library.migrate(output.getJSONObject("library"))); return output;
    }

    /**
     * Library and theme are always replaced. With applyMain the tabs are rebuilt from window 0
     * after their WebViews are destroyed, and an unknown themeId gives index -1.
     */
    void apply(JSONObject source, boolean applyMain) throws Exception {
        JSONObject workspace = WorkspaceMerge.validate(source);
        activity.library.data = BrowserLibrary.copy(workspace.getJSONObject("library"));
        activity.theme = Arrays.asList(MainActivity.THEME_IDS).indexOf(workspace.getString("themeId"));
        if (applyMain) {
            activity.hideFullscreen();
            activity.detachPages(); for (MainActivity.Tab tab : activity.tabs) if (tab.web != null) tab.web.destroy();
            activity.tabs.clear(); activity.panes.clear();
            JSONObject window = workspace.getJSONArray("windows").getJSONObject(0); JSONArray tabs = window.getJSONArray("tabs");
            for (int i = 0; i < tabs.length(); i++) { MainActivity.Tab tab = new MainActivity.Tab(); tab.url = tabs.getJSONObject(i).getString("url"); tab.title = tabs.getJSONObject(i).optString("title", "새 탭"); activity.tabs.add(tab); }
            // activeIndex 9 with 3 tabs clamps to 2, and with no tabs it becomes 0. A splitCount
            // other than 2 or 4, such as 3, becomes 1.
            activity.selected = Math.max(0, Math.min(activity.tabs.size() - 1, window.optInt("activeIndex"))); activity.splitCount = window.optInt("splitCount", 1); if (activity.splitCount != 2 && activity.splitCount != 4) activity.splitCount = 1;
            JSONArray panes = window.optJSONArray("paneIndexes");
            // Pane indexes out of range, negative or repeated are skipped, up to splitCount panes;
            // [5,0,0,1] with two tabs and split 2 gives tab 0 then tab 1.
            if (panes != null) for (int i = 0; i < panes.length() && activity.panes.size() < activity.splitCount; i++) { int index = panes.optInt(i, -1); if (index >= 0 && index < activity.tabs.size() && !activity.panes.contains(activity.tabs.get(index))) activity.panes.add(activity.tabs.get(index)); }
        }
        activity.buildChrome(); activity.persist(); activity.refreshCategories();
    }

    /**
     * closed is set first so queued runnables and worker checks bail out; shutdownNow then stops
     * the worker.
     */
    void close() { closed = true; link.close(); pause(); worker.shutdownNow(); }
}
