/*
 * Stand-in for the system's screen-capture service (a system service, not rebuilt here): the
 * IMediaProjection binder that the consent dialog puts into its result. With it
 * MediaProjectionManager.getMediaProjection, registerCallback and createVirtualDisplay run for
 * real in Robolectric. stop() is also how the system revokes a projection: it tells every callback.
 */
package standin;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScreenCapture extends IMediaProjection.Stub {

    private final List<IMediaProjectionCallback> callbacks = new CopyOnWriteArrayList<>();
    private volatile boolean running;
    private ActivityOptions.LaunchCookie launchCookie;
    private int taskId = -1;

    /** The data of a granted consent, as the screen-capture dialog returns it with RESULT_OK. */
    public Intent grant() {
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, asBinder());
        return data;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public void start(IMediaProjectionCallback callback) {
        callbacks.add(callback);
        running = true;
    }

    @Override
    public void stop() throws RemoteException {
        running = false;
        for (IMediaProjectionCallback callback : callbacks) {
            callback.onStop();
        }
    }

    @Override
    public boolean canProjectAudio() {
        return false;
    }

    @Override
    public boolean canProjectVideo() {
        return true;
    }

    @Override
    public boolean canProjectSecureVideo() {
        return false;
    }

    @Override
    public int applyVirtualDisplayFlags(int flags) {
        return flags;
    }

    @Override
    public void registerCallback(IMediaProjectionCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public void unregisterCallback(IMediaProjectionCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    public ActivityOptions.LaunchCookie getLaunchCookie() {
        return launchCookie;
    }

    @Override
    public int getTaskId() {
        return taskId;
    }

    @Override
    public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {
        launchCookie = cookie;
    }

    @Override
    public void setTaskId(int id) {
        taskId = id;
    }

    @Override
    public boolean isValid() {
        return running;
    }

    @Override
    public void notifyVirtualDisplayCreated(int displayId) {
    }
}
