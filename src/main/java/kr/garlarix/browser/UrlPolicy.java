package kr.garlarix.browser;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UrlPolicy {
    private UrlPolicy() {}

    /**
     * Returns "" for null, more than 4096 characters, any control character, space, DEL or
     * backslash, or a host with characters other than letters, digits, dot and hyphen.
     */
    public static String ipfsGateway(String value) {
        if (value == null || value.length() > 4096 || value.matches("(?s).*[\\x00-\\x20\\x7f\\\\].*")) return "";
        try {
            Matcher match = Pattern.compile("^(ipfs|ipns)://([^/?#]+)([/?#].*)?$", Pattern.CASE_INSENSITIVE).matcher(value);
            if (!match.matches() || !match.group(2).matches("[a-zA-Z0-9.-]+")) return "";
            String scheme = match.group(1).toLowerCase(Locale.ROOT);
            String host = match.group(2).toLowerCase(Locale.ROOT);
            // A rest of "?x" becomes "/?x", so the query follows a root path.
            String path = match.group(3) == null ? "/" : match.group(3);
            if (!path.startsWith("/")) path = "/" + path;
            // An ipfs host that doesn't match the b-prefixed pattern is treated as a name:
            // garlarixHost names go to the suite page with the path URL-encoded, and other names
            // continue as ipns.
            if (scheme.equals("ipfs") && !host.matches("b[a-z2-7]{20,62}")) {
                if (!IpfsNames.domain(host)) return "";
                if (IpfsNames.garlarixHost(host)) {
                    return "https://suite.example/ipfs/?host=" + host + "&path=" + URLEncoder.encode(path, "UTF-8");
                }
                scheme = "ipns";
            }
            if (scheme.equals("ipns")) {
                if (!IpfsNames.domain(host)) return "";
                // Doubling dashes and then turning dots into dashes packs the name into one label,
                // for example "a.b-c" becomes "a-b--c"; a label longer than 63 characters is
                // rejected.
                host = host.replace("-", "--").replace(".", "-");
                if (host.length() > 63) return "";
            }
            return new URI("https://" + host + "." + scheme + ".inbrowser.link" + path).normalize().toASCIIString();
        } catch (Exception error) { return ""; }
    }

    static String automaticWebsite(String candidate) {
        try {
            URI uri = new URI(candidate);
            String host = uri.getHost();
            // Hosts that fail garlarixHost, or any URL with an explicit port, are returned unchanged.
            if (host == null || !IpfsNames.garlarixHost(host) || uri.getPort() != -1) return candidate;
            String path = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
            String fragment = uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment();
            // The gateway result for a garlarixHost name already carries a query, which is why the
            // marker joins with &.
            String gateway = ipfsGateway("ipfs://" + host + path + query + fragment);
            // A gateway rejection stays "", which callers treat as no URL.
            return gateway.isEmpty() ? "" : gateway + "&auto=1";
        } catch (Exception ignored) {
            return candidate;
        }
    }

    /**
     * Needs an http or https scheme, a parsed host and no user info; an opaque form such as
     * "http:foo" has no host and fails.
     */
    public static boolean isWeb(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    && uri.getHost() != null && uri.getRawUserInfo() == null;
        } catch (Exception error) { return false; }
    }

    public static String resolve(String input) {
        return resolve(input, "google");
    }

    public static String website(String input) {
        String value = input == null ? "" : input.trim();
        // Unlike resolve, there is no automaticWebsite rewrite and no search fallback, so text
        // that is neither a URL nor a dotted host gives "".
        if (value.matches("(?i)^ip[fn]s:.*")) return ipfsGateway(value);
        if (isWeb(value)) return value;
        if (!value.contains("://") && !value.matches(".*\\s.*") && value.contains(".")
                && isWeb("https://" + value)) return "https://" + value;
        return "";
    }

    public static String resolve(String input, String engine) {
        String value = input == null ? "" : input.trim();
        if (value.isEmpty()) return "";
        if (value.matches("(?i)^ip[fn]s:.*")) return ipfsGateway(value);
        if (isWeb(value)) return value;
        String lower = value.toLowerCase(Locale.ROOT);
        // The listed schemes, and any other text containing ://, give "" instead of a search.
        if (lower.matches("^(javascript|data|file|content|intent|about):.*") || value.contains("://")) return "";
        // A dotted word without whitespace, or one starting with localhost, is taken as a host and
        // may be rerouted by automaticWebsite.
        if (!value.matches(".*\\s.*") && (value.contains(".") || value.startsWith("localhost"))
                && isWeb("https://" + value)) return automaticWebsite("https://" + value);
        final String base;
        // Any other engine value, including null, falls to the last base.
        if ("naver".equals(engine)) base = "https://search.naver.com/search.naver?query=";
        else if ("bing".equals(engine)) base = "https://www.bing.com/search?q=";
        else if ("duckduckgo".equals(engine)) base = "https://duckduckgo.com/?q=";
        else base = "https://www.google.com/search?q=";
        // URLEncoder uses form encoding, so "two words" becomes "two+words".
        try { return base + URLEncoder.encode(value, "UTF-8"); }
        catch (UnsupportedEncodingException impossible) { throw new AssertionError(impossible); }
    }

    public static String canonical(String input) {
        try {
            URI uri = new URI(input);
            String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            int port = uri.getPort();
            String path = uri.getRawPath();
            String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
            String fragment = uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment();
            boolean omit = port < 0 || (port == 443 && scheme.equals("https")) || (port == 80 && scheme.equals("http"));
            return new URI(scheme + "://" + host + (omit ? "" : ":" + port) + ((path == null || path.isEmpty()) ? "/" : path) + query + fragment).normalize().toASCIIString();
        } catch (Exception error) { return input; }
    }
}
