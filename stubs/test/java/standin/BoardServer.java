// Stand-in for the classroom board server: a small working replacement on 127.0.0.1, on the JDK's HTTP server. It
// signs its own tokens, creates, checks, ends and stops broadcasts, answers each SDP offer, keeps and counts frames,
// and logs each request on one line. It can refuse publishes for a while and end a broadcast from the board's side.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONObject;

/**
 * Every request goes through handle, which matches the path against ROUTE, has authorise rebuild
 * the token from the path's board and the token's own expiry and compare the two, then passes
 * method, action and the x-broadcast-id header to answer; a Refused supplies its own status, any
 * other exception gives 400, and each outcome is logged before the JSON reply is sent. answer
 * first drops an expired broadcast from live, then handles create and check on the bare route,
 * strips a leading /audio/ so audio actions share the same handlers, and refuses frame and rtc
 * publish, ready and close with 409 unless x-broadcast-id names the current broadcast. A created
 * broadcast ends at the earlier of its requested seconds and its token's expiry. publications is
 * shared by all boards, so every check reports its total size. The secret is drawn once per
 * instance, so a token only passes on the instance that made it.
 */
public final class BoardServer implements AutoCloseable {
    private static final Pattern ROUTE = Pattern.compile("/api/boards/([\\w-]{1,80})/broadcast(/.*)?");
    private static final Pattern TOKEN = Pattern.compile("([0-9]{13})\\.([a-f0-9]{64})");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One broadcast: what create gave, and the frames that it received. */
    private static final class Broadcast {
        final String id;
        final long expiresAt;
        int frames, latestBytes, latestWidth, latestHeight;
        long latestAt;

