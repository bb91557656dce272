// Stand-in for the system's screen-share consent token: the IMediaProjection that the consent's result Intent
// carries. Each MediaProjection made from it starts it with its callback; stop(), from the app or from the system
// ending the share, reaches those callbacks, so the app hears onStop.
package standin;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.PermissionEnforcer;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

public final class ConsentToken extends IMediaProjection.Stub {
    private final List<IMediaProjectionCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;

    public ConsentToken() { super(new PermissionEnforcer(RuntimeEnvironment.getApplication())); }

    /** The consent's result Intent, as the system's dialog returns it. */
    public Intent result() { return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, asBinder()); }

    @Override public void start(IMediaProjectionCallback callback) { callbacks.add(callback); }

    @Override public void stop() throws RemoteException {
        stopped = true;
        for (IMediaProjectionCallback callback : callbacks) callback.onStop();
        callbacks.clear();
    }

    @Override public boolean canProjectAudio() { return true; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback callback) { callbacks.add(callback); }
    @Override public void unregisterCallback(IMediaProjectionCallback callback) { callbacks.remove(callback); }
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    @Override public int getTaskId() { return -1; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) { }
    @Override public void setTaskId(int taskId) { }
    @Override public boolean isValid() { return !stopped; }
    @Override public void notifyVirtualDisplayCreated(int displayId) { }
}
