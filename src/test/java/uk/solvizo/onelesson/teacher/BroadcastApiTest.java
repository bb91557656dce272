/*
 * Tests BroadcastApi against an HttpServer on a loopback port. The server records each request as
 * method, path, auth-header length and body, and answers with whatever status and reply the test
 * has set. OriginPolicy.serverOrigin is pointed at that server before the api is built, so every
 * call lands there. The cases cover creating and checking a broadcast, transport limits, and
 * stopping with retries and interruption.
 */
package uk.solvizo.onelesson.teacher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The board calls behind publishing, retrying and stopping, against a loopback server that answers as each case needs. */
public class BroadcastApiTest {
    /**
     * These fields are shared between the server's handler thread and the test thread, hence the
     * copy-on-write list and the volatile fields.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile int status = 200;
    private volatile String reply = "{}";
    private HttpServer server;
    private BroadcastApi api;

    @Before
    public void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Each log line holds the length of the x-board-token header, not its value. The token
            // built below is 13 digits, a dot and 64 hex characters, so it shows as 78.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("x-board-token").length() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] body = reply.getBytes(UTF_8);
            // Every reply carries a Location header, so a 302 status looks to the client like a
            // real redirect.
            exchange.getResponseHeaders().set("Location", "http://127.0.0.1:1/");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        OriginPolicy.serverOrigin = "http://127.0.0.1:" + server.getAddress().getPort();
        // The token's leading number is an expiry in milliseconds, 40 seconds ahead.
        String token = (System.currentTimeMillis() + 40_000) + "." + "ab".repeat(32);
        api = new BroadcastApi(new BroadcastConfig("{\"boardId\":\"b1\",\"authHeader\":\"x-board-token\",\"authToken\":\"" + token + "\"}", false));
    }

    @After
    public void stop() { server.stop(0); }

    @Test
    public void createAsksForTheTokensTimeAndCheckEndsOnLostOrOtherBroadcasts() throws Exception {
        long expiresAt = System.currentTimeMillis() + 20_000;
        reply = "{\"command\":{\"id\":\"c-1\",\"expires_at\":" + expiresAt + "}}";
        api.create();
        // The pattern accepts 39 or 40 seconds, because some time passes between building the
        // token and create asking for the token's remaining time.
        assertTrue(requests.get(0), requests.get(0).matches("POST /api/boards/b1/broadcast 78 \\{.*\"seconds\":(39|40)[,}].*"));
        assertEquals("c-1", api.id);
        assertEquals(expiresAt, api.expires);
        reply = "{\"stats\":{},\"latest\":null,\"command\":{\"id\":\"c-1\"}}";
        // Resetting lastAuth first shows that this check, not create, is what sets it.
        api.lastAuth = 0;
        api.check();
        assertTrue(api.lastAuth > 0);
        reply = "{\"stats\":{},\"latest\":null}";
        // A check reply without a command, or with another command id, is expected as 409; a reply
        // that also lacks latest is expected as 403.
        assertEquals(409, assertThrows(BroadcastApi.Failure.class, api::check).status);
        reply = "{\"stats\":{},\"latest\":null,\"command\":{\"id\":\"c-2\"}}";
        assertEquals(409, assertThrows(BroadcastApi.Failure.class, api::check).status);
        reply = "{\"stats\":{}}";
        assertEquals(403, assertThrows(BroadcastApi.Failure.class, api::check).status);
        // An id containing a space and a '!' is expected to be refused with an IOException.
        reply = "{\"command\":{\"id\":\"not valid!\",\"expires_at\":1}}";
        assertThrows(IOException.class, api::create);
    }

    @Test
    public void transportRefusesRedirectsOversizedRepliesAndFrames() throws Exception {
        status = 302;
        // The 302 surfaces as a Failure carrying 302 and is not followed to the Location.
        assertEquals(302, assertThrows(BroadcastApi.Failure.class, () -> api.rtc(false, "status", null)).status);
        status = 200;
        // This 600 KiB reply is expected to exceed the client's limit; the frame below is one byte
        // over 512 KiB.
        reply = "x".repeat(600 * 1024);
        assertEquals("廣播回應過大", assertThrows(IOException.class, () -> api.rtc(true, "status", null)).getMessage());
        assertThrows(IOException.class, () -> api.frame(new byte[512 * 1024 + 1]));
        assertThrows(IllegalArgumentException.class, () -> api.rtc(false, "delete", null));
        // Only two requests reach the server, the redirect and the oversized reply. The oversized
        // frame and the unknown 'delete' action are refused before anything is sent.
        assertEquals(2, requests.size());
        assertTrue(requests.get(1).startsWith("GET /api/boards/b1/broadcast/audio/rtc/status "));
    }

    @Test
    public void stopTriesTwiceUnlessRefusedAndGoesThroughCancelAndInterrupt() throws Exception {
        api.id = "c-1";
        // Statuses 500 and 429 are each tried twice and 404 only once, which gives the five
        // requests counted below.
        for (int refused : new int[]{500, 429, 404}) {
            status = refused;
            assertFalse(api.stop());
        }
        assertEquals(5, requests.size());
        status = 200;
        // After cancelRequests, a check throws InterruptedException. Even so, stop still sends its
        // request while the thread's interrupt flag is set, and it leaves that flag set.
        api.cancelRequests();
        assertThrows(InterruptedException.class, api::check);
        Thread.currentThread().interrupt();
        assertTrue(api.stop());
        assertTrue(Thread.interrupted());
        assertEquals("POST /api/boards/b1/broadcast/stop 78 {\"id\":\"c-1\"}", requests.get(5));
    }
}
