/*
 * Links this browser's web session to the account signed in on a companion app, reached through a
 * content provider whose package and signing certificate are checked before each call. A refresh
 * runs on a single worker thread. It reads the provider's status and reuses the stored link when
 * the revision, account and cookie hash all still match. Otherwise it has the provider issue a
 * ticket for a fresh verifier hash, redeems the ticket over HTTPS for a session cookie, and
 * installs that cookie. Results are applied on the UI thread, and each step compares a captured
 * generation so work from before a pause, close or restart is dropped.
 */
package kr.garlarix.browser;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class BrowserAccountLink {
  static final String CENTRAL = "https://central.service.example";
  static final String PACKAGE = "kr.aisfor.app";
  static final String AUTHORITY = PACKAGE + ".browser-session";
  /**
   * Pinned SHA-256 of the provider's signing certificate, written as 64 lowercase hex characters
   * so it can be compared directly with hash() output.
   */
  static final String CERT = "5946455a9b8b06a93c44970c29474db2b2e8725a4f0490468a24931bfe1a1c03";

  interface Source { Bundle call(String method, String arg, Bundle arguments) throws Exception; }
  interface Redeemer { Grant consume(String ticket, String verifier) throws Exception; }
  static final class Grant {
    final String cookie;
    final String account;
    Grant(String cookie, String account) {
      this.cookie = cookie;
      this.account = account;
    }
  }

  final MainActivity activity;
  final BrowserCloud cloud;
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Both hooks are plain fields, so they can be swapped before start(); by default they go to the
   * content provider and to the HTTPS redeem call below.
   */
  Source source = this::providerCall;
  Redeemer redeemer = BrowserAccountLink::consume;
  /**
   * busy limits refresh to one job queued or running at a time, and only the UI-thread post in
   * refresh's finally block clears it.
   */
  boolean started, closed, ready, enabled, busy;
  String label = "PLAI FOR 연결 확인 중", readyCookie = "";
  /**
   * Volatile because the worker thread reads generation through current() before redeeming, while
   * the UI thread changes it.
   */
  volatile long generation;
  volatile String expectedAccount = "";

  BrowserAccountLink(BrowserCloud cloud) {
    this.cloud = cloud;
    activity = cloud.activity;
  }

  /**
   * Accepts exactly 64 lowercase hex characters, so null, uppercase or a 63-character value all
   * give false.
   */
  static boolean hex(String value) { return value != null && value.matches("[a-f0-9]{64}"); }

  static String hash(byte[] value) throws Exception {
    StringBuilder out = new StringBuilder();
    for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    return out.toString();
  }
  static String hash(String value) throws Exception { return hash(value.getBytes(StandardCharsets.UTF_8)); }

  // The provider is trusted only when it is exported by the expected package signed with the pinned certificate.
  boolean trustedProvider() {
    try {
      PackageManager pm = activity.getPackageManager();
      ProviderInfo provider = pm.resolveContentProvider(AUTHORITY, 0);
      if (provider == null || !PACKAGE.equals(provider.packageName) || !provider.exported) return false;
      PackageInfo info = pm.getPackageInfo(PACKAGE, PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
      Signature[] signers = info.signingInfo != null
        ? info.signingInfo.getApkContentsSigners() : info.signatures;
      // Exactly one signer is required, so an APK signed by several certificates is rejected even
      // if one of them matches CERT.
      return signers != null && signers.length == 1 && CERT.equals(hash(signers[0].toByteArray()));
    } catch (Exception ignored) {
      return false;
    }
  }

  Bundle providerCall(String method, String arg, Bundle arguments) throws Exception {
    // Trust is rechecked on every call rather than cached, so a provider that changes between
    // calls is caught.
    if (!trustedProvider()) throw new IOException("SOURCE_UPDATE_REQUIRED");
    Uri uri = Uri.parse("content://" + AUTHORITY);
    Bundle out = activity.getContentResolver().call(uri, method, arg, arguments);
    if (out == null) throw new IOException("SOURCE_UNAVAILABLE");
    return out;
  }

  /**
   * A confirmed link stops counting as soon as the current cookie differs from the one that was
   * present when ready was set.
   */
  boolean permits() { return ready && hex(expectedAccount) && Objects.equals(readyCookie, BrowserCloud.currentCookie()); }
  /**
   * Bumping generation makes any in-flight refresh stale; if one is still busy, its finally post
   * sees this and runs the new refresh.
   */
  void start() { started = true; enabled = true; generation += 1; ready = false; cloud.invalidateAccount(); refresh(); }
  /**
   * Also bumps cloud.generation, so the cloud's own pending work is invalidated along with this
   * link's.
   */
  void pause() { started = false; ready = false; generation += 1; cloud.generation += 1; }
  void hide(String message) { ready = false; label = message; cloud.invalidateAccount(); activity.refreshAccountLabel(); }

  void refresh() {
    if (!started || busy || closed) return;
    busy = true;
    // Captured once; every later callback compares against it through current().
    long current = generation;
    worker.execute(() -> {
      Exception failure = null;
      try {
        Bundle status = source.call("status", null, null);
        String state = status.getString("status");
        if (!"authenticated".equals(state)) {
          activity.runOnUiThread(() -> {
            if (!current(current)) return;
            hide("signed-out".equals(state) ? "PLAI FOR 로그인 대기" : "PLAI FOR 연결 확인 중");
            // Only an explicit signed-out state wipes cookies and the stored link; any other state
            // just shows the waiting label.
            if ("signed-out".equals(state)) clearCookie();
          });
          return;
        }
        String serviceRevision = status.getString("revision");
        String account = status.getString("accountKey");
        if (!hex(serviceRevision) || !hex(account)) throw new IOException("SOURCE_UNAVAILABLE");
        String cookie = BrowserCloud.currentCookie();
        // Fast path: the link is reused only when the stored revision and account match and the
        // stored hash equals the hash of the live cookie, so the raw cookie is never kept in
        // prefs.
        if (cookie != null && serviceRevision.equals(activity.store.prefs.getString("link-revision", ""))
            && account.equals(activity.store.prefs.getString("link-account", ""))
            && hash(cookie).equals(activity.store.prefs.getString("link-cookie", ""))) {
          activity.runOnUiThread(() -> {
            // The cookie is compared again on the UI thread because it may have changed after the
            // worker read it.
            if (current(current) && Objects.equals(cookie, BrowserCloud.currentCookie())) {
              expectedAccount = account;
              ready = true;
              readyCookie = cookie;
              cloud.checkAccount();
            }
          });
          return;
        }
        activity.runOnUiThread(() -> { if (current(current)) hide("PLAI FOR 계정 연결 중"); });
        // 32 random bytes become a 64-character hex verifier; the provider receives only its
        // SHA-256, and the verifier itself goes only to CENTRAL along with the ticket.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        StringBuilder builder = new StringBuilder();
        for (byte value : random) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        String verifier = builder.toString();
        Bundle expected = new Bundle();
        expected.putString("revision", serviceRevision);
        expected.putString("accountKey", account);
        Bundle issued = source.call("issue", hash(verifier), expected);
        String ticket = issued.getString("ticket");
        // Checking the generation here avoids redeeming a ticket for a run that has already been
        // superseded.
        if (!"issued".equals(issued.getString("status")) || !hex(ticket) || !current(current))
          throw new IOException("SOURCE_UNAVAILABLE");
        Grant grant = redeemer.consume(ticket, verifier);
        if (!account.equals(grant.account)) throw new IOException("ACCOUNT_CHANGED");
        // Status is read again after redemption so that a sign-out or account switch during the
        // network call aborts instead of installing a cookie for the wrong account.
        status = source.call("status", null, null);
        if (!"authenticated".equals(status.getString("status"))
            || !serviceRevision.equals(status.getString("revision"))
            || !account.equals(status.getString("accountKey"))) throw new IOException("ACCOUNT_CHANGED");
        activity.runOnUiThread(() -> {
          if (!current(current)) return;
          // Other service cookies are cleared first so that no session from a previous account
          // survives next to the new central cookie.
          clearServiceCookies();
          CookieManager.getInstance().setCookie(CENTRAL, grant.cookie, ok -> {
            if (!current(current)) return;
            try {
              String accepted = BrowserCloud.currentCookie();
              // The cookie must read back as the same session cookie the server sent; a rejected
              // or altered cookie goes to the catch block.
              if (!ok || accepted == null || !accepted.equals(BrowserCloud.sessionCookie(grant.cookie))) throw new IOException("COOKIE_REJECTED");
              // commit() writes synchronously, so the fast path of the next refresh sees these
              // values.
              activity.store.prefs.edit()
                  .putString("link-revision", serviceRevision)
                  .putString("link-account", account)
                  .putString("link-cookie", hash(accepted))
                  .commit();
              CookieManager.getInstance().flush();
              expectedAccount = account;
              readyCookie = accepted;
              ready = true;
              cloud.lastCheck = 0;
              cloud.checkAccount();
            } catch (Exception ignored) {
              hide("PLAI FOR 연결 확인 중");
            }
          });
        });
      } catch (Exception exception) {
        failure = exception;
      } finally {
        Exception caught = failure;
        // Posted on every path, including the early returns, so busy is always cleared. The
        // setCookie callback may still run after this. A start that came while this run was busy
        // made it stale, and its refresh runs now.
        activity.runOnUiThread(() -> {
          // Only SOURCE_UPDATE_REQUIRED from providerCall gets the update label; every other
          // failure shows the generic checking label.
          if (current(current) && caught != null) {
            hide("SOURCE_UPDATE_REQUIRED".equals(caught.getMessage()) ? "PLAI FOR 업데이트 필요" : "PLAI FOR 연결 확인 중");
          }
          busy = false;
          if (!current(current)) refresh();
        });
      }
    });
  }
  /**
   * False after close, pause, a newer start or activity destruction, which is why every callback
   * checks it.
   */
  boolean current(long value) { return !closed && started && value == generation && !activity.isDestroyed(); }
  void clearServiceCookies() {
    CookieManager manager = CookieManager.getInstance();
    String[] hosts = { "https://talk.service.example", "https://group.service.example", "https://mall.service.example",
        "https://sharing.service.example", "https://service.example", "https://chain.service.example", "https://tax.service.example" };
    String[] names = { "connect.sid", "aistalk.sid", "plaisharing_user", "garlarix_board_session",
        "plai_wallet_user", "plaitax_session", "garlarix_sso_checked" };
    // 7 hosts by 7 names, each expired twice, once host-only and once with Domain=service.example,
    // gives 98 setCookie calls.
    for (String host : hosts) for (String name : names) {
      manager.setCookie(host, name + "=; Max-Age=0; Path=/; Secure; HttpOnly", null);
      manager.setCookie(host, name + "=; Max-Age=0; Path=/; Domain=service.example; Secure; HttpOnly", null);
    }
    manager.flush();
  }
  /**
   * Removing the link prefs ensures the next refresh cannot take the fast path and must issue a
   * new ticket.
   */
  void clearCookie() {
    clearServiceCookies();
    expectedAccount = "";
    CookieManager manager = CookieManager.getInstance();
    manager.setCookie(CENTRAL, "connect.sid=; Max-Age=0; Path=/; Secure; HttpOnly", null);
    manager.setCookie(CENTRAL, "connect.sid=; Max-Age=0; Path=/; Domain=service.example; Secure; HttpOnly", null);
    manager.flush();
    activity.store.prefs.edit()
        .remove("link-revision").remove("link-account").remove("link-cookie").commit();
    readyCookie = "";
  }
  /**
   * Clears state before refresh so the re-link starts from no cookie; if a refresh is already
   * busy, this call returns at once.
   */
  void rejected() { hide("PLAI FOR 계정 다시 연결 중"); clearCookie(); refresh(); }

  void openPlaifor() {
    try {
      Intent intent = activity.getPackageManager().getLaunchIntentForPackage(PACKAGE);
      // A null launch intent is treated like a launch failure and shows the install or update
      // toast.
      if (intent == null) throw new IOException();
      activity.startActivity(intent);
    } catch (Exception exception) {
      activity.toast("PLAI FOR 앱을 설치하거나 업데이트해 주세요.");
    }
  }

  /**
   * closed is set before pause so current() is already false when the generation changes;
   * shutdownNow drops queued jobs and interrupts the running one.
   */
  void close() { closed = true; pause(); worker.shutdownNow(); }

  static Grant consume(String ticket, String verifier) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(CENTRAL + "/api/browser/login/consume").openConnection();
    connection.setConnectTimeout(8000);
    connection.setReadTimeout(10000);
    // Redirects are not followed, so a 3xx response fails the 200 check as LINK_UNAVAILABLE.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Origin", CENTRAL);
    connection.setRequestProperty("X-GARLARIX-Browser-Link", "1");
    connection.setDoOutput(true);
    byte[] body = new JSONObject().put("ticket", ticket).put("verifier", verifier)
        .toString().getBytes(StandardCharsets.UTF_8);
    connection.setFixedLengthStreamingMode(body.length);
    try {
      try (OutputStream output = connection.getOutputStream()) { output.write(body); }
      if (connection.getResponseCode() != 200) throw new IOException("LINK_UNAVAILABLE");
      String cookie = null;
      // Header names are matched case-insensitively; invalid Set-Cookie values are skipped, but a
      // second valid one aborts as AMBIGUOUS_COOKIE.
      for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
        if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
        for (String item : header.getValue()) {
          if (!validCookie(item)) continue;
          if (cookie != null) throw new IOException("AMBIGUOUS_COOKIE");
          cookie = item;
        }
      }
      if (cookie == null) throw new IOException("COOKIE_MISSING");
      try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] bytes = new byte[2048];
        int read;
        while ((read = input.read(bytes)) != -1) {
          // The body is capped at 16 KiB: exactly 16384 bytes is accepted, and one more byte
          // throws RESPONSE_TOO_LARGE.
          if (output.size() + read > 16 * 1024) throw new IOException("RESPONSE_TOO_LARGE");
          output.write(bytes, 0, read);
        }
        JSONObject value = new JSONObject(new String(output.toByteArray(), "UTF-8"));
        String accountKey = value.optString("accountKey");
        // optString gives an empty string when accountKey is missing, which hex() rejects.
        if (!value.optBoolean("authenticated") || !hex(accountKey)) throw new IOException("INVALID_IDENTITY");
        return new Grant(cookie, accountKey);
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Requires a connect.sid cookie of at most 8192 characters, without CR or LF, with HttpOnly,
   * Secure and Path=/ and without any Domain attribute. For example, "connect.sid=x; Path=/;
   * Secure; HttpOnly" passes these checks, but Path=/api fails the path pattern and adding ";
   * Domain=service.example" fails outright.
   */
  static boolean validCookie(String value) {
    if (value == null || value.length() > 8192 || !value.startsWith("connect.sid=")
        || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) return false;
    String lower = value.toLowerCase(Locale.ROOT);
    return lower.matches("(?s).*;\\s*httponly(?:;.*)?") && lower.matches("(?s).*;\\s*secure(?:;.*)?")
        && !lower.matches("(?s).*;\\s*domain\\s*=.*") && lower.matches("(?s).*;\\s*path=/(?:;.*)?")
        && BrowserCloud.sessionCookie(value) != null;
  }
}
