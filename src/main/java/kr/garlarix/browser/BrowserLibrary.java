/*
 * Keeps a bookmark library as a JSON tree of folder and link nodes, stored as one string under the
 * "library-v2" preference key. The constructor reads stock data from app assets, then either
 * loads, validates and migrates the saved tree, or builds a new tree from the stock defaults plus
 * the flat entries under the old "bookmarks" key. Each mutation copies data, changes the copy and
 * passes it to save, which validates and commits before replacing data, so a rejected change
 * leaves the in-memory tree as it was. Nodes inside the four stock root folders are locked against
 * edits, moves and deletes.
 */
package kr.garlarix.browser;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BrowserLibrary {
    final BrowserStore store;
    /**
     * Maps a catalog item id to its legacyUrls array from catalog.json; legacyPublishedLink treats
     * those addresses as older forms of that item's current URL.
     */
    final JSONObject catalogLegacy = new JSONObject();
    /**
     * Ids of the four stock roots and all their descendants as shipped in the asset defaults;
     * locked checks this set first, so these ids stay locked even if the saved tree no longer
     * holds them.
     */
    final Set<String> defaultLockedIds = new HashSet<>();
    /**
     * data is the current saved tree; adminDefault and garlarixDefault are detached copies of two
     * stock folders that migrate uses to restore the admin folder and refresh link URLs.
     */
    JSONObject data, adminDefault, garlarixDefault;

    BrowserLibrary(Context context, BrowserStore store) throws Exception {
        this.store = store;
        JSONArray catalog = new JSONArray(asset(context, "catalog.json"));
        for (int i = 0; i < catalog.length(); ++i) {
            JSONObject item = catalog.getJSONObject(i);
            JSONArray prior = item.optJSONArray("legacyUrls");
            if (prior != null) catalogLegacy.put(item.getString("id"), prior);
        }
        JSONObject stock = new JSONObject(asset(context, "library-defaults.json"));
        adminDefault = copy(find(stock.getJSONArray("nodes"), "garlarix-admin"));
        garlarixDefault = copy(find(stock.getJSONArray("nodes"), "garlarix"));
        for (String id : new String[]{"garlarix", "recommended-sites", "our-neighborhood", "garlarix-admin"}) {
            collectIds(find(stock.getJSONArray("nodes"), id), defaultLockedIds);
        }
        String saved = store.prefs.getString("library-v2", null);
        if (saved != null) {
            data = new JSONObject(saved);
            // Validation runs before migration, so a stored tree that breaks the schema or size
            // rules throws out of the constructor instead of being repaired.
            validate(data);
            JSONObject migrated = migrate(data);
            // Writes only when migration changed the serialized text; otherwise data stays as
            // loaded.
            if (!migrated.toString().equals(data.toString())) save(migrated);
            return;
        }

        // With no saved library, the old flat bookmarks go under "my-sites", one new subfolder per
        // distinct folder name; the LinkedHashMap keeps the folders in first-seen order.
        data = new JSONObject(asset(context, "library-defaults.json"));
        JSONArray old = store.read("bookmarks");
        JSONObject mine = find(data.getJSONArray("nodes"), "my-sites");
        Map<String, JSONObject> folders = new LinkedHashMap<>();
        for (int i = 0; i < old.length(); ++i) {
            JSONObject item = old.optJSONObject(i);
            // Non-object entries and URLs that fail UrlPolicy.isWeb are skipped rather than
            // failing the import.
            if (item == null || !UrlPolicy.isWeb(item.optString("url"))) continue;
            // A blank folder name lands in "나의 사이트", and a blank title shows the URL.
            String title = item.optString("folder").trim().isEmpty() ? "나의 사이트" : item.optString("folder");
            JSONObject folder = folders.get(title);
            if (folder == null) {
                folder = node("folder", title, "");
                folders.put(title, folder);
                mine.getJSONArray("children").put(folder);
            }
            // node cuts titles to 120 characters, so a 300-character URL used as the title keeps
            // only its first 120.
            folder.getJSONArray("children").put(node("link", item.optString("title").trim().isEmpty() ? item.optString("url") : item.optString("title"), item.optString("url")));
        }
        // save validates the whole tree, so one imported link whose URL is longer than 4096
        // characters makes the constructor throw.
        save(data);
    }

    /**
     * Reads the whole asset in 8 KB chunks and decodes it as UTF-8; try-with-resources closes both
     * streams.
     */
    static String asset(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    /**
     * Deep copy through a serialize-and-parse round trip, so the result shares no nested objects
     * with value.
     */
    static JSONObject copy(JSONObject value) throws JSONException { return new JSONObject(value.toString()); }

    /**
     * Trims, then requires 1 to 120 characters counted in UTF-16 units; null is treated as empty.
     */
    static String label(String text) {
        String trimmed = text == null ? "" : text.trim();
        if (trimmed.isEmpty() || trimmed.length() > 120) throw new IllegalArgumentException("이름을 1~120자로 입력해 주세요.");
        return trimmed;
    }

    static JSONObject node(String kind, String title, String url) throws JSONException {
        // The random UUID id is 36 hex digits and dashes, which fits validateNodes' id pattern.
        // Titles are cut to 120 before label runs, so only blank titles throw here.
        JSONObject n = new JSONObject().put("id", UUID.randomUUID().toString()).put("kind", kind).put("title", label(title.length() > 120 ? title.substring(0, 120) : title));
        if ("folder".equals(kind)) n.put("children", new JSONArray());
        else n.put("url", url);
        return n;
    }

    /**
     * Depth-first search that checks a node before its descendants and returns the first match in
     * array order; null entries are skipped and null means no match.
     */
    static JSONObject find(JSONArray nodes, String id) {
        for (int i = 0; i < nodes.length(); ++i) {
            JSONObject n = nodes.optJSONObject(i);
            if (n == null) continue;
            if (id.equals(n.optString("id"))) return n;
            JSONObject found = find(n.optJSONArray("children") == null ? new JSONArray() : n.optJSONArray("children"), id);
            if (found != null) return found;
        }
        return null;
    }
    JSONObject find(String id) { return find(data.optJSONArray("nodes"), id); }
    /**
     * An empty id means the top-level "nodes" array; any other id must name a node with children,
     * or the lookup throws.
     */
    JSONArray children(String id) throws JSONException { return (id.isEmpty() ? data : find(id)).getJSONArray(id.isEmpty() ? "nodes" : "children"); }
    /**
     * Looks in the given tree rather than data, so callers can change their copy; an empty parent
     * means the top level, and any id that isn't a folder is rejected.
     */
    static JSONArray target(JSONObject tree, String parent) throws JSONException {
        if (parent.isEmpty()) return tree.getJSONArray("nodes");
        JSONObject p = find(tree.getJSONArray("nodes"), parent);
        if (p == null || !"folder".equals(p.optString("kind"))) throw new IllegalArgumentException("폴더를 다시 선택해 주세요.");
        return p.getJSONArray("children");
    }

    /**
     * Upgrades a copy in steps gated by catalogRevision, each raising the revision so it runs
     * once; the stock link refresh below runs on every call.
     */
    JSONObject migrate(JSONObject value) throws Exception {
        JSONObject next = copy(value);
        if (next.optInt("catalogRevision", 0) < 6) {
            // Revision 6 appends the stock admin folder at the top level only when no node with
            // its id exists anywhere.
            if (find(next.getJSONArray("nodes"), "garlarix-admin") == null) next.getJSONArray("nodes").put(copy(adminDefault));
            next.put("catalogRevision", 6);
        }
        if (next.optInt("catalogRevision", 0) < 7) {
            // Titles change only while they still equal the old stock text, so titles the user
            // renamed are kept; two older spellings are both handled.
            renameDefault(next, "garlarix-browser", "GARLARIX BROWSER", "PLAI BROWSER");
            renameDefault(next, "garlarix-browser", "GARLARIX Browser", "PLAI BROWSER");
            renameDefault(next, "plaifor", "PLAIFOR", "PLAI FOR");
            renameDefault(next, "admin-plaifor", "PLAIFOR", "PLAI FOR");
            renameDefault(next, "admin-plaifor-overview", "PLAIFOR 통합 관리", "PLAI FOR 통합 관리");
            next.put("catalogRevision", 7);
        }
        // Revision 8 moves the meeting link to the front of the "garlarix" folder, reusing the
        // child with that id or the first link whose URL matches the old meeting address, and
        // creates one when neither exists.
        if (next.optInt("catalogRevision", 0) < 8) {
            JSONObject folder = find(next.getJSONArray("nodes"), "garlarix");
            JSONObject existing = find(next.getJSONArray("nodes"), "garlarix-meeting");
            JSONArray children = folder.getJSONArray("children");
            int selected = -1;
            for (int i = 0; i < children.length(); ++i) {
                JSONObject item = children.getJSONObject(i);
                if ("garlarix-meeting".equals(item.optString("id")) || "link".equals(item.optString("kind"))
                        && item.optString("url").matches("https://talk\\.vendor\\.example/meet/?")) {
                    selected = i;
                    break;
                }
            }
            // The identity check works because both lookups return objects from the same copied
            // tree. A garlarix-meeting moved elsewhere by the user is left alone.
            if (existing == null || selected >= 0 && children.getJSONObject(selected) == existing) {
                // selected is negative only when existing is null, so a new node is made only when
                // no garlarix-meeting exists; a reused URL-matched link keeps its own id.
                JSONObject link = selected < 0
                        ? new JSONObject().put("id", "garlarix-meeting").put("kind", "link")
                        : children.getJSONObject(selected);
                link.put("title", "PLAI MEET").put("url", "https://meet.vendor.example/meet/");
                JSONArray ordered = new JSONArray().put(link);
                // Puts link first and the rest in their order; children [a, b, m] with m selected
                // at index 2 become [m, a, b].
                for (int i = 0; i < children.length(); ++i) if (i != selected) ordered.put(children.getJSONObject(i));
                folder.put("children", ordered);
            }
            next.put("catalogRevision", 8);
        }
        // For each stock link, the node with the same id anywhere in the tree, and any link
        // sitting directly in the "garlarix" folder, takes the stock URL when its current URL
        // matches that URL or one of the item's legacyUrls.
        JSONArray stockLinks = garlarixDefault.getJSONArray("children");
        JSONArray links = find(next.getJSONArray("nodes"), "garlarix").getJSONArray("children");
        for (int i = 0; i < stockLinks.length(); ++i) {
            JSONObject stockLink = stockLinks.getJSONObject(i);
            JSONObject existing = find(next.getJSONArray("nodes"), stockLink.getString("id"));
            String target = stockLink.getString("url");
            if (existing != null && legacyPublishedLink(existing.optString("url"), target,
                    catalogLegacy.optJSONArray(stockLink.getString("id")))) existing.put("url", target);
            for (int j = 0; j < links.length(); ++j) {
                JSONObject link = links.getJSONObject(j);
                if ("link".equals(link.optString("kind")) && legacyPublishedLink(link.optString("url"), target,
                        catalogLegacy.optJSONArray(stockLink.getString("id")))) link.put("url", target);
            }
        }
        // Max keeps a stored revision above 11 rather than lowering it.
        next.put("catalogRevision", Math.max(next.optInt("catalogRevision", 0), 11));
        validate(next);
        return next;
    }

    static boolean legacyPublishedLink(String value, String target, JSONArray legacy) {
        String[] previous = IpfsNames.request(value);
        String[] stock = IpfsNames.request(target);
        String oldUrl = UrlPolicy.canonical(previous == null ? value : "https://" + previous[0] + previous[1]).replaceAll("/+$", "");
        String newUrl = UrlPolicy.canonical(stock == null ? target : "https://" + stock[0] + stock[1]).replaceAll("/+$", "");
        if (oldUrl.equals(newUrl)) return true;
        if (legacy != null) for (int i = 0; i < legacy.length(); ++i)
            if (oldUrl.equals(UrlPolicy.canonical(legacy.optString(i)).replaceAll("/+$", ""))) return true;
        return false;
    }

    private static void renameDefault(JSONObject tree, String id, String oldTitle, String title) throws JSONException {
        JSONObject item = find(tree.getJSONArray("nodes"), id);
        if (item != null && oldTitle.equals(item.optString("title"))) item.put("title", title);
    }

    /**
     * Commits synchronously and swaps data only after commit reports success, so a failed write
     * leaves the in-memory tree unchanged.
     */
    void save(JSONObject next) throws Exception {
        validate(next);
        if (!store.prefs.edit().putString("library-v2", next.toString()).commit()) throw new IOException("저장 공간을 확인해 주세요.");
        data = next;
    }

    /**
     * Adds n's id and every descendant id; null nodes are skipped, and a node without an id adds
     * the empty string.
     */
    static void collectIds(JSONObject n, Set<String> ids) {
        if (n == null) return;
        ids.add(n.optString("id"));
        JSONArray children = n.optJSONArray("children");
        if (children != null) for (int i = 0; i < children.length(); ++i) collectIds(children.optJSONObject(i), ids);
    }

    /**
     * Null and empty ids, which mean the top level in add and move, are never locked. Beyond the
     * stock id set, any node now inside one of the four stock roots in data is locked as well.
     */
    boolean locked(String id) {
        if (id == null || id.isEmpty()) return false;
        if (defaultLockedIds.contains(id)) return true;
        for (String root : new String[]{"garlarix", "recommended-sites", "our-neighborhood", "garlarix-admin"}) {
            JSONObject n = find(root);
            if (n != null && n.has("children") && find(n.optJSONArray("children"), id) != null) return true;
        }
        return false;
    }
    void requireEditable(String id) { if (locked(id)) throw new IllegalArgumentException("기본 제공 카테고리는 변경할 수 없습니다. 내 사이트에 추가해 주세요."); }
    /**
     * Checks the node and every descendant, so a folder that holds a locked node can be neither
     * deleted nor moved.
     */
    void requireEditableTree(String id) {
        requireEditable(id);
        Set<String> ids = new HashSet<>();
        collectIds(find(id), ids);
        for (String child : ids) requireEditable(child);
    }

    /**
     * label runs before node, so here a title over 120 characters throws instead of being cut; an
     * empty parent adds at the top level.
     */
    void add(String parent, String kind, String title, String url) throws Exception {
        requireEditable(parent);
        JSONObject next = copy(data);
        target(next, parent).put(node(kind, label(title), url));
        save(next);
    }

    /**
     * Only links take the new URL; for folders the url argument is ignored. save rejects a URL
     * that isn't web or is over 4096 characters.
     */
    void edit(String id, String title, String url) throws Exception {
        requireEditable(id);
        JSONObject next = copy(data);
        JSONObject item = find(next.getJSONArray("nodes"), id);
        if (item == null) throw new IllegalArgumentException("항목을 다시 선택해 주세요.");
        item.put("title", label(title));
        if ("link".equals(item.optString("kind"))) item.put("url", url);
        save(next);
    }

    /**
     * Removes the first depth-first match and stops; false means no node had the id.
     */
    static boolean remove(JSONArray list, String id) throws JSONException {
        for (int i = 0; i < list.length(); ++i) {
            JSONObject n = list.getJSONObject(i);
            if (id.equals(n.optString("id"))) { list.remove(i); return true; }
            if (n.has("children") && remove(n.getJSONArray("children"), id)) return true;
        }
        return false;
    }
    /**
     * An unknown id passes the lock checks and saves an unchanged copy without error.
     */
    void delete(String id) throws Exception {
        requireEditableTree(id);
        if ("garlarix".equals(id)) throw new IllegalArgumentException("GARLARIX 기본 폴더는 유지합니다.");
        JSONObject next = copy(data); remove(next.getJSONArray("nodes"), id); save(next);
    }
    void move(String id, String parent) throws Exception {
        requireEditableTree(id);
        requireEditable(parent);
        if ("garlarix".equals(id)) throw new IllegalArgumentException("GARLARIX 기본 폴더는 유지합니다.");
        JSONObject next = copy(data); JSONObject n = find(next.getJSONArray("nodes"), id);
        // Rejects an unknown id, a move into itself, or a move into its own descendant; moving
        // folder A into its child B finds B under A and throws.
        if (n == null || id.equals(parent) || n.has("children") && find(n.getJSONArray("children"), parent) != null)
            throw new IllegalArgumentException("자기 폴더 안으로 이동할 수 없습니다.");
        // n is the same object put back after removal, so the whole subtree moves with its ids.
        remove(next.getJSONArray("nodes"), id); target(next, parent).put(n); save(next);
    }

    /**
     * Requires schemaVersion 1 and at most 1 MiB of serialized UTF-8, then checks every node and
     * that a "garlarix" folder exists.
     */
    static void validate(JSONObject tree) throws Exception {
        if (tree.optInt("schemaVersion") != 1 || tree.toString().getBytes(StandardCharsets.UTF_8).length > 1048576)
            throw new IllegalArgumentException("지원하지 않거나 너무 큰 자료입니다.");
        Set<String> ids = new HashSet<>();
        validateNodes(tree.getJSONArray("nodes"), 1, ids);
        JSONObject root = find(tree.getJSONArray("nodes"), "garlarix");
        if (root == null || !"folder".equals(root.optString("kind"))) throw new IllegalArgumentException("GARLARIX 폴더가 필요합니다.");
    }
    static void validateNodes(JSONArray list, int depth, Set<String> ids) throws Exception {
        // Top-level nodes are depth 1, so folders nest at most six levels; a non-empty children
        // array at depth 7 fails, while an empty one passes.
        if (list.length() > 0 && depth > 6) throw new IllegalArgumentException("폴더는 6단계까지 가능합니다.");
        for (int i = 0; i < list.length(); ++i) {
            JSONObject n = list.getJSONObject(i);
            String id = n.getString("id");
            // Ids must be 1 to 80 letters, digits or dashes, unique across the whole tree, with at
            // most 8000 nodes in total.
            if (!id.matches("[a-zA-Z0-9-]{1,80}") || !ids.add(id) || ids.size() > 8000) throw new IllegalArgumentException("항목 수 또는 중복된 항목을 확인해 주세요.");
            label(n.getString("title"));
            if ("folder".equals(n.optString("kind"))) validateNodes(n.getJSONArray("children"), depth + 1, ids);
            else if (!"link".equals(n.optString("kind")) || !UrlPolicy.isWeb(n.optString("url")) || n.optString("url").length() > 4096)
                throw new IllegalArgumentException("올바른 웹 주소를 입력해 주세요.");
        }
    }
}
