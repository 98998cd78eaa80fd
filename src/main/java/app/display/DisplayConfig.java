/*
 * Works out the video encode size and frame rate for mirroring from the real display and the
 * shared MirrorSettings, then packs both sizes into a ScreenParams for the current orientation.
 * The static fields are shared state: setup or configure first records the real display through
 * readDisplayInfo and then fills the base fields. buildParams reads all of these fields, so one of
 * those two calls must come first. setup takes its base values from MirrorSettings once a device
 * mode has been received, and from applyDefaults otherwise.
 */
package app.display;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

/**
 * 屏幕适配类
 */
public abstract class DisplayConfig {

    public static Integer refreshRate;    // 屏幕刷新率
    public static Integer realWidth;      // 实际宽
    public static Integer realHeight;     // 实际高
    public static Integer baseWidth;      // 基础宽(建议宽)
    public static Integer baseHeight;     // 基础高(建议高)
    public static Integer baseFps;     // 基础帧率

    // 读取屏幕数据,适配使用
    public static void readDisplayInfo(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        // getRefreshRate returns a float and the cast truncates it, so 59.94 Hz is stored as 59.
        refreshRate = (int) display.getRefreshRate();

        Point realSize = new Point();
        display.getRealSize(realSize);
        realWidth = realSize.x;
        realHeight = realSize.y;
    }

    // 获取屏幕方向(0竖屏 1横屏)
    public static int getRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point realSize = new Point();
        display.getRealSize(realSize);
        // A square screen, where width equals height, counts as portrait and returns 0.
        return (realSize.x > realSize.y) ? 1 : 0;   // 宽大于高为横屏
    }

    // 设置默认配置
    public static void applyDefaults() {
        int w, h;

        // This must run after readDisplayInfo, because the Integer fields start as null and
        // unboxing them here would throw. For example, a 60 Hz 1080x2400 screen takes the else
        // branch and gets 972x1728, while a 120 Hz screen of any size gets 720x1280.
        if (refreshRate > 70 || realWidth < 1080 || realHeight < 1920) {
            // 高刷新率或较小屏幕使用720x1280
            w = 720;
            h = 1280;
        } else {
            // 设置跟实际屏幕较接近
            w = (int) (1080 * 0.9);
            h = (int) (1920 * 0.9);
        }

        // 小米22101317C 的话,强制高和宽
        String tag = Build.MANUFACTURER + "_" + Build.MODEL;
        // One exact manufacturer and model tag overrides both branches above with 540x810.
        if ("Xiaomi_22101317C".equals(tag)) {
            w = 540;
            h = 810;
        }

        baseWidth = w;
        baseHeight = h;
        baseFps = 60;
    }

    public static void setBaseConfig(Integer w, Integer h, Integer fps) {
        baseWidth = w;
        baseHeight = h;
        baseFps = fps;
    }

    // 使用 MirrorSettings 的宽高和帧率
    public static void loadSettings() {
        baseWidth = MirrorSettings.getWidth();
        baseHeight = MirrorSettings.getHeight();
        baseFps = MirrorSettings.getFrameRate();
    }

    public static void setup(Context context) {
        readDisplayInfo(context);

        // The mode stays 0 until handleDeviceInfo stores one. A nonzero mode outside 1 to 5 leaves
        // MirrorSettings width, height and frameRate as they were, and all three start at 0.
        if (MirrorSettings.getMode() == 0) {
            // 未收到设备模式,使用默认配置
            applyDefaults();
        } else {
            // 根据 MirrorSettings 配置
            loadSettings();
        }
    }

    public static void configure(Context context, Integer w, Integer h, Integer fps) {
        readDisplayInfo(context);
        setBaseConfig(w, h, fps);
    }

    public static ScreenParams buildParams(Context context) {
        ScreenParams params = new ScreenParams();
        // Rotation is read fresh from the display, while the real sizes come from the last
        // readDisplayInfo. The base and real fields must all be set before this call.
        int rot = getRotation(context);
        // In portrait the widths get the smaller side. In landscape the assignments swap, so base
        // 720x1280 gives videoWidth 1280 and videoHeight 720.
        if (rot == 0) {
            // 竖屏
            params.setVideoWidth(Math.min(baseWidth, baseHeight));
            params.setVideoHeight(Math.max(baseWidth, baseHeight));
            params.setFrameRate(baseFps);
            params.setScreenWidth(Math.min(realWidth, realHeight));
            params.setScreenHeight(Math.max(realWidth, realHeight));
            params.setRefreshRate(refreshRate);
        } else {
            // 横屏
            params.setVideoWidth(Math.max(baseWidth, baseHeight));
            params.setVideoHeight(Math.min(baseWidth, baseHeight));
            params.setFrameRate(baseFps);
            params.setScreenWidth(Math.max(realWidth, realHeight));
            params.setScreenHeight(Math.min(realWidth, realHeight));
            params.setRefreshRate(refreshRate);
        }
        params.setRotation(rot);
        return params;
    }

}
