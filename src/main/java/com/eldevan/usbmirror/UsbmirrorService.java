/*
 * Runs as an Android service that ties a USB mirroring session to a screen capture grant. It opens
 * the shared MirrorController with a listener whose callbacks are rebroadcast as
 * ACTION_USBMIRROR_* intents, and it watches screen and USB attach or detach broadcasts to
 * connect, close, lock or restart streaming on the controller. A client either binds and calls
 * start or stop through UsbmirrorServiceBinder, or starts the service with media projection
 * extras, which puts it in the foreground and then calls startMirror. startMirror stores the
 * MediaProjection and density in ProjectionHolder before asking the controller to connect, and
 * stopMirror clears them and closes the controller. onCreate sets up the controller, receiver and
 * notification helper, and onDestroy undoes them after stopping the mirror.
 */
package com.eldevan.usbmirror;

import app.display.DisplayConfig;
import app.display.ProjectionHolder;
import app.log.Logger;
import app.mirror.MirrorController;
import app.permission.UsbConnectionManager;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.Objects;

public class UsbmirrorService extends Service
{
    /**
     * Action strings of the broadcasts sent here; OPENED and STARTED carry is_success and
     * error_code extras, and COMMAND carries type and buffer.
     */
    public static final String ACTION_USBMIRROR_COMMAND = "ACTION_USBMIRROR_COMMAND";
    public static final String ACTION_USBMIRROR_OPENED = "ACTION_USBMIRROR_OPENED";
    public static final String ACTION_USBMIRROR_CLOSED = "ACTION_USBMIRROR_CLOSED";
    public static final String ACTION_USBMIRROR_ATTACHED = "ACTION_USBMIRROR_ATTACHED";
    public static final String ACTION_USBMIRROR_DETACHED = "ACTION_USBMIRROR_DETACHED";
    public static final String ACTION_USBMIRROR_STARTED = "ACTION_USBMIRROR_STARTED";
    public static final String ACTION_USBMIRROR_STOPPED = "ACTION_USBMIRROR_STOPPED";
    public static final String ACTION_USBMIRROR_INVALID = "ACTION_USBMIRROR_INVALID";
    public static final String ACTION_USBMIRROR_FOREGROUNDED = "ACTION_USBMIRROR_FOREGROUNDED";

    protected BroadcastReceiver receiver = null;
    protected UsbmirrorServiceBinder binder = null;

    protected Integer notificationId = null;
    protected UsbmirrorServiceNotification notificationBuild = null;

    /**
     * Handed to bound clients; each method forwards to the service method with the same purpose,
     * so a bound client and onStartCommand share one startMirror and stopMirror path.
     */
    public class UsbmirrorServiceBinder extends Binder
    {
        public boolean isOpened()
        {
            return UsbmirrorService.this.isOpened();
        }

        public boolean isStarted()
        {
            return UsbmirrorService.this.isStarted();
        }

        public boolean start(int code, Intent data, int dpi)
        {
            return UsbmirrorService.this.startMirror(code, data, dpi);
        }

        public boolean stop()
        {
            return UsbmirrorService.this.stopMirror();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Set in onCreate, which Android runs before any bind reaches onBind.
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        binder = new UsbmirrorServiceBinder();

        // The controller is opened with this service's listener before the receiver registered
        // next can deliver USB broadcasts that call connect or close.
        registerDevice();
        registerReceiver();
        registerNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The base class's return mode is kept, so restart behaviour is the Service default.
        int mode = super.onStartCommand(intent, flags, startId);

        // Width and height are read only when both extras are present, so their defaults never
        // apply, while a missing mirror_rate falls back to 60; without size extras
        // DisplayConfig.setup picks the values.
        if (intent != null && intent.hasExtra("mirror_width") && intent.hasExtra("mirror_height")) {
            int width = intent.getIntExtra("mirror_width", 720);
            int height = intent.getIntExtra("mirror_height", 1280);
            int rate = intent.getIntExtra("mirror_rate", 60);
            DisplayConfig.configure(this, width, height, rate);
        } else {
            DisplayConfig.setup(this);
        }

        // All three projection extras are needed; if any is missing the service runs without
        // capturing.
        if (intent != null && intent.hasExtra("media_projection_result_code") && intent.hasExtra("media_projection_result_data") && intent.hasExtra("media_projection_density_dpi")) {
            // The service enters the foreground before the projection is created from the result
            // data; a failure here is swallowed and startMirror still runs.
            try {
                Notification notification = notificationBuild.buildNotification();
                startForeground(notificationId, notification);
            } catch (Exception ignored) {
            }

            // The -1 fallbacks are never used for these two values, since both extras were checked
            // present above.
            int density = intent.getIntExtra("media_projection_density_dpi", -1);
            startMirror(intent.getIntExtra("media_projection_result_code", -1), intent.getParcelableExtra("media_projection_result_data"), density);
        }

        return mode;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The mirror is stopped before unregisterDevice releases the controller, so stopWorker and
        // close reach a controller that is still open.
        stopMirror();
        unregisterDevice();
        unregisterReceiver();
        unregisterNotification();
    }

