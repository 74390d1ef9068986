/*
 * Tests of UrlPolicy's address handling. resolve turns typed text into an https address or a
 * search, and refuses other schemes with "". website never falls back to a search. ipfsGateway
 * maps ipfs and ipns names onto gateway hosts. canonical normalizes addresses so they compare
 * equal.
 */
package kr.garlarix.browser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlPolicyTest {
    static final String CID = "bafybeigarlarixdocsitezq2345abcdefghijklmnopqrstuvw";

    @Test public void resolveTakesAddressesSearchesAndRefusesOtherSchemes() {
        assertEquals("https://example.com/a?b", UrlPolicy.resolve(" https://example.com/a?b "));
        assertEquals("https://example.com", UrlPolicy.resolve("example.com"));
        assertEquals("https://localhost", UrlPolicy.resolve("localhost"));
        // An engine name it does not know falls back to Google. Spaces become + and & becomes %26
        // in the query.
        assertEquals("https://www.google.com/search?q=a+b%26c", UrlPolicy.resolve("a b&c", "unknown"));
        assertEquals("https://duckduckgo.com/?q=news", UrlPolicy.resolve("news", "duckduckgo"));
        // A space inside the text makes it a search even though it contains a dot.
        assertEquals("https://www.google.com/search?q=example+.com", UrlPolicy.resolve("example .com"));
        for (String refused : new String[]{"javascript:alert(1)", "DATA:text/html,x", "file:///etc/passwd", "ftp://x.example/", "", "   "})
            assertEquals(refused, "", UrlPolicy.resolve(refused));
        // A suite.example subdomain without a port goes through the suite's /ipfs/ index with its
        // path encoded. With an explicit port 8443 it is opened directly.
        assertEquals("https://suite.example/ipfs/?host=docs.suite.example&path=%2Fa&auto=1", UrlPolicy.resolve("docs.suite.example/a"));
        assertEquals("https://docs.suite.example:8443/a", UrlPolicy.resolve("docs.suite.example:8443/a"));
    }

    @Test public void websiteNeverFallsBackToASearch() {
        assertEquals("https://example.com", UrlPolicy.website("example.com"));
        assertEquals("http://example.com/", UrlPolicy.website("http://example.com/"));
        assertEquals("", UrlPolicy.website("not a site"));
        assertEquals("", UrlPolicy.website("word"));
        assertEquals("", UrlPolicy.website("https://user@example.com/"));
    }

    @Test public void ipfsGatewayNamesTheGatewayHost() {
        // The scheme is accepted in capitals, and the "./" segment is dropped from the path.
        assertEquals("https://" + CID + ".ipfs.inbrowser.link/a/b", UrlPolicy.ipfsGateway("IPFS://" + CID + "/a/./b"));
        // The name is lowercased, each hyphen is doubled, and the dot becomes a hyphen.
        assertEquals("https://my--site-eth.ipns.inbrowser.link/", UrlPolicy.ipfsGateway("ipns://My-Site.eth"));
        assertEquals("https://example-com.ipns.inbrowser.link/?q#f", UrlPolicy.ipfsGateway("ipfs://example.com?q#f"));
        assertEquals("https://suite.example/ipfs/?host=docs.suite.example&path=%2Fa%3Fb", UrlPolicy.ipfsGateway("ipfs://docs.suite.example/a?b"));
        for (String refused : new String[]{"ipfs://a b/", "ipfs://x\\y/", "ipfs://nodot/", "ipns://" + "a".repeat(40) + "." + "b".repeat(30), "ipfs:///x", "https://example.com/"})
            assertEquals(refused, "", UrlPolicy.ipfsGateway(refused));
    }

    @Test public void canonicalFormsCompareEqual() {
        // The scheme and host are lowercased, the default port 443 is dropped, and ".." is
        // resolved. A non-default port is kept, an empty path becomes "/", and text that is not a
        // URL comes back unchanged.
        assertEquals("https://example.com/a/c?x#y", UrlPolicy.canonical("HTTPS://Example.COM:443/a/b/../c?x#y"));
        assertEquals("http://example.com:8080/", UrlPolicy.canonical("http://example.com:8080"));
        assertEquals("not a url", UrlPolicy.canonical("not a url"));
    }
}
