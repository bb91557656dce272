/*
 * Runs a foreground service that streams the device screen, and optionally microphone or playback
 * audio, to a server over WebRTC through BroadcastApi. onStartCommand checks the intent and
 * permissions, posts the notification and hands the projection intent to a single worker thread.
 * On that thread, runBroadcast builds the WebRTC factory, capturer and tracks, then loops every
 * 250 ms reconnecting the uploads and refreshing the status. Alongside it, a scheduled authorizer
 * checks authorization every 3 seconds, a main-thread watchdog decides each second whether to
 * continue, and a frame executor uploads throttled JPEG snapshots. The shared stopping flag ends
 * all of these; the worker's finally block then runs cleanup and stopSelf.
 */
package uk.solvizo.onelesson.teacher;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.AudioFormat;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

public final class ScreenBroadcastService extends Service {
    /**
     * Intent action used by the notification's stop button; onStartCommand treats it as a stop
     * request instead of a start.
     */
    public static final String STOP = "uk.solvizo.onelesson.teacher.STOP_BROADCAST";
    /**
     * These static fields are set when a broadcast launches and reset in onDestroy. They are
     * volatile because the worker thread writes status through updateStatus while other threads
     * read it.
     */
    public static volatile boolean active;
    public static volatile String status = "", boardId = "";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService authorizer = Executors.newSingleThreadScheduledExecutor();
    /**
     * Written by the authorizer thread and read by the worker loop, only to choose which status
     * text to show.
     */
    private volatile boolean authHealthy = true;
    /**
     * worker runs runBroadcast exactly once; frames encodes and uploads backup snapshots, one at a
     * time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(), frames = Executors.newSingleThreadExecutor();
    /**
     * stopping only ever goes from false to true, and every loop and callback checks it. frameBusy
     * keeps at most one snapshot in flight. announced lets only the first toast show.
     */
    private final AtomicBoolean stopping = new AtomicBoolean(), frameBusy = new AtomicBoolean(), announced = new AtomicBoolean();
    private BroadcastApi api;
    private BroadcastConfig config;
    private PeerConnectionFactory factory;
    private EglBase egl;
    private SurfaceTextureHelper textures;
    private ScreenCapturerAndroid capturer;
    private VideoSource videoSource;
    private JavaAudioDeviceModule audioDevice;
    private AudioSource audioSource;
    private VideoTrack videoTrack;
    private AudioTrack audioTrack;
    private RtcUpload videoUpload, audioUpload;
    private PlaybackAudioCapture playbackAudio;
    private VideoSink backupSink;
    /**
     * Last size handed to the capturer; resize compares against it to skip changes that produce
     * the same output size.
     */
    private volatile int captureWidth, captureHeight;
    /**
     * True only between startCapture and cleanup's stopCapture, so resize never reformats a
     * capturer that is not running.
     */
    private volatile boolean capturing;
    /**
     * Time of the last accepted snapshot, used with profile.backupInterval to throttle
     * backupFrame.
     */
    private long lastFrame;
    /**
     * Touched only on the main thread; tells requestStop whether runBroadcast was queued and will
     * therefore stop the service itself.
     */
    private boolean launched;

