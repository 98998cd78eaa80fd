/*
 * Exposes a static front end over the mirroring library: USB device and accessory lookup,
 * allow-list filters, display-setting reads and writes, the session lifecycle, and sending
 * outgoing display, video and audio data. Nearly every method forwards straight to one shared
 * helper (UsbConnectionManager, AllowList, MirrorSettings, MirrorController or ProtocolSender) and
 * returns its result unchanged, so this class keeps no state beyond its own lazily created
 * instance. Settings are read through MirrorSettings but changed through MirrorController, and
 * each lifecycle call (init, open, start, stop, close, release) reaches the single
 * MirrorController instance.
 */
package com.eldevan.usbmirror;

import app.display.AllowList;
import app.display.MirrorSettings;
import app.log.ProtocolSender;
import app.mirror.MirrorController;
import app.permission.UsbConnectionManager;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbmirrorManager {

    /**
     * Listener start projection
     */
    public interface StartListener {
        void onStartFail(String message);

        void onStartSuccess();
    }

    /**
     * Receives the MirrorController session callbacks, which init forwards one-for-one with the
     * same arguments.
     */
    public interface InitListener {
        void onStarted(Boolean success, String message);

        void onClosed();

        void onStopped();

        void onOpened(Boolean success, String message);

        void onCommand(String cmd, byte[] buf);
    }

    /**
     * Listener open
     */
    public interface OpenListener {
        void onOpenFail(String message);

        void onOpenSuccess();
    }

    protected static UsbmirrorManager instance;

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static UsbmirrorManager getInstance() {
        if (UsbmirrorManager.instance == null) {
            UsbmirrorManager.instance = new UsbmirrorManager();
        }
        return UsbmirrorManager.instance;
    }

    /**
     * Device lookup is done by the UsbConnectionManager singleton against the given UsbManager.
     */
    public static UsbDevice getUsbDevice(UsbManager mUsbManager) {
        return UsbConnectionManager.getInstance().findDevice(mUsbManager);
    }

    public static UsbAccessory getUsbAccessory(UsbManager mUsbManager) {
        return UsbConnectionManager.getInstance().findAccessory(mUsbManager);
    }

    /**
     * Adds a vendor and product id pair to the shared AllowList.
     */
    public static void addDeviceFilter(int vendorId, int productId) {
        AllowList.addPair(vendorId, productId);
    }

    public static void addAccessoryFilter(String model) {
        AllowList.addName(model);
    }

    public static String getJsonUrl() {
        return MirrorSettings.getDeviceModel();
    }

    public static String getVersion() {
        return MirrorSettings.getDevicePort();
    }

    public static String getProduct() {
        return MirrorSettings.getDeviceName();
    }

    public static int getMirrorResolution() {
        return MirrorSettings.getMirrorResolution();
    }

    public static int getFullMode() {
        return MirrorSettings.getFullMode();
    }

    public static int getVerticalMode() {
        return MirrorSettings.getVerticalMode();
    }

    public static int getVerticalAutoRevolve() {
        return MirrorSettings.getVerticalAutoRevolve();
    }

    public static int getMirrorType() {
        return MirrorSettings.getMode();
    }

    public static int getAudioEnabled() {
        return MirrorSettings.getOrientation();
    }


    /**
     * Setters go through MirrorController and report its boolean result, while the matching
     * getters above read MirrorSettings directly.
     */
    public static boolean setMirrorResolution(int resolution) {
        return MirrorController.getInstance().setMirrorResolution(resolution);
    }

    public static boolean setFullMode(int full) {
        return MirrorController.getInstance().setFullMode(full);
    }

    public static boolean setVerticalMode(int vertical) {
        return MirrorController.getInstance().setVerticalMode(vertical);
    }

    public static boolean setVerticalAutoRevolve(int auto) {
        return MirrorController.getInstance().setVerticalAutoRevolve(auto);
    }

    /**
     * Wraps the caller's InitListener in a MirrorController.MirrorListener and passes it with the
     * context to MirrorController.open; listener must not be null, because every forwarded
     * callback calls a method on it.
     */
    public static void init(Context ctx, final InitListener listener) {
        MirrorController.getInstance().open(ctx, new MirrorController.MirrorListener() {

            @Override
            public void onStarted(Boolean success, String message) {
                listener.onStarted(success, message);
            }

            @Override
            public void onClosed() {
                listener.onClosed();
            }

            @Override
            public void onStopped() {
                listener.onStopped();
            }

            @Override
            public void onOpened(Boolean success, String message) {
                listener.onOpened(success, message);
            }

            @Override
            public void onCommand(String cmd, byte[] buf) {
                listener.onCommand(cmd, buf);
            }
        });
    }

    /**
     * Calls MirrorController.connect.
     */
    public static void open() {
        MirrorController.getInstance().connect();
    }

    /**
     * Calls MirrorController.reconnect.
     */
    public static void reopen() {
        MirrorController.getInstance().reconnect();
    }

    public static void start() {
        MirrorController.getInstance().startMirror();
    }

    public static void restart() {
        MirrorController.getInstance().restartMirror();
    }

    public static void stop() {
        MirrorController.getInstance().stopWorker();
    }

    /**
     * Calls MirrorController.close.
     */
    public static void close() {
        MirrorController.getInstance().close();
    }

    public static void release() {
        MirrorController.getInstance().release();
    }

    public static boolean isOpened() {
        return MirrorController.getInstance().isReady();
    }

    /**
     * Reports MirrorController.isStreaming.
     */
    public static boolean isStarted() {
        return MirrorController.getInstance().isStreaming();
    }

    /**
     * Reports MirrorController.isAccessoryMode.
     */
    public static boolean isAccessory() {
        return MirrorController.getInstance().isAccessoryMode();
    }

    public static void sendDisplayData(int width, int height, int framerate) {
        // Width and height are each passed twice, filling both size pairs of sendSystemInfo with
        // the same values.
        ProtocolSender.sendSystemInfo(width, height, width, height, framerate);
    }

    public static void sendVideoData(byte[] src) {
        ProtocolSender.sendVideo(src);
    }

    public static void sendAudioData(byte[] src) {
        ProtocolSender.sendAudio(src);
    }

    public static boolean updateFW(byte[] data) {
        return MirrorController.getInstance().sendUpgradeData(data);
    }

    /**
     * The file path and type go unchanged to MirrorController.sendFileUpgrade, and its boolean
     * result is returned.
     */
    public static boolean updateFWByFile(String filePath, int type) {
        return MirrorController.getInstance().sendFileUpgrade(filePath, type);
    }
}
