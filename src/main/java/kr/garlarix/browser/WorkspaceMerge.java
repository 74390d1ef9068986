/*
 * Validates and normalizes a browser workspace held as JSON (a library tree of folders and links,
 * a theme id, and windows of tabs), and merges three versions of it. merge validates each input,
 * flattens each library tree into an id-to-node map that records parent and position, resolves
 * every node field by field, repairs broken parent chains, rebuilds the tree and validates the
 * result again. Because validate both checks limits and rebuilds the data from known keys only,
 * every merge output obeys the same limits as its inputs.
 */
package kr.garlarix.browser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class WorkspaceMerge {
    // Deep structural comparison of JSON values.
    static boolean equal(Object a, Object b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject x = (JSONObject) a; JSONObject y = (JSONObject) b;
            // Equal key counts plus every key of x matching in y means both objects have the same
            // key set.
            if (x.length() != y.length()) return false;
            for (Iterator<String> keys = x.keys(); keys.hasNext();) { String k = keys.next(); if (!y.has(k) || !equal(x.opt(k), y.opt(k))) return false; }
            return true;
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray x = (JSONArray) a; JSONArray y = (JSONArray) b;
            if (x.length() != y.length()) return false;
            for (int i = 0; i < x.length(); i++) if (!equal(x.opt(i), y.opt(i))) return false;
            return true;
        }
        return a.equals(b);
    }

    static JSONObject validate(JSONObject data) throws Exception {
        // Schema must be exactly 1, and the serialized workspace may be at most 1 MiB (1048576
        // bytes) in UTF-8.
        if (data.optInt("schema") != 1 || data.toString().getBytes("UTF-8").length > 1048576)
            throw new IllegalArgumentException("작업 공간 자료를 확인해 주세요.");
        BrowserLibrary.validate(data.getJSONObject("library"));
        if (!Arrays.asList(MainActivity.THEME_IDS).contains(data.getString("themeId")))
            throw new IllegalArgumentException("테마 자료가 올바르지 않습니다.");
        JSONArray windows = data.getJSONArray("windows");
        // A workspace holds between 1 and 4 windows, and each window between 1 and 24 tabs.
        if (windows.length() < 1 || windows.length() > 4) throw new IllegalArgumentException("창 자료가 올바르지 않습니다.");
        for (int i = 0; i < windows.length(); i++) {
            JSONObject w = windows.getJSONObject(i);
            JSONArray tabs = w.getJSONArray("tabs");
            if (tabs.length() < 1 || tabs.length() > 24) throw new IllegalArgumentException("탭 자료가 올바르지 않습니다.");
            for (int j = 0; j < tabs.length(); j++) {
                String u = tabs.getJSONObject(j).getString("url");
                // An empty URL is allowed as a blank tab; any other URL must pass UrlPolicy.isWeb
                // and be at most 4096 characters.
                if (!u.isEmpty() && (!UrlPolicy.isWeb(u) || u.length() > 4096))
                    throw new IllegalArgumentException("탭 주소가 올바르지 않습니다.");
            }
        }
        JSONObject lib = data.getJSONObject("library");
        // Rebuilding keeps only id, kind, title and url or children, so any other node keys are
        // dropped before the folder check.
        JSONArray nodes = cleanNodes(lib.getJSONArray("nodes"));
        if (BrowserLibrary.find(nodes, "garlarix") == null)
            throw new IllegalArgumentException("GARLARIX 폴더가 필요합니다.");
        // Keep only expanded ids that exist, without duplicates.
        JSONArray expanded = new JSONArray();
        Set<String> seen = new HashSet<>();
        JSONArray source = lib.optJSONArray("expanded");
        if (source != null) for (int i = 0; i < source.length(); i++) {
            String id = source.optString(i);
            if (BrowserLibrary.find(nodes, id) != null && seen.add(id)) expanded.put(id);
        }
        JSONArray cleanWindows = new JSONArray();
        for (int i = 0; i < windows.length(); i++) {
            JSONObject w = windows.getJSONObject(i);
            JSONArray tabs = w.getJSONArray("tabs");
            JSONArray cleanTabs = new JSONArray();
            for (int j = 0; j < tabs.length(); j++) {
                // A missing title becomes "새 탭", and titles are cut to 120 characters.
                JSONObject t = tabs.getJSONObject(j); String title = t.optString("title", "새 탭"), u = t.getString("url");
                cleanTabs.put(new JSONObject().put("url", u.isEmpty() ? "" : UrlPolicy.canonical(u)).put("title", title.substring(0, Math.min(120, title.length()))));
            }
            // Any split count other than 2 or 4 falls back to 1; for example, 3 becomes 1.
            int split = w.optInt("splitCount", 1); if (split != 2 && split != 4) split = 1;
            JSONArray indexes = new JSONArray(); JSONArray raw = w.optJSONArray("paneIndexes"); Set<Integer> indexesSeen = new HashSet<>();
            // Pane indexes are kept in order, in range, without duplicates and at most split of
            // them; with split 2, three tabs and raw [5,0,0,1], the result is [0,1].
            if (raw != null) for (int j = 0; j < raw.length() && indexes.length() < split; j++) {
                int n = raw.optInt(j, -1); if (n >= 0 && n < tabs.length() && indexesSeen.add(n)) indexes.put(n);
            }
            // activeIndex is clamped into 0..tabs-1, so 7 with three tabs becomes 2; at least one
            // tab exists, so the range is never empty.
            cleanWindows.put(new JSONObject().put("sidebarOpen", w.optBoolean("sidebarOpen", true)).put("splitCount", split).put("paneIndexes", indexes)
                    .put("activeIndex", Math.max(0, Math.min(tabs.length() - 1, w.optInt("activeIndex")))).put("tabs", cleanTabs));
        }
        // The output is built fresh, so unknown top-level and library keys are dropped and only
        // these fields survive.
        return new JSONObject().put("schema", 1).put("library", new JSONObject().put("schemaVersion", 1).put("catalogRevision", lib.optInt("catalogRevision"))
                .put("sidebarOpen", lib.optBoolean("sidebarOpen", true)).put("expanded", expanded).put("nodes", nodes))
                .put("themeId", data.getString("themeId")).put("windows", cleanWindows);
    }

    /**
     * Recurses into folder children and canonicalizes link URLs; a node missing id, kind, title,
     * url or children throws JSONException.
     */
    static JSONArray cleanNodes(JSONArray nodes) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < nodes.length(); i++) {
            JSONObject n = nodes.getJSONObject(i), item = new JSONObject().put("id", n.getString("id")).put("kind", n.getString("kind")).put("title", n.getString("title"));
            item.put("folder".equals(n.getString("kind")) ? "children" : "url", "folder".equals(n.getString("kind")) ? cleanNodes(n.getJSONArray("children")) : UrlPolicy.canonical(n.getString("url")));
            list.put(item);
        }
        return list;
    }

    // Maps each node id to a copy carrying its parent id and position instead of children.
    static void flatten(JSONArray nodes, String parent, Map<String, JSONObject> result) throws JSONException {
        for (int i = 0; i < nodes.length(); i++) {
            // Working on a copy keeps the input tree intact when children is removed; root nodes
            // get parent "" and order is the index among siblings. A repeated id overwrites the
            // earlier entry.
            JSONObject n = BrowserLibrary.copy(nodes.getJSONObject(i)); JSONArray children = n.optJSONArray("children"); n.remove("children");
            n.put("parent", parent).put("order", i); result.put(n.getString("id"), n);
            if (children != null) flatten(children, n.getString("id"), result);
        }
    }

    static Map<String, JSONObject> flat(JSONObject data) throws JSONException {
        // The LinkedHashMap keeps the pre-order order in which the tree was walked.
        Map<String, JSONObject> map = new LinkedHashMap<>(); flatten(data.getJSONObject("library").getJSONArray("nodes"), "", map); return map;
    }

    // Three-way merge: local changes relative to base win, otherwise remote is taken.
    static JSONObject merge(JSONObject base, JSONObject local, JSONObject remote) throws Exception {
        // Comparing normalized inputs means keys that validate drops and URL spelling differences
        // cannot count as changes.
        base = validate(base); local = validate(local); remote = validate(remote);
        Map<String, JSONObject> b = flat(base), l = flat(local), r = flat(remote), out = new LinkedHashMap<>();
        // The union lists base ids first, then ids new in remote, then ids new in local.
        Set<String> ids = new LinkedHashSet<>(b.keySet()); ids.addAll(r.keySet()); ids.addAll(l.keySet());
        for (String id : ids) {
            JSONObject bv = b.get(id), lv = l.get(id), rv = r.get(id);
            // Deleted on both sides, or existing only in base: the node stays gone.
            if (lv == null && rv == null) continue;
            // Missing locally: if base had it unchanged in remote, the local deletion wins; if
            // remote added or edited it, the remote node is kept.
            if (lv == null) { if (bv == null || !equal(bv, rv)) out.put(id, BrowserLibrary.copy(rv)); continue; }
            if (rv == null) { if (bv == null || !equal(bv, lv)) out.put(id, BrowserLibrary.copy(lv)); continue; }
            JSONObject n = new JSONObject(); Set<String> fields = new LinkedHashSet<>();
            lv.keys().forEachRemaining(fields::add); rv.keys().forEachRemaining(fields::add);
            // A field untouched locally takes the remote value, otherwise the local one; with base
            // title "A", local "A" and remote "B" the result is "B", while local "C" gives "C".
            for (String k : fields) n.put(k, equal(lv.opt(k), bv == null ? null : bv.opt(k)) ? rv.opt(k) : lv.opt(k));
            out.put(id, n);
        }
        // Move nodes with cyclic, too deep, missing or non-folder parents to the root.
        for (JSONObject n : out.values()) {
            // Seeding with the node's own id catches a chain that loops back to it.
            Set<String> seen = new HashSet<>(); seen.add(n.getString("id"));
            String p = n.getString("parent");
            while (!p.isEmpty()) {
                // The node itself, not the ancestor, moves to the root; a node may keep at most
                // five ancestors, since the check sees six entries when a sixth ancestor comes up.
                if (seen.contains(p) || seen.size() >= 6 || !out.containsKey(p) || !"folder".equals(out.get(p).optString("kind"))) {
                    n.put("parent", ""); break;
                }
                seen.add(p); p = out.get(p).getString("parent");
            }
        }
        // Groups nodes by their repaired parent id; the root group is keyed by "".
        Map<String, ArrayList<JSONObject>> children = new HashMap<>();
        for (JSONObject n : out.values()) children.computeIfAbsent(n.getString("parent"), ignored -> new ArrayList<>()).add(n);
        // Starting from a copy of remote gives the library's remaining fields, such as
        // sidebarOpen, remote's values.
        JSONObject result = BrowserLibrary.copy(remote); JSONObject lib = result.getJSONObject("library"); lib.put("nodes", tree(children, ""));
        // catalogRevision takes the larger of the local and remote values.
        lib.put("catalogRevision", Math.max(local.getJSONObject("library").optInt("catalogRevision"), lib.optInt("catalogRevision")));
        // Theme and windows are merged as whole values: local wins only if it differs from base.
        for (String key : new String[]{"themeId", "windows"}) result.put(key, equal(local.opt(key), base.opt(key)) ? remote.opt(key) : local.opt(key));
        if (!equal(local.getJSONObject("library").opt("expanded"), base.getJSONObject("library").opt("expanded")))
            lib.put("expanded", local.getJSONObject("library").opt("expanded"));
        // This validation also drops expanded ids whose nodes are gone. It throws if the merge
        // lost the "garlarix" folder.
        return validate(result);
    }

    static JSONArray tree(Map<String, ArrayList<JSONObject>> children, String parent) throws JSONException {
        // A parent with no group yields an empty list, so a leaf folder gets an empty children
        // array.
        ArrayList<JSONObject> nodes = children.getOrDefault(parent, new ArrayList<>());
        // Ties in order, such as nodes inserted at the same position on both sides, are broken by
        // id so the result is deterministic.
        nodes.sort(Comparator.comparingInt((JSONObject n) -> n.optInt("order")).thenComparing(n -> n.optString("id")));
        JSONArray list = new JSONArray();
        for (JSONObject n : nodes) {
            // The copy drops the merge bookkeeping fields parent and order before the node
            // re-enters the tree.
            JSONObject item = BrowserLibrary.copy(n); item.remove("parent"); item.remove("order");
            if ("folder".equals(item.optString("kind"))) item.put("children", tree(children, item.getString("id")));
            list.put(item);
        }
        return list;
    }
}
