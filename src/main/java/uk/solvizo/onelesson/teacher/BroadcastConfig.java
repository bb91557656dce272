/*
 * Parses the broadcast launch JSON and checks it. Input over 12000 characters, a bad board id, a
 * title over 200 characters, an unknown header name or a malformed token raises
 * IllegalArgumentException.
 */
package uk.solvizo.onelesson.teacher;

import org.json.JSONObject;

final class BroadcastConfig {
    final String boardId, title, header, token;
    final boolean microphone, internalAudio;
    final BroadcastProfile profile;
    final long authExpires;
    BroadcastConfig(String json, boolean mic) throws Exception {
        if (json == null || json.length() > 12000) throw new IllegalArgumentException();
        JSONObject o = new JSONObject(json);
        boardId = o.getString("boardId"); title = o.optString("title", "課堂");
        header = o.getString("authHeader"); token = o.getString("authToken");
        microphone = mic; internalAudio = o.optBoolean("internalAudio", false);
        profile = BroadcastProfile.from(o.optString("quality", "text"));
        if (!boardId.matches("[\\w-]{1,80}") || title.length() > 200 || (!header.equals("x-board-token") && !header.equals("x-admin-token")) || !token.matches("[0-9]{13}\\.[a-f0-9]{64}")) throw new IllegalArgumentException();
        // The token's 13 leading digits are read as an epoch-millisecond expiry, which must lie at
        // least 30 seconds ahead.
        authExpires = Long.parseLong(token.substring(0, token.indexOf('.')));
        if (authExpires - System.currentTimeMillis() < 30_000) throw new IllegalArgumentException();
    }
}
