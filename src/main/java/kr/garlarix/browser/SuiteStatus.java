/*
 * Builds a JSON snapshot of the install queue and per-app states from the installer's saved
 * preferences, corrected against what the package manager reports. script wraps that snapshot in a
 * JavaScript snippet that runs only at one exact origin and path. trusted checks that same origin
 * and path for a URL string.
 */
package kr.garlarix.browser;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SuiteStatus {
    /**
     * Host, port and path must match exactly, so a trailing slash after /apps fails, while a query
     * or fragment is still accepted.
     */
    static boolean trusted(String text) {
        try {
            Uri uri = Uri.parse(text);
            return "https".equals(uri.getScheme()) &&
                    "for.portal.example".equals(uri.getHost()) &&
                    uri.getUserInfo() == null &&
                    (uri.getPort() == -1 || uri.getPort() == 443) &&
                    "/apps".equals(uri.getPath());
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Only a not-found lookup is caught; an unknown id throws from SuiteCatalog.pkg.
     */
    static boolean installed(Context context, String id) {
        try {
            context.getPackageManager().getPackageInfo(SuiteCatalog.pkg(id), 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    static JSONObject snapshot(Context context) {
        JSONObject result = new JSONObject();
        JSONObject installedJson = new JSONObject();
        JSONObject states = new JSONObject();
        JSONArray queue = new JSONArray();
        try {
            JSONObject stored = new JSONObject(context
                    .getSharedPreferences(SuiteInstallActivity.PREFS, Context.MODE_PRIVATE)
                    .getString("state", "{}"));
            JSONArray selected = stored.optJSONArray("queue");
            JSONObject storedStates = stored.optJSONObject("states");
            if (selected != null) {
                for (int i = 0; i < selected.length(); i++) {
                    String id = selected.optString(i);
                    // Unknown ids in stored data are dropped instead of failing the whole
                    // snapshot.
                    if (SuiteCatalog.index(id) < 0) continue;
                    queue.put(id);
                    // An id with no stored state gets the default string, and either of the two
                    // states tested next is replaced when the package is absent.
                    String state = storedStates == null ? "대기" : storedStates.optString(id, "대기");
                    if (!installed(context, id) &&
                            ("설치 완료".equals(state) || "이미 설치됨".equals(state))) {
                        state = "미설치";
                    }
                    states.put(id, state);
                }
            }
            for (String id : SuiteCatalog.IDS) {
                installedJson.put(id, installed(context, id));
            }
            result.put("queue", queue)
                    .put("states", states)
                    .put("installed", installedJson)
                    .put("phase", stored.optString("phase", "idle"))
                    .put("message", stored.optString("message", ""));
        } catch (JSONException ignored) {
        }
        return result;
    }

    static String script(Context context) {
        return "(()=>{if(location.origin!=='https://for.portal.example'||location.pathname!=='/apps')return;" +
                "const s=" + snapshot(context).toString() +
                ";window.__garlarixSuiteSnapshot=s;" +
                "window.dispatchEvent(new CustomEvent('garlarix-suite-status',{detail:s}));})()";
    }
}
