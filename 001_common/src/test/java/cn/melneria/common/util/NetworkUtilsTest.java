/*
 * Exercises NetworkUtils and the address-to-area lookup against an in-process HTTP server on
 * loopback that echoes each request back and also serves as the HTTP proxy. The server is started
 * once on a random port, and base holds its URL. The proxy settings and a temporary address range
 * table, named through the ipservice.data system property, are installed before any test runs.
 * Responses vary by path prefix (charset, gzip encoding or a 404 HTML page), so each reader's
 * decoding and error handling can be seen in the echoed text.
 */
package cn.melneria.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.melneria.adc.frontend.message.AdClientMessage;
import cn.melneria.common.exception.AreaNameFormatException;
import cn.melneria.common.exception.ForbidAccessException;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/** HTTP against a server of the test's own on 127.0.0.1, which is also the HTTP proxy. */
public class NetworkUtilsTest {

    /**
     * Root URL of the echo server, set once the randomly chosen port is known.
     */
    static String base;

    /** Answers with what it was asked: method, URI, Referer, X-Test and the body. */
    @BeforeClass
    public static void startServerAndIpTable() throws IOException {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                // The whole request body is read so it can be echoed back; the loop stops at end
                // of stream.
                for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                String path = ex.getRequestURI().getPath();
                // The echo starts with Chinese text so charset mistakes show up, and absent
                // headers print as null.
                String text = "中文 " + ex.getRequestMethod() + " " + ex.getRequestURI() + " referer=" + ex.getRequestHeaders().getFirst("Referer")
                        + " x=" + ex.getRequestHeaders().getFirst("X-Test") + " body=" + body.toString(path.startsWith("/gbk") ? "GBK" : "UTF-8");
                // Paths under /gbk are decoded and encoded in GBK, and all other paths in UTF-8.
                byte[] out = text.getBytes(path.startsWith("/gbk") ? "GBK" : "UTF-8");
                // Only /utf8 names its charset in a Content-Type header; the other paths send
                // none.
                if (path.startsWith("/utf8")) {
                    ex.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
                } else if (path.startsWith("/gzip")) {
                    // The body is gzipped and flagged with Content-Encoding, so the reader has to
                    // decompress it.
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    GZIPOutputStream gzip = new GZIPOutputStream(zipped);
                    gzip.write(out);
                    gzip.close();
                    out = zipped.toByteArray();
                    ex.getResponseHeaders().add("Content-Encoding", "gzip");
                } else if (path.startsWith("/missing")) {
                    // The 404 page is HTML, and its inner text turns up later in the POST error
                    // message.
                    out = "<html><body><pre>not here</pre></body></html>".getBytes();
                }
                // The length is taken after gzip or replacement, so it matches the bytes actually
                // written.
                ex.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // An instance is made only for its setters; the later assertions show the static readers
        // then use this proxy.
        NetworkUtils settings = new NetworkUtils();
        // Because the echo server is also the proxy, a proxied request arrives with the absolute
        // URL in its request line, and the echo shows it.
        settings.setProxyHost("127.0.0.1");
        settings.setProxyPort(String.valueOf(server.getAddress().getPort()));

        // Each line holds a start address, an end address and area text; the second line has two
        // spaces between its addresses, so the parser has to accept repeated whitespace.
        File table = File.createTempFile("ipservice", ".txt");
        Files.write(table.toPath(), "203.0.113.0 203.0.113.127 广东省广州市天河区\n198.51.100.0  198.51.100.255 吉林延边朝鲜族自治州\n".getBytes("UTF-8"));
        // The area lookup reads the table path from this property.
        System.setProperty("ipservice.data", table.getPath());
    }

