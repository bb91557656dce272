/*
 * Runs the whole app under Robolectric on a 1080 by 2400 dp screen. Phone drives the page's bridge
 * calls, answers system prompts and logs the board's requests, while seen collects what the app
 * reports. Each test starts a broadcast, then checks the status text, the board log, the toast
 * shown on stopping and the service's active flag. reopen closes the current Phone and builds a
 * new one for a fresh run, and Phone.sound sets, before each test, whether internal audio is
 * heard.
 */
package uk.solvizo.onelesson.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Phone;

/** The app as a user runs it: the page, MainActivity and the service, against the board stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h2400dp")
public class TeacherAppTest {
    /**
     * The token lifetime passed to the board's config. One hour lets a start be accepted, unlike
     * the 20 s lifetime used in badLaunchesAreRefused.
     */
    private static final long HOUR = 3_600_000;
    /**
     * Fed through Phone's callback; assertion messages print it, so failures show what the app
     * reported.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private Phone phone;

    @Before
    public void open() throws Exception {
        Phone.sound(true);
        phone = new Phone(seen::add);
    }

    @After
    public void close() throws Exception {
        phone.close();
    }

    private String config(String quality, boolean internalAudio, long lifetime) throws Exception {
        return phone.board.config("board-7", quality, internalAudio, lifetime);
    }

    /** The page's start, with whatever the system is asked granted; true once the screen is connected. */
    private boolean start(String config, boolean microphone) throws Exception {
        // phone.answer(true) grants the next system prompt, whether permission or consent; the
        // connected status text is then polled for up to 10 s.
        phone.page("startBroadcast", config, microphone);
        phone.answer(true);
        return phone.until(() -> String.valueOf(phone.status()).contains("畫面已連線"), 10_000);
    }

    private boolean logged(String part) {
        return phone.board.log.stream().anyMatch(line -> line.contains(part));
    }

    private long logCount(String part) {
        return phone.board.log.stream().filter(line -> line.contains(part)).count();
    }

    private void assertStopped(String toast) throws Exception {
        // A stop counts as complete once the service is destroyed, the latest toast matches, no
        // status remains and active is false. A null toast means no toast was shown.
        assertTrue(seen.toString(), phone.until(() -> phone.destroyed, 10_000));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertNull(phone.status());
        assertFalse(ScreenBroadcastService.active);
    }

    private void reopen() throws Exception {
        phone.close();
        phone = new Phone(seen::add);
    }

    @Test
    public void appOpensHomeAndKeepsOnlyTrustedLinks() {
        // The WebView is the only child of the content view, because MainActivity sets it as the
        // content.
        WebView web = (WebView) ((ViewGroup) phone.activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(OriginPolicy.HOME, shadowOf(web).getLastLoadedUrl());
        assertEquals("uk.solvizo.onelesson.teacher", phone.activity.getPackageName());
        // follow returns the client's override result: false lets the WebView load the trusted
        // page, and true blocks it. An external https link is blocked but opened through a VIEW
        // intent, while http or javascript URLs start nothing.
        assertFalse(follow(web, "https://classroom.example/board/1"));
        assertNull(shadowOf(phone.activity).getNextStartedActivity());
        assertTrue(follow(web, "https://example.org/help"));
        Intent browser = shadowOf(phone.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/help", browser.getDataString());
        for (String refused : new String[]{"http://classroom.example/", "javascript:alert(1)"}) {
            assertTrue(follow(web, refused));
            assertNull(shadowOf(phone.activity).getNextStartedActivity());
        }
    }

    private static boolean follow(WebView web, String url) {
        // Builds a minimal request so that shouldOverrideUrlLoading can be called directly;
        // MainActivity reads only getUrl.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void pageStartsReadsAndStopsTheBroadcast() throws Exception {
        // With the microphone asked for, RECORD_AUDIO is requested first. Granting it leads to
        // consent and then to the service launch, with config, microphone flag and projection
        // intent as extras.
        phone.page("startBroadcast", config("text", false, HOUR), true);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions[0]);
        phone.answer(true);
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertTrue(launch.getBooleanExtra("microphone", false));
        assertTrue(launch.getStringExtra("config").contains("board-7"));
        assertTrue(launch.getParcelableExtra("projection") instanceof Intent);
        assertTrue(phone.until(() -> String.valueOf(phone.status()).contains("畫面已連線"), 10_000));
        // broadcastStatus returns JSON text that mirrors the service's fields, so its status must
        // equal phone.status().
        JSONObject status = new JSONObject((String) phone.page("broadcastStatus"));
        assertTrue(status.getBoolean("active"));
        assertEquals("board-7", status.getString("boardId"));
        assertEquals(phone.status(), status.getString("status"));
        phone.page("stopBroadcast");
        assertStopped(null);
        assertTrue(logged("POST /stop 200"));
        assertFalse(new JSONObject((String) phone.page("broadcastStatus")).getBoolean("active"));
    }

    @Test
    public void broadcastPublishesTheScreenToTheBoard() throws Exception {
        assertTrue(seen.toString(), start(config("text", false, HOUR), false));
        assertEquals("教材文字 · 畫面已連線 · 未傳送聲音", phone.status());
        // The log lines expected, in any order: create, an 1800 s grant, a check, the RTC status,
        // a VP8 video publish with mid 0, and ready.
        for (String step : new String[]{"POST / 200", "for 1800 s", "GET / 200", "GET /rtc/status 200", "POST /rtc/publish 200 video VP8 mid=0", "POST /rtc/ready 200"})
            assertTrue(step + " in " + phone.board.log, logged(step));
    }

    @Test
    public void internalAudioIsMixedAndReported() throws Exception {
        assertTrue(seen.toString(), start(config("text", true, HOUR), true));
        assertTrue(seen.toString(), phone.until(() -> "教材文字 · 畫面已連線 · 已偵測內部聲音 · 麥克風已選擇開啟".equals(phone.status()), 5000));
        assertTrue(logged("POST /audio/rtc/publish 200 audio opus"));
        // Turning sound off changes the status to report no internal sound, while the microphone
        // stays on.
        Phone.sound(false);
        assertTrue(seen.toString(), phone.until(() -> String.valueOf(phone.status()).endsWith("未偵測內部聲音（未播放或來源不允許） · 麥克風已選擇開啟"), 8000));
    }

    @Test
    public void microphoneAloneSendsPcmu() throws Exception {
        // The microphone alone is expected to publish PCMU instead of opus.
        assertTrue(seen.toString(), start(config("text", false, HOUR), true));
        assertTrue(seen.toString(), phone.until(() -> "教材文字 · 畫面已連線 · 麥克風已連線".equals(phone.status()), 5000));
        assertTrue(logged("POST /audio/rtc/publish 200 audio PCMU"));
    }

    @Test
    public void backupFramesReachTheBoardAtTheEconomySize() throws Exception {
        assertTrue(seen.toString(), start(config("text", false, HOUR), false));
        // Counting from before the wait keeps frames sent during start out of the total; the
        // frames seen during the 3.5 s wait must number 2 to 5.
        long before = logCount("jpeg 576x1280");
        phone.until(() -> false, 3500);
        long frames = logCount("jpeg 576x1280") - before;
        assertTrue(phone.board.log.toString(), frames >= 2 && frames <= 5);
    }

    @Test
    public void refusedPublishesAreRetriedAfterBackoff() throws Exception {
        // The board refuses publishes for 1500 ms, so the first publish gets 503 and the app
        // reports a 1 s reconnect, the first backoff step, before it connects.
        phone.board.refusePublishes(1500);
        assertTrue(seen.toString(), start(config("text", false, HOUR), false));
        assertTrue(seen.toString(), seen.contains("status: 教材文字 · 畫面中斷，1秒後重連"));
        assertTrue(logged("POST /rtc/publish 503"));
    }

    @Test
    public void notificationStopTellsTheBoard() throws Exception {
        assertTrue(seen.toString(), start(config("text", false, HOUR), false));
        // tapStop stops the broadcast from the notification, and the board's log must then show
        // the stop.
        phone.tapStop();
        assertStopped(null);
        assertTrue(logged("POST /stop 200 b"));
    }

    @Test
    public void boardOrSystemEndingTheBroadcastStopsIt() throws Exception {
        assertTrue(seen.toString(), start(config("text", false, HOUR), false));
        // The board ending the broadcast and the system ending the capture each bring their own
        // toast; reopen gives the second case a fresh app.
        phone.board.end("board-7");
        assertStopped("看板授權或本次廣播已結束。");
        reopen();
        assertTrue(seen.toString(), start(config("text", false, HOUR), false));
        phone.consent.stop();
        assertStopped("系統已停止分享手機螢幕。");
    }

    @Test
    public void watchdogStopsALockedOrDarkPhone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(seen.toString(), start(config("text", false, HOUR), false));
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        assertStopped("手機已鎖定、授權到期或網路失去回應，已停止廣播。");
        // The lock is cleared before reopening, so the second case tests only the non-interactive
        // screen.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(false);
        reopen();
        assertTrue(seen.toString(), start(config("text", false, HOUR), false));
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        assertStopped("手機已鎖定、授權到期或網路失去回應，已停止廣播。");
    }

    @Test
    public void turningTheScreenResizesTheCapture() throws Exception {
        assertTrue(seen.toString(), start(config("text", false, HOUR), false));
        assertTrue(phone.until(() -> logged("jpeg 576x1280"), 3000));
        // The qualifiers are swapped to landscape and onConfigurationChanged is called by hand on
        // the running service, so 576x1280 frames must turn into 1280x576.
        RuntimeEnvironment.setQualifiers("w2400dp-h1080dp");
        phone.service.get().onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertTrue(phone.board.log.toString(), phone.until(() -> logged("jpeg 1280x576"), 3000));
    }

    @Test
    public void badLaunchesAreRefused() throws Exception {
        // Each bad launch must end with a toast and no request to the board. The cases are an
        // expiry cut to 12, a 20 s lifetime, internal audio with the prompts refused, an unknown
        // quality, a refused foreground start, and internal audio on SDK 28.
        String refused = "未能啟動手機廣播，請重新登入並允許本次螢幕分享。";
        phone.page("startBroadcast", config("text", false, HOUR).replaceFirst("\"authToken\":\"[0-9]+", "\"authToken\":\"12"), false);
        phone.answer(true);
        assertStopped(refused);
        reopen();
        phone.page("startBroadcast", config("text", false, 20_000), false);
        phone.answer(true);
        assertStopped(refused);
        reopen();
        phone.page("startBroadcast", config("text", true, HOUR), false);
        phone.answer(false);
        assertStopped(refused);
        reopen();
        phone.page("startBroadcast", config("hd", false, HOUR), false);
        phone.answer(true);
        assertStopped("未知畫質模式");
        reopen();
        phone.refuseForeground = true;
        phone.page("startBroadcast", config("text", false, HOUR), false);
        phone.answer(true);
        assertStopped(refused);
        reopen();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            phone.page("startBroadcast", config("text", true, HOUR), false);
            phone.answer(true);
            assertStopped("內部聲音需要Android 10以上");
        } finally {
            // Restored in finally, so later tests do not run as Android 9.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // Six toasts for the six refusals, and an empty board log, show that none of them reached
        // the board.
        assertEquals(6, ShadowToast.shownToastCount());
        assertTrue(phone.board.log.toString(), phone.board.log.isEmpty());
    }
}
