/*
 * Checks HttpRequester against a local HTTP server that is started on a free loopback port before
 * each test and stopped after it. The echo path answers with the method, raw query, X-Test header
 * and body, so one string shows where the request put its data. The packed path compresses a fixed
 * body with the encoding named in its query, and the missing path answers 404. The last test
 * checks the static URL and parameter encoders without using the server.
 */
package ralrivik.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpRequesterTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port. The real port is read into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers with what it got: method, query, the X-Test header and the body
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes());
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + exchange.getRequestHeaders().getFirst("X-Test") + " " + body).getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.createContext("/packed", exchange -> {
            String encoding = exchange.getRequestURI().getQuery();
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (OutputStream out = encoding.equals("gzip") ? new GZIPOutputStream(packed)
                    : new DeflaterOutputStream(packed, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
                out.write("unpacked".getBytes());
            }
            exchange.getResponseHeaders().add("Content-Encoding", encoding);
            exchange.sendResponseHeaders(200, packed.size());
            exchange.getResponseBody().write(packed.toByteArray());
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getJoinsDataToTheQueryAndOthersSendItAsBody() throws Exception {
        // For GET the data is joined to the query. The header and body are absent, so the echo
        // shows null and a trailing space.
        assertEquals("GET a=1 null ", new HttpRequester.Builder().setUrl(base + "/echo").setData("a=1").build().request());
        // When the URL already has a query, the data follows it after &, giving x=0&a=1.
        assertEquals("GET x=0&a=1 null ", new HttpRequester.Builder().setUrl(base + "/echo?x=0").setData("a=1").build().request());

        // The TreeMap keeps k before n, so the encoded body has a fixed order. The space in "v w"
        // is expected to become +.
        Map<String, String> data = new TreeMap<>(Map.of("k", "v w", "n", "1"));
        String answer = new HttpRequester.Builder().setUrl(base + "/echo").setMethod("POST").setData(data)
                .setHeader(Map.of("X-Test", "yes")).build().request();
        // POST sends the map as a form body, so the echo shows a null query and the header value.
        assertEquals("POST null yes k=v+w&n=1", answer);
    }

    @Test
    public void packedBodiesAreUnpacked() throws Exception {
        assertEquals("unpacked", new HttpRequester.Builder().setUrl(base + "/packed?gzip").build().request());
        assertEquals("unpacked", new HttpRequester.Builder().setUrl(base + "/packed?deflate").build().request());
    }

    @Test
    public void aStatusOtherThan200Throws() {
        // A 404 makes request throw a RuntimeException instead of returning a body.
        assertThrows(RuntimeException.class, () -> new HttpRequester.Builder().setUrl(base + "/missing").build().request());
    }

    @Test
    public void urlsAndParamsAreEncoded() {
        // The non-ASCII character in the query is percent-encoded from its UTF-8 bytes.
        assertEquals("https://www.example.com/s?q=%ED%95%9C", HttpRequester.encodeURL("https://www.example.com/s?q=한"));
        // a raw space makes the URI fail: each value is then encoded on its own
        assertEquals("https://www.example.com/s?q=a%20b&r=c&", HttpRequester.encodeURL("https://www.example.com/s?q=a b&r=c"));
        // Unlike form encoding, a space becomes %20 here. @ is left as it is and + becomes %2B.
        assertEquals("a%20b@c%2B", HttpRequester.encodeParam("a b@c+"));
    }
}