    @Test
    public void readsPages() throws Exception {
        // readHtml with only a URL decompresses the gzip body; a plain GET has an empty body and
        // no Referer.
        assertTrue(NetworkUtils.readHtml(base + "/gzip").endsWith(" GET /gzip referer=null x=null body="));
        // With GBK named, the GBK page decodes correctly.
        assertTrue(NetworkUtils.readHtml(base + "/gbk", 1000, false, null, "GBK").startsWith("中文 GET /gbk"));
        File saved = new File(Files.createTempDirectory("saved").toFile(), "sub/page.html");
        // This form also saves the page to the given path, creating the missing sub folder, and
        // sends the extra header.
        String page = NetworkUtils.readHtml(base + "/utf8", 1000, true, saved.getPath(), null, Collections.singletonMap("X-Test", "1"));
        assertTrue(page.endsWith(" x=1 body="));
        // The saved file holds the same text, stored as UTF-8.
        assertEquals(page, new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // A 404 makes readHtml return null.
        assertNull(NetworkUtils.readHtml(base + "/missing"));
        // readPicFtp sends its own fixed Referer, which the echo shows.
        assertTrue(NetworkUtils.readPicFtp(base + "/utf8").contains(" referer=ad-analysis.example "));

        String viaProxy = base.replace("127.0.0.1", "localhost") + "/utf8";
        assertTrue(NetworkUtils.readHtml(viaProxy).startsWith("中文 GET " + viaProxy + " "));
        // The client chosen for a proxied host has the configured proxy host set.
        HttpClient proxied = NetworkUtils.getHttpClient(viaProxy, true);
        assertEquals("127.0.0.1", proxied.getHostConfiguration().getProxyHost());
        // With the proxy flag set, the client for the loopback base is the same object as the
        // unproxied client for localhost, so whether a proxy is used depends on the host as well
        // as the flag.
        assertSame(NetworkUtils.getHttpClient(base, true), NetworkUtils.getHttpClient(viaProxy, false));
        assertNotSame(proxied, NetworkUtils.getHttpClient(base, true));

        // main prints what it reads to System.out, which is captured here and restored in the
        // finally block.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            NetworkUtils.main(new String[] { base + "/main" });
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString().contains("GET /main referer=ad-analysis.example"));
    }