        Broadcast(String id, long expiresAt) { this.id = id; this.expiresAt = expiresAt; }
    }

    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String why) { super(why); this.status = status; }
    }

    public final List<String> log = new CopyOnWriteArrayList<>();
    private final byte[] secret = new byte[32];
    private final Map<String, Broadcast> live = new ConcurrentHashMap<>();
    private final Map<String, String> publications = new ConcurrentHashMap<>();
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final HttpServer server;
    private final long started = System.currentTimeMillis();
    private volatile long refuseUntil;

    public BoardServer(int port) throws IOException {
        RANDOM.nextBytes(secret);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
        server.start();
    }

    public String origin() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** 13 digits of expiry in epoch ms, a dot, and the HMAC-SHA256 of board and expiry in hex. */
    public String token(String boardId, long expires) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        StringBuilder hex = new StringBuilder(expires + ".");
        for (byte b : mac.doFinal((boardId + "." + expires).getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The launch config that the classroom page hands to the app for this board. */
    public String config(String boardId, String quality, boolean internalAudio, long lifetimeMillis) throws Exception {
        return new JSONObject().put("boardId", boardId).put("title", "示範課").put("authHeader", "x-board-token")
                .put("authToken", token(boardId, System.currentTimeMillis() + lifetimeMillis))
                .put("quality", quality).put("internalAudio", internalAudio).toString();
    }

    public void refusePublishes(long millis) { refuseUntil = System.currentTimeMillis() + millis; }

    /** The board's own stop button: the broadcast ends and the next check has no command. */
    public void end(String boardId) {
        Broadcast ended = live.remove(boardId);
        log("board ended " + (ended == null ? "nothing" : ended.id));
    }

    private void log(String line) {
        log.add(String.format("%5.1fs %s", (System.currentTimeMillis() - started) / 1000.0, line));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        StringBuilder note = new StringBuilder();
        int status = 200;
        String reply;
        try {
            Matcher route = ROUTE.matcher(path);
            if (!route.matches()) throw new Refused(404, "no such path");
            String board = route.group(1), action = route.group(2) == null ? "" : route.group(2);
            path = action.isEmpty() ? "/" : action;
            long tokenExpires = authorise(exchange, board);
            byte[] body = exchange.getRequestBody().readAllBytes();
            reply = answer(board, tokenExpires, method, action, exchange.getRequestHeaders().getFirst("x-broadcast-id"), body, note).toString();
        } catch (Refused e) {
            status = e.status;
            note.append(' ').append(e.getMessage());
            reply = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        } catch (Exception e) {
            status = 400;
            note.append(' ').append(e);
            reply = "{\"error\":\"bad request\"}";
        }
        log(method + " " + path + " " + status + note);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** The token's expiry, once the token is known to be this board's and still valid. */
    private long authorise(HttpExchange exchange, String board) throws Exception {
        String token = exchange.getRequestHeaders().getFirst("x-board-token");
        if (token == null) token = exchange.getRequestHeaders().getFirst("x-admin-token");
        if (token == null) throw new Refused(401, "no token");
        Matcher parts = TOKEN.matcher(token);
        if (!parts.matches()) throw new Refused(403, "wrong token");
        long expires = Long.parseLong(parts.group(1));
        if (!MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), token(board, expires).getBytes(StandardCharsets.UTF_8)))
            throw new Refused(403, "wrong token");
        if (expires <= System.currentTimeMillis()) throw new Refused(403, "expired token");
        return expires;
    }

    private JSONObject answer(String board, long tokenExpires, String method, String action, String broadcastId, byte[] body, StringBuilder note) throws Exception {
        Broadcast current = live.get(board);
        if (current != null && current.expiresAt <= System.currentTimeMillis()) {
            live.remove(board, current);
            current = null;
        }
        String route = method + " " + action.replaceFirst("^/audio/", "/");
        if (route.equals("POST ")) {
            int seconds = new JSONObject(new String(body, StandardCharsets.UTF_8)).getInt("seconds");
            if (seconds < 1 || seconds > 1800) throw new Refused(400, "seconds out of range");
            long expires = Math.min(System.currentTimeMillis() + seconds * 1000L, tokenExpires);
            Broadcast created = new Broadcast("b" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE), expires);
            live.put(board, created);
            note.append(' ').append(created.id).append(" for ").append(seconds).append(" s");
            return new JSONObject().put("command", new JSONObject().put("id", created.id).put("expires_at", expires));
        }
        if (route.equals("GET ")) {
            JSONObject reply = new JSONObject().put("stats", new JSONObject().put("frames", current == null ? 0 : current.frames)
                    .put("publications", publications.size()));
            reply.put("latest", current == null || current.latestAt == 0 ? JSONObject.NULL : new JSONObject().put("at", current.latestAt)
                    .put("bytes", current.latestBytes).put("width", current.latestWidth).put("height", current.latestHeight));
            if (current != null) reply.put("command", new JSONObject().put("id", current.id).put("expires_at", current.expiresAt));
            return reply;
        }
        if (route.equals("GET /rtc/status")) return new JSONObject().put("enabled", true);
        if (route.equals("POST /stop")) {
            String id = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("id");
            if (current != null && current.id.equals(id)) live.remove(board, current);
            note.append(' ').append(id);
            return new JSONObject().put("stopped", id);
        }
        // The rest belongs to the live broadcast named in x-broadcast-id.
        if (current == null || !current.id.equals(broadcastId)) throw new Refused(409, "no such live broadcast");
        if (route.equals("POST /frame")) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(body));
            if (image == null) throw new Refused(400, "not an image");
            synchronized (current) {
                current.frames++;
                current.latestAt = System.currentTimeMillis();
                current.latestBytes = body.length;
                current.latestWidth = image.getWidth();
                current.latestHeight = image.getHeight();
            }
            note.append(' ').append(body.length).append(" bytes jpeg ").append(image.getWidth()).append('x').append(image.getHeight());
            return new JSONObject().put("frames", current.frames);
        }
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        if (route.equals("POST /rtc/publish")) {
            if (System.currentTimeMillis() < refuseUntil) throw new Refused(503, "publishing paused");
            String id = "p" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
            String sdp = answerSdp(request.getString("sdp"), request.getString("mid"), note);
            publications.put(id, "published");
            return new JSONObject().put("id", id).put("sessionDescription", new JSONObject().put("type", "answer").put("sdp", sdp));
        }
        if (route.equals("POST /rtc/ready")) {
            String id = request.getString("id");
            if (publications.replace(id, "ready") == null) throw new Refused(404, "no such publication");
            note.append(' ').append(id);
            return new JSONObject().put("ready", id);
        }
        if (route.equals("POST /rtc/close")) {
            note.append(' ').append(request.getString("id"));
            publications.remove(request.getString("id"));
            return new JSONObject().put("closed", request.getString("id"));
        }
        throw new Refused(404, "no such action");
    }

    /** Answers each offered section with the same mid, receive-only, and the first codec that it offers. */
    private static String answerSdp(String offer, String mid, StringBuilder note) throws Refused {
        if (!offer.startsWith("v=0")) throw new Refused(400, "not an SDP offer");
        List<List<String>> sections = new ArrayList<>();
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) sections.add(new ArrayList<>());
            if (!sections.isEmpty()) sections.get(sections.size() - 1).add(line);
        }
        StringBuilder answer = new StringBuilder("v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        boolean named = false;
        for (List<String> section : sections) {
            String[] media = section.get(0).substring(2).split(" ");
            Map<String, String> attributes = new HashMap<>();
            for (String line : section) {
                if (line.startsWith("a=mid:")) attributes.put("mid", line.substring(6));
                if (line.startsWith("a=rtpmap:" + media[3] + " ")) attributes.put("rtpmap", line);
            }
            if (!attributes.containsKey("mid") || !attributes.containsKey("rtpmap")) throw new Refused(400, "section without mid or codec");
            named |= attributes.get("mid").equals(mid);
            answer.append("m=").append(media[0]).append(" 9 ").append(media[2]).append(' ').append(media[3])
                    .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(attributes.get("mid"))
                    .append("\r\na=recvonly\r\n").append(attributes.get("rtpmap")).append("\r\n");
            note.append(' ').append(media[0]).append(' ').append(attributes.get("rtpmap").split(" ")[1].split("/")[0])
                    .append(" mid=").append(attributes.get("mid"));
        }
        if (!named) throw new Refused(400, "mid " + mid + " not in the offer");
        return answer.toString();
    }

    @Override public void close() {
        server.stop(0);
        threads.shutdownNow();
    }
}
