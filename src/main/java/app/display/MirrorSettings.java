/*
 * Holds the mirroring session state in static fields shared across the process, filled mostly from
 * the device's handshake packet. Every setter just stores its value except setMode, which also
 * derives the video width, height and frame rate from the mode number. DisplayConfig.setup copies
 * those three values when the mode is nonzero. Nothing here validates ranges; applySettings checks
 * its four values before storing them here.
 */
package app.display;

//屏幕数据,可以理解为现在的状态,都存储在这里
public abstract class MirrorSettings {
    public static int mode = 0;  //视频模式：1-1080x1920,2-720x1280,3-480x720,4-480x854,5-540x960
    public static int width = 0;  //视频宽
    public static int height = 0;  //视频高
    /**
     * frameRate has no initializer, so like width and height it is 0 until a known mode is set.
     */
    public static int frameRate;  //帧率
    public static int mirrorResolution = 0;  //分辨率:0-3
    public static int orientation = 0;  //方向
    public static int verticalMode = 0;  //竖向视频模式:0-3
    public static int verticalAutoRevolve = 0;  //竖向视频自动旋转:0-关闭,1-开启
    public static int fullMode = 0;  //全屏模式:0-关闭,1-开启


    public static void setFullMode(int fullMode) {
        MirrorSettings.fullMode = fullMode;
    }

    public static int getFullMode() {
        return fullMode;
    }

    public static void setMirrorResolution(int mirrorResolution) {
        MirrorSettings.mirrorResolution = mirrorResolution;
    }

    public static int getMirrorResolution() {
        return mirrorResolution;
    }

    public static void setOrientation(int orientation) {
        MirrorSettings.orientation = orientation;
    }

    public static int getOrientation() {
        return orientation;
    }

    public static void setVerticalMode(int verticalMode) {
        MirrorSettings.verticalMode = verticalMode;
    }

    public static int getVerticalMode() {
        return verticalMode;
    }

    public static void setVerticalAutoRevolve(int verticalAutoRevolve) {
        MirrorSettings.verticalAutoRevolve = verticalAutoRevolve;
    }

    public static int getVerticalAutoRevolve() {
        return verticalAutoRevolve;
    }

    /**
     * These device strings are null until the handshake stores them.
     */
    public static String deviceName;  //设备名称
    public static String devicePort;  //设备端口
    public static String deviceModel;  //设备型号


    public static void setDeviceName(String deviceName) {
        MirrorSettings.deviceName = deviceName;
    }

    public static String getDeviceName() {
        return deviceName;
    }

    /**
     * The mode is stored even when it is unknown. For example, setMode(7) records 7 but keeps the
     * earlier width, height and frameRate, so after an earlier setMode(2) they remain 720, 1280
     * and 60.
     */
    public static void setMode(int newMode) {
        mode = newMode;
        //根据模式设置宽高和帧率,未知模式不改变
        switch (mode) {
            case 1:
                width = 1080;
                height = 1920;
                frameRate = 60;
                break;
            case 2:
                width = 720;
                height = 1280;
                frameRate = 60;
                break;
            case 3:
                width = 480;
                height = 720;
                frameRate = 60;
                break;
            case 4:
                width = 480;
                height = 854;
                frameRate = 60;
                break;
            case 5:
                width = 540;
                height = 960;
                frameRate = 60;
                break;
        }
    }

    public static void setDeviceModel(String deviceModel) {
        MirrorSettings.deviceModel = deviceModel;
    }

    public static String getDeviceModel() {
        return deviceModel;
    }

    public static void setDevicePort(String devicePort) {
        MirrorSettings.devicePort = devicePort;
    }

    public static String getDevicePort() {
        return devicePort;
    }

    public static int getMode() {
        return mode;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    public static int getFrameRate() {
        return frameRate;
    }

}
