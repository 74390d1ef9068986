/*
 * Serves the pages of a fixed set of portal hosts inside a WebView from content pinned by packaged
 * assets, checking content against SHA-256 hashes. The constructor loads publication.json, the
 * manifest and the dictionary, each validated by a hash taken from the previous one, and builds
 * the host-to-service map that official() uses to scope all later work. intercept() is the WebView
 * hook. Manifest-listed assets come from content(), which tries the cache, then packaged files,
 * then public gateways. Other main-frame documents are fetched as JSON envelopes and rebuilt by
 * decode() from dictionary chunks. Listener callbacks report, per main-frame URL, the verified CID
 * or "" and any in-scope redirect.
 */
package kr.garlarix.browser;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class IpfsFrontend {
    /**
     * Allow-list of hosts: the constructor fails if the manifest names a service outside it, so
     * every key of services is one of these.
     */
    static final Set<String> HOSTS = new HashSet<>(Arrays.asList("for.portal.example", "talk.portal.example",
            "group.portal.example", "mall.portal.example", "sharing.portal.example", "chain.portal.example",
            "meet.portal.example", "portal.example"));
    /**
     * Content-type prefix the origin must send for a page envelope; anything else makes
     * intercept() fail.
     */
    static final String TYPE = "application/vnd.garlarix.ipfs-page+json";
    final Context context;
    final File cache;
    final String cid;
    final JSONObject manifest;
    /**
     * Lowercase hex SHA-256 of the dictionary file, taken from the manifest. It is sent to the
     * origin as a request header, and decode() requires each envelope to name the same value.
     */
    final String dictionary;
    /**
     * Strings that integer parts of a page envelope refer to by index.
     */
    final JSONArray chunks;
    /**
     * Service descriptors by host; membership here is what makes a URL official().
     */
    final Map<String, JSONObject> services = new HashMap<>();
    /**
     * verified() receives the publication CID when content was proven against the publication,
     * otherwise ""; redirect() is only called with an official target.
     */
    interface Listener {
        void redirect(String current, String target);
        void verified(String current, String cid);
    }

    /**
     * The checks form a chain: publication.json carries the manifest hash, and the manifest
     * carries the dictionary hash. Any mismatch throws, so a constructed instance always holds a
     * checked manifest and dictionary.
     */
    IpfsFrontend(Context context) throws Exception {
        this.context = context.getApplicationContext();
        cache = new File(context.getCacheDir(), "ipfs-public-files");
        cache.mkdirs();
        JSONObject publication = new JSONObject(new String(asset("publication.json", 64 * 1024),
                StandardCharsets.UTF_8));
        cid = publication.getString("cid");
        // Shape check only: a leading 'b' plus 20 to 62 lowercase base32 characters, so 21 to 63
        // characters in all.
        if (!cid.matches("b[a-z2-7]{20,62}")
                || !"garlarix-ipfs-native/1".equals(publication.getString("schema"))) {
            throw new IOException("IPFS_PUBLICATION_FORMAT");
        }
        byte[] rawManifest = asset("manifest.json", 4 * 1024 * 1024);
        // sha() yields lowercase hex, so a hash written in uppercase in publication.json fails
        // this comparison.
        if (!sha(rawManifest).equals(publication.getString("manifestSha256"))) {
            throw new IOException("IPFS_MANIFEST_INTEGRITY");
        }
        manifest = new JSONObject(new String(rawManifest, StandardCharsets.UTF_8));
        dictionary = manifest.getJSONObject("dictionary").getString("sha256");
        byte[] rawDictionary = asset("dictionary.json", 64 * 1024 * 1024);
        if (!sha(rawDictionary).equals(dictionary)) {
            throw new IOException("IPFS_DICTIONARY_INTEGRITY");
        }
        chunks = new JSONObject(new String(rawDictionary, StandardCharsets.UTF_8))
                .getJSONArray("chunks");
        if (chunks.length() > 150_000) throw new IOException("IPFS_DICTIONARY_LIMIT");
        JSONArray descriptors = manifest.getJSONArray("services");
        for (int index = 0; index < descriptors.length(); index++) {
            JSONObject descriptor = descriptors.getJSONObject(index);
            // One out-of-scope host fails the whole construction rather than being skipped; a
            // repeated host keeps its last descriptor.
            if (!HOSTS.contains(descriptor.getString("host"))) {
                throw new IOException("IPFS_SERVICE_SCOPE");
            }
            services.put(descriptor.getString("host"), descriptor);
        }
    }

    /**
     * Assets live under ipfs-native/ and are size-capped by read().
     */
    byte[] asset(String path, int maximum) throws IOException {
        try (InputStream input = context.getAssets().open("ipfs-native/" + path)) {
            return read(input, maximum);
        }
    }

    /**
     * The cap is checked before each write, so a stream of exactly maximum bytes passes and one
     * more byte throws. With maximum 65536, two full 32 KiB reads give 65536, and a further 1-byte
     * read makes 65537 and throws.
     */
    static byte[] read(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[32 * 1024];
        int length;
        while ((length = input.read(buffer)) != -1) {
            if (output.size() + length > maximum) throw new IOException("IPFS_SIZE_LIMIT");
            output.write(buffer, 0, length);
        }
        return output.toByteArray();
    }

    static String sha(byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder hex = new StringBuilder();
        // value & 255 maps the signed byte to 0–255, so -1 prints as "ff", not "ffffffff"; the
        // result is 64 lowercase hex characters.
        for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 255));
        return hex.toString();
    }
    boolean official(String value) {
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme()) && uri.getPort() == -1
                    && uri.getUserInfo() == null && services.containsKey(uri.getHost());
        } catch (Exception ignored) {
            return false;
        }
    }

    String target(String value) {
        try {
            String[] parsed = IpfsNames.request(value);
            if (parsed == null) return null;
            String host = parsed[0].replaceFirst("^(for|talk|group|mall|sharing|chain)\\.portal-alt\\.example$",
                    "$1.portal.example");
            String path = parsed[1];
            if (Arrays.asList("www.portal.example", "portal-alt.example", "www.portal-alt.example").contains(host)) {
                host = "portal.example";
            }
            JSONObject service = services.get(host);
            // Rejects paths that are not absolute, protocol-relative ("//x") paths, and paths
            // containing backslashes.
            if (service == null || !path.startsWith("/") || path.startsWith("//")
                    || path.contains("\\")) {
                return null;
            }
            if ("portal.example".equals(host) && !path.matches("/plai-live/?([?#].*)?"))  {
                return null;
            }
            // Only "/" is replaced by the descriptor's entry; a missing entry throws, which is
            // caught and gives null.
            String entry = path.equals("/") ? service.getString("entry") : path;
            return "https://" + host + entry;
        } catch (Exception ignored) {
            return null;
        }
    }

    String resolver(String url) {
        if (!official(url)) return url;
        Uri uri = Uri.parse(url);
        String path = uri.getEncodedPath() + (uri.getEncodedQuery() == null
                ? "" : "?" + uri.getEncodedQuery());
        if (uri.getEncodedFragment() != null) path += "#" + uri.getEncodedFragment();
        return "https://suite.example/ipfs/?host=" + Uri.encode(uri.getHost())
                + "&path=" + Uri.encode(path);
    }

    String display(String url, String proof) {
        if (proof.isEmpty() || !official(url)) return url;
        return "ipfs://" + url.substring("https://".length());
    }

    /**
     * Matches the lowercase extension with its leading dot; anything unlisted is served as
     * application/octet-stream.
     */
    static String mime(String extension) {
        switch (extension) {
            case ".html": return "text/html";
            case ".css": return "text/css";
            case ".js": case ".mjs": return "text/javascript";
            case ".svg": return "image/svg+xml";
            case ".png": return "image/png";
            case ".jpg": case ".jpeg": return "image/jpeg";
            case ".gif": return "image/gif";
            case ".webp": return "image/webp";
            case ".ico": return "image/x-icon";
            case ".woff": return "font/woff";
            case ".woff2": return "font/woff2";
            case ".ttf": return "font/ttf";
            case ".webmanifest": return "application/manifest+json";
            default: return "application/octet-stream";
        }
    }

    /**
     * Sources are tried in order: cache file, packaged asset, then two gateways. Each is accepted
     * only if its length and hash both match the record. Reading with maximum = size makes an
     * oversized source throw, which counts as a miss. The 64-hex rule also keeps the cache file
     * name free of path separators.
     */
    byte[] content(JSONObject record) throws Exception {
        String hash = record.getString("sha256");
        int size = record.getInt("bytes");
        if (!hash.matches("[a-f0-9]{64}") || size < 0 || size > 16 * 1024 * 1024)
            throw new IOException("IPFS_ASSET_SCOPE");
        File candidate = new File(cache, hash);
        byte[] cached = null;
        try (InputStream input = new FileInputStream(candidate)) {
            cached = read(input, size);
        } catch (IOException ignored) {
        }
        if (cached != null && cached.length == size && sha(cached).equals(hash)) return cached;
        byte[] packaged = null;
        try {
            packaged = asset("files/" + hash, size);
        } catch (IOException ignored) {
        }
        if (packaged != null && packaged.length == size && sha(packaged).equals(hash)) return packaged;
        for (String gateway : Arrays.asList("https://ipfs.io/ipfs/", "https://dweb.link/ipfs/")) {
            HttpURLConnection connection = null;
            try {
                // Gateway URL is gateway + publication CID + /files/ + hash.
                connection = (HttpURLConnection) new URL(gateway + cid + "/files/" + hash).
                        openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                // Redirects are not followed, so a 3xx counts as a miss and the next gateway is
                // tried.
                connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode() != 200) continue;
                try (InputStream input = connection.getInputStream()) {
                    byte[] data = read(input, size);
                    if (data.length == size && sha(data).equals(hash)) {
                        // Serializes cache writes across concurrent intercept() threads. Reads are
                        // not locked, but a partly written file fails the length or hash check and
                        // falls through.
                        synchronized (this) {
                            try (FileOutputStream output = new FileOutputStream(candidate)) {
                                output.write(data);
                            }
                        }
                        return data;
                    }
                }
            } catch (IOException ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        }
        // Reached only when all four sources miss.
        throw new IOException("IPFS_ASSET_UNAVAILABLE");
    }
    /**
     * Rebuilds a page from parts: strings are literal, integers index chunks. With parts ["<p>",
     * 3, "</p>"] and a 200-byte chunk 3, staticBytes is 200, matches is 1 and the page is 207
     * bytes. All of these must equal the envelope's fields.
     */
    byte[] decode(JSONObject envelope) throws Exception {
        if (!"garlarix-ipfs-page/1".equals(envelope.getString("schema"))
                || !dictionary.equals(envelope.getString("dictionary"))) {
            throw new IOException("IPFS_PAGE_FORMAT");
        }
        int expectedLength = envelope.getInt("bytes");
        if (expectedLength < 0 || expectedLength > 8 * 1024 * 1024) {
            throw new IOException("IPFS_PAGE_LIMIT");
        }
        JSONArray parts = envelope.getJSONArray("parts");
        if (parts.length() > 250_000) throw new IOException("IPFS_PAGE_LIMIT");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        long staticBytes = 0;
        int matches = 0;
        for (int index = 0; index < parts.length(); index++) {
            Object part = parts.get(index);
            String text;
            if (part instanceof String) {
                text = (String) part;
            } else if (part instanceof Integer || part instanceof Long) {
                long reference = ((Number) part).longValue();
                if (reference < 0 || reference >= chunks.length()) {
                    throw new IOException("IPFS_PAGE_REFERENCE");
                }
                text = chunks.getString((int) reference);
                // Counts UTF-8 bytes, not characters, to match the envelope's staticBytes.
                staticBytes += text.getBytes(StandardCharsets.UTF_8).length;
                matches += 1;
            } else {
                throw new IOException("IPFS_PAGE_REFERENCE");
            }
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            // The 8 MiB cap is enforced per part, so an oversized envelope stops before its whole
            // body is built.
            if (output.size() + data.length > 8 * 1024 * 1024) {
                throw new IOException("IPFS_PAGE_LIMIT");
            }
            output.write(data);
        }
        byte[] page = output.toByteArray();
        // Beyond the hash, at least one reference and at least 128 chunk bytes are required, so a
        // page made only of literals is rejected.
        if (page.length != expectedLength || !sha(page).equals(envelope.getString("sha256"))
                || staticBytes != envelope.getLong("staticBytes")
                || matches != envelope.getInt("matches")
                || staticBytes < 128 || matches == 0) {
            throw new IOException("IPFS_PAGE_INTEGRITY");
        }
        return page;
    }

    /**
     * Adds no-store to the caller's map in place; statuses other than 200 get a fixed reason
     * phrase.
     */
    static WebResourceResponse response(byte[] data, String type, int status, Map<String, String> headers) {
        headers.put("Cache-Control", "no-store");
        return new WebResourceResponse(type, "UTF-8", status,
                status == 200 ? "OK" : "IPFS UI unavailable", headers, new ByteArrayInputStream(data));
    }

    /**
     * The path is lowercased and one trailing slash is dropped, so "/SSO/" matches "/sso". Some
     * endpoints count only on specific hosts.
     */
    boolean authenticationTransport(String url) {
        if (!official(url)) return false;
        Uri uri = Uri.parse(url);
        String path = uri.getPath().toLowerCase(Locale.ROOT).replaceAll("/$", "");
        if (path.equals("/sso") || path.startsWith("/sso/")) return true;
        if (path.equals("/aisfor/consume")) {
            return Arrays.asList("talk.portal.example", "group.portal.example", "mall.portal.example",
                    "sharing.portal.example").contains(uri.getHost());
        }
        if (path.equals("/wallet/login")) return "chain.portal.example".equals(uri.getHost());
        return path.equals("/api/inquiries/auth/consume") && "portal.example".equals(uri.getHost());
    }

    /**
     * Returning null lets the WebView load the request itself. A main frame is first reported with
     * "", so a later report with the CID only follows proof.
     */
    WebResourceResponse intercept(WebResourceRequest request, Listener listener) {
        String url = request.getUrl().toString();
        if (!official(url)) return null;
        if (request.isForMainFrame()) listener.verified(url, "");
        if (!"GET".equals(request.getMethod())) return null;
        Uri uri = request.getUrl();
        boolean document = request.isForMainFrame();
        // Authentication endpoints are left to the regular network stack.
        if (authenticationTransport(url)) {
            if (document) listener.verified(url, "");
            return null;
        }
        try {
            // Lookup key is host plus encoded path with no query, so query variants share one
            // asset.
            JSONObject asset = manifest.getJSONObject("assets").optJSONObject(
                    "https://" + uri.getHost() + uri.getEncodedPath());
            if (asset != null) {
                byte[] body = content(asset);
                // services.get() is non-null here because official() already passed.
                JSONArray staticEntries = services.get(uri.getHost()).optJSONArray("staticEntries");
                boolean shell = false;
                // Trailing slashes are ignored. A match is served as text/html and reports the
                // CID; other assets report "".
                for (int index = 0; staticEntries != null
                        && index < staticEntries.length(); index++) {
                    if (staticEntries.getString(index).replaceAll("/$", "")
                            .equals(uri.getPath().replaceAll("/$", ""))) shell = true;
                }
                if (document) listener.verified(url, shell ? cid : "");
                return response(body, shell ? "text/html" :
                        mime(asset.optString("extension")), 200, new HashMap<>());
            }
            // Subresources without a manifest entry, the root and meet hosts, and download-like
            // paths go to the network untouched.
            if (!document || "portal.example".equals(uri.getHost())
                    || "meet.portal.example".equals(uri.getHost())
                    || uri.getPath().matches("(?i).*(?:\\.(?:exe|apk|zip|pdf|mp4)|/downloads/.*)$")) {
                return null;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                // Forwards WebView headers except those replaced below and a few hop-by-hop or
                // validator headers. Cookies come from CookieManager instead.
                for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                    if (!Arrays.asList("host", "cookie", "accept-encoding", "if-none-match",
                            "if-modified-since", "connection", "x-garlarix-ipfs-ui")
                            .contains(header.getKey().toLowerCase(Locale.ROOT))) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                connection.setRequestProperty("Accept", "text/html");
                // Identity encoding keeps the body uncompressed for read() and JSON parsing.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("X-GARLARIX-IPFS-UI", dictionary);
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null && !cookie.isEmpty()) {
                    connection.setRequestProperty("Cookie", cookie);
                }
                int status = connection.getResponseCode();
                Map<String, String> headers = new HashMap<>();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    // HttpURLConnection lists the status line under a null key.
                    if (header.getKey() == null) continue;
                    String key = header.getKey().toLowerCase(Locale.ROOT);
                    // Set-Cookie values are stored in CookieManager by hand, because this response
                    // bypasses the WebView's own network handling. Length, encoding, type and etag
                    // are dropped because the body is replaced.
                    if (key.equals("set-cookie")) {
                        for (String value : header.getValue()) {
                            CookieManager.getInstance().setCookie(url, value);
                        }
                    } else if (!Arrays.asList("content-length", "content-encoding",
                            "transfer-encoding", "content-type", "etag").contains(key)) {
                        headers.put(header.getKey(), String.join(", ", header.getValue()));
                    }
                }
                // Location is resolved against the request URL. An out-of-scope target throws and
                // yields the error page. An in-scope one is passed to the listener, and an empty
                // 200 page is returned.
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    String target = new URL(new URL(url), location).toString();
                    if (!official(target)) throw new IOException("IPFS_REDIRECT_SCOPE");
                    listener.verified(url, "");
                    listener.redirect(url, target);
                    return response(new byte[0], "text/html", 200, new HashMap<>());
                }
                String contentType = connection.getContentType();
                // Only a 200 with the envelope content type is decoded; plain HTML from the origin
                // counts as a failure.
                if (status != 200 || contentType == null || !contentType.startsWith(TYPE)) {
                    throw new IOException("IPFS_PAGE_DATA_UNSUPPORTED");
                }
                byte[] encoded;
                try (InputStream input = connection.getInputStream()) {
                    encoded = read(input, 12 * 1024 * 1024);
                }
                byte[] body = decode(new JSONObject(new String(encoded, StandardCharsets.UTF_8)));
                // The CID is reported only after decode() has passed every check.
                listener.verified(url, cid);
                return response(body, "text/html", 200, headers);
            } finally {
                connection.disconnect();
            }
        } catch (Exception failure) {
            if (document) listener.verified(url, "");
            return response(("<!doctype html><html lang='ko'><meta charset='utf-8'>"
                    + "<title>IPFS 화면 확인 실패</title><h1>IPFS 화면을 불러오지 "
                    + "못했습니다.</h1><p>다시 시도해 주세요.</p>")
                    .getBytes(StandardCharsets.UTF_8), "text/html", 502, new HashMap<>());
        }
    }

}