    @Override
    public int onStartCommand(Intent intent, int flags, int start) {
        // A null intent arrives when the system restarts the service; there is no projection to
        // reuse, so it stops at once.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        if (STOP.equals(intent.getAction())) {
            // A stop that arrives before launch has nothing to tear down, so stopSelf is enough.
            if (launched) requestStop(); else stopSelf();
            return START_NOT_STICKY;
        }
        // A second start while a broadcast runs is ignored, along with its projection intent.
        if (launched) return START_NOT_STICKY;
        try {
            config = new BroadcastConfig(intent.getStringExtra("config"), intent.getBooleanExtra("microphone", false));
            Intent projection = intent.getParcelableExtra("projection");
            // An IllegalArgumentException with no message falls through to the generic error text
            // in the catch below.
            if (projection == null) throw new IllegalArgumentException();
            // Both microphone and internal audio record through the audio stack, so either one
            // requires RECORD_AUDIO.
            if ((config.microphone || config.internalAudio)
                    && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException();
            }
            if (config.internalAudio && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                throw new IllegalArgumentException("內部聲音需要Android 10以上");
            // The static state is published before startForeground, so status already holds the
            // connecting text that notification() reads.
            active = true;
            boardId = config.boardId;
            status = config.profile.label + " · 正在連線…";
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("screen-broadcast", "手機螢幕廣播", NotificationManager.IMPORTANCE_LOW));
            // From Android 10 the foreground type must name media projection. The microphone type
            // is added only from Android 11 and only when the microphone is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
                if (config.microphone && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                startForeground(72, notification(), type);
            } else {
                startForeground(72, notification());
            }
            api = new BroadcastApi(config);
            // The watchdog starts at once on the main handler and reposts itself every second
            // until stopping is set.
            main.post(watchdog);
            // Set only now: requestStop counts on a launched service having runBroadcast queued to stop it.
            launched = true;
            worker.execute(() -> runBroadcast(projection));
        } catch (Exception e) {
            // A refusal that names its reason, such as the Android version above, shows that reason.
            finishBroadcast(e instanceof IllegalArgumentException && e.getMessage() != null ? e.getMessage()
                    : "未能啟動手機廣播，請重新登入並允許本次螢幕分享。");
        }
        return START_NOT_STICKY;
    }

    /**
     * Builds the notification from the current status and config.title. Both startForeground and
     * every later update use notification id 72 with this builder.
     */
    private Notification notification() {
        PendingIntent stop = PendingIntent.getService(this, 73,
                new Intent(this, ScreenBroadcastService.class).setAction(STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(this, 74,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "screen-broadcast")
                .setSmallIcon(android.R.drawable.ic_menu_slideshow)
                .setContentTitle("一堂課 · " + config.title).setContentText(status)
                .setContentIntent(open).setOngoing(true).setCategory(Notification.CATEGORY_SERVICE).setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, "停止廣播", stop).build()).build();
    }
    /**
     * Identical text is skipped so the notification is not reposted. The repost is posted to the
     * main thread and dropped once stopping is set, so it cannot overwrite the stopping text that
     * requestStop shows.
     */
    private void updateStatus(String text) {
        if (text.equals(status)) return;
        status = text;
        main.post(() -> {
            if (!stopping.get()) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(72, notification());
        });
    }
    private void runBroadcast(Intent projection) {
        try {
            // A failure here, or anywhere below, reaches the generic catch, which shows the
            // interrupted-broadcast toast unless a stop was already requested.
            api.create();
            if (stopping.get()) return;
            // The check runs at once and then with a 3 s gap after each check ends. Only a status
            // that BroadcastRecovery.terminal accepts ends the broadcast; any other failure just
            // marks auth unhealthy until a later check succeeds.
            authorizer.scheduleWithFixedDelay(() -> {
                if (stopping.get()) return;
                try {
                    api.check();
                    authHealthy = true;
                } catch (BroadcastApi.Failure failed) {
                    authHealthy = false;
                    if (BroadcastRecovery.terminal(failed.status))
                        main.post(() -> finishBroadcast("看板授權或本次廣播已結束。"));
                } catch (Exception ignored) {
                    authHealthy = false;
                }
            }, 0L, 3L, TimeUnit.SECONDS);
            // The server's rtc status reply must report enabled, otherwise no WebRTC setup is
            // attempted.
            if (!api.rtc(false, "status", null).optBoolean("enabled")) throw new Exception("串流服務尚未啟用");
            if (stopping.get()) return;
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this)
                    .setEnableInternalTracer(false)
                    .setInjectableLogger((message, level, tag) -> { }, Logging.Severity.LS_NONE).createInitializationOptions());
            egl = EglBase.create();
            PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder()
                    .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, false))
                    .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()));
            // For internal audio the module's own recording is disabled and
            // playbackAudio::onBuffer is registered as its buffer callback. The module is fixed to
            // mono 16-bit PCM at PlaybackAudioCapture.RATE, with hardware echo cancelling and
            // noise suppression off.
            if (config.internalAudio) {
                playbackAudio = new PlaybackAudioCapture(config.microphone);
                audioDevice = JavaAudioDeviceModule.builder(this)
                        .setSampleRate(PlaybackAudioCapture.RATE).setUseStereoInput(false).setAudioFormat(AudioFormat.ENCODING_PCM_16BIT)
                        .setUseHardwareAcousticEchoCanceler(false).setUseHardwareNoiseSuppressor(false)
                        .setEnableVolumeLogger(false).setAudioBufferCallback(playbackAudio::onBuffer).createAudioDeviceModule();
                audioDevice.setAudioRecordEnabled(false);
                builder.setAudioDeviceModule(audioDevice);
            } else if (config.microphone) {
                audioDevice = JavaAudioDeviceModule.builder(this)
                        .setUseHardwareAcousticEchoCanceler(true).setUseHardwareNoiseSuppressor(true)
                        .setEnableVolumeLogger(false).createAudioDeviceModule();
                builder.setAudioDeviceModule(audioDevice);
            }
            factory = builder.createPeerConnectionFactory();
            // Stop checks follow each slow setup step, so a stop requested mid-setup goes straight
            // to the finally block.
            if (stopping.get() || Thread.currentThread().isInterrupted()) return;
            videoSource = factory.createVideoSource(true);
            textures = SurfaceTextureHelper.create("LessonScreenCapture", egl.getEglBaseContext());
            // The projection callbacks post finishing to the main thread. onCapturedContentResize
            // calls resize directly on the callback's thread.
            capturer = new ScreenCapturerAndroid(projection, new MediaProjection.Callback() {
                @Override public void onStop() { main.post(() -> finishBroadcast("系統已停止分享手機螢幕。")); }
                @Override public void onCapturedContentResize(int width, int height) { resize(width, height); }
            });
            // The capturer's frames go through the texture helper into videoSource's observer,
            // which feeds videoTrack below.
            capturer.initialize(textures, getApplicationContext(), videoSource.getCapturerObserver());
            int[] size = displaySize();
            captureWidth = size[0];
            captureHeight = size[1];
            // The source adapts to the same size and fps the capturer starts with, so frames are
            // not rescaled a second time.
            videoSource.adaptOutputFormat(size[0], size[1], config.profile.fps);
            if (stopping.get() || Thread.currentThread().isInterrupted()) return;
            capturer.startCapture(size[0], size[1], config.profile.fps);
            // Set only after startCapture succeeds; resize and cleanup's stopCapture both depend
            // on it.
            capturing = true;
            videoTrack = factory.createVideoTrack("phone-screen", videoSource);
            // The sink reference is kept so cleanup can remove this exact sink before the snapshot
            // executor is drained.
            videoTrack.addSink(backupSink = this::backupFrame);
            if (config.microphone || config.internalAudio) {
                if (playbackAudio != null) playbackAudio.start(capturer.getMediaProjection());
                MediaConstraints constraints = new MediaConstraints();
                // Internal audio turns off echo cancellation, noise suppression, auto gain and the
                // high-pass filter. The microphone keeps echo cancellation and noise suppression
                // on.
                String raw = config.internalAudio ? "false" : "true";
                constraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation", raw));
                constraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", raw));
                if (config.internalAudio) {
                    constraints.optional.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
                    constraints.optional.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
                }
                audioSource = factory.createAudioSource(constraints);
                audioTrack = factory.createAudioTrack("teacher-broadcast-audio", audioSource);
            }
            videoUpload = new RtcUpload(factory, api, videoTrack, false);
            if (audioTrack != null) audioUpload = new RtcUpload(factory, api, audioTrack, true);
            // Each link has its own BroadcastRecovery, so a failing audio link backs off without
            // delaying video reconnects, and the reverse.
            BroadcastRecovery videoRecovery = new BroadcastRecovery(), audioRecovery = new BroadcastRecovery();
            while (!stopping.get()) {
                // The loop passes true as the last argument; the lock and screen state is checked
                // only by the watchdog.
                if (!BroadcastPolicy.canContinue(System.currentTimeMillis(), api.expires, api.lastAuth, true))
                    throw new Exception("本次廣播授權已到期");
                reconnect(videoUpload, videoRecovery);
                if (stopping.get()) break;
                if (audioUpload != null) reconnect(audioUpload, audioRecovery);
                if (stopping.get()) break;
                // When video is not connected, backupFrame keeps uploading snapshots, which is why
                // the fallback wording appears here.
                String videoState = videoUpload.state == PeerConnection.PeerConnectionState.CONNECTED
                        ? "畫面已連線" : "畫面重連中 · 圖片備援";
                String audioState = audioUpload == null ? "未傳送聲音" : audioUpload.state == PeerConnection.PeerConnectionState.CONNECTED
                        ? (playbackAudio != null ? playbackAudio.status() : "麥克風已連線") : "聲音重連中";
                // While a link backs off, its "N秒後重連" status stays until the next attempt.
                long now = System.currentTimeMillis();
                if (videoRecovery.remaining(now) == 0 && audioRecovery.remaining(now) == 0)
                    updateStatus(config.profile.label + " · " + (authHealthy
                            ? videoState + " · " + audioState : "正在重新確認連線與授權…"));
                Thread.sleep(250);
            }
        } catch (InterruptedException ignored) {
            // The interrupt flag is restored, but cleanup clears it again so that its own waits
            // are not cut short.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Failures during a requested stop are expected, such as cancelled requests, so no
            // toast is shown.
            if (!stopping.get()) main.post(() -> announce("手機廣播已中斷，請確認網路、看板權限及系統分享狀態後重試。"));
        } finally {
            // Whichever way the loop ends, stopping is set before cleanup, so callbacks still
            // queued see it and return. stopSelf is posted to the main thread.
            stopping.set(true);
            cleanup();
            main.post(() -> stopSelf());
        }
    }

    /**
     * Does nothing while the backoff window is open, or while the link is neither NEW nor
     * reporting needsReconnect. A stop, an interrupt or a terminal API status is rethrown and ends
     * runBroadcast. Any other failure closes the link and starts a backoff.
     */
    private void reconnect(RtcUpload target, BroadcastRecovery recovery) throws Exception {
        if (stopping.get() || !recovery.due(System.currentTimeMillis())) return;
        if (target.state != PeerConnection.PeerConnectionState.NEW && !target.needsReconnect()) return;
        try {
            target.connect();
            recovery.connected();
        } catch (Exception e) {
            if (stopping.get() || e instanceof InterruptedException) throw e;
            if (e instanceof BroadcastApi.Failure
                    && BroadcastRecovery.terminal(((BroadcastApi.Failure) e).status)) throw e;
            target.close();
            long delay = recovery.failed(System.currentTimeMillis());
            // The delay is shown in whole seconds by integer division; a delay of 2500 ms shows as
            // 2.
            updateStatus(config.profile.label + " · " + (target == audioUpload ? "聲音" : "畫面")
                    + "中斷，" + delay / 1000 + "秒後重連");
        }
    }

    /**
     * Uses the display's real metrics, which include system bars, then lets the profile map them
     * to a capture size.
     */
    private int[] displaySize() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return config.profile.size(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Can run on the projection callback thread or on the main thread through
     * onConfigurationChanged. A failure while reformatting ends the broadcast instead of leaving
     * the source and capturer at different sizes.
     */
    private void resize(int width, int height) {
        if (stopping.get() || !capturing) return;
        try {
            int[] size = config.profile.size(width, height);
            if (size[0] == captureWidth && size[1] == captureHeight) return;
            captureWidth = size[0];
            captureHeight = size[1];
            videoSource.adaptOutputFormat(size[0], size[1], config.profile.fps);
            capturer.changeCaptureFormat(size[0], size[1], config.profile.fps);
        } catch (Exception e) {
            main.post(() -> finishBroadcast("畫面尺寸改變，請重新開始分享。"));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation or other configuration change recomputes the size from the display, because
        // the projection may not report a resize.
        if (capturing) { int[] size = displaySize(); resize(size[0], size[1]); }
    }

    /**
     * The cheap checks come first, and compareAndSet last, so frameBusy is taken only for a frame
     * that will be processed. With a backupInterval of 2000 ms, every frame within 2 s of the last
     * accepted one is dropped.
     */
    private void backupFrame(VideoFrame frame) {
        if (stopping.get() || System.currentTimeMillis() - lastFrame < config.profile.backupInterval
                || !frameBusy.compareAndSet(false, true)) return;
        lastFrame = System.currentTimeMillis();
        // A sink's frame is valid only during the call, so it is retained before being handed to
        // another thread and released on every path.
        frame.retain();
        try {
            frames.execute(() -> {
                try {
                    byte[] bytes = null;
                    try {
                        if (!stopping.get()) {
                            // Snapshots always use the economy profile's size, whatever profile
                            // the live stream uses.
                            int[] size = BroadcastProfile.from("economy")
                                    .size(frame.getBuffer().getWidth(), frame.getBuffer().getHeight());
                            VideoFrame.Buffer scaled = frame.getBuffer().cropAndScale(0, 0,
                                    frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), size[0], size[1]);
                            VideoFrame small = new VideoFrame(scaled, frame.getRotation(), frame.getTimestampNs());
                            try { bytes = jpeg(small); } finally { small.release(); }
                        }
                    } finally {
                        // The original frame is released once the scaled copy is encoded, before
                        // the slower network upload.
                        frame.release();
                    }
                    // Backup snapshots above 512 KiB are not uploaded
                    if (!stopping.get() && bytes != null && bytes.length <= 524288)
                        api.frame(bytes);
                } catch (BroadcastApi.Failure e) {
                    // A terminal status ends the broadcast; other upload failures drop this
                    // snapshot and the next accepted frame tries again.
                    if (BroadcastRecovery.terminal(e.status))
                        main.post(() -> finishBroadcast("看板授權或本次廣播已結束。"));
                } catch (Exception ignored) {
                } finally {
                    // Cleared in finally so the next frame can be accepted even after a failed
                    // encode or upload.
                    frameBusy.set(false);
                }
            });
        } catch (RejectedExecutionException e) {
            frame.release();
            frameBusy.set(false);
        }
    }

    /**
     * Converts to I420, then to NV21 through BroadcastPolicy, and compresses at quality 60. For a
     * rotated frame it decodes that JPEG, rotates the bitmap and encodes again at quality 60. It
     * returns null if a buffer or a decode is unavailable.
     */
    private byte[] jpeg(VideoFrame frame) {
        VideoFrame.I420Buffer buffer = frame.getBuffer().toI420();
        if (buffer == null) return null;
        int width = buffer.getWidth(), height = buffer.getHeight();
        byte[] nv21;
        try {
            nv21 = BroadcastPolicy.nv21(width, height,
                    buffer.getDataY(), buffer.getStrideY(),
                    buffer.getDataU(), buffer.getStrideU(),
                    buffer.getDataV(), buffer.getStrideV());
        } finally {
            // The I420 buffer is released as soon as its planes are copied into the NV21 array.
            buffer.release();
        }
        YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, width, height), 60, output);
        byte[] bytes = output.toByteArray();
        if (frame.getRotation() == 0) return bytes;
        Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (decoded == null) return null;
        Matrix matrix = new Matrix();
        matrix.postRotate(frame.getRotation());
        Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        output.reset();
        rotated.compress(Bitmap.CompressFormat.JPEG, 60, output);
        byte[] result = output.toByteArray();
        // createBitmap can return the source bitmap itself, so it is recycled only once in that
        // case.
        if (rotated != decoded) rotated.recycle();
        decoded.recycle();
        return result;
    }

    private void announce(String text) {
        if (announced.compareAndSet(false, true)) Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
    /**
     * Becomes a no-op once stopping is set, so a later reason cannot replace the first toast.
     */
    private void finishBroadcast(String message) {
        if (stopping.get()) return;
        announce(message);
        requestStop();
    }

    /**
     * compareAndSet makes the body run once. Audio is muted and auth checks stopped first, and
     * requests are cancelled before the worker is interrupted, so a blocked network call in
     * runBroadcast returns promptly.
     */
    private void requestStop() {
        if (!stopping.compareAndSet(false, true)) return;
        status = "正在停止廣播並通知學生…";
        try { if (audioTrack != null) audioTrack.setEnabled(false); } catch (Exception ignored) { }
        if (playbackAudio != null) playbackAudio.close();
        authorizer.shutdownNow();
        if (api != null) api.cancelRequests();
        frames.shutdown();
        // shutdownNow returns tasks that never started. An empty list means runBroadcast already
        // ran, and its finally will stop the service; a non-empty list means it never ran, so
        // stopSelf is called here.
        boolean idle = worker.shutdownNow().isEmpty();
        // Reposted directly, because updateStatus drops updates once stopping is set.
        if (launched) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(72, notification());
        // A running broadcast stops the service itself after cleanup; stop here only if it never started
        if (!launched || !idle) stopSelf();
    }
    private void cleanup() {
        // Clears the worker's interrupt, so awaitTermination and the blocking api.stop call below
        // can actually wait.
        Thread.interrupted();
        authorizer.shutdownNow();
        frames.shutdown();
        if (api != null) api.cancelRequests();
        try { if (audioTrack != null) audioTrack.setEnabled(false); } catch (Exception ignored) { }
        if (playbackAudio != null) playbackAudio.close();
        try {
            if (capturer != null) {
                // Capture stops before the server is told, so no new frames reach the uploads
                // after the stop notice.
                if (capturing) capturer.stopCapture();
                capturing = false;
                capturer.dispose();
            }
        } catch (Exception ignored) { }
        if (api != null && !api.stop())
            main.post(() -> announce("已停止手機擷取，但未能通知伺服器；請重新連網後在看板按停止廣播。"));
        try {
            if (videoTrack != null && backupSink != null) videoTrack.removeSink(backupSink);
            // Waits up to 3 s for an in-flight snapshot to finish before the WebRTC objects are
            // disposed.
            frames.awaitTermination(3, TimeUnit.SECONDS);
        } catch (Exception ignored) { }
        try {
            if (videoUpload != null) videoUpload.disposeLocal();
            if (audioUpload != null) audioUpload.disposeLocal();
        } catch (Exception ignored) { }
        try {
            // Tracks go before their sources and the factory; the audio module and EGL context,
            // which the factory was built with, are released last.
            if (videoTrack != null) videoTrack.dispose();
            if (audioTrack != null) audioTrack.dispose();
            if (videoSource != null) videoSource.dispose();
            if (audioSource != null) audioSource.dispose();
            if (textures != null) textures.dispose();
            if (factory != null) factory.dispose();
            if (audioDevice != null) audioDevice.release();
            if (egl != null) egl.release();
        } catch (Exception ignored) { }
    }

    /**
     * Removing the app from recents stops the broadcast the same way the notification button does.
     */
    @Override public void onTaskRemoved(Intent rootIntent) { requestStop(); }
    /**
     * Final teardown on the main thread. It clears the static state and the watchdog, and
     * interrupts runBroadcast if it is somehow still running.
     */
    @Override public void onDestroy() {
        stopping.set(true);
        active = false;
        status = "";
        boardId = "";
        main.removeCallbacks(watchdog);
        try { if (audioTrack != null) audioTrack.setEnabled(false); } catch (Exception ignored) { }
        if (playbackAudio != null) playbackAudio.close();
        if (api != null) api.cancelRequests();
        worker.shutdownNow();
        authorizer.shutdownNow();
        frames.shutdown();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Runs each second on the main thread. It passes true for the last argument only when the
     * keyguard is unlocked and the screen is interactive. When canContinue returns false the
     * broadcast finishes and the watchdog is not rescheduled.
     */
    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            if (stopping.get()) return;
            KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            if (api != null && !BroadcastPolicy.canContinue(System.currentTimeMillis(), api.expires,
                    api.lastAuth, !keyguard.isKeyguardLocked() && power.isInteractive())) {
                finishBroadcast("手機已鎖定、授權到期或網路失去回應，已停止廣播。");
                return;
            }
            main.postDelayed(this, 1000);
        }
    };
}
