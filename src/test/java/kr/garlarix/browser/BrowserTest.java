/*
 * Robolectric tests that drive MainActivity the way a user would. Each test builds a browser with
 * a start mode, then types into the address bar, clicks labelled views, picks dialog entries or
 * presses dialog buttons. It then checks tab state, stored preferences, toasts, dialog titles and
 * started intents. The helpers page, tap, follow and type wrap the common steps, and follow and
 * type idle the main looper afterwards so posted work and dialogs exist before the assertions run.
 * Tests that need stored state commit it to the "browser-v1" preferences before calling
 * Phone.browser.
 */
package kr.garlarix.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric runs each test on a simulated Android whose main looper only runs posted work when
 * it is idled, which is why several steps idle it by hand before asserting.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the preference file whose stored tabs, theme, homepage and engine the browser picks
     * up at start; settings tests read their stored results back from it.
     */
    final SharedPreferences prefs = app.getSharedPreferences("browser-v1", 0);

    /** The browser showing a loaded web page in its current tab. */
    static MainActivity page(String url) throws Exception {
        // The "restore" start mode reopens whatever tabs are stored, which for a fresh test is
        // just the start page.
        MainActivity browser = Phone.browser("restore");
        // The empty loop pops each activity queued at launch until none is left; without it, a
        // later getNextStartedActivity check could return an activity started at launch instead of
        // one the test triggered.
        while (shadowOf(browser).getNextStartedActivity() != null) { }
        browser.navigate(url);
        Phone.load(browser);
        return browser;
    }

    /**
     * The true argument marks the request as coming from a user gesture, like a tapped link. Tests
     * that want a request without a gesture use the two-argument Phone.request, and the browser
     * treats the two differently.
     */
    static WebResourceRequest tap(String url) { return Phone.request(url, new HashMap<>(), true); }

    static boolean follow(MainActivity browser, WebResourceRequest request) {
        // Asks the current tab's WebViewClient whether it takes over the request. True means the
        // browser handled it itself (dialog, other app or new page) instead of letting the WebView
        // load it.
        boolean kept = shadowOf(browser.current().web).getWebViewClient().shouldOverrideUrlLoading(browser.current().web, request);
        // Idling here lets dialogs and navigations posted by the client appear before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return kept;
    }

    static void type(MainActivity browser, String text) {
        browser.address.setText(text);
        // Sending IME_ACTION_GO after setting the text is how the address bar is submitted, so the
        // browser decides between address, search and IPFS from the text alone.
        browser.address.onEditorAction(EditorInfo.IME_ACTION_GO);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A fresh browser has one tab, the start page in the viewport and both IPFS helpers built, and
     * it raises no toast.
     */
    @Test public void startsToItsChromeAndTheStartPage() {
        MainActivity browser = Phone.browser("restore");
        assertEquals("탭 1", browser.tabButton.getText().toString());
        assertEquals("주소 또는 검색어 입력", browser.address.getHint().toString());
        assertNotNull(Phone.find(browser.viewport, "나의 시작 페이지"));
        assertNotNull(Phone.find(browser.viewport, "PLAI FOR"));
        assertNotNull(browser.staticIpfs);
        assertNotNull(browser.ipfsFrontend);
        assertNull(Phone.toast());
    }

    @Test public void startRestoresTabsAndAppliesTheStartMode() throws Exception {
        // The second stored tab has a javascript: address, which restore drops to an empty url,
        // meaning the start page. paneIndexes [1,0,1] with splitCount 2 gives the panes tab 1 and
        // then tab 0, so only the first splitCount entries are used.
        prefs.edit().putString("tabs", new JSONArray().put(new JSONObject().put("url", "https://a.example/").put("title", "A"))
                .put(new JSONObject().put("url", "javascript:alert(1)").put("title", "B")).toString())
                .putString("paneIndexes", "[1,0,1]").putInt("splitCount", 2).putInt("selected", 0).putInt("theme", 4)
                .putString("homepage", "https://home.example/").commit();
        MainActivity restored = Phone.browser("restore");
        assertEquals(2, restored.splitCount);
        assertEquals(List.of(restored.tabs.get(1), restored.tabs.get(0)), restored.panes);
        assertEquals("", restored.tabs.get(1).url);
        assertEquals(4, restored.theme);
        // The "homepage" start mode ignores the stored split and opens the saved homepage in a
        // single pane.
        MainActivity home = Phone.browser("homepage");
        assertEquals(1, home.splitCount);
        assertEquals("https://home.example/", home.current().url);
        prefs.edit().putString("tabs", "[{\"url\":\"https://a.example/\"},{\"url\":\"\"}]").commit();
        // In the "search" start mode, the empty stored tab becomes SEARCH_HOME and ends up
        // selected, even though the stored selection is 0.
        MainActivity search = Phone.browser("search");
        assertEquals(2, search.tabs.size());
        assertEquals(MainActivity.SEARCH_HOME, search.tabs.get(1).url);
        assertEquals(1, search.selected);
    }

    @Test public void addressBarOpensAddressesSearchesAndIpfsAndRefusesTheRest() {
        MainActivity browser = Phone.browser("restore");
        type(browser, "example.com/news");
        assertEquals("https://example.com/news", browser.current().url);
        type(browser, "localhost:8080");
        assertEquals("https://localhost:8080", browser.current().url);
        prefs.edit().putString("searchEngine", "naver").commit();
        type(browser, "서울 날씨");
        assertEquals("https://search.naver.com/search.naver?query=%EC%84%9C%EC%9A%B8+%EB%82%A0%EC%94%A8", browser.current().url);
        type(browser, "ipns://my-site.eth/a");
        assertEquals("https://my--site-eth.ipns.inbrowser.link/a", browser.current().url);
        // A javascript: entry is refused with a toast, and the current address stays what it was.
        type(browser, "javascript:alert(1)");
        assertEquals("웹 주소 또는 검색어를 입력해 주세요.", Phone.toast());
        assertEquals("https://my--site-eth.ipns.inbrowser.link/a", browser.current().url);
    }

    /**
     * Tabs are filled up to MAX_TABS with newTab, after which the button refuses a 25th with a
     * toast. The tab list labels its rows by title, and after a close its title shows count/limit,
     * 23/24.
     */
    @Test public void tabsOpenSwitchAndCloseUpToTwentyFour() {
        MainActivity browser = Phone.browser("restore");
        Phone.click(browser, "새 탭");
        assertEquals(2, browser.tabs.size());
        assertEquals(1, browser.selected);
        while (browser.tabs.size() < MainActivity.MAX_TABS) browser.newTab();
        Phone.click(browser, "새 탭");
        assertEquals("탭은 최대 24개까지 열 수 있습니다.", Phone.toast());
        assertEquals(24, browser.tabs.size());
        browser.tabs.get(0).title = "첫 탭";
        Phone.click(browser, "탭 목록");
        Phone.click(Phone.latest(), "탭 선택 첫 탭");
        assertEquals(0, browser.selected);
        Phone.click(browser, "탭 목록");
        Phone.click(Phone.latest(), "탭 닫기 첫 탭");
        assertEquals(23, browser.tabs.size());
        assertEquals("열린 탭 · 23/24", shadowOf(Phone.latest()).getTitle().toString());
    }

    @Test public void splitScreenChoosesSelectsAndClosesPanes() {
        MainActivity browser = Phone.browser("restore");
        // Choosing four panes creates tabs to fill them, so one tab becomes four. Pane labels are
        // 1-based while activePane is 0-based, which is why "화면 3" gives index 2.
        Phone.click(browser, "1·2·4 화면");
        Phone.choose("4분할");
        assertEquals(4, browser.panes.size());
        assertEquals(4, browser.tabs.size());
        Phone.click(browser, "화면 3 선택");
        assertEquals(2, browser.activePane);
        assertSame(browser.panes.get(2), browser.current());
        // Closing one pane's tab removes that pane but keeps splitCount at 4 with three panes.
        // Closing another brings splitCount down to 2.
        Phone.click(browser, "화면 2 탭 닫기");
        assertEquals(3, browser.panes.size());
        assertEquals(4, browser.splitCount);
        Phone.click(browser, "화면 1 탭 닫기");
        assertEquals(2, browser.splitCount);
        Phone.click(browser, "1·2·4 화면");
        Phone.choose("1화면");
        assertEquals(List.of(browser.current()), browser.panes);
    }

    @Test public void startPageCardsAndShortcutsOpenTheirPlaces() {
        MainActivity browser = Phone.browser("restore");
        // Each card opens its fixed address, and home() returns to the start page between clicks.
        Phone.click(browser.viewport, "PLAI FOR · 메모 · 일정 · 나의 기록");
        assertEquals("https://for.portal.example/", browser.current().url);
        browser.home();
        Phone.click(browser.viewport, "GARLARIX 검색 열기");
        assertEquals("https://search.station.example/", browser.current().url);
        browser.home();
        // The favourites card opens a category panel on the my-sites folder, while the category
        // button opens one on the root folder, whose name is empty. dismissPrivateDialogs clears
        // the first panel, so index 0 then refers to the new one.
        Phone.click(browser.viewport, "나의 즐겨찾기");
        assertEquals("my-sites", browser.categoryPanels.get(0).folder);
        assertEquals("나의 사이트", shadowOf(Phone.latest()).getTitle().toString());
        browser.dismissPrivateDialogs();
        Phone.click(browser.viewport, "카테고리 열기");
        assertEquals("", browser.categoryPanels.get(0).folder);
    }

    @Test public void settingsChangeEngineStartPageHomepageTextSizeAndTheme() throws Exception {
        MainActivity browser = page("https://news.example/");
        // Each preferences() call opens a new settings list, and the two choose steps pick a
        // setting and then its value.
        browser.preferences(); Phone.choose("검색엔진"); Phone.choose("Bing");
        assertEquals("bing", prefs.getString("searchEngine", ""));
        browser.preferences(); Phone.choose("시작 화면"); Phone.choose("새 탭 추가");
        assertEquals("new-tab", prefs.getString("startup", ""));
        browser.preferences(); Phone.choose("홈페이지 주소");
        // The homepage field is found by its prefilled SEARCH_HOME text.
        android.widget.EditText field = (android.widget.EditText) Phone.find(Phone.latest().getWindow().getDecorView(), MainActivity.SEARCH_HOME);
        field.setText("not a site");
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("웹 주소를 확인해 주세요.", Phone.toast());
        field.setText("home.example");
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://home.example", prefs.getString("homepage", ""));
        browser.preferences(); Phone.choose("웹페이지 글자 크기"); Phone.choose("150%");
        assertEquals(150, browser.current().web.getSettings().getTextZoom());
        // Theme index 4 sets both the stored value and the account bar's background, which must
        // equal COLORS[4].
        browser.preferences(); Phone.choose("테마"); Phone.choose("진녹색");
        assertEquals(4, prefs.getInt("theme", 0));
        assertEquals(MainActivity.COLORS[4], ((android.graphics.drawable.GradientDrawable) ((View) browser.accountLabel.getParent()).getBackground()).getColor().getDefaultColor());
    }

    /**
     * A fake WebView permission request whose grant and deny only record "grant" or "deny" in
     * answers, so the test can check the order of the decisions.
     */
    static PermissionRequest media(String origin, String[] resources, List<String> answers) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] granted) { answers.add("grant"); }
            @Override public void deny() { answers.add("deny"); }
        };
    }

    @Test public void sitePermissionsAskAllowBlockAndReset() throws Exception {
        MainActivity browser = page("https://cam.example/room");
        WebChromeClient chrome = shadowOf(browser.current().web).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        browser.siteSettings(); Phone.choose("카메라"); Phone.choose("허용");
        assertEquals("allow", prefs.getString("site:https://cam.example:camera", ""));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With the camera allowed for the site, the browser makes an Android permission request
        // with code 101. Answering it with 0, which is PERMISSION_GRANTED, gives the first
        // "grant".
        chrome.onPermissionRequest(media("https://cam.example/", new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, answers));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(101, shadowOf(browser).getLastRequestedPermission().requestCode);
        browser.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        // The microphone has no stored choice, so the browser asks with a dialog, and its negative
        // button gives the first "deny".
        chrome.onPermissionRequest(media("https://cam.example/", new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}, answers));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("사이트 장치 권한", shadowOf(Phone.latest()).getTitle().toString());
        Phone.press(DialogInterface.BUTTON_NEGATIVE);
        // A request from an origin other than the loaded page's is denied, which is the second
        // "deny".
        chrome.onPermissionRequest(media("https://other.example/", new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, answers));
        shadowOf(Looper.getMainLooper()).idle();
        browser.siteSettings(); Phone.choose("마이크"); Phone.choose("차단");
        // With the microphone blocked, a request for camera and microphone together is denied
        // outright: no new dialog appears and the third "deny" is recorded.
        int dialogs = Phone.dialogs().size();
        chrome.onPermissionRequest(media("https://cam.example/", new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE}, answers));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialogs, Phone.dialogs().size());
        // Resetting this site's permissions removes its stored camera choice.
        browser.siteSettings(); Phone.choose("이 사이트 권한 초기화"); Phone.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.contains("site:https://cam.example:camera"));
        boolean[] location = new boolean[1];
        // The location answer reaches the callback only after the positive button and the
        // permission result for request code 103.
        chrome.onGeolocationPermissionsShowPrompt("https://cam.example", (origin, allow, retain) -> location[0] = allow);
        assertEquals("사이트 위치 권한", shadowOf(Phone.latest()).getTitle().toString());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        browser.onRequestPermissionsResult(103, new String[0], new int[0]);
        assertEquals(List.of("grant", "deny", "deny", "deny"), answers);
        assertTrue(location[0]);
    }

    /**
     * Finding in page is refused with a toast on the start page. On a loaded page it opens a
     * dialog with a hint.
     */
    @Test public void findInPageNeedsAPage() throws Exception {
        MainActivity browser = Phone.browser("restore");
        browser.findInPage();
        assertEquals("웹페이지를 먼저 열어 주세요.", Phone.toast());
        browser = page("https://news.example/");
        browser.findInPage();
        assertEquals("페이지에서 찾기", shadowOf(Phone.latest()).getTitle().toString());
        assertNotNull(Phone.find(Phone.latest().getWindow().getDecorView(), "검색어를 입력해 주세요."));
    }

    /**
     * Sharing a blank tab gives a toast, matching PageShare.intent, which returns null for a
     * non-web address. For a page, the started activity carries the ACTION_SEND intent in
     * EXTRA_INTENT, with the address as text and the title as subject.
     */
    @Test public void aWebTabIsSharedAndABlankOneIsNot() throws Exception {
        MainActivity browser = Phone.browser("restore");
        browser.menu(); Phone.choose("페이지 공유");
        assertEquals("공유할 웹페이지를 먼저 열어 주세요.", Phone.toast());
        browser = page("https://news.example/today");
        browser.current().title = "오늘";
        browser.menu(); Phone.choose("페이지 공유");
        Intent send = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://news.example/today", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("오늘", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test public void menuEntriesForDefaultBrowserAppInfoAndConnection() throws Exception {
        MainActivity browser = page("https://news.example/");
        browser.menu(); Phone.choose("기본 브라우저 설정");
        // The default-browser entry starts an activity for result with request code 102.
        assertEquals(102, shadowOf(browser).getNextStartedActivityForResult().requestCode);
        browser.menu(); Phone.choose("앱 정보");
        assertEquals("PLAI BROWSER 0.1.60", shadowOf(Phone.latest()).getTitle().toString());
        browser.menu(); Phone.choose("현재 연결 정보");
        // Connection info shows the displayed address and, after a blank line, the address
        // actually connected.
        assertEquals("https://news.example/\n\n실제 연결: https://news.example/", shadowOf(Phone.latest()).getMessage().toString());
        browser.menu(); Phone.choose("새로고침");
        assertEquals(1, shadowOf(browser.current().web).getReloadInvocations());
        // "새 탭 홈" clears the tab's url and brings back the start page.
        browser.menu(); Phone.choose("새 탭 홈");
        assertEquals("", browser.current().url);
        assertNotNull(Phone.find(browser.viewport, "나의 시작 페이지"));
    }

    @Test public void linksToOtherAppsAskFirstAndMarketFallsBackToPlay() throws Exception {
        MainActivity browser = page("https://shop.example/");
        // An sms: link without a gesture is taken over but opens no dialog.
        assertTrue(follow(browser, Phone.request("sms:0101234", new HashMap<>())));
        assertTrue(Phone.dialogs().isEmpty());
        // A tapped tel: link asks first and starts the dialer intent only after the positive
        // button.
        assertTrue(follow(browser, tap("tel:0101234")));
        assertEquals("다른 앱에서 열까요?", shadowOf(Phone.latest()).getTitle().toString());
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:0101234", shadowOf(browser).getNextStartedActivity().getDataString());
        shadowOf(app).checkActivities(true);
        assertTrue(follow(browser, tap("market://details?id=com.example.app")));
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.app", browser.current().url);
        assertTrue(follow(browser, tap("intent://x#Intent;end")));
        assertEquals("지원하지 않는 앱 링크입니다.", Phone.toast());
        assertFalse(follow(browser, tap("https://shop.example/next")));
    }

    @Test public void pageFileChooserFullscreenDialogsPopupsAndCertificates() throws Exception {
        MainActivity browser = page("https://app.example/");
        WebView web = browser.current().web;
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Uri[][] chosen = new Uri[1][];
        chrome.onShowFileChooser(web, value -> chosen[0] = value, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*", "bad type"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        Intent picker = shadowOf(browser).peekNextStartedActivityForResult().intent;
        assertArrayEquals(new String[]{"image/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        shadowOf(browser).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
        assertEquals("content://docs/1", chosen[0][0].toString());
        View video = new View(browser);
        boolean[] hidden = new boolean[1];
        // Pressing back while a custom view is full screen calls its hide callback.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(video, browser.fullscreen);
        browser.onBackPressed();
        assertTrue(hidden[0]);
        List<Boolean> results = new ArrayList<>();
        JsResult alert = new JsResult(result -> results.add(result.getResult()));
        chrome.onJsAlert(web, "https://app.example/", "안녕", alert);
        assertEquals("안녕", shadowOf(Phone.latest()).getMessage().toString());
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        // The alert's positive button records true, and the confirm's negative button cancels it,
        // so results holds only that single true.
        JsResult confirm = new JsResult(result -> results.add(result.getResult()));
        chrome.onJsConfirm(web, "https://app.example/", "삭제?", confirm);
        Phone.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());
        assertEquals(List.of(true), results);
        Message noGesture = Message.obtain(new Handler(Looper.getMainLooper()));
        noGesture.obj = web.new WebViewTransport();
        // A window request without a user gesture is refused.
        assertFalse(chrome.onCreateWindow(web, false, false, noGesture));
        Message popup = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = web.new WebViewTransport();
        popup.obj = transport;
        // With a gesture, a new tab is opened and its WebView is handed back through the
        // transport.
        assertTrue(chrome.onCreateWindow(web, false, true, popup));
        assertEquals(2, browser.tabs.size());
        assertSame(browser.current().web, transport.getWebView());
        boolean[] cancelled = new boolean[1];
        // The SSL error is cancelled and a toast is shown, here even with a null error object.
        shadowOf(browser.current().web).getWebViewClient().onReceivedSslError(browser.current().web,
                new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } }, null);
        assertTrue(cancelled[0]);
        assertEquals("사이트의 보안 인증서를 확인할 수 없어 연결을 중단했습니다.", Phone.toast());
    }

    @Test public void suiteLinksFromAPageAfterATapAndTheStatusScript() throws Exception {
        MainActivity browser = page("https://for.portal.example/apps");
        // Loading a for.portal page evaluates the suite status script, found by its
        // __garlarixSuiteSnapshot marker.
        assertTrue(shadowOf(browser.current().web).getLastEvaluatedJavascript().contains("__garlarixSuiteSnapshot"));
        // An install link without a gesture is taken over but starts nothing.
        assertTrue(follow(browser, Phone.request("garlarix-install://suite?apps=plaifor", new HashMap<>())));
        assertNull(shadowOf(browser).getNextStartedActivity());
        // Tapped, the same link starts the installer with the link as selection and autoStart set.
        assertTrue(follow(browser, tap("garlarix-install://suite?apps=plaifor")));
        Intent install = shadowOf(browser).getNextStartedActivity();
        assertEquals("garlarix-install://suite?apps=plaifor", install.getStringExtra("selection"));
        assertTrue(install.getBooleanExtra("autoStart", false));
        assertTrue(follow(browser, tap("garlarix-box://apps")));
        assertEquals(PlaiBoxActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        // A suite.example product page becomes an install selection named after its path segment:
        // /plai-live gives apps=plai-live.
        assertTrue(follow(browser, tap("https://suite.example/plai-live")));
        assertEquals("garlarix-install://suite?apps=plai-live", shadowOf(browser).getNextStartedActivity().getStringExtra("selection"));
    }

    @Test public void linksFromOtherAppsOpenInANewTab() {
        // A VIEW intent at launch opens its address in the browser.
        MainActivity browser = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/a"))).setup().get();
        assertEquals("https://news.example/a", browser.current().url);
        while (browser.tabs.size() < MainActivity.MAX_TABS) browser.newTab();
        // Once MAX_TABS tabs are open, a further web link is refused with a toast instead of
        // replacing a tab. An install link still starts the installer.
        browser.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/b")));
        assertEquals("탭이 가득 찼습니다. 탭을 닫은 뒤 링크를 다시 열어 주세요.", Phone.toast());
        browser.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("garlarix-install://suite?apps=aistalk")));
        assertEquals("garlarix-install://suite?apps=aistalk", shadowOf(browser).getNextStartedActivity().getStringExtra("selection"));
    }

    @Test public void externalGestureIsSingleUseAndExpires() {
        MainActivity browser = Phone.browser("restore");
        browser.newTab();
        MainActivity.Tab tab = browser.current();
        // externalGestureAt stamps the time of an outside gesture. It counts only for a request
        // that carries a gesture (true), is used up after one use, fails once it is 15001 ms old,
        // and counts only on the tab it was set on.
        tab.externalGestureAt = SystemClock.elapsedRealtime();
        assertFalse(browser.consumeExternalGesture(tab, false));
        assertTrue(browser.consumeExternalGesture(tab, true));
        assertFalse(browser.consumeExternalGesture(tab, true));
        tab.externalGestureAt = SystemClock.elapsedRealtime() - 15001;
        assertFalse(browser.consumeExternalGesture(tab, true));
        tab.externalGestureAt = SystemClock.elapsedRealtime();
        assertFalse(browser.consumeExternalGesture(browser.tabs.get(0), true));
    }

    @Test public void marketFallbackAndDevicePermissionsNeedTheSameHttpsPage() throws Exception {
        // Only a details link with an id like com.example.app gets a Play address. id=bad and a
        // search link both give null.
        assertEquals("https://play.google.com/store/apps/details?id=com.example.app", MainActivity.marketFallback(Uri.parse("market://details?id=com.example.app")));
        assertNull(MainActivity.marketFallback(Uri.parse("market://details?id=bad")));
        assertNull(MainActivity.marketFallback(Uri.parse("market://search?q=x")));
        MainActivity browser = page("https://cam.example/");
        // samePage needs the same scheme, host and port, so an explicit :8443 differs. A plain
        // http page never matches, not even its own origin.
        assertTrue(browser.samePage(browser.current().web, "https://cam.example"));
        assertFalse(browser.samePage(browser.current().web, "https://cam.example:8443"));
        MainActivity plain = page("http://cam.example/");
        assertFalse(plain.samePage(plain.current().web, "http://cam.example"));
    }
}
