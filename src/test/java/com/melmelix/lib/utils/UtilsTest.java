/*
 * Checks UrlLoader's HTTP requests and Utils.isNetworkAvailable against a local echo server that
 * each test starts on a free loopback port. The server reports the method, body and whether gzip
 * was asked for, so each test reads the loader's behaviour back from the JSON it returns. The
 * paths /array and /missing give an array and a 404 instead.
 */
package com.melmelix.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private HttpServer server;
    private String url;

    /** Answers with what it was asked: method, body and whether gzip was accepted, gzipped when it was. */
    @Before
    public void startEchoServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back from getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only an exact "gzip" header counts, so a list such as "gzip, deflate" would report
            // false.
            boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Accept-Encoding"));
            String path = exchange.getRequestURI().getPath();
            // The body is pasted raw into the JSON text, so a test body containing a quote or
            // backslash would break parsing.
            byte[] answer = (path.equals("/array") ? "[1,2,3]" : "{\"method\":\"" + exchange.getRequestMethod()
                    + "\",\"body\":\"" + body + "\",\"gzip\":" + gzip + "}").getBytes(StandardCharsets.UTF_8);
            if (gzip) {
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            // Length 0 sends the body chunked, since the gzipped size isn't known ahead. /missing
            // still gets the echo body with its 404.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, 0);
            // Closing the GZIP stream writes its trailer and ends the exchange; without the close
            // the client would wait on an unfinished answer.
            try (OutputStream out = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopEchoServer() {
        server.stop(0);
    }

    @Test
    public void getAsksForGzipAndUnpacksIt() throws Exception {
        JSONObject answer = new UrlLoader().loadUrlJSONObjectData(url + "/echo");
        assertEquals("GET", answer.getString("method"));
        assertTrue(answer.getBoolean("gzip"));
    }

    @Test
    public void postSendsDataWithoutGzipWhenDisabled() throws Exception {
        UrlLoader loader = new UrlLoader();
        // With compression off, the echoed gzip flag must be false; passing data makes the request
        // a POST.
        loader.setCompressionEnabled(false);
        JSONObject answer = loader.loadUrlJSONObjectData(url + "/echo", "a=1&b=2");
        assertEquals("POST", answer.getString("method"));
        assertEquals("a=1&b=2", answer.getString("body"));
        assertFalse(answer.getBoolean("gzip"));
    }

    @Test
    public void readsJsonArray() throws Exception {
        assertEquals(3, new UrlLoader().loadUrlJSONArrayData(url + "/array").length());
    }

    @Test(expected = IOException.class)
    public void answerOtherThan200Throws() throws Exception {
        // A 404 must raise IOException rather than return the echoed body.
        new UrlLoader().loadUrlData(url + "/missing");
    }

    @Test
    public void networkIsAvailableOnlyWithActiveNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric starts with an active network, and clearing it must turn the answer false.
        assertTrue(Utils.isNetworkAvailable(context));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(Utils.isNetworkAvailable(context));
    }
}
