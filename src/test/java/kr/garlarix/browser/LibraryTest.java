/*
 * Tests the bookmark library. CategoryPanel dialogs are driven through the labels they show, and
 * BrowserLibrary's tree methods are also called directly. Helpers open the panel, fill the visible
 * EditText fields of the newest dialog in order and save, and long-press a row to reach its menu.
 * The tests cover browsing and search, editing inside my-sites, read-only stock folders, importing
 * old bookmarks on first run, the star button and region shop lists from Stubs. They also cover
 * tree validation limits, locks and moves, and migration of a saved tree from an older catalog
 * revision.
 */
package kr.garlarix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    static View shown(AlertDialog dialog) { return dialog.getWindow().getDecorView(); }

    /**
     * Opens a panel through the category control and returns the last one in categoryPanels, which
     * is the one just opened.
     */
    static CategoryPanel panel(MainActivity browser) {
        Phone.click(browser, "카테고리");
        return browser.categoryPanels.get(browser.categoryPanels.size() - 1);
    }

    /** Fills the newest editor's fields, in order, and saves. */
    static void save(String... values) {
        View form = shown(Phone.latest());
        // values[i] goes into the i-th visible EditText in depth-first order; passing more values
        // than there are fields throws IndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++) ((EditText) fields(form, new java.util.ArrayList<>()).get(i)).setText(values[i]);
        Phone.press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Walks the tree depth first and collects each EditText whose own visibility is VISIBLE, in
     * layout order.
     */
    static java.util.List<View> fields(View view, java.util.List<View> out) {
        if (view instanceof EditText && view.getVisibility() == View.VISIBLE) out.add(view);
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) fields(((android.view.ViewGroup) view).getChildAt(i), out);
        return out;
    }

    static void longPress(CategoryPanel panel, String label) {
        Phone.find(panel.body, label).performLongClick();
        // Idling lets the long-press menu appear before the caller chooses from it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Entering the recommended folder, which holds 3 items, sets panel.folder to
     * recommended-sites. Back at the top, a search finds 정부24, and tapping that link opens it in
     * the current tab.
     */
    @Test public void browseSearchAndOpenASite() {
        MainActivity browser = Phone.browser("restore");
        CategoryPanel panel = panel(browser);
        Phone.click(panel.body, "▸  추천 사이트  · 3");
        assertEquals("recommended-sites", panel.folder);
        assertNotNull(Phone.find(panel.body, "↗  네이버"));
        Phone.click(panel.body, "‹ 상위 카테고리");
        panel.search.setText("정부");
        Phone.click(panel.dialog, "검색");
        Phone.click(panel.body, "↗  정부24");
        assertEquals("https://www.gov.kr/", browser.current().url);
    }

    /**
     * Saving "not a site" is refused with a toast and the editor stays open, so the next save
     * fills the same form. New items are added at the end: folder 0, site 1, saved page 2.
     */
    @Test public void addEditMoveAndDeleteInMySites() throws Exception {
        MainActivity browser = Phone.browser("restore");
        CategoryPanel panel = panel(browser);
        panel.enter("my-sites");
        Phone.click(panel.dialog, "추가"); Phone.choose("하위 폴더"); save("뉴스");
        Phone.click(panel.dialog, "추가"); Phone.choose("사이트"); save("예제", "not a site");
        assertEquals("사이트 주소를 확인해 주세요.", Phone.toast());
        save("예제", "example.com");
        Phone.click(panel.dialog, "추가"); Phone.choose("현재 페이지 저장");
        assertEquals("웹페이지를 먼저 열어 주세요.", Phone.toast());
        browser.navigate("https://news.example/");
        Phone.click(panel.dialog, "추가"); Phone.choose("현재 페이지 저장"); save();
        JSONArray mine = browser.library.children("my-sites");
        assertEquals("https://news.example/", mine.getJSONObject(2).getString("url"));
        assertEquals("뉴스", mine.getJSONObject(0).getString("title"));
        assertEquals("https://example.com", mine.getJSONObject(1).getString("url"));
        longPress(panel, "↗  예제"); Phone.choose("이름·주소 수정"); save("예제 2", "https://example.org/");
        longPress(panel, "↗  예제 2"); Phone.choose("다른 폴더로 이동");
        // The move picker walks down through my-sites and then 뉴스 before confirming.
        Phone.choose("▸ 나의 사이트"); Phone.choose("▸ 뉴스"); Phone.press(DialogInterface.BUTTON_POSITIVE);
        String news = mine.getJSONObject(0).getString("id");
        assertEquals("https://example.org/", browser.library.children(news).getJSONObject(0).getString("url"));
        // Deleting the folder removes its one link with it, leaving only the saved page.
        longPress(panel, "▸  뉴스  · 1"); Phone.choose("삭제"); Phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, browser.library.children("my-sites").length());
    }

    /**
     * In the stock garlarix folder the add button is disabled and a read-only note shows. A long
     * press gives a toast instead of a menu, and library add or delete of stock items throws
     * IllegalArgumentException.
     */
    @Test public void stockFoldersAreReadOnly() {
        MainActivity browser = Phone.browser("restore");
        CategoryPanel panel = panel(browser);
        panel.enter("garlarix");
        assertFalse(panel.dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertNotNull(Phone.find(panel.body, "기본 제공 카테고리 · 읽기 전용"));
        longPress(panel, "↗  PLAI FOR");
        assertEquals("기본 제공 항목은 수정·이동·삭제할 수 없습니다.", Phone.toast());
        assertThrows(IllegalArgumentException.class, () -> browser.library.add("garlarix", "link", "x", "https://x.example/"));
        assertThrows(IllegalArgumentException.class, () -> browser.library.delete("recommended-naver"));
    }

    /**
     * Old bookmarks in browser-v1 are grouped by folder name under my-sites. The javascript: link
     * is dropped, so 뉴스 keeps A and then B. An entry with an empty folder goes into a folder
     * titled 나의 사이트, and its blank title is replaced by its URL.
     */
    @Test public void firstRunImportsTheOldBookmarks() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("browser-v1", 0).edit().putString("bookmarks", new JSONArray()
                .put(new JSONObject().put("title", "A").put("url", "https://a.example/").put("folder", "뉴스"))
                .put(new JSONObject().put("title", "bad").put("url", "javascript:alert(1)").put("folder", "뉴스"))
                .put(new JSONObject().put("title", "B").put("url", "https://b.example/").put("folder", "뉴스"))
                .put(new JSONObject().put("title", " ").put("url", "https://c.example/").put("folder", "")).toString()).commit();
        MainActivity browser = Phone.browser("restore");
        JSONObject folder = browser.library.children("my-sites").getJSONObject(0);
        assertEquals("뉴스", folder.getString("title"));
        assertEquals(2, folder.getJSONArray("children").length());
        assertEquals("https://b.example/", folder.getJSONArray("children").getJSONObject(1).getString("url"));
        JSONObject blank = browser.library.children("my-sites").getJSONObject(1);
        assertEquals("나의 사이트", blank.getString("title"));
        assertEquals("https://c.example/", blank.getJSONArray("children").getJSONObject(0).getString("title"));
    }

    /**
     * With no page open the star only shows a toast. With a page, the folder picker opens on
     * my-sites, and confirming opens the editor with the tab's title and URL. Calling save with no
     * values keeps them.
     */
    @Test public void starSavesTheCurrentPageIntoAChosenFolder() throws Exception {
        MainActivity browser = Phone.browser("restore");
        Phone.click(browser, "즐겨찾기 저장");
        assertEquals("웹페이지를 연 뒤 저장해 주세요.", Phone.toast());
        browser.navigate("https://news.example/today");
        browser.current().title = "오늘 뉴스";
        Phone.click(browser, "즐겨찾기 저장");
        assertEquals("나의 사이트", shadowOf(Phone.latest()).getTitle().toString());
        Phone.press(DialogInterface.BUTTON_POSITIVE);
        save();
        JSONObject saved = browser.library.children("my-sites").getJSONObject(0);
        assertEquals("오늘 뉴스", saved.getString("title"));
        assertEquals("https://news.example/today", saved.getString("url"));
    }

    /**
     * Seoul lists its two shops once the read from Stubs completes, and tapping one opens its URL.
     * Jeju shows the empty message, and after Stubs.stop the same request shows the failure
     * message.
     */
    @Test public void regionShopsAreListedAndAFailedReadSaysSo() throws Exception {
        Stubs.start();
        MainActivity browser = Phone.browser("restore");
        CategoryPanel panel = panel(browser);
        panel.enter("our-neighborhood");
        panel.enter("region-seoul");
        Phone.click(panel.body, "이 지역 상점 · 업종 보기 →");
        AlertDialog shops = Phone.latest();
        assertEquals("서울", shadowOf(shops).getTitle().toString());
        Phone.until(browser, () -> Phone.find(shown(shops), "서울 꽃집 · 꽃·식물") != null, 20000);
        assertNotNull(Phone.find(shown(shops), "상점 · 업종 2곳"));
        Phone.click(shown(shops), "한강 베이커리 · 빵·디저트");
        assertEquals("https://mall.portal.example/shops/hangang-bakery", browser.current().url);
        // Clearing history and then setting folder and calling render switches region without
        // going back up.
        panel.history.clear();
        panel.folder = "region-jeju";
        panel.render();
        Phone.click(panel.body, "이 지역 상점 · 업종 보기 →");
        AlertDialog empty = Phone.latest();
        Phone.until(browser, () -> Phone.find(shown(empty), "이 지역에 등록된 상점이 없습니다.") != null, 20000);
        Stubs.stop();
        Phone.click(panel.body, "이 지역 상점 · 업종 보기 →");
        AlertDialog failed = Phone.latest();
        Phone.until(browser, () -> Phone.find(shown(failed), "상점 목록을 불러오지 못했습니다. 잠시 후 다시 시도해 주세요.") != null, 20000);
    }

    /**
     * A minimal tree with an empty garlarix folder and my-sites holding the given children, used
     * as the base for each validate case.
     */
    static JSONObject tree(JSONArray mine) throws Exception {
        return new JSONObject().put("schemaVersion", 1).put("nodes", new JSONArray()
                .put(new JSONObject().put("id", "garlarix").put("kind", "folder").put("title", "GARLARIX").put("children", new JSONArray()))
                .put(new JSONObject().put("id", "my-sites").put("kind", "folder").put("title", "나의 사이트").put("children", mine)));
    }

    /**
     * validate rejects a reused id (garlarix), an ftp URL, and folders f1 to f5 nested under
     * my-sites with a link at the bottom. label rejects blank text, and node cuts a 130-character
     * title to 120.
     */
    @Test public void libraryValidationRules() throws Exception {
        BrowserLibrary.validate(tree(new JSONArray()));
        JSONObject twice = tree(new JSONArray().put(new JSONObject().put("id", "garlarix").put("kind", "link").put("title", "x").put("url", "https://x.example/")));
        assertThrows(IllegalArgumentException.class, () -> BrowserLibrary.validate(twice));
        JSONObject badUrl = tree(new JSONArray().put(new JSONObject().put("id", "x").put("kind", "link").put("title", "x").put("url", "ftp://x.example/")));
        assertThrows(IllegalArgumentException.class, () -> BrowserLibrary.validate(badUrl));
        JSONArray deep = new JSONArray().put(new JSONObject().put("id", "leaf").put("kind", "link").put("title", "x").put("url", "https://x.example/"));
        for (int depth = 5; depth >= 1; depth--) deep = new JSONArray().put(new JSONObject().put("id", "f" + depth).put("kind", "folder").put("title", "f").put("children", deep));
        JSONObject tooDeep = tree(deep);
        assertThrows(IllegalArgumentException.class, () -> BrowserLibrary.validate(tooDeep));
        assertThrows(IllegalArgumentException.class, () -> BrowserLibrary.label("   "));
        assertEquals("x".repeat(120), BrowserLibrary.node("link", "x".repeat(130), "https://x.example/").getString("title"));
    }

    /**
     * move refuses moving a folder into its own child, with the message shown, and into itself.
     * locked is false for an empty id and true for region-seoul and for anything saved inside it,
     * such as user-shop. Deleting garlarix throws.
     */
    @Test public void lockedItemsAndMovesIntoTheirOwnSubtree() throws Exception {
        MainActivity browser = Phone.browser("restore");
        BrowserLibrary library = browser.library;
        library.add("my-sites", "folder", "a", "");
        String a = library.children("my-sites").getJSONObject(0).getString("id");
        library.add(a, "folder", "b", "");
        String b = library.children(a).getJSONObject(0).getString("id");
        assertEquals("자기 폴더 안으로 이동할 수 없습니다.", assertThrows(IllegalArgumentException.class, () -> library.move(a, b)).getMessage());
        assertThrows(IllegalArgumentException.class, () -> library.move(a, a));
        assertFalse(library.locked(""));
        assertTrue(library.locked("region-seoul"));
        // The library is changed by editing a copy of its data and writing it back with save.
        JSONObject data = BrowserLibrary.copy(library.data);
        BrowserLibrary.find(data.getJSONArray("nodes"), "region-seoul").getJSONArray("children")
                .put(new JSONObject().put("id", "user-shop").put("kind", "link").put("title", "s").put("url", "https://s.example/"));
        library.save(data);
        assertTrue(library.locked("user-shop"));
        assertThrows(IllegalArgumentException.class, () -> library.delete("garlarix"));
    }

    /**
     * A saved tree at catalogRevision 5 is changed: its first stock link is removed, the link now
     * at index 3 gets a new title and URL, a meeting link is added, and garlarix-admin is removed.
     * Loading migrates it to revision 11. The added link moves to the front with its URL
     * rewritten, plaifor gets back its title and URL, admin-plaifor is present and
     * garlarix-meeting is absent.
     */
    @Test public void savedTreesAreMigrated() throws Exception {
        JSONObject old = new JSONObject(BrowserLibrary.asset(RuntimeEnvironment.getApplication(), "library-defaults.json")).put("catalogRevision", 5);
        JSONArray stock = BrowserLibrary.find(old.getJSONArray("nodes"), "garlarix").getJSONArray("children");
        stock.remove(0);
        stock.getJSONObject(3).put("title", "PLAIFOR").put("url", "https://plaifor.suite.example");
        stock.put(new JSONObject().put("id", "old-meet").put("kind", "link").put("title", "회의").put("url", "https://talk.vendor.example/meet"));
        JSONArray nodes = old.getJSONArray("nodes");
        // Runs from the end, so removing a node does not shift the indexes still to be checked.
        for (int i = nodes.length() - 1; i >= 0; i--) if ("garlarix-admin".equals(nodes.getJSONObject(i).getString("id"))) nodes.remove(i);
        RuntimeEnvironment.getApplication().getSharedPreferences("browser-v1", 0).edit().putString("library-v2", old.toString()).commit();
        BrowserLibrary library = Phone.browser("restore").library;
        JSONArray links = library.find("garlarix").getJSONArray("children");
        assertEquals("old-meet", links.getJSONObject(0).getString("id"));
        assertEquals("https://meet.vendor.example/meet/", links.getJSONObject(0).getString("url"));
        assertEquals("PLAI FOR", library.find("plaifor").getString("title"));
        assertEquals("https://for.portal.example/", library.find("plaifor").getString("url"));
        assertNotNull(library.find("admin-plaifor"));
        assertEquals(11, library.data.getInt("catalogRevision"));
        assertNull(library.find("garlarix-meeting"));
    }
}
