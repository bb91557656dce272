/*
 * Unit tests of the rules the broadcast relies on, each called directly with small inputs. They
 * cover capture sizing, SDP mid lookup, NV21 packing, continuation limits, quality profiles,
 * reconnect backoff, PCM mixing, audio wait timing, URL origin checks and launch config parsing.
 * Boundary cases sit beside the normal ones, so a change in any rule fails the matching assertion.
 */
package uk.solvizo.onelesson.teacher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** The rules that the broadcast rests on, as calls. */
public class RulesTest {
    @Test
    public void policySizesMidsFramesAndContinuation() {
        // 2560x1600 is expected to become 1280x800, and the odd 1001x3 to come back as 1000x2; a
        // side of 1 or of 16385 is refused.
        assertArrayEquals(new int[]{1280, 800}, BroadcastPolicy.size(2560, 1600));
        assertArrayEquals(new int[]{1000, 2}, BroadcastPolicy.size(1001, 3));
        assertThrows(IllegalArgumentException.class, () -> BroadcastPolicy.size(1, 100));
        assertThrows(IllegalArgumentException.class, () -> BroadcastPolicy.size(100, 16385));

        // This input holds a session-level mid, a mid with a space and two mids under video. The
        // lookup must use the section of the named m= line and skip the invalid value, so audio
        // gives a1 and video gives v-1.
        String sdp = "v=0\r\na=mid:session\r\nm=audio 9 X 0\r\na=mid:a1\r\nm=video 9 X 96\r\na=mid:bad mid\r\na=mid:v-1\r\n";
        assertEquals("v-1", BroadcastPolicy.mid(sdp, "video"));
        assertEquals("a1", BroadcastPolicy.mid(sdp, "audio"));
        // Expected refusals: SDP with no video section, the unknown kind 'data', and the last
        // input.
        assertThrows(IllegalArgumentException.class, () -> BroadcastPolicy.mid("v=0\nm=audio 9 X 0\na=mid:a1\n", "video"));
        assertThrows(IllegalArgumentException.class, () -> BroadcastPolicy.mid(sdp, "data"));
        assertThrows(IllegalArgumentException.class, () -> BroadcastPolicy.mid("m=video 9 X 96\na=mid:0", "video"));

        // Padded Y rows, a Y plane that starts past position 0, and a last row of only width bytes.
        ByteBuffer y = (ByteBuffer) ByteBuffer.wrap(new byte[]{9, 1, 2, 9, 3, 4}).position(1);
        // Trace: Y starts at position 1 with stride 3, so row 0 gives 1,2 and row 1 starts at 4,
        // giving 3,4. Chroma follows as V then U, giving 6,5.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 6, 5},
                BroadcastPolicy.nv21(2, 2, y, 3, ByteBuffer.wrap(new byte[]{5}), 1, ByteBuffer.wrap(new byte[]{6}), 1));
        // Expected refusals: a 4-byte Y plane, which is too short for two rows at stride 3 (that
        // needs 3+2=5), an odd width of 3, and a stride of 1, which is smaller than the width of
        // 2.
        assertThrows(IllegalArgumentException.class, () -> BroadcastPolicy.nv21(2, 2, ByteBuffer.allocate(4), 3, ByteBuffer.allocate(1), 1, ByteBuffer.allocate(1), 1));
        assertThrows(IllegalArgumentException.class, () -> BroadcastPolicy.nv21(3, 2, ByteBuffer.allocate(9), 3, ByteBuffer.allocate(2), 2, ByteBuffer.allocate(2), 2));
        assertThrows(IllegalArgumentException.class, () -> BroadcastPolicy.nv21(2, 2, ByteBuffer.allocate(4), 1, ByteBuffer.allocate(1), 1, ByteBuffer.allocate(1), 1));

