/*
 * Runs one USB mirroring session through a lazily created singleton. open registers callbacks with
 * UsbConnectionManager, and a successful connection starts HandshakeThread, which sends a
 * heartbeat every three seconds until a SETV packet reaches handleDeviceInfo, fills MirrorSettings
 * and sets handshakeDone. Inbound packets go through dispatchCommand to per-type handlers.
 * Settings changes pass through applySettings, which validates the values, queues a SETS packet
 * and stores them, and launchMirror replaces the StreamThread. Outcomes reach the registered
 * MirrorListener, and a USB disconnect stops the worker and clears handshakeDone so the next
 * connection handshakes again.
 */
package app.mirror;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.display.MirrorSettings;
import app.display.ProjectionHolder;
import app.log.Logger;
import app.log.Protocol;
import app.log.Protocol.MessageType;
import app.log.ScreenRefresher;
import app.permission.UsbConnectionManager;
import app.permission.UsbMessageHandler;
import screen.EventSink;
import screen.StreamThread;
import screen.StreamWorker;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MirrorController {
    /**
     * 状态回调,会在各种方法的执行过程中回调
     */
    public interface MirrorListener {
        /**
         * Called through notifyOpened with ok true and a null error on success, or with ok false
         * and the error code on failure.
         */
        void onOpened(Boolean ok, String error);

        void onStarted(Boolean ok, String error);

        void onClosed();

        void onStopped();

        /**
         * Receives the message label and the raw packet for every dispatched command, after the
         * built-in handler for that type has run.
         */
        void onCommand(String type, byte[] data);
    }

    public MirrorListener listener;

    // mirror stream
    public MediaProjection projection;
    public Integer density;

    /**
     * The USB callbacks created in open reach the controller through this field, not through the
     * object that called open.
     */
    public static volatile MirrorController instance = null;
    /**
     * 设备握手是否完成
     */
    public volatile boolean handshakeDone = false;

    /**
     * Creates the controller on the first call; later calls return the same object.
     */
    public static MirrorController getInstance() {
        if (instance == null) {
            instance = new MirrorController();
        }
        return instance;
    }

    /**
     * Listener and context are dropped after the connection manager is told. A later
     * refreshScreen then gets a null context.
     */
    public void release() {
        // 释放引用
        UsbConnectionManager.getInstance().onReady();
        listener = null;
        appContext = null;
    }

    public StreamWorker streamWorker;
    public EventSink eventSink;

    // 打开USB连接并注册回调
    public void open(Context context, MirrorListener callback) {
        // The context is kept for refreshScreen and for the cache directory that sendFileUpgrade
        // reads from.
        appContext = context;
        listener = callback;

        UsbConnectionManager.getInstance().setup(context, new UsbConnectionManager.ConnectionListener() {
            @Override
            public void onError(boolean ok, String error) {
                // A null error means the USB link opened, and control moves on to the handshake.
                MirrorController.instance.onConnectResult(error);
            }

            @Override
            public void onClosed() {
                MirrorController.instance.onDisconnected();
            }

            @Override
            public void onData(byte[] data) {
                // 分发命令
                MirrorController.instance.dispatchCommand(data);
            }
        });
    }

    // USB打开结果
    public void onConnectResult(String errorCode) {

        if (errorCode != null) {
            notifyOpened(errorCode);
        } else {
            // If the handshake already finished, the listener is told of success at once.
            // Otherwise a new polling thread starts, one for each call.
            if (!handshakeDone) {
                new HandshakeThread().start();  //握手
            } else {
                notifyOpened(null);
            }
        }


    }

    public void handleVerticalMode(byte[] data) {
        // 4字节
        byte[] modeBytes = new byte[4];
        int mode = 0;
        // A packet shorter than 20 bytes has no mode field, so mode 0 is applied. Otherwise bytes
        // 16 to 19 are read as the mode.
        if (data.length >= 16 + 4) {
            System.arraycopy(data, 16, modeBytes, 0, modeBytes.length);
            mode = Protocol.readBigEndianInt(modeBytes);
        }
        setVerticalMode(mode);
    }

    /**
     * Returns false, without refreshing the screen or changing MirrorSettings, when USB is
     * disconnected or the mode is outside 0 to 3. The other three values are resent from
     * MirrorSettings.
     */
    public boolean setVerticalMode(int mode) {
        Map<String, Integer> settings = new HashMap<>();
        settings.put("VerticalMode", mode);
        boolean ok = applySettings(settings);
        if (ok) {
            this.refreshScreen();  // 刷新窗口
            return true;
        }
        return false;
    }

    /**
     * Follows the same flow as setVerticalMode, but only 0 and 1 pass applySettings here.
     */
    public boolean setVerticalAutoRevolve(int mode) {
        Map<String, Integer> settings = new HashMap<>();
        settings.put("VerticalAutoRevolve", mode);
        boolean ok = applySettings(settings);
        if (ok) {
            this.refreshScreen();
            return true;
        }
        return false;
    }

    /**
     * Accepts only 0 or 1, like setVerticalAutoRevolve.
     */
    public boolean setFullMode(int mode) {
        Map<String, Integer> settings = new HashMap<>();
        settings.put("FullMode", mode);
        boolean ok = applySettings(settings);
        if (ok) {
            this.refreshScreen();
            return true;
        }
        return false;
    }

    /**
     * Accepts 0 to 3; any other value returns false before anything is sent.
     */
    public boolean setMirrorResolution(int mode) {
        Map<String, Integer> settings = new HashMap<>();
        settings.put("MirrorResolution", mode);
        boolean ok = applySettings(settings);
        if (ok) {
            this.refreshScreen();
            return true;
        }
        return false;
    }

    public boolean setLocked(boolean locked) {
        // Writes a LOCK packet carrying 1 or 0 straight through UsbConnectionManager.write and
        // returns its result, rather than queuing it through UsbMessageHandler as applySettings
        // does.
        byte[] lockInt = Protocol.toBytes(locked ? 1 : 0);
        byte[] packet = Protocol.buildPacket(Protocol.MessageType.LOCK, lockInt);
        return UsbConnectionManager.getInstance().write(packet);
    }

    public void dispatchCommand(byte[] data) {
        MessageType msgType = Protocol.parseMessageType(data);
        // Message types without a case here get no handling but are still passed to the listener
        // below.
        switch (msgType) {
            case SETV -> {
                this.handleDeviceInfo(data);
            }
            case SETF -> {
                this.handleFlags(data);
            }
            case SETC -> {
                this.handleVerticalMode(data);
            }
            case STOP -> {
                this.handleStop(data);
            }
            case PAUS -> {
                this.pauseStreaming();
            }
            case RESM -> {
                this.resumeStreaming();
            }
        }

        // 通知监听器
        if (listener != null) {
            // This runs after the handler, so for STOP the listener sees the command after close
            // has already been called.
            listener.onCommand(msgType.getLabel(), data);
        }

    }

    // handlers
    public final void handleDeviceInfo(byte[] data) {

        // 必须至少4个字节
        if (data.length < 4) {
            // The packet is too short to hold even the size field, so it is reported as a failed
            // handshake.
            onHandshakeResult("ERROR_DEVICE_REQUEST_INFO");
            return;
        }

        byte[] size = new byte[4];
        System.arraycopy(data, 0, size, 0, 4);
        // sizeValue comes from bytes 0 to 3 and is checked together with the real array length
        // against the fixed 320-byte layout below. Both must reach 320 before any field is read.
        int sizeValue = Protocol.readBigEndianInt(size);

        MessageType msgType = Protocol.parseMessageType(data);
        // 必须类型为 SETV ,总长至少320字节
        if (msgType != Protocol.MessageType.SETV || sizeValue < 320 || data.length < 320) {
            onHandshakeResult("ERROR_DEVICE_REQUEST_INFO");
            return;
        }

        byte[] modeBytes = new byte[4];
        System.arraycopy(data, 16, modeBytes, 0, modeBytes.length);  //16-19 视频模式
        int mode = Protocol.readBigEndianInt(modeBytes);


        byte[] resolutionBytes = new byte[4];
        System.arraycopy(data, 20, resolutionBytes, 0, resolutionBytes.length); // 20-23 分辨率
        int mirrorResolution = Protocol.readBigEndianInt(resolutionBytes);


        byte[] orientationBytes = new byte[4];
        System.arraycopy(data, 24, orientationBytes, 0, orientationBytes.length); // 24-27 方向
        int orientation = Protocol.readBigEndianInt(orientationBytes);

        byte[] deviceNameBytes = new byte[32];
        System.arraycopy(data, 28, deviceNameBytes, 0, deviceNameBytes.length);  // 28-59 设备名称
        String deviceName = Protocol.readCString(deviceNameBytes);

        byte[] devicePortBytes = new byte[4];  // 设备端口
        System.arraycopy(data, 60, devicePortBytes, 0, devicePortBytes.length);  // 60-63
        // The four port bytes become a long through Protocol.readUnsignedInt and are stored as its
        // decimal string.
        long devicePortValue = Protocol.readUnsignedInt(devicePortBytes, true);
        String devicePort = String.valueOf(devicePortValue);

        byte[] deviceModelBytes = new byte[256];
        System.arraycopy(data, 64, deviceModelBytes, 0, deviceModelBytes.length); // 64-319 设备型号
        String deviceModel = Protocol.readCString(deviceModelBytes);

        // 320之后为可选字段

        int verticalMode = 0;   // 竖向视频模式,默认0
        // Each optional field is read only when the declared size passes its start offset and the
        // array holds its four bytes. For example, a 324-byte packet declaring 324 yields
        // verticalMode, while verticalAutoRevolve and fullMode stay 0.
        if (sizeValue > 320 && data.length >= 320 + 4) {
            // 320之后
            byte[] modeByteExt = new byte[4];  // 320-323 竖屏模式字段
            System.arraycopy(data, 320, modeByteExt, 0, modeByteExt.length);
            verticalMode = Protocol.readBigEndianInt(modeByteExt);
        }

        int verticalAutoRevolve = 0; // 竖屏自动旋转
        //0-关闭，
        //1-开启
        if (sizeValue > 324 && data.length >= 324 + 4) {
            // 324之后
            byte[] autoRevolveBytesExt = new byte[4];  // 324-327 竖屏自动旋转字段
            System.arraycopy(data, 324, autoRevolveBytesExt, 0, autoRevolveBytesExt.length);
            verticalAutoRevolve = Protocol.readBigEndianInt(autoRevolveBytesExt);
        }

        int fullMode = 0; // 全屏模式
        //0-关闭，
        //1-开启
        if (sizeValue > 328 && data.length >= 328 + 4) {
            // 328之后
            byte[] fullModeExt = new byte[4];  //328-331  全屏模式字段
            System.arraycopy(data, 328, fullModeExt, 0, fullModeExt.length);
            fullMode = Protocol.readBigEndianInt(fullModeExt);
        }

        // 填充
        MirrorSettings.setMode(mode);
        // setMode, called just above, also fills width, height and frameRate from its table. These
        // calls store the parsed values without range checks, unlike the values sent through
        // applySettings.
        MirrorSettings.setMirrorResolution(mirrorResolution);
        MirrorSettings.setOrientation(orientation);
        MirrorSettings.setDeviceName(deviceName);
        MirrorSettings.setDevicePort(devicePort);
        MirrorSettings.setDeviceModel(deviceModel.trim());

        MirrorSettings.setVerticalMode(verticalMode);
        MirrorSettings.setVerticalAutoRevolve(verticalAutoRevolve);
        MirrorSettings.setFullMode(fullMode);

        // 准备就绪
        handshakeDone = true;
        // handleDeviceInfo has already set handshakeDone by this point, so the polling
        // HandshakeThread stops on its next check.
        onHandshakeResult(null);
    }

    /**
     * Each field is patched only if the packet reaches the end of that field. A 20-byte packet
     * changes only VerticalAutoRevolve, and a shorter packet sends an empty patch, so
     * applySettings resends the stored values.
     */
    public void handleFlags(byte[] data) {
        // 得到 verticalAutoRevolve  fullMode
        byte[] verticalAutoRevolveExt = new byte[4];  // 16-19 竖屏自动旋转字段
        byte[] fullModeExt = new byte[4];  //20-23  全屏模式字段

        Map<String, Integer> settingsPatch = new HashMap<>();

        if (data.length >= 16 + 4) {
            System.arraycopy(data, 16, verticalAutoRevolveExt, 0, verticalAutoRevolveExt.length);
            settingsPatch.put("VerticalAutoRevolve",
                    Protocol.readBigEndianInt(verticalAutoRevolveExt));
        }

        if (data.length >= 20 + 4) {
            System.arraycopy(data, 20, fullModeExt, 0, fullModeExt.length);
            settingsPatch.put("FullMode",
                    Protocol.readBigEndianInt(fullModeExt));
        }

        boolean ok = applySettings(settingsPatch);
        if (ok) {
            // The refresh is skipped when applySettings rejects a value or USB is down.
            this.refreshScreen();
        }
    }

    /**
     * Ignores the payload and closes the USB link.
     */
    public void handleStop(byte[] data) {
        close();
    }

    public boolean sendFileUpgrade(String fileName, int length) {
        // stopWorker fires onStopped even when no worker exists. The UPGI packet carries the
        // caller's length, not the size of the file.
        stopWorker();
        byte[] lengthPacket = Protocol.buildPacket(Protocol.MessageType.UPGI, Protocol.toBytes(length));
        UsbConnectionManager.getInstance().write(lengthPacket);

        // Needs a context stored by open; the file is looked up in the app cache directory.
        File dir = appContext.getCacheDir();
        File updateFile = new File(dir, fileName);

        try (FileInputStream fileInputStream = new FileInputStream(updateFile)) {
            // 16 * 1024 - 16 = at most 16368 bytes of payload per packet.
            byte[] buffer = new byte[16 * 1024 - 16];
            int read;
            while ((read = fileInputStream.read(buffer)) != -1) {
                // copyOf trims each packet to the bytes actually read. For example, a 40000-byte
                // file goes out as packets of 16368, 16368 and 7264 bytes.
                byte[] packet = Protocol.buildPacket(Protocol.MessageType.UPG, Arrays.copyOf(buffer, read));
                UsbConnectionManager.getInstance().write(packet);
            }
            // Returns true once the whole file is read, whatever the write results; it returns
            // false only if opening or reading the file throws.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean sendUpgradeData(byte[] data) {
        stopWorker();
        byte[] lengthPacket = Protocol.buildPacket(Protocol.MessageType.UPGI, Protocol.toBytes(data.length));
        UsbConnectionManager.getInstance().write(lengthPacket);

        int offset = 0;

        // 每个分块最大1024字节
        while (offset < data.length) {
            // Splits the data into 1024-byte chunks with a shorter last chunk, so 2500 bytes go
            // out as 1024, 1024 and 452.
            int end = Math.min(offset + 1024, data.length);
            int chunkLen = end - offset;
            byte[] chunk = new byte[chunkLen];
            System.arraycopy(data, offset, chunk, 0, chunkLen);

            byte[] packet = Protocol.buildPacket(Protocol.MessageType.UPG, chunk);
            UsbConnectionManager.getInstance().write(packet);
            offset = end;
        }
        return true;
    }

    public void restartMirror() {
        // A restart reports no success through notifyStarted; only startMirror does.
        launchMirror(true, false, false);
    }

    public void startMirror() {
        launchMirror(false, true, true);
    }

    /**
     * 服务器发送"PAUS"，进行暂停
     */
    public void pauseStreaming() {
        if (streamWorker != null) {
            // Stops encoding but keeps the worker reference, so resumeStreaming can restart the
            // same worker.
            streamWorker.requestStop();
        }
    }

    /**
     * 服务器发送"RESM"，恢复推流
     */
    public void resumeStreaming() {
        if (streamWorker != null) {
            streamWorker.startEncoding();
        }
        // The screen is refreshed even when there is no worker.
        this.refreshScreen();
    }

    public void connect() {
        UsbConnectionManager.getInstance().connectAny();
    }

    public boolean isAccessoryMode() {
        return UsbConnectionManager.getInstance().isAccessoryMode();
    }

    public void reconnect() {
        UsbConnectionManager.getInstance().reconnect();
    }


    public boolean isStreaming() {
        // 推流线程是否在运行
        return streamWorker != null && streamWorker.isAlive();
    }

    public boolean isReady() {
        // 检查USB连接状态
        return UsbConnectionManager.getInstance().isConnected();
    }

    public Handler handler = new Handler(Looper.getMainLooper());
    public Context appContext;

    public void refreshScreen() {
        ScreenRefresher.refresh(appContext);
    }

    /**
     * Merges the given keys with the stored MirrorSettings, since every SETS packet carries all
     * four values. A missing key takes the stored value, and an out-of-range value returns false
     * before anything is sent or stored. For example, stored resolution 2, vertical mode 1 and
     * both flags 0, with the map {FullMode=1}, give the 16-byte payload 0,0,0,2, 0,0,0,1, 0,0,0,0,
     * 0,0,0,1.
     */
    public boolean applySettings(Map<String, Integer> map) {
        boolean connected = UsbConnectionManager.getInstance().isConnected();
        // A disconnected link rejects every change and leaves MirrorSettings untouched.
        if (!connected) {
            return false;
        }

        byte[] mirrorResolutionData = new byte[4];
        Integer mirrorResolution = 0;
        if (map.get("MirrorResolution") != null) {
            mirrorResolution = map.get("MirrorResolution");
        } else {
            mirrorResolution = MirrorSettings.getMirrorResolution();
        }

        // 校验 MirrorResolution
        switch (mirrorResolution) {
            case 0 -> {
                mirrorResolutionData = new byte[]{0, 0, 0, 0};  // 分辨率:0
            }
            case 1 -> {
                mirrorResolutionData = new byte[]{0, 0, 0, 1};  // 分辨率:1
            }
            case 2 -> {
                mirrorResolutionData = new byte[]{0, 0, 0, 2};  // 分辨率:2
            }
            case 3 -> {
                mirrorResolutionData = new byte[]{0, 0, 0, 3};  // 分辨率:3
            }
            default -> {
                return false;
            }
        }

        byte[] verticalModeData = new byte[4];
        Integer verticalMode = map.get("VerticalMode");
        if (verticalMode == null) {
            verticalMode = MirrorSettings.getVerticalMode();
        }

        // 校验 VerticalMode
        switch (verticalMode) {
            case 0 -> {
                verticalModeData = new byte[]{0, 0, 0, 0};
            }
            case 1 -> {
                verticalModeData = new byte[]{0, 0, 0, 1};
            }
            case 2 -> {
                verticalModeData = new byte[]{0, 0, 0, 2};
            }
            case 3 -> {
                verticalModeData = new byte[]{0, 0, 0, 3};
            }
            default -> {
                return false;
            }
        }

        // 校验 VerticalAutoRevolve
        byte[] verticalAutoRevolveData = null;
        Integer verticalAutoRevolve = map.get("VerticalAutoRevolve");
        if (verticalAutoRevolve == null) {
            verticalAutoRevolve = MirrorSettings.getVerticalAutoRevolve();
        }
        switch (verticalAutoRevolve) {
            case 0 -> {
                verticalAutoRevolveData = new byte[]{0, 0, 0, 0};  // 关闭
            }
            case 1 -> {
                verticalAutoRevolveData = new byte[]{0, 0, 0, 1};  // 开启
            }
            default -> {
                return false;
            }
        }

        // 全屏模式
        byte[] fullModeData = new byte[4];
        Integer fullMode = map.get("FullMode");
        if (fullMode == null) {
            fullMode = MirrorSettings.getFullMode();
        }
        switch (fullMode) {
            case 0 -> {
                fullModeData = new byte[]{0, 0, 0, 0};  // 关
            }
            case 1 -> {
                fullModeData = new byte[]{0, 0, 0, 1};  // 开启
            }
            default -> {
                return false;
            }
        }

        // all merge
        byte[] settingsData = new byte[mirrorResolutionData.length
                + verticalModeData.length
                + verticalAutoRevolveData.length
                + fullModeData.length];
        System.arraycopy(mirrorResolutionData, 0, settingsData, 0, mirrorResolutionData.length);
        System.arraycopy(verticalModeData, 0, settingsData,
                mirrorResolutionData.length, verticalModeData.length);
        System.arraycopy(verticalAutoRevolveData, 0, settingsData,
                mirrorResolutionData.length + verticalModeData.length, verticalAutoRevolveData.length);
        System.arraycopy(fullModeData, 0, settingsData,
                mirrorResolutionData.length + verticalModeData.length + verticalAutoRevolveData.length,
                fullModeData.length
        );

        Handler sendHandler = UsbMessageHandler.getInstance();
        Message msg = sendHandler.obtainMessage();
        msg.what = MessageType.SETS.getCode();
        msg.obj = settingsData;
        // The packet is queued to UsbMessageHandler, so it may be written after MirrorSettings
        // below has already been updated.
        sendHandler.sendMessage(msg);

        // update
        MirrorSettings.setMirrorResolution(mirrorResolution);
        MirrorSettings.setVerticalMode(verticalMode);
        MirrorSettings.setVerticalAutoRevolve(verticalAutoRevolve);
        MirrorSettings.setFullMode(fullMode);

        return true;
    }

    public void close() {
        UsbConnectionManager.getInstance().close();
    }

    /**
     * Queues a SETR packet of four zero bytes; HandshakeThread sends it repeatedly until
     * handshakeDone is set.
     */
    public final void sendHeartbeat() {
        Handler sendHandler = UsbMessageHandler.getInstance();
        Message msg = sendHandler.obtainMessage();
        msg.what = MessageType.SETR.getCode();
        msg.obj = new byte[]{0, 0, 0, 0};
        sendHandler.sendMessage(msg);
    }

    public void startStreaming() {
        // Only reschedules an existing worker; when there is none, nothing starts.
        if (streamWorker != null) {
            streamWorker.scheduleRestart();
        }
    }

    /**
     * Both outcomes go through notifyOpened, so onOpened reports the result of the handshake.
     */
    public void onHandshakeResult(String error) {
        Logger.info("Device", "设备握手完成,错误码:" + error);

        if (error == null) {
            // 握手成功
            notifyOpened(null);
        } else {
            // 握手失败
            notifyOpened(error);
        }
    }

    // 连接
    public void notifyOpened(String error) {
        Logger.info("Device", "设备打开完成,错误码:" + error);
        Boolean ok = error == null;
        if (listener != null) {
            listener.onOpened(ok, error);
        }
    }

    // 同屏结果
    public void notifyStarted(String error) {
        Logger.info("Device", "设备同屏完成,错误码:" + error);
        Boolean ok = error == null;
        if (listener != null) {
            listener.onStarted(ok, error);
        }
    }

    // USB断开
    public void onDisconnected() {
        // Clearing handshakeDone makes the next connection handshake again and makes launchMirror
        // report an error until it does.
        stopWorker();
        handshakeDone = false;
        // 通报
        notifyClosed();
    }

    // 连接-断开
    public void notifyClosed() {
        if (listener != null) {
            listener.onClosed();
        }
    }

    // 停止推流线程
    public void stopWorker() {
        // Releases the codec before interrupting the thread. Any exception is swallowed, and
        // onStopped fires even when no worker existed.
        try {
            if (streamWorker != null) {
                streamWorker.releaseCodec();
                streamWorker.interrupt();
                streamWorker = null;
            }
        } catch (Exception ex) {
            // error
        }
        notifyStopped();
    }

    public void notifyStopped() {
        if (listener != null) {
            listener.onStopped();
        }
    }

    // 握手线程
    public class HandshakeThread extends Thread {
        @Override
        public void run() {
            super.run();

            // The loop ends only when the handshake is done or the link is gone. An interrupt
            // during the sleep is printed and the loop keeps going, so heartbeats go out about
            // every three seconds.
            while (true) {
                try {
                    // 成功了,终止操作
                    if (handshakeDone) {
                        Logger.warning("成功握手");
                        break;
                    }

                    // 断开usb
                    if (!isReady()) {
                        Logger.warning("放弃握手");
                        break;
                    }

                    Logger.warning("发送握手");
                    sendHeartbeat();
                    Thread.sleep(3000);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // 启动推流线程
    public final void launchMirror(boolean wait, boolean ok, boolean started) {
        // Requires a finished handshake and a stored projection, and reports whichever is missing
        // through onStarted with an error code.
        if (!handshakeDone) {
            notifyStarted("ERROR_DEVICE_NOT_READY");
            return;
        }

        if (!ProjectionHolder.hasProjection()) {
            notifyStarted("ERROR_MIRROR_NOT_PERMISSION");
            return;
        }

        this.projection = ProjectionHolder.getProjection();
        this.density = ProjectionHolder.getDensity();

        // The old worker is released and interrupted but not waited for before the new one starts.
        if (streamWorker != null) {
            // 关闭
            streamWorker.releaseCodec();
            streamWorker.interrupt();
        }

        // Uses the context stored by open and the projection and density copied from
        // ProjectionHolder just above.
        streamWorker = new StreamThread(appContext, this.projection, this.density);
        streamWorker.start();

        if (ok) {
            notifyStarted(null);
        }
    }


}
