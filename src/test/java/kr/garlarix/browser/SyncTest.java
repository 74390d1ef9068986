/*
 * Robolectric tests that link the browser to the stub sign-in and workspace services and check how
 * phone and PC changes move through the shared store. linked() plugs a stub account source into a
 * freshly created MainActivity and waits until the link and the first sync are done. It then
 * removes the account tick, so each later sync starts only from the test. pcWrites() plays the
 * PC's side by reading the stored revision and csrf and writing against them. synced() starts an
 * action and waits until a new check has finished. The later tests call the merge, validation and
 * cookie checks directly, with no activity.
 */
package kr.garlarix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /** Each test starts from an empty workspace store. */
    @Before public void stubs() throws Exception { Stubs.stop(); Stubs.start(); }

    /**
     * The browser started with the PLAI FOR app stand-in signed in as the stub account, after the
     * link and the first sync.
     */
    static MainActivity linked(String userid) throws Exception {
        // Only create() runs here, so the link source can be swapped in before start() and
        // resume() run.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).create();
        MainActivity browser = controller.get();
        // Set between create() and start(), so the stub account is in place before the later
        // lifecycle steps run.
        browser.cloud.link.source = PlaiForStub.account(userid);
        controller.start().postCreate(null).resume().visible();
        // All three must hold: the link permits use, the cloud reports the requested user, and no
        // sync is running, which means the first sync has ended.
        Phone.until(browser, () -> browser.cloud.link.permits() && userid.equals(browser.cloud.userid) && !browser.cloud.busy, 30000);
        // From here on each test starts its own syncs, so the account tick starts none in between.
        browser.uiHandler.removeCallbacks(browser.cloud.accountTick);
        // The tick callback is removed from the UI handler, so a periodic account check cannot
        // start a sync between a test's own steps.
        return browser;
    }

    static JSONObject store() throws Exception {
        // A GET with only the session cookie; the store's answer carries revision, csrf and data,
        // which pcWrites needs for its PUT.
        return BrowserCloud.request("GET", BrowserCloud.currentCookie(), null, null, null);
    }

    /** Writes the workspace as the PC would. */
    static void pcWrites(JSONObject data) throws Exception {
        JSONObject remote = store();
        // The store answers an accepted write with the old revision plus one, for example 3
        // becomes 4, so the assert fails if the PUT was refused as stale.
        assertEquals(remote.getInt("revision") + 1, BrowserCloud.request("PUT", BrowserCloud.currentCookie(),
                new JSONObject().put("revision", remote.getInt("revision")).put("data", data), remote.getString("csrf"), null).getInt("revision"));
    }

    /** Runs the action, then waits until the sync it starts has finished well. */
    static void synced(MainActivity browser, Runnable action) throws Exception {
        // The time of the last check is taken before the action, so the wait below can tell a new
        // check apart from the one linked() already finished.
        long before = browser.cloud.lastCheck;
        action.run();
        // The wait needs both a changed lastCheck and busy cleared, so it does not return while
        // the sync is still running.
        Phone.until(browser, () -> !browser.cloud.busy && browser.cloud.lastCheck != before, 30000);
    }

    @Test public void linkBecomesReadyAndTheLabelShowsTheAccount() throws Exception {
        MainActivity browser = linked("plaiuser");
        // The label text starts with a space before the user id.
        assertEquals(" plaiuser", browser.accountLabel.getText().toString());
        assertNotNull(store().get("data"));
    }

    /** Leaving and coming back while the first status read still runs links once that read ends. */
    @Test public void aResumeDuringTheFirstRefreshStillLinks() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).create();
        MainActivity browser = controller.get();
        PlaiForStub app = PlaiForStub.account("plaiuser");
        CountDownLatch firstRead = new CountDownLatch(1);
        // Every call blocks on the latch until the test releases it, so the first status read is
        // still running through the pause and resume below.
        browser.cloud.link.source = (method, id, arguments) -> { firstRead.await(); return app.call(method, id, arguments); };
        // The activity goes through pause and resume again while that first read is still blocked.
        controller.start().postCreate(null).resume().visible().pause().resume();
        // The tick is removed before the read is released, so the only sync left is the one
        // started by that read.
        browser.uiHandler.removeCallbacks(browser.cloud.accountTick);
        firstRead.countDown();
        Phone.until(browser, () -> browser.cloud.link.permits(), 10000);
    }

    @Test public void phoneFolderReachesTheStoreAndAPcSiteComesBack() throws Exception {
        MainActivity browser = linked("plaiuser");
        // The phone adds a folder titled 여행 under my-sites. The test then checks that it reaches
        // the store.
        browser.library.add("my-sites", "folder", "여행", "");
        synced(browser, browser::libraryChanged);
        JSONObject data = store().getJSONObject("data");
        // The new folder is the first child of my-sites in the stored data, as the next assert
        // checks.
        JSONObject mine = BrowserLibrary.find(data.getJSONObject("library").getJSONArray("nodes"), "my-sites");
        assertEquals("여행", mine.getJSONArray("children").getJSONObject(0).getString("title"));
        // The PC's link is added to the same data object that is read back. Writing it as the PC
        // keeps the phone's folder alongside it.
        mine.getJSONArray("children").put(new JSONObject().put("id", "pc-site").put("kind", "link").put("title", "PC 사이트").put("url", "https://pc.example/"));
        pcWrites(data);
        // The sync is started by hand here, because the account tick no longer runs after
        // linked().
        synced(browser, () -> browser.cloud.run(false, false));
        assertEquals("https://pc.example/", browser.library.find("pc-site").getString("url"));
        // The phone folder's id, taken from the stored data, still resolves after the pull, so the
        // PC link did not replace it.
        assertNotNull(browser.library.find(mine.getJSONArray("children").getJSONObject(0).getString("id")));
    }

    @Test public void pcTabsComeInAndPhoneTabsGoOut() throws Exception {
        MainActivity browser = linked("plaiuser");
        JSONObject data = store().getJSONObject("data");
        // Window 0 is replaced by a PC window with two tabs split into two panes, the second one
        // active.
        data.getJSONArray("windows").put(0, new JSONObject().put("splitCount", 2).put("paneIndexes", new JSONArray().put(0).put(1)).put("activeIndex", 1)
                .put("tabs", new JSONArray().put(new JSONObject().put("url", "https://pc.example/a").put("title", "A")).put(new JSONObject().put("url", "https://pc.example/b").put("title", "B"))));
        pcWrites(data);
        browser.cloudMenu();
        Phone.choose("PC 탭 불러오기");
        // Confirming the dialog starts the sync that loads the PC tabs, and synced waits for it.
        synced(browser, () -> Phone.press(DialogInterface.BUTTON_POSITIVE));
        List<String> urls = new ArrayList<>();
        for (MainActivity.Tab tab : browser.tabs) urls.add(tab.url);
        assertEquals(List.of("https://pc.example/a", "https://pc.example/b"), urls);
        // The split count comes over together with the tabs.
        assertEquals(2, browser.splitCount);
        // Closing the first tab leaves only tab B, which is what the PC should receive.
        browser.closeTab(0);
        browser.cloudMenu();
        Phone.choose("모바일 탭을 PC에 보내기");
        synced(browser, () -> Phone.press(DialogInterface.BUTTON_POSITIVE));
        JSONArray sent = store().getJSONObject("data").getJSONArray("windows").getJSONObject(0).getJSONArray("tabs");
        assertEquals(1, sent.length());
        assertEquals("https://pc.example/b", sent.getJSONObject(0).getString("url"));
    }

    /**
     * Two activities are linked one after the other. The ordinary user gets neither the admin
     * folder nor admin permission, while the superadmin gets both and the 관리자 suffix on the label.
     */
    @Test public void adminFoldersShowOnlyForTheSuperadmin() throws Exception {
        MainActivity user = linked("plaiuser");
        assertNull(user.library.find("garlarix-admin"));
        assertFalse(user.cloud.allowed("admin-plaifor"));
        MainActivity admin = linked("superadmin");
        assertNotNull(admin.library.find("admin-plaifor-overview"));
        assertTrue(admin.cloud.isAdmin());
        assertEquals(" superadmin · 관리자", admin.accountLabel.getText().toString());
    }

    @Test public void aStaleRevisionIsMergedAndWrittenAgain() throws Exception {
        MainActivity browser = linked("plaiuser");
        browser.library.add("my-sites", "link", "폰 사이트", "https://phone.example/");
        // The real transport is kept so the wrapper below can pass every call on to it.
        BrowserCloud.Transport network = browser.cloud.transport;
        // A one-element array gives the lambda a flag it can change.
        boolean[] pcFirst = {true};
        // On the first PUT only, the wrapper lets the PC write first, so the phone's PUT carries
        // an outdated revision and the store refuses it as stale. The sync must then merge and
        // write again.
        browser.cloud.transport = (method, cookie, body, csrf, account) -> {
            if ("PUT".equals(method) && pcFirst[0]) {
                pcFirst[0] = false;
                JSONObject data = store().getJSONObject("data");
                BrowserLibrary.find(data.getJSONObject("library").getJSONArray("nodes"), "my-sites").getJSONArray("children")
                        .put(new JSONObject().put("id", "pc-while").put("kind", "link").put("title", "PC 사이트").put("url", "https://pc.example/"));
                pcWrites(data);
            }
            return network.call(method, cookie, body, csrf, account);
        };
        synced(browser, () -> browser.cloud.run(false, false));
        JSONArray mine = BrowserLibrary.find(store().getJSONObject("data").getJSONObject("library").getJSONArray("nodes"), "my-sites").getJSONArray("children");
        // Two children in the store means both the phone site and the PC's pc-while link survived
        // the retry.
        assertEquals(2, mine.length());
        assertNotNull(browser.library.find("pc-while"));
        // An empty error shows that the second write succeeded after the stale one.
        assertEquals("", browser.cloud.syncError);
    }

    static JSONObject workspace(JSONArray mine) throws Exception {
        // A minimal valid workspace: schema 1, theme plum, one window with one blank 새 탭 tab, and
        // a library built from the given my-sites children.
        return new JSONObject().put("schema", 1).put("themeId", "plum").put("windows", new JSONArray().put(new JSONObject()
                .put("tabs", new JSONArray().put(new JSONObject().put("url", "").put("title", "새 탭")))))
                .put("library", LibraryTest.tree(mine));
    }

    static JSONObject link(String id, String title) throws Exception {
        return new JSONObject().put("id", id).put("kind", "link").put("title", title).put("url", "https://" + id + ".example/");
    }

    static JSONObject folder(String id, JSONObject... children) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject child : children) list.put(child);
        // The folder's title is its id.
        return new JSONObject().put("id", id).put("kind", "folder").put("title", id).put("children", list);
    }

    @Test public void workspacesAreValidatedAndCleaned() throws Exception {
        JSONObject data = workspace(new JSONArray());
        // The window holds only one tab, yet asks for three panes that point at indexes 5, 0 and
        // 0.
        data.getJSONArray("windows").getJSONObject(0).put("splitCount", 3).put("paneIndexes", new JSONArray().put(5).put(0).put(0));
        JSONObject window = WorkspaceMerge.validate(data).getJSONArray("windows").getJSONObject(0);
        // Validation brings this down to one pane showing tab 0.
        assertEquals(1, window.getInt("splitCount"));
        assertEquals("[0]", window.getJSONArray("paneIndexes").toString());
        // An unknown theme, schema 2, a javascript: tab URL and a library without its first node
        // are each refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> WorkspaceMerge.validate(workspace(new JSONArray()).put("themeId", "pink")));
        assertThrows(IllegalArgumentException.class, () -> WorkspaceMerge.validate(workspace(new JSONArray()).put("schema", 2)));
        JSONObject badTab = workspace(new JSONArray());
        badTab.getJSONArray("windows").getJSONObject(0).getJSONArray("tabs").put(0, new JSONObject().put("url", "javascript:alert(1)"));
        assertThrows(IllegalArgumentException.class, () -> WorkspaceMerge.validate(badTab));
        JSONObject noRoot = workspace(new JSONArray());
        noRoot.getJSONObject("library").getJSONArray("nodes").remove(0);
        assertThrows(IllegalArgumentException.class, () -> WorkspaceMerge.validate(noRoot));
    }

    @Test public void threeWayMergeKeepsEachSidesChanges() throws Exception {
        JSONObject base = workspace(new JSONArray().put(link("a", "A")).put(link("b", "B")).put(link("c", "C")));
        JSONObject local = workspace(new JSONArray().put(link("a", "A local")).put(link("b", "B")));
        JSONObject remote = workspace(new JSONArray().put(link("a", "A")).put(link("c", "C remote")).put(link("d", "D")));
        JSONArray mine = BrowserLibrary.find(WorkspaceMerge.merge(base, local, remote).getJSONObject("library").getJSONArray("nodes"), "my-sites").getJSONArray("children");
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < mine.length(); i++) titles.add(mine.getJSONObject(i).getString("title"));
        // a edited locally wins, b deleted remotely goes, c edited remotely survives the local delete, d is new.
        assertEquals(List.of("A local", "C remote", "D"), titles);
        // The local side changes only the theme against the same base, and that change wins over a
        // remote side that kept plum.
        JSONObject themed = WorkspaceMerge.merge(base, workspace(new JSONArray()).put("themeId", "gold"), remote);
        assertEquals("gold", themed.getString("themeId"));
    }

    @Test public void mergeMovesOrphansToTheRoot() throws Exception {
        JSONObject base = workspace(new JSONArray().put(folder("f")).put(link("x", "X")));
        // The local side moves x into folder f, while the remote side deletes f and keeps x.
        JSONObject local = workspace(new JSONArray().put(folder("f", link("x", "X"))));
        JSONObject remote = workspace(new JSONArray().put(link("x", "X")));
        JSONObject merged = WorkspaceMerge.merge(base, local, remote);
        JSONArray nodes = merged.getJSONObject("library").getJSONArray("nodes");
        // f is gone after the merge, and x ends up in the top-level nodes array instead of being
        // lost with its folder.
        assertNull(BrowserLibrary.find(nodes, "f"));
        boolean atRoot = false;
        for (int i = 0; i < nodes.length(); i++) atRoot |= "x".equals(nodes.getJSONObject(i).getString("id"));
        assertTrue(atRoot);
    }

    @Test public void sessionCookieRules() {
        // The same connect.sid value repeated counts once. Two different values, an empty value,
        // or a value of 4097 characters all give null.
        assertEquals("connect.sid=x", BrowserCloud.sessionCookie("a=1; connect.sid=x; connect.sid=x"));
        assertNull(BrowserCloud.sessionCookie("connect.sid=x; connect.sid=y"));
        assertNull(BrowserCloud.sessionCookie("connect.sid="));
        assertNull(BrowserCloud.sessionCookie("connect.sid=" + "x".repeat(4097)));
        // A cookie is accepted only as connect.sid with Path=/, HttpOnly and Secure, and with no
        // Domain attribute. A line break in the header also makes it invalid.
        assertTrue(BrowserAccountLink.validCookie("connect.sid=abc; Path=/; HttpOnly; Secure"));
        assertFalse(BrowserAccountLink.validCookie("connect.sid=abc; Path=/; HttpOnly; Secure; Domain=service.example"));
        assertFalse(BrowserAccountLink.validCookie("connect.sid=abc; Path=/; Secure"));
        assertFalse(BrowserAccountLink.validCookie("connect.sid=abc; Path=/app; HttpOnly; Secure"));
        assertFalse(BrowserAccountLink.validCookie("other=abc; Path=/; HttpOnly; Secure"));
        assertFalse(BrowserAccountLink.validCookie("connect.sid=abc; Path=/; HttpOnly; Secure\r\nX: y"));
    }
}
