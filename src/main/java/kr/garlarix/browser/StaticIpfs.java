/*
 * Serves pages for a fixed set of IPFS CIDs to a WebView from a bundled, hash-checked manifest.
 * The constructor verifies the manifest against publication.json. intercept maps a request to a
 * CID with cid and to a file entry with path. content then fetches the bytes from the disk cache,
 * from bundled assets or from public gateways. Every byte array is checked against the manifest's
 * length and SHA-256 before use, and gateway downloads are written to the cache under the file
 * hash. intercept builds full or ranged responses and returns null for requests it leaves to the
 * network.
 */
package kr.garlarix.browser;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class StaticIpfs {
  /**
   * 16 MiB cap per file; larger entries are passed through by intercept and rejected by content.
   */
  private static final int LIMIT = 16 * 1024 * 1024;
  final Context context;
  final JSONObject manifest;
  final File cache;

  StaticIpfs(Context context) throws Exception {
    this.context = context.getApplicationContext();
    JSONObject publication = new JSONObject(new String(
        asset("ipfs-static/publication.json", 64 * 1024), StandardCharsets.UTF_8));
    byte[] manifestBytes = asset("ipfs-static/manifest.json", 4 * 1024 * 1024);
    // Both the schema tag and the manifest's SHA-256 must match publication.json, or construction
    // fails and no files are served.
    if (!"garlarix-ipfs-static/1".equals(publication.getString("schema")) ||
        !IpfsFrontend.sha(manifestBytes).equals(publication.getString("manifestSha256")))
      throw new IOException("IPFS_STATIC_MANIFEST_INTEGRITY");
    manifest = new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
    cache = new File(context.getCacheDir(), "ipfs-static-files");
    cache.mkdirs();
  }

  byte[] asset(String name, int max) throws IOException {
    try (InputStream input = context.getAssets().open(name)) {
      return IpfsFrontend.read(input, max);
    }
  }

  /**
   * Accepts only plain https URLs on the fixed gateway suffix, with no user info and no explicit
   * port. The host prefix must look like a lowercase base32 CID (a 'b' plus 20–62 of a–z and 2–7)
   * and appear in the manifest; otherwise it returns null.
   */
  String cid(String url) {
    try {
      URI uri = new URI(url);
      String host = uri.getHost();
      String suffix = ".ipfs.inbrowser.link";
      if (!"https".equals(uri.getScheme()) || uri.getRawUserInfo() != null ||
          uri.getPort() != -1 || host == null || !host.endsWith(suffix)) return null;
      String cid = host.substring(0, host.length() - suffix.length());
      return cid.matches("b[a-z2-7]{20,62}") && manifest.getJSONObject("files").has(cid) ? cid : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Rejects backslashes, control characters and '.' or '..' segments before the manifest lookup.
   * An empty path becomes '/'. A trailing slash maps to index.html, and '/docs' becomes
   * '/docs/index.html' only when '/docs' itself is not listed but the index is.
   */
  String path(String cid, Uri uri) throws Exception {
    String path = uri.getPath();
    if (path == null || path.isEmpty()) path = "/";
    if (!path.startsWith("/") || path.contains("\\") || path.matches("(?s).*[\\x00-\\x1f\\x7f].*"))
      throw new IOException("IPFS_STATIC_PATH");
    for (String segment : path.split("/", -1)) {
      if (segment.equals(".") || segment.equals(".."))
        throw new IOException("IPFS_STATIC_PATH");
    }
    JSONObject files = manifest.getJSONObject("files").getJSONObject(cid);
    if (path.endsWith("/")) path += "index.html";
    else if (!files.has(path) && files.has(path + "/index.html")) path += "/index.html";
    return path;
  }

  /**
   * Null-safe: a failed read yields false, and only an exact length and hash match passes.
   */
  static boolean valid(byte[] bytes, JSONObject item) throws Exception {
    return bytes != null && bytes.length == item.getInt("bytes") &&
        IpfsFrontend.sha(bytes).equals(item.getString("sha256"));
  }

  /**
   * Tries sources in order (cache, then two asset roots, then two gateways) and returns the first
   * copy that passes valid, throwing only when all of them fail.
   */
  byte[] content(String cid, String publicPath, JSONObject item) throws Exception {
    int expectedBytes = item.getInt("bytes");
    String expectedHash = item.getString("sha256");
    // The hash must be exactly 64 lowercase hex characters before it is used as the cache file
    // name.
    if (expectedBytes < 0 || expectedBytes > LIMIT || !expectedHash.matches("[a-f0-9]{64}"))
      throw new IOException("IPFS_STATIC_SIZE");
    File cached = new File(cache, expectedHash);
    byte[] cachedBytes = null;
    try (InputStream input = new FileInputStream(cached)) {
      // Reads at most the expected size, so an oversized or corrupt cache file fails validation
      // and falls through to the next source.
      cachedBytes = IpfsFrontend.read(input, expectedBytes);
    } catch (IOException unavailable) {
    }
    if (valid(cachedBytes, item)) return cachedBytes;
    for (String root : Arrays.asList("ipfs-native/files/", "ipfs-static/files/")) {
      try {
        byte[] asset = asset(root + expectedHash, expectedBytes);
        if (valid(asset, item)) return asset;
      } catch (IOException ignored) {
      }
    }
    // Percent-encodes the path for the gateway URL; for example, '/a b.html' becomes
    // '/a%20b.html'.
    String apiPath = new URI(null, null, publicPath, null).getRawPath();
    for (String service : Arrays.asList("https://ipfs.io/ipfs/", "https://dweb.link/ipfs/")) {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(service + cid + apiPath).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        // Redirects are not followed and identity encoding is requested, so the body is the raw
        // file that the hash check compares.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (connection.getResponseCode() != 200) continue;
        byte[] downloaded;
        try (InputStream input = connection.getInputStream()) {
          downloaded = IpfsFrontend.read(input, expectedBytes);
        }
        if (!valid(downloaded, item)) continue;
        // Writes are serialised on this instance so concurrent intercepts do not write the same
        // cache file at once.
        synchronized (this) {
          try (FileOutputStream output = new FileOutputStream(cached)) {
            output.write(downloaded);
          }
        }
        return downloaded;
      } catch (IOException ignored) {
      } finally {
        if (connection != null) connection.disconnect();
      }
    }
    throw new IOException("IPFS_STATIC_UNAVAILABLE");
  }

  /**
   * Covers a few extensions locally and defers every other one to IpfsFrontend.mime.
   */
  static String mime(String extension) {
    switch (extension) {
      case ".avif": return "image/avif";
      case ".htm": return "text/html";
      case ".json": return "application/json";
      case ".otf": return "font/otf";
      case ".pdf": return "application/pdf";
      case ".mp4": return "video/mp4";
      case ".webm": return "video/webm";
      default: return IpfsFrontend.mime(extension);
    }
  }

  /**
   * Runs once per WebView request; null lets the request go to the network. Known CIDs with
   * unknown paths get 404, and any failure in validation or loading gets 502.
   */
  WebResourceResponse intercept(WebResourceRequest request) {
    String cid = cid(request.getUrl().toString());
    if (cid == null || !"GET".equals(request.getMethod())) return null;
    try {
      String publicPath = path(cid, request.getUrl());
      JSONObject item = manifest.getJSONObject("files").getJSONObject(cid).optJSONObject(publicPath);
      if (item == null) {
        return response("게시된 IPFS 파일이 없습니다.".getBytes(StandardCharsets.UTF_8),
            "text/plain", 404, new HashMap<>());
      }
      if (item.getLong("bytes") > LIMIT) return null;
      byte[] bytes = content(cid, publicPath, item);
      Map<String, String> headers = new HashMap<>();
      headers.put("Cache-Control", "public, max-age=31536000, immutable");
      headers.put("X-Content-Type-Options", "nosniff");
      headers.put("X-GARLARIX-IPFS-CID", cid);
      String range = null;
      // Header names are compared case-insensitively; if several Range headers appear, the last
      // one wins.
      for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
        if (header.getKey().equalsIgnoreCase("Range")) range = header.getValue();
      }
      if (range != null) {
        // Only single 'bytes=start-' or 'bytes=start-end' ranges are honoured; suffix or
        // multi-range forms get 416.
        Matcher matcher = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        if (!matcher.matches()) return response(new byte[0], mime(item.optString("extension")), 416, headers);
        long start = Long.parseLong(matcher.group(1));
        // For example, on 1000 bytes, 'bytes=500-' gives 500–999 and 'bytes=0-99' gives a 100-byte
        // 206 with 'bytes 0-99/1000'. An end past the file is clamped, and a start at or beyond
        // 1000 gives 416.
        long end = matcher.group(2).isEmpty() ? bytes.length - 1L : Long.parseLong(matcher.group(2));
        if (start >= bytes.length || end < start) {
          return response(new byte[0], mime(item.optString("extension")), 416, headers);
        }
        end = Math.min(end, bytes.length - 1L);
        headers.put("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
        return response(Arrays.copyOfRange(bytes, (int) start, (int) end + 1),
            mime(item.optString("extension")), 206, headers);
      }
      return response(bytes, mime(item.optString("extension")), 200, headers);
    } catch (Exception ignored) {
      return response("IPFS 파일을 검증하거나 불러오지 못했습니다.".getBytes(StandardCharsets.UTF_8),
          "text/plain", 502, new HashMap<>());
    }
  }

  static WebResourceResponse response(
      byte[] bytes, String mimeType, int status, Map<String, String> headers) {
    // Statuses other than 200 and 206, including 404 and 416, share the 'IPFS file unavailable'
    // reason phrase.
    return new WebResourceResponse(mimeType, "UTF-8", status,
        status == 200 ? "OK" : status == 206 ? "Partial Content" : "IPFS file unavailable",
        headers, new ByteArrayInputStream(bytes));
  }
}