    @Test
    public void postsFormsAndJson() throws Exception {
        // The caller builds the PostMethod and its body, and readHtml4Post sends it.
        PostMethod post = new PostMethod(base + "/utf8");
        post.setRequestEntity(new StringRequestEntity("a=1", "text/plain", "UTF-8"));
        assertTrue(NetworkUtils.readHtml4Post(base + "/utf8", true, post, null, 0, 0).startsWith("中文 POST /utf8 referer=null x=null body=a=1"));
        try {
            // A 404 on POST throws IOException; the message holds the status line, then the page
            // text without its HTML tags.
            NetworkUtils.readHtml4Post(base + "/missing", false, new PostMethod(base + "/missing"), null, 0, 0);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("readHtml4Post error HttpStatus:404 Not Found\nnot here"));
        }
        JSONObject json = new JSONObject();
        json.put("id", 7);
        // postJSON sends the object's JSON text as the body, along with the given headers.
        assertTrue(NetworkUtils.postJSON(base + "/json", "UTF-8", true, Collections.singletonMap("X-Test", "2"), json)
                .endsWith("POST /json referer=null x=2 body={\"id\":7}"));
        // Unlike readHtml4Post, postJSON returns null on a 404.
        assertNull(NetworkUtils.postJSON(base + "/missing", "UTF-8", false, Collections.<String, String>emptyMap(), json));
        json.put("id", "中文");
        // The body is sent as GBK, but the reply comes back as one char per byte, so re-reading it
        // as ISO-8859-1 bytes and decoding those as GBK recovers the Chinese text.
        String gbk = NetworkUtils.postJSON(base + "/gbk", "GBK", false, Collections.<String, String>emptyMap(), json);
        assertTrue(new String(gbk.getBytes("ISO-8859-1"), "GBK").endsWith("body={\"id\":\"中文\"}"));
    }

    @Test
    public void clientAddressesAndAccess() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // Here the blank entry and the private address are passed over and the public address is
        // returned by both methods.
        request.addHeader("X-Forwarded-For", " , 10.0.0.1, 203.0.113.9");
        assertEquals("203.0.113.9", NetworkUtils.getRemoteAddr(request));
        assertEquals("203.0.113.9", NetworkUtils.getIp(request));
        request = new MockHttpServletRequest();
        request.addHeader("X-Forwarded-For", "127.0.0.1, 198.51.100.40");
        assertEquals("198.51.100.40", NetworkUtils.getRemoteAddr(request));
        // Once a remote address is set, both methods return it instead of the forwarded header's
        // value.
        request.setRemoteAddr("198.51.100.41");
        assertEquals("198.51.100.41", NetworkUtils.getRemoteAddr(request));
        assertEquals("198.51.100.41", NetworkUtils.getIp(request));
        request = new MockHttpServletRequest();
        // With only private addresses in the header, getIp returns the first one.
        request.addHeader("X-Forwarded-For", "192.168.1.2, 172.31.0.1");
        assertEquals("192.168.1.2", NetworkUtils.getIp(request));
        request = new MockHttpServletRequest();
        // X-Real-IP is used when there is no forwarded header.
        request.addHeader("X-Real-IP", "203.0.113.7");
        assertEquals("203.0.113.7", NetworkUtils.getIp(request));
        request = new MockHttpServletRequest();
        request.setRemoteAddr("0:0:0:0:0:0:0:1");
        assertEquals("127.0.0.1", NetworkUtils.getRemoteAddr(request));
        assertTrue(NetworkUtils.isOfficeIp(request));
        NetworkUtils.authCrontabIp(request);

        // The 172 private block ends before 172.32, the 10 block counts as local, and null is
        // never local.
        assertTrue(NetworkUtils.isLocalIp("172.16.0.1") && NetworkUtils.isLocalIp("10.1.1.1"));
        assertTrue(!NetworkUtils.isLocalIp("172.32.0.1") && !NetworkUtils.isLocalIp(null));
        // The listed office addresses must pass and the outside ones fail; .46 is accepted and .47
        // rejected, which marks a range edge, and a malformed address is rejected too.
        for (String office : new String[] { "203.0.113.34", "203.0.113.46", "203.0.113.130", "203.0.113.242" }) {
            request.setRemoteAddr(office);
            assertTrue(office, NetworkUtils.isOfficeIp(request));
        }
        for (String outside : new String[] { "203.0.113.47", "203.0.113.1", "203.0.113.x", "198.51.100.40" }) {
            request.setRemoteAddr(outside);
            assertTrue(outside, !NetworkUtils.isOfficeIp(request));
        }
        // The last remote address set is an outside one, so authCrontabIp throws
        // ForbidAccessException.
        try {
            NetworkUtils.authCrontabIp(request);
            fail();
        } catch (ForbidAccessException e) {
        }
        // isIpAddress trims its input, needs four parts and returns false for null.
        assertTrue(NetworkUtils.isIpAddress(" 1.2.3.4 ") && !NetworkUtils.isIpAddress("1.2.3") && !NetworkUtils.isIpAddress(null));

        // getServerPort reads the local port of the request bound to the current thread through
        // RequestContextHolder.
        request.setLocalPort(8081);
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        assertEquals(Long.valueOf(8081), NetworkUtils.getServerPort());
    }

    @Test
    public void areaByIp() throws Exception {
        // The address falls in the first table range, and the table's text is normalised to
        // province and city with the district dropped.
        assertEquals("广东省广州市", NetworkUtils.getArea("203.0.113.5"));
        // formatByIp normalises the table text, so the prefecture in the second range becomes its
        // seat city.
        assertEquals("吉林省延吉市", AreaUtils.formatByIp("198.51.100.7").toString());
        // For an address outside both ranges, getArea returns null while formatByIp throws.
        assertNull(NetworkUtils.getArea("192.0.2.1"));
        try {
            AreaUtils.formatByIp("192.0.2.1");
            fail();
        } catch (AreaNameFormatException e) {
        }
        MockHttpServletRequest request = new MockHttpServletRequest();
        // With two addresses in the header the two lookups disagree: AreaUtils.format(request)
        // uses the first and NetworkUtils.getArea(request) uses the last.
        request.addHeader("X-Forwarded-For", "198.51.100.7, 203.0.113.5");
        assertEquals("吉林省延吉市", AreaUtils.format(request).toString());
        assertEquals("广东省广州市", NetworkUtils.getArea(request));

        AdClientMessage client = new AdClientMessage();
        client.setIp("203.0.113.5");
        // asyncArea fills in the area on a background thread, so the loop polls up to 100 times,
        // 50 ms apart, before asserting.
        NetworkUtils.asyncArea(client);
        for (int i = 0; client.getArea() == null && i < 100; i++) {
            Thread.sleep(50);
        }
        assertEquals("广东省广州市", client.getArea());
    }
}