    public boolean isOpened()
    {
        return UsbmirrorManager.isOpened();
    }

    public boolean isStarted()
    {
        return UsbmirrorManager.isStarted();
    }

    /**
     * Permission errors return early: no OPENED broadcast and no startMirror, only a reconnect one
     * second later.
     */
    public void onOpened(Boolean isSuccess, String code)
    {
        Logger.warning("Service", "设备打开:" + isSuccess + ",错误码:" + code);

        if (Objects.equals(code, "ERROR_USB_DEVICE_NOT_PERMISSION") || Objects.equals(code, "ERROR_USB_ACCESSORY_NOT_PERMISSION")) {
            // Handler() takes the calling thread's looper, so the retry runs on the thread that
            // delivered onOpened.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MirrorController.getInstance().connect();
                }
            }, 1000);

            return;
        }

        // A missing accessory closes the connection but still falls through to broadcast and
        // startMirror.
        if (Objects.equals(code, "ERROR_ACCESSORY_NOT_EXIST")) {
            MirrorController.getInstance().close();
        }

        // Any result other than a permission error reaches listeners, failures included.
        Intent intent = new Intent(ACTION_USBMIRROR_OPENED);
        intent.putExtra("is_success", isSuccess);
        intent.putExtra("error_code", code);
        sendBroadcast(intent);

        // This is the controller's own startMirror, not the service method of that name, and it
        // runs even when isSuccess is false.
        MirrorController.getInstance().startMirror();
    }

    /**
     * Any supported device or accessory plugged in is connected first, then listeners are
     * told.
     */
    public void onConnected(String type, Object device)
    {
        Logger.warning("Service", "设备插入");

        MirrorController.getInstance().connect();

        sendBroadcast(new Intent(ACTION_USBMIRROR_ATTACHED));
    }

    public void onDisconnected(String type, Object device)
    {
        Logger.warning("Service", "设备拔出");

        // Closing first means listeners get DETACHED only after the controller has dropped the
        // connection.
        MirrorController.getInstance().close();

        sendBroadcast(new Intent(ACTION_USBMIRROR_DETACHED));
    }

    public void onClosed()
    {
        Logger.warning("Service", "设备关闭");

        sendBroadcast(new Intent(ACTION_USBMIRROR_CLOSED));
    }

    public void onCommand(String category, byte[] command)
    {
        Logger.warning("Service", "接收命令");

        // The command is forwarded unchanged: the category as type and the raw bytes as buffer.
        Intent intent = new Intent(ACTION_USBMIRROR_COMMAND);
        intent.putExtra("type", category);
        intent.putExtra("buffer", command);
        sendBroadcast(intent);
    }

    public void onStarted(Boolean isSuccess, String code)
    {
        Logger.warning("Service", "同屏开始:" + isSuccess + ",错误码:" + code);

        Intent intent = new Intent(ACTION_USBMIRROR_STARTED);
        intent.putExtra("is_success", isSuccess);
        intent.putExtra("error_code", code);
        sendBroadcast(intent);
    }

    public void onStopped()
    {
        Logger.warning("Service", "同屏结束");

        sendBroadcast(new Intent(ACTION_USBMIRROR_STOPPED));
    }

    public void onInvalided()
    {
    }

    public void onScreenLocked()
    {
        MirrorController.getInstance().setLocked(true);
    }

    public void onScreenUnlocked()
    {
        MirrorController.getInstance().setLocked(false);
    }

    /**
     * Opens the process-wide controller with a listener that sends each callback to this service's
     * method of the same name; unregisterDevice releases it.
     */
    public void registerDevice()
    {
        MirrorController.getInstance().open(this, new MirrorController.MirrorListener() {

            @Override
            public void onOpened(Boolean isSuccess, String code) {
                UsbmirrorService.this.onOpened(isSuccess, code);
            }

            @Override
            public void onClosed() {
                UsbmirrorService.this.onClosed();
            }

            @Override
            public void onCommand(String category, byte[] command) {
                UsbmirrorService.this.onCommand(category, command);
            }

            @Override
            public void onStarted(Boolean isSuccess, String code) {
                UsbmirrorService.this.onStarted(isSuccess, code);
            }

            @Override
            public void onStopped() {
                UsbmirrorService.this.onStopped();
            }
        });
    }

    public void unregisterDevice()
    {
        MirrorController.getInstance().release();
    }

    public void registerNotification()
    {
        // The same id goes to the notification helper and to startForeground, so both refer to one
        // notification.
        notificationId = 54880;

        // The click callback is null, so a tap reaches the helper's receiver but triggers nothing.
        notificationBuild = new UsbmirrorServiceNotification(this, notificationId, R.mipmap.ic_icon, "\"USB Mirroring\" is running", "Tap to configure screen mirroring settings", "com.usbmirror", "UsbMirror", "UsbMirror", null);
    }

    public void unregisterNotification()
    {
        notificationId = null;

        if (notificationBuild != null) {
            notificationBuild.release();
            notificationBuild = null;
        }
    }

    public void registerReceiver()
    {
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Locks the anonymous receiver, not the service, so it only keeps this receiver's
                // own deliveries from overlapping.
                synchronized(this) {
                    // The filter matches only the seven actions below, so a delivered broadcast
                    // always has an action.
                    switch (Objects.requireNonNull(intent.getAction())) {
                        // SCREEN_OFF locks the controller and only USER_PRESENT, sent once the
                        // keyguard is dismissed, unlocks it; turning the screen back on alone
                        // keeps it locked.
                        case Intent.ACTION_SCREEN_OFF:
                            onScreenLocked();
                            break;
                        case Intent.ACTION_USER_PRESENT:
                            onScreenUnlocked();
                            break;
                        // A configuration change, such as a rotation, restarts the controller's
                        // streaming.
                        case Intent.ACTION_CONFIGURATION_CHANGED:
                            MirrorController.getInstance().startStreaming();
                            break;
                        case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                            UsbDevice attachDevice = (UsbDevice)Objects.requireNonNull(intent.getExtras()).get(UsbManager.EXTRA_DEVICE);

                            // Only hardware that UsbConnectionManager reports as supported is
                            // acted on; any other attach or detach is ignored.
                            if (attachDevice != null && UsbConnectionManager.getInstance().isSupportedDevice(attachDevice)) {
                                onConnected("DEVICE", attachDevice);
                            }

                            break;
                        case UsbManager.ACTION_USB_ACCESSORY_ATTACHED:
                            UsbAccessory attachAccessory = (UsbAccessory)Objects.requireNonNull(intent.getExtras()).get(UsbManager.EXTRA_ACCESSORY);

                            if (attachAccessory != null && UsbConnectionManager.getInstance().isSupportedAccessory(attachAccessory)) {
                                onConnected("ACCESSORY", attachAccessory);
                            }

                            break;
                        case UsbManager.ACTION_USB_DEVICE_DETACHED:
                            UsbDevice detachDevice = (UsbDevice) Objects.requireNonNull(intent.getExtras()).get(UsbManager.EXTRA_DEVICE);

                            if (detachDevice != null && UsbConnectionManager.getInstance().isSupportedDevice(detachDevice)) {
                                onDisconnected("DEVICE", detachDevice);
                            }

                            break;
                        case UsbManager.ACTION_USB_ACCESSORY_DETACHED:
                            UsbAccessory detachAccessory = (UsbAccessory) Objects.requireNonNull(intent.getExtras()).get(UsbManager.EXTRA_ACCESSORY);

                            if (detachAccessory != null && UsbConnectionManager.getInstance().isSupportedAccessory(detachAccessory)) {
                                onDisconnected("ACCESSORY", detachAccessory);
                            }

                            break;
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);

        // Registered as not exported; protected system broadcasts like these are still delivered.
        ContextCompat.registerReceiver(this, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public void unregisterReceiver()
    {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Starts from a clean state by stopping any earlier projection and closing the controller,
     * then builds a MediaProjection from the capture result. It returns true only when the
     * projection was created, the manager is not already connected and a device or accessory is
     * found, and true means only that connect was requested.
     */
    public boolean startMirror(int resultCode, Intent data, int dpi)
    {
        stopMirror();

        if (data != null) {
            try {
                MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
                MediaProjection mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                // When the system ends the projection, this callback runs on the main looper and
                // calls onInvalided.
                mediaProjection.registerCallback(new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        UsbmirrorService.this.onInvalided();
                    }

                }, new Handler(Looper.getMainLooper()));

                ProjectionHolder.setProjection(mediaProjection);
                // stopMirror resets the density to 0.
                ProjectionHolder.setDensity(dpi);

            } catch (Exception exception) {
                Logger.warning("Service", "同屏服务开始失败:录屏失败");

                return false;
            }
        } else {
            Logger.warning("Service", "同屏服务开始失败:没有录屏");

            return false;
        }

        UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);

        UsbDevice device = UsbConnectionManager.getInstance().findDevice(usbManager);
        UsbAccessory accessory = UsbConnectionManager.getInstance().findAccessory(usbManager);

        // Example: a projection is created but no cable is attached, so both lookups return null
        // and the method returns false while the new projection stays in ProjectionHolder until
        // the next stopMirror; an existing connection also gives false.
        if (!UsbConnectionManager.getInstance().isConnected() && (device != null || accessory != null)) {
            MirrorController.getInstance().connect();

            return true;
        } else {
            Logger.warning("Service", "同屏服务开始失败:没有设备");

            return false;
        }
    }

    /**
     * The projection is stopped and cleared only if one exists, while stopWorker and close always
     * run and the result is always true.
     */
    public boolean stopMirror()
    {
        if (ProjectionHolder.getProjection() != null) {
            ProjectionHolder.getProjection().stop();
            ProjectionHolder.setProjection(null);
            ProjectionHolder.setDensity(0);
        }

        MirrorController.getInstance().stopWorker();
        MirrorController.getInstance().close();

        return true;
    }
}
