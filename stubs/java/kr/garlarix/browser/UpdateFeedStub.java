/*
 * On each request fetches the release's APK from StubApks, then returns its JSON description,
 * serves it under the advertised name, or answers 404.
 */
package kr.garlarix.browser;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Stand-in for talk.example, the browser's update feed: describes and serves the newest browser
 * build that it holds (stubs/data/browser-release.json, built into an APK by StubApks).
 */
final class UpdateFeedStub {
    void handle(HttpExchange exchange) throws Exception {
        JSONObject release = Stubs.data("browser-release.json");
        String version = release.getString("version");
        String name = "Browser-Android-" + version + "-preview.apk";
        File apk = StubApks.build("kr.garlarix.browser", release.getLong("versionCode"), version);
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/downloads/browser/android-latest.json")) {
            byte[] bytes = Files.readAllBytes(apk.toPath());
            Stubs.json(exchange, 200, new JSONObject().put("packageId", "kr.garlarix.browser").put("version", version)
                    .put("versionCode", release.getLong("versionCode")).put("url", "https://talk.example/downloads/browser/" + name)
                    .put("sha256", IpfsFrontend.sha(bytes)).put("bytes", bytes.length));
        } else if (path.equals("/downloads/browser/" + name)) {
            Stubs.send(exchange, 200, DownloadPanel.APK_MIME, Files.readAllBytes(apk.toPath()));
        } else Stubs.send(exchange, 404, "text/plain", "not found");
    }
}
