/*
 * Wraps the board's broadcast endpoints: create registers a screen broadcast and stores the
 * returned id and expiry, check polls the command state, rtc and frame send signalling and JPEG
 * fallback frames, and stop ends the broadcast. Every call goes through request, which passes the
 * current id to the transport, turns transport failures into this class's Failure with the same
 * status, and refreshes lastAuth after any successful non-GET. stop does nothing while id is
 * empty, so create has to succeed first.
 */
package uk.solvizo.onelesson.teacher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

final class BroadcastApi {
    final BroadcastConfig config;
    private final BroadcastTransport transport;
    volatile String id = "";
    volatile long expires;
    volatile long lastAuth = System.currentTimeMillis();
    static final class Failure extends IOException { final int status; Failure(int s) { super("廣播連線失敗（HTTP " + s + "）"); status = s; } }
    BroadcastApi(BroadcastConfig config) {
        this.config = config;
        transport = new BroadcastTransport(config.boardId, config.header, config.token);
        // Expiry starts as the token expiry capped at thirty minutes from now, and create may
        // lower it further.
        expires = Math.min(config.authExpires, System.currentTimeMillis() + 30 * 60_000L);
    }
    JSONObject create() throws Exception {
        // Requested seconds are the token's remaining lifetime capped at 1800, so 100000 ms left
        // gives 100.
        int seconds = (int) Math.min(1800, (config.authExpires - System.currentTimeMillis()) / 1000);
        // Refuse when too little authorization time remains.
        if (seconds < 15) throw new Failure(403);
        JSONObject r = call("", "POST", new JSONObject().put("kind", "screen").put("content", "老師手機螢幕示範").put("seconds", seconds));
        JSONObject c = r.getJSONObject("command");
        id = c.getString("id");
        if (!id.matches("[\\w-]{1,80}")) throw new IOException("廣播識別不正確");
        expires = Math.min(expires, c.getLong("expires_at"));
        return r;
    }
    void check() throws Exception {
        JSONObject r = call("", "GET", null);
        // A reply without stats or latest counts as lost authorization (403), and a missing or
        // different command id counts as a conflict (409).
        if (!r.has("stats") || !r.has("latest")) throw new Failure(403);
        JSONObject c = r.optJSONObject("command");
        if (c == null || !id.equals(c.optString("id"))) throw new Failure(409);
        lastAuth = System.currentTimeMillis();
    }
    JSONObject rtc(boolean audio, String action, JSONObject body) throws Exception {
        // Only these four actions pass. status is sent as GET and the rest as POST, under /audio
        // when audio is true.
        if (!Arrays.asList("status","publish","ready","close").contains(action)) throw new IllegalArgumentException();
        String prefix = audio ? "/audio" : "";
        return call(prefix + "/rtc/" + action, action.equals("status") ? "GET" : "POST", body);
    }
    void frame(byte[] jpeg) throws Exception {
        if (jpeg.length > 512 * 1024) throw new IOException("備援畫面超過大小限制");
        request("/frame", "POST", jpeg, "image/jpeg");
    }
    boolean stop() {
        if (id.isEmpty()) return true;
        // Clearing the interrupt flag lets the retries run, and any interrupt seen along the way
        // is restored in finally.
        boolean pending = Thread.interrupted();
        try {
            // There are at most two attempts. A 4xx other than 429 returns false at once, while
            // 429, other statuses and other exceptions fall through to the second try.
            for (int i = 0; i < 2; i++) {
                try { call("/stop", "POST", new JSONObject().put("id", id)); return true; }
                catch (Failure e) { if (e.status >= 400 && e.status < 500 && e.status != 429) return false; }
                catch (Exception retry) {}
                pending |= Thread.interrupted();
            }
        } finally {
            if (pending) Thread.currentThread().interrupt();
        }
        return false;
    }
    private JSONObject call(String path, String method, JSONObject body) throws Exception {
        byte[] b = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        return new JSONObject(new String(request(path, method, b, "application/json"), StandardCharsets.UTF_8));
    }
    private byte[] request(String path, String method, byte[] body, String type) throws Exception {
        try {
            byte[] out = transport.request(path, method, body, type, id);
            if (!method.equals("GET")) lastAuth = System.currentTimeMillis();
            return out;
        } catch (BroadcastTransport.Failure e) { throw new Failure(e.status); }
    }
    void cancelRequests() { transport.cancel(); }
}
