/*
 * Tests how suite IPFS links are resolved and served. IpfsNames parses links of the form
 * suite.example/ipfs/?host=…&path=…, and StaticIpfs serves bundled static sites only when the
 * bytes match the manifest hash. IpfsFrontend maps native service hosts to their own https target
 * and rebuilds their pages from an envelope of chunks, checking the result. The browser-level
 * tests start Stubs, open a link in a tab and wait until a load is recorded and, for a native tab,
 * a proof is set. The remaining tests call validate, intercept, request, display, target and
 * decode directly to fix what each accepts and rejects.
 */
package kr.garlarix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IpfsTest {
    /**
     * The label under which the docs site's files are keyed in the StaticIpfs manifest; it is also
     * the subdomain of the ipfs.inbrowser.link gateway URLs built below.
     */
    static final String DOCS = "bafybeigarlarixdocsitezq2345abcdefghijklmnopqrstuvw";

    @Before public void stubs() throws Exception { Stubs.start(); }

    /**
     * Opens the link as a link from another app would, and lets the tab load it.
     */
    static List<String> open(MainActivity browser, String link) throws Exception {
        // Cleared first, so the wait below sees only loads caused by this navigation.
        Phone.loaded.clear();
        browser.navigate(link);
        // Waits up to 20 s for a recorded load and, when the tab is native, for its ipfsProof to
        // be set.
        Phone.until(browser, () -> !Phone.loaded.isEmpty() && (browser.current().ipfsProof.length() > 0 || !browser.current().nativeIpfs), 20000);
        return Phone.loaded;
    }

    @Test public void suiteLinkIsServedFromTheBundledFiles() throws Exception {
        MainActivity browser = Phone.browser("restore");
        List<String> pages = open(browser, "https://suite.example/ipfs/?host=docs.suite.example&path=/");
        assertEquals("https://" + DOCS + ".ipfs.inbrowser.link/", browser.current().url);
        assertTrue(pages.get(0), pages.get(0).contains("200 text/html <!doctype html>") && pages.get(0).contains("IPFS에 게시된 정적 문서입니다."));
        assertEquals("ipfs://docs.suite.example/", browser.address.getText().toString());
    }

    @Test public void suiteLinkResolvesThroughTheServedIndex() throws Exception {
        MainActivity browser = Phone.browser("restore");
        open(browser, "https://suite.example/ipfs/?host=news.suite.example&path=/today");
        assertEquals("https://bafybeigarlarixnewssitez234567abcdefghijklmnopqrstu.ipfs.inbrowser.link/today", browser.current().url);
        assertEquals("ipfs://news.suite.example/today", browser.address.getText().toString());
    }

    /**
     * For a native service, path / maps to /start on the service's own https host, and the tab's
     * proof equals the frontend's cid.
     */
    @Test public void nativeServicePageShowsAsVerifiedWithItsIpfsName() throws Exception {
        MainActivity browser = Phone.browser("restore");
        List<String> pages = open(browser, "https://suite.example/ipfs/?host=for.portal.example&path=/");
        assertEquals("https://for.portal.example/start", browser.current().url);
        assertTrue(pages.get(0).contains("200 text/html") && pages.get(0).contains("IPFS에서 검증된 시작 화면입니다."));
        assertEquals(browser.ipfsFrontend.cid, browser.current().ipfsProof);
        assertEquals("ipfs://for.portal.example/start", browser.address.getText().toString());
    }

    /**
     * The /apps page is rebuilt from its envelope, checked, and served as 200 HTML.
     */
    @Test public void nativePageFromTheServerIsDecodedAndVerified() throws Exception {
        MainActivity browser = Phone.browser("restore");
        List<String> pages = open(browser, "https://suite.example/ipfs/?host=for.portal.example&path=/apps");
        assertTrue(pages.get(0), pages.get(0).contains("200 text/html") && pages.get(0).contains("<h1>GarlaRix 앱</h1>"));
        assertEquals("ipfs://for.portal.example/apps", browser.address.getText().toString());
    }

    /**
     * A typed bare host opens natively. Persisting stores the tab as the resolver link with its
     * path percent-encoded (/apps becomes %2Fapps), and restoring turns that link back into the
     * native https URL.
     */
    @Test public void aTypedServiceHostOpensNativelyAndIsRestoredFromItsResolverAddress() throws Exception {
        MainActivity browser = Phone.browser("restore");
        Phone.loaded.clear();
        BrowserTest.type(browser, "for.portal.example/apps");
        Phone.until(browser, () -> !browser.current().ipfsProof.isEmpty(), 20000);
        assertEquals("https://for.portal.example/apps", browser.current().url);
        browser.persist();
        assertEquals("https://suite.example/ipfs/?host=for.portal.example&path=%2Fapps", browser.store.read("tabs").getJSONObject(0).getString("url"));
        MainActivity restored = Phone.browser("restore");
        assertTrue(restored.current().nativeIpfs);
        assertEquals("https://for.portal.example/apps", restored.current().url);
    }

    /**
     * Sends a request for this path on the DOCS gateway host straight to intercept; the Range
     * header is added only when range is not null.
     */
    static WebResourceResponse get(StaticIpfs files, String path, String range) {
        Map<String, String> headers = new HashMap<>();
        if (range != null) headers.put("Range", range);
        return files.intercept(Phone.request("https://" + DOCS + ".ipfs.inbrowser.link" + path, headers));
    }

    /**
     * valid accepts the bytes content returns and fails after one bit of byte 3 is flipped, and
     * content raises IPFS_STATIC_UNAVAILABLE when the manifest hash differs. A missing file gives
     * 404, a path with .. gives 502, and a request on port 444 gets null, so intercept supplies no
     * response.
     */
    @Test public void staticFilesAreServedOnlyWhenIntact() throws Exception {
        MainActivity browser = Phone.browser("restore");
        StaticIpfs files = browser.staticIpfs;
        JSONObject index = files.manifest.getJSONObject("files").getJSONObject(DOCS).getJSONObject("/index.html");
        byte[] page = files.content(DOCS, "/index.html", index);
        assertTrue(StaticIpfs.valid(page, index));
        page[3] ^= 1;
        assertFalse(StaticIpfs.valid(page, index));
        JSONObject wrong = new JSONObject(index.toString()).put("sha256", "0".repeat(64));
        assertEquals("IPFS_STATIC_UNAVAILABLE", assertThrows(IOException.class, () -> files.content(DOCS, "/index.html", wrong)).getMessage());
        assertEquals(404, get(files, "/missing.html", null).getStatusCode());
        assertEquals(502, get(files, "/docs/../index.html", null).getStatusCode());
        assertNull(files.intercept(Phone.request("https://" + DOCS + ".ipfs.inbrowser.link:444/", new HashMap<>())));
    }

    /**
     * Only one range, bounded or open-ended and starting inside the file, is served. bytes=2-5
     * gives 206, Content-Range bytes 2-5/length and the four bytes "doct" of "<!doctype";
     * bytes=(length-1)- gives the last byte alone. A suffix range, two ranges, a start equal to
     * length and a reversed range each give 416.
     */
    @Test public void rangeRequestsGetOnePartOrAreRefused() throws Exception {
        StaticIpfs files = Phone.browser("restore").staticIpfs;
        int length = files.manifest.getJSONObject("files").getJSONObject(DOCS).getJSONObject("/index.html").getInt("bytes");
        WebResourceResponse part = get(files, "/", "bytes=2-5");
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 2-5/" + length, part.getResponseHeaders().get("Content-Range"));
        assertEquals("doct", Phone.body(part));
        assertEquals("bytes " + (length - 1) + "-" + (length - 1) + "/" + length, get(files, "/", "bytes=" + (length - 1) + "-").getResponseHeaders().get("Content-Range"));
        for (String refused : new String[]{"bytes=-5", "bytes=0-1,4-5", "bytes=" + length + "-", "bytes=5-2"})
            assertEquals(refused, 416, get(files, "/", refused).getStatusCode());
    }

    /**
     * For schema 1, validate maps each site host to its cid. It raises IOException for schema 2,
     * for an added host such as other.example, and for a host listed again under relatedSites.
     */
    @Test public void publicationIndexRules() throws Exception {
        JSONObject index = new JSONObject().put("schema", 1).put("sites", new JSONObject().put("docs.suite.example", new JSONObject().put("cid", DOCS)));
        assertEquals(DOCS, IpfsNames.validate(index).get("docs.suite.example"));
        assertThrows(IOException.class, () -> IpfsNames.validate(new JSONObject(index.toString()).put("schema", 2)));
        JSONObject foreign = new JSONObject(index.toString());
        foreign.getJSONObject("sites").put("other.example", new JSONObject().put("cid", DOCS));
        assertThrows(IOException.class, () -> IpfsNames.validate(foreign));
        JSONObject twice = new JSONObject(index.toString()).put("relatedSites", new JSONObject().put("docs.suite.example", new JSONObject().put("cid", DOCS)));
        assertThrows(IOException.class, () -> IpfsNames.validate(twice));
    }

    @Test public void requestsAndDisplayNames() {
        assertEquals("[docs.suite.example, /x, 1]", java.util.Arrays.toString(IpfsNames.request("https://suite.example/ipfs/?host=docs.suite.example&path=%2Fx&auto=1")));
        assertEquals("[docs.suite.example, /, 0]", java.util.Arrays.toString(IpfsNames.request("https://suite.example/ipfs/?host=docs.suite.example")));
        assertNull(IpfsNames.request("https://suite.example/ipfs/?host=other.example&path=/"));
        assertNull(IpfsNames.request("https://suite.example/ipfs/?host=docs.suite.example&path=/a%20b"));
        assertNull(IpfsNames.request("https://suite.example:8443/ipfs/?host=docs.suite.example"));
        IpfsNames names = Phone.browser("restore").ipfsNames;
        assertEquals("docs.suite.example/x", names.display("https://suite.example/ipfs/?host=docs.suite.example&path=%2Fx&auto=1"));
        assertEquals("ipns://my-site.eth/a?b#c", names.display("https://my--site-eth.ipns.inbrowser.link/a?b#c"));
        assertEquals("ipfs://docs.suite.example/", names.display("https://" + DOCS + ".ipfs.inbrowser.link/"));
        assertEquals("https://example.com/", names.display("https://example.com/"));
    }

    /**
     * target sends path / of for.portal.example to /start and maps the alternate host
     * for.portal-alt.example onto the same service. It gives null for a host with no native
     * target, for a path starting with //, and for a static-only host. authenticationTransport
     * matches the sso path in either case and below it, and only on the default port.
     */
    @Test public void nativeTargetsAndSignInTransport() {
        IpfsFrontend frontend = Phone.browser("restore").ipfsFrontend;
        assertEquals("https://for.portal.example/start", frontend.target("https://suite.example/ipfs/?host=for.portal.example&path=/"));
        assertEquals("https://for.portal.example/apps", frontend.target("https://suite.example/ipfs/?host=for.portal-alt.example&path=/apps"));
        assertNull(frontend.target("https://suite.example/ipfs/?host=talk.portal.example&path=/"));
        assertNull(frontend.target("https://suite.example/ipfs/?host=for.portal.example&path=//evil.example/"));
        assertNull(frontend.target("https://suite.example/ipfs/?host=docs.suite.example&path=/"));
        assertTrue(frontend.authenticationTransport("https://for.portal.example/SSO/"));
        assertTrue(frontend.authenticationTransport("https://for.portal.example/sso/callback"));
        assertFalse(frontend.authenticationTransport("https://for.portal.example/aisfor/consume"));
        assertFalse(frontend.authenticationTransport("https://for.portal.example:444/sso"));
    }

    /**
     * decode rebuilds a page from the envelope's parts against the frontend's chunks and
     * dictionary. A changed literal part fails with IPFS_PAGE_INTEGRITY, a chunk index equal to
     * chunks.length fails with IPFS_PAGE_REFERENCE, and an envelope built from another chunk list
     * fails with IPFS_PAGE_INTEGRITY. A replaced dictionary field fails with IPFS_PAGE_FORMAT.
     */
    @Test public void decodedPagesMustMatchTheirEnvelope() throws Exception {
        IpfsFrontend frontend = Phone.browser("restore").ipfsFrontend;
        String page = frontend.chunks.getString(0) + "<p>x</p>" + frontend.chunks.getString(2);
        JSONObject envelope = NativePageStub.encode(page, frontend.chunks, frontend.dictionary);
        assertEquals(page, new String(frontend.decode(envelope), StandardCharsets.UTF_8));
        JSONObject changed = new JSONObject(envelope.toString());
        changed.getJSONArray("parts").put(1, "<p>y</p>");
        assertEquals("IPFS_PAGE_INTEGRITY", assertThrows(IOException.class, () -> frontend.decode(changed)).getMessage());
        JSONObject outside = new JSONObject(envelope.toString());
        outside.getJSONArray("parts").put(0, frontend.chunks.length());
        assertEquals("IPFS_PAGE_REFERENCE", assertThrows(IOException.class, () -> frontend.decode(outside)).getMessage());
        JSONObject literal = NativePageStub.encode("<p>only text</p>", new JSONArray().put("never matches"), frontend.dictionary);
        assertEquals("IPFS_PAGE_INTEGRITY", assertThrows(IOException.class, () -> frontend.decode(literal)).getMessage());
        assertEquals("IPFS_PAGE_FORMAT", assertThrows(IOException.class, () -> frontend.decode(new JSONObject(envelope.toString()).put("dictionary", "0".repeat(64)))).getMessage());
    }
}
