/*
 * Picks the release with the highest versionCode for an id and gives null for ids that
 * SuiteCatalog.index rejects. release reports that version, install redirects to its file name,
 * and only that exact file name is served, as an APK from StubApks.
 */
package kr.garlarix.browser;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for for.example (a suite app's newest release) and for the install downloads of
 * for.portal.example: answers from the builds listed in stubs/data/suite-releases.json, whose
 * APKs StubApks makes with the package names of SuiteCatalog.
 */
final class SuiteStoreStub {
    static JSONObject newest(String id) throws Exception {
        JSONArray releases = Stubs.data("suite-releases.json").getJSONArray("releases");
        JSONObject found = null;
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.getJSONObject(i);
            if (release.getString("id").equals(id) && (found == null || release.getLong("versionCode") > found.getLong("versionCode"))) found = release;
        }
        return SuiteCatalog.index(id) < 0 ? null : found;
    }

    /** GET /apps/ID/android-release */
    void release(HttpExchange exchange) throws Exception {
        String[] path = exchange.getRequestURI().getPath().split("/");
        JSONObject release = path.length == 4 && path[1].equals("apps") && path[3].equals("android-release") ? newest(path[2]) : null;
        if (release == null) Stubs.send(exchange, 404, "text/plain", "no such app");
        else Stubs.json(exchange, 200, new JSONObject().put("id", release.getString("id")).put("version", release.getString("version")));
    }

    /** GET /apps/ID/install?platform=android redirects to /apps/ID/files/NAME.apk, which is served. */
    void install(HttpExchange exchange) throws Exception {
        String[] path = exchange.getRequestURI().getPath().split("/");
        JSONObject release = path.length >= 4 ? newest(path[2]) : null;
        if (release != null && path.length == 4 && path[3].equals("install") && "android".equals(Stubs.query(exchange, "platform"))) {
            exchange.getResponseHeaders().set("Location", "/apps/" + path[2] + "/files/" + path[2] + "-" + release.getString("version") + ".apk");
            Stubs.send(exchange, 302, null, new byte[0]);
        } else if (release != null && path.length == 5 && path[3].equals("files") && path[4].equals(path[2] + "-" + release.getString("version") + ".apk")) {
            Stubs.send(exchange, 200, DownloadPanel.APK_MIME, Files.readAllBytes(StubApks.build(SuiteCatalog.pkg(path[2]),
                    release.getLong("versionCode"), release.getString("version")).toPath()));
        } else Stubs.send(exchange, 404, "text/plain", "not found");
    }
}
