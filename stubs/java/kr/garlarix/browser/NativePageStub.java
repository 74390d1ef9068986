package kr.garlarix.browser;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the official service hosts' pages (for.portal.example, …): serves the HTML files
 * in stubs/data/pages/HOST/. A document request that carries X-GARLARIX-IPFS-UI equal to the
 * hash of the app's bundled ipfs-native/dictionary.json gets the page as
 * application/vnd.garlarix.ipfs-page+json instead: literal strings and indexes of the dictionary
 * chunks that the page contains, with its bytes, sha256, staticBytes and matches.
 */
final class NativePageStub {
    static final File DICTIONARY = new File(System.getProperty("stubs.dictionary", "src/main/assets/ipfs-native/dictionary.json"));

    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":443$", "");
        File page = new File(new File(Stubs.DATA, "pages/" + host), (path.equals("/") ? "index" : path.substring(1)) + ".html");
        if (!path.matches("/[a-z0-9-]*") || !page.isFile()) { Stubs.send(exchange, 404, "text/plain", "not found"); return; }
        byte[] html = Files.readAllBytes(page.toPath());
        byte[] dictionary = Files.readAllBytes(DICTIONARY.toPath());
        if (IpfsFrontend.sha(dictionary).equals(exchange.getRequestHeaders().getFirst("X-GARLARIX-IPFS-UI")))
            Stubs.send(exchange, 200, IpfsFrontend.TYPE, encode(new String(html, StandardCharsets.UTF_8),
                    new JSONObject(new String(dictionary, StandardCharsets.UTF_8)).getJSONArray("chunks"), IpfsFrontend.sha(dictionary)).toString());
        else Stubs.send(exchange, 200, "text/html; charset=utf-8", html);
    }

    /**
     * Walks the page and takes, at each place, the longest chunk that stands there; the text
     * between chunks goes as literal strings.
     */
    static JSONObject encode(String page, JSONArray chunks, String dictionary) throws Exception {
        JSONArray parts = new JSONArray();
        StringBuilder literal = new StringBuilder();
        long staticBytes = 0;
        int matches = 0;
        for (int at = 0; at < page.length(); ) {
            int best = -1;
            for (int i = 0; i < chunks.length(); i++)
                if (!chunks.getString(i).isEmpty() && page.startsWith(chunks.getString(i), at)
                        && (best < 0 || chunks.getString(i).length() > chunks.getString(best).length())) best = i;
            if (best < 0) { literal.append(page.charAt(at++)); continue; }
            if (literal.length() > 0) { parts.put(literal.toString()); literal.setLength(0); }
            parts.put(best);
            staticBytes += chunks.getString(best).getBytes(StandardCharsets.UTF_8).length;
            matches++;
            at += chunks.getString(best).length();
        }
        if (literal.length() > 0) parts.put(literal.toString());
        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        return new JSONObject().put("schema", "garlarix-ipfs-page/1").put("dictionary", dictionary).put("bytes", bytes.length)
                .put("sha256", IpfsFrontend.sha(bytes)).put("staticBytes", staticBytes).put("matches", matches).put("parts", parts);
    }
}
