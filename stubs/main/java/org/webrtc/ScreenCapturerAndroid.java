// Stand-in for the WebRTC Android library (org.webrtc): a screen capturer that opens the MediaProjection from the
// consent Intent and delivers I420 frames of the requested size at the requested rate. It renders no screen: each
// frame is one flat shade that steps from frame to frame.
package org.webrtc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ScreenCapturerAndroid {
    private final Intent permission;
    private final MediaProjection.Callback callback;
    private Context context;
    private CapturerObserver observer;
    private MediaProjection projection;
    private ScheduledExecutorService timer;
    private volatile int width, height;
    private int shade;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        permission = mediaProjectionPermissionResultData;
        callback = mediaProjectionCallback;
    }

    /**
     * The helper is ignored: frames come from this class's own timer thread as I420 buffers, not
     * as textures from the helper's thread as in the library.
     */
    public synchronized void initialize(SurfaceTextureHelper helper, Context applicationContext, CapturerObserver capturerObserver) {
        context = applicationContext;
        observer = capturerObserver;
    }

    public synchronized void startCapture(int width, int height, int fps) {
        projection = ((MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(Activity.RESULT_OK, permission);
        projection.registerCallback(callback, null);
        observer.onCapturerStarted(true);
        changeCaptureFormat(width, height, fps);
    }

    public synchronized void changeCaptureFormat(int width, int height, int fps) {
        this.width = width;
        this.height = height;
        if (timer != null) timer.shutdownNow();
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(this::capture, 0, 1_000_000 / fps, TimeUnit.MICROSECONDS);
    }

    private void capture() {
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        shade = (shade + 1) % 200;
        fill(buffer.getDataY(), 16 + shade);
        fill(buffer.getDataU(), 128);
        fill(buffer.getDataV(), 128);
        VideoFrame frame = new VideoFrame(buffer, 0, System.nanoTime());
        observer.onFrameCaptured(frame);
        frame.release();
    }

    private static void fill(ByteBuffer plane, int value) {
        Arrays.fill(plane.array(), plane.arrayOffset(), plane.arrayOffset() + plane.capacity(), (byte) value);
    }

    public synchronized void stopCapture() {
        if (timer != null) timer.shutdownNow();
        timer = null;
        if (projection != null) {
            projection.unregisterCallback(callback);
            projection.stop();
            projection = null;
        }
        observer.onCapturerStopped();
    }

    /**
     * Does nothing here; in the library, later calls on a disposed capturer throw.
     */
    public void dispose() { }

    public synchronized MediaProjection getMediaProjection() { return projection; }
}
