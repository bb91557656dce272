// Stand-in for the phone around the app under Robolectric: the host's part that Android plays. It starts the board
// stand-in and points the app at it, opens MainActivity, answers the audio permission and the screen-share consent
// as the system does, delivers the services that the app starts, keeps the main looper going, destroys the service
// once it has stopped itself, and plays the sound that the phone would capture.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import uk.solvizo.onelesson.teacher.MainActivity;
import uk.solvizo.onelesson.teacher.OriginPolicy;
import uk.solvizo.onelesson.teacher.ScreenBroadcastService;

public final class Phone implements AutoCloseable {
    public final BoardServer board;
    public final MainActivity activity;
    public final ConsentToken consent = new ConsentToken();
    public ServiceController<ScreenBroadcastService> service;
    public boolean destroyed;
    /** When set, the system refuses the service's foreground start, as Android 12 does from the background. */
    public boolean refuseForeground;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Consumer<String> out;
    private ShadowActivity.PermissionsRequest answered;
    private String shown;
    private int logged, starts;
    private long clock = System.nanoTime();

    /** out hears each new notification status and each line of the board's log; null for none. */
    public Phone(Consumer<String> out) throws Exception {
        this.out = out == null ? line -> { } : out;
        board = new BoardServer(Integer.getInteger("boardPort", 0));
        OriginPolicy.serverOrigin = board.origin();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A call that the classroom page makes on the app's TeacherApp object. */
    public Object page(String name, Object... args) throws Exception {
        Object bridge = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getJavascriptInterface("TeacherApp");
        for (Method method : bridge.getClass().getMethods()) if (method.getName().equals(name)) return method.invoke(bridge, args);
        throw new NoSuchMethodException(name);
    }

    /** The system's dialogs: the audio permission if asked, granted or denied, then the screen-share consent. */
    public void answer(boolean grantAudio) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != answered) {
            answered = request;
            if (grantAudio) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{grantAudio ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        if (asked != null) shadow.receiveResult(asked.intent, Activity.RESULT_OK, consent.result());
    }

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(72);
    }

    /** The ongoing notification's text, or null once it is gone. */
    public String status() {
        Notification notification = notification();
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The user's tap on the notification's "停止廣播". */
    public void tapStop() throws Exception {
        notification().actions[0].actionIntent.send();
    }

    /** The phone's sound: a tone on the shared playback, or silence, and another tone on the microphone. */
    public static void sound(boolean playing) {
        AtomicLong playback = new AtomicLong(), microphone = new AtomicLong();
        ShadowAudioRecord.setSourceProvider(record -> record.getAudioSource() == MediaRecorder.AudioSource.MIC
                ? tone(440, microphone) : tone(playing ? 660 : 0, playback));
    }

    private static ShadowAudioRecord.AudioRecordSource tone(int hertz, AtomicLong sample) {
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * hertz * sample.getAndIncrement() / 48000.0));
                return size;
            }
        };
    }

    /** Runs the phone for the given real time, or until the condition holds; says whether it held. */
    public boolean until(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            long now = System.nanoTime();
            // The main looper's clock follows real time, as the app's watchdog and sound status expect.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
            clock = now;
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                if (service == null || destroyed) {
                    service = Robolectric.buildService(ScreenBroadcastService.class, started).create();
                    if (refuseForeground) shadowOf(service.get()).setThrowInStartForeground(
                            new ForegroundServiceStartNotAllowedException("foreground start not allowed"));
                    destroyed = false;
                }
                service.withIntent(started).startCommand(0, ++starts);
            }
            if (service != null && !destroyed && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                destroyed = true;
                out.accept("service destroyed");
            }
            String status = status();
            if (!Objects.equals(status, shown)) out.accept("status: " + (status == null ? "(notification gone)" : status));
            shown = status;
            while (logged < board.log.size()) out.accept("board: " + board.log.get(logged++));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
    }

    @Override public void close() throws Exception {
        if (service != null && !destroyed) service.destroy();
        until(() -> false, 300);
        board.close();
    }
}
