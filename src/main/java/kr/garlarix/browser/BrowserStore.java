/*
 * Wraps one private SharedPreferences file that holds JSON arrays as strings and commits
 * synchronously, returning commit's result. bookmark upserts flat entries by exact URL into the
 * "bookmarks" list that BrowserLibrary imports when it has no saved tree.
 */
package kr.garlarix.browser;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class BrowserStore {
    final SharedPreferences prefs;
    BrowserStore(Context context) { prefs = context.getSharedPreferences("browser-v1", Context.MODE_PRIVATE); }
    /**
     * Missing keys and unparsable values both yield an empty array.
     */
    JSONArray read(String key) { try { return new JSONArray(prefs.getString(key, "[]")); } catch (Exception e) { return new JSONArray(); } }
    boolean write(String key, JSONArray data) { return prefs.edit().putString(key, data.toString()).commit(); }
    boolean bookmark(String title, String url, String folder) {
        if (!UrlPolicy.isWeb(url)) return false;
        JSONArray list = read("bookmarks");
        try {
            JSONObject entry = new JSONObject().put("title", title).put("url", url).put("folder", folder);
            // An entry with the same URL is replaced in place and keeps its position; otherwise
            // the new entry is appended.
            for (int i = 0; i < list.length(); i++) if (url.equals(list.getJSONObject(i).optString("url"))) { list.put(i, entry); return write("bookmarks", list); }
            list.put(entry); return write("bookmarks", list);
        } catch (Exception e) { return false; }
    }
}