        // Only the first case is expected to continue. The first argument moving from 19 999 to 20
        // 000, a false last argument, or a third argument of 1 against a first of 0 each refuse.
        assertTrue(BroadcastPolicy.canContinue(19_999, 30_000, 0, true));
        assertFalse(BroadcastPolicy.canContinue(1000, 30_000, 0, false));
        assertFalse(BroadcastPolicy.canContinue(30_000, 30_000, 29_000, true));
        assertFalse(BroadcastPolicy.canContinue(20_000, 30_000, 0, true));
        assertFalse(BroadcastPolicy.canContinue(0, 30_000, 1, true));
    }

    @Test
    public void profilesAndTheirSizes() {
        BroadcastProfile text = BroadcastProfile.from("text"), economy = BroadcastProfile.from("economy");
        assertEquals("教材文字", text.label);
        assertEquals(30, BroadcastProfile.from("motion").fps);
        assertEquals(2000, economy.backupInterval);
        // Profile ids are matched exactly, so 'TEXT' and null are refused.
        assertThrows(IllegalArgumentException.class, () -> BroadcastProfile.from("TEXT"));
        assertThrows(IllegalArgumentException.class, () -> BroadcastProfile.from(null));
        // text keeps the aspect within 1920 by 1080: 2400x1080 scales by 0.8 to 1920x864, and
        // 1920x1440 by 0.75 to 1440x1080. economy maps 864x1920 by two thirds to 576x1280, and a
        // width of 801 drops to an even 800.
        assertArrayEquals(new int[]{1920, 864}, text.size(2400, 1080));
        assertArrayEquals(new int[]{1440, 1080}, text.size(1920, 1440));
        assertArrayEquals(new int[]{576, 1280}, economy.size(864, 1920));
        assertArrayEquals(new int[]{800, 600}, text.size(801, 600));
        assertThrows(IllegalArgumentException.class, () -> text.size(0, 600));
    }

    @Test
    public void recoveryBacksOffAndKnowsTerminalStatuses() {
        BroadcastRecovery recovery = new BroadcastRecovery();
        assertTrue(recovery.due(0));
        long[] delays = new long[6];
        // Each failure doubles the wait from 1 s up to a 10 s ceiling. After the sixth failure at
        // time 0, the next try is due at 10 000, so 9 999 is early and 4 000 ms remain at 6 000.
        for (int i = 0; i < delays.length; i++) delays[i] = recovery.failed(0);
        assertArrayEquals(new long[]{1000, 2000, 4000, 8000, 10000, 10000}, delays);
        assertFalse(recovery.due(9999));
        assertEquals(4000, recovery.remaining(6000));
        // connected() clears the pending wait and restarts the doubling at 1000.
        recovery.connected();
        assertEquals(0, recovery.remaining(0));
        assertEquals(1000, recovery.failed(0));
        // 400, 401, 403, 404, 409 and 410 end the broadcast; success, redirects, 429 and 5xx do
        // not.
        for (int status : new int[]{400, 401, 403, 404, 409, 410}) assertTrue(BroadcastRecovery.terminal(status));
        for (int status : new int[]{200, 302, 429, 500, 503}) assertFalse(BroadcastRecovery.terminal(status));
    }

    @Test
    public void mixerSaturatesOrHalvesAndTimingWaitsForTheClock() {
        ByteBuffer output = ByteBuffer.wrap(new byte[]{1, 1, 1, 1, 1, 1, 1, 1});
        short[] left = {30000, -32768, 5}, right = {10000, -1};
        // 30000+10000 saturates to 32767. -32768 passes as it is, because the right side has only
        // one sample, and 5 stays 5. The fourth short is zeroed, the output is written
        // little-endian and its position is left at 0. The returned 32768 here and the 0 below
        // both equal the largest magnitude in the first source.
        assertEquals(32768, PcmMixer.mix(output, 3, left, 3, right, 1, false));
        output.order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0, output.position());
        assertEquals(32767, output.getShort(0));
        assertEquals(-32768, output.getShort(2));
        assertEquals(5, output.getShort(4));
        assertEquals(0, output.getShort(6));
        // With halving on, 30000 and 10000 give their mean of 20000 instead of saturating.
        PcmMixer.mix(output, 1, left, 1, right, 1, true);
        assertEquals(20000, output.getShort(0));
        assertEquals(0, PcmMixer.mix(output, 1, new short[1], 1, right, 1, false));
        // Five frames are more than the 8-byte output holds, and four left samples are more than
        // the three-element array has.
        assertThrows(IllegalArgumentException.class, () -> PcmMixer.mix(output, 5, left, 3, right, 1, false));
        assertThrows(IllegalArgumentException.class, () -> PcmMixer.mix(output, 1, left, 4, right, 1, false));

        // 960 frames at 48 kHz last 20 ms. Having 5 ms elapsed leaves 15 ms, a negative elapsed
        // time counts as none, 30 ms elapsed leaves nothing, and all 960 frames already in hand
        // need no wait.
        assertEquals(20_000_000, AudioCaptureTiming.fallbackWaitNanos(960, 48000, 0, 0));
        assertEquals(15_000_000, AudioCaptureTiming.fallbackWaitNanos(960, 48000, 100, 5_000_000));
        assertEquals(20_000_000, AudioCaptureTiming.fallbackWaitNanos(960, 48000, 0, -5));
        assertEquals(0, AudioCaptureTiming.fallbackWaitNanos(960, 48000, 0, 30_000_000));
        assertEquals(0, AudioCaptureTiming.fallbackWaitNanos(960, 48000, 960, 0));
        assertThrows(IllegalArgumentException.class, () -> AudioCaptureTiming.fallbackWaitNanos(0, 48000, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> AudioCaptureTiming.fallbackWaitNanos(960, 48000, -1, 0));
    }

    @Test
    public void originsAndLaunchConfigs() throws Exception {
        // Trusted means https on classroom.example at the default port, with the host's case
        // ignored. Another port, plain http, user info, a longer host, the name only in the query,
        // or an unparsable URL all fail.
        assertTrue(OriginPolicy.trusted("https://classroom.example/board/1"));
        assertTrue(OriginPolicy.trusted("https://CLASSROOM.example:443/"));
        for (String url : new String[]{"https://classroom.example:8443/", "http://classroom.example/", "https://u@classroom.example/",
                "https://classroom.example.evil.org/", "https://evil.org/?classroom.example", "%%"})
            assertFalse(url, OriginPolicy.trusted(url));
        // externalHttps accepts only an https URL with a host and no user info.
        assertTrue(OriginPolicy.externalHttps("https://example.org/help"));
        for (String url : new String[]{"http://example.org/", "https://u@example.org/", "javascript:alert(1)", "https:///path"})
            assertFalse(url, OriginPolicy.externalHttps(url));
        // A LAN server given as https is expected to be refused.
        assertThrows(IllegalArgumentException.class, () -> OriginPolicy.setLanServer("https://192.0.2.1/"));

        String token = (System.currentTimeMillis() + 60_000) + "." + "ab".repeat(32);
        // With a 60 s token, the title and the profile take defaults, and the microphone flag
        // follows the second argument rather than the JSON's true. authExpires is the token's
        // 13-digit prefix.
        BroadcastConfig config = new BroadcastConfig(config("board-1", "x-board-token", token, ",\"microphone\":true"), false);
        assertEquals("課堂", config.title);
        assertEquals("text", config.profile.id);
        assertFalse(config.microphone);
        assertEquals(Long.parseLong(token.substring(0, 13)), config.authExpires);
        String soon = (System.currentTimeMillis() + 20_000) + "." + "ab".repeat(32);
        // Expected refusals: null, broken JSON, a board id with a space, an unknown header, an
        // upper-cased token, a token 20 s from expiry, and an unknown quality.
        for (String refused : new String[]{null, "{", config("a b", "x-board-token", token, ""), config("b", "x-other", token, ""),
                config("b", "x-admin-token", token.toUpperCase(), ""), config("b", "x-admin-token", soon, ""),
                config("b", "x-board-token", token, ",\"quality\":\"hd\"")})
            assertThrows(String.valueOf(refused), Exception.class, () -> new BroadcastConfig(refused, true));
    }

    private static String config(String board, String header, String token, String more) {
        return "{\"boardId\":\"" + board + "\",\"authHeader\":\"" + header + "\",\"authToken\":\"" + token + "\"" + more + "}";
    }
}
