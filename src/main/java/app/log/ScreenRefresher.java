/*
 * Forces a screen redraw by adding a 2×2-pixel overlay window at the top-left corner, recoloring
 * it after 24 ms and removing it after 48 ms. refresh posts all of this work to one main-looper
 * handler, and the helper methods share the static overlayView and colorIndex state. If the
 * overlay permission is missing or any step throws, an invisible toast is shown instead.
 */
package app.log;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

public abstract class ScreenRefresher {
    
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * nextColor alternates between these two near-black colors, so each recolor changes the
     * overlay's pixels.
     */
    public static final int[] colors = {
        Color.argb(255, 1, 1, 1),
        Color.argb(255, 2, 2, 2)
    };
    
    /**
     * Set by refresh after every attempt that passes the throttle, including attempts that fell
     * back to the toast.
     */
    public static long lastRefreshTime = 0;
    public static View overlayView = null;
    public static int colorIndex = 0;
    
    // Briefly shows a tiny overlay view that changes color to force a redraw;
    // falls back to an invisible toast when the overlay cannot be shown.
    public static void refresh(Context context) {
        mainHandler.post(() -> {
            long now = System.currentTimeMillis();
            try {
                // Calls within 100 ms of the last one are dropped; an early return also skips the
                // timestamp update at the end, so the window is measured from the last refresh
                // that ran.
                if(now < (lastRefreshTime + 100)) return;
                // Throwing here sends the missing-permission case into the toast fallback below.
                if(Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(context)) throw new IllegalStateException("overlay permission denied");
                Context appCtx = context.getApplicationContext();
                WindowManager wm = (WindowManager) appCtx.getSystemService(Context.WINDOW_SERVICE);
                if(wm == null) return;
                // Removes any overlay left from an earlier refresh before adding a new one.
                removeOverlay(wm);
                View view = new View(appCtx);
                view.setBackgroundColor(nextColor());
                wm.addView(view, createLayoutParams());
                overlayView = view;
                // Both delayed tasks check that overlayView is still this view, so callbacks from
                // an older refresh do not touch an overlay that a newer refresh added.
                mainHandler.postDelayed(() -> { if(overlayView == view) view.setBackgroundColor(nextColor()); }, 24);
                mainHandler.postDelayed(() -> { if(overlayView == view) removeOverlay(wm); }, 48);
            } catch(Exception ignored) {
                mainHandler.post(() -> {
                    Toast toast = Toast.makeText(context, "Refresh", Toast.LENGTH_SHORT);
                    View toastView = toast.getView();
                    if(toastView != null) {
                        // Alpha 0 keeps the toast invisible; when getView returns null, no toast
                        // is shown.
                        toastView.setAlpha(0f);
                        toast.show();
                    }
                });
            }
            lastRefreshTime = now;
        });
    }
    
    public static WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        lp.format = PixelFormat.RGBA_8888;
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.alpha = 1.0f;
        lp.x = 0;
        lp.y = 0;
        lp.width = 2;
        lp.height = 2;
        return lp;
    }
    
    public static void removeOverlay(WindowManager wm) {
        if(overlayView == null) return;
        try {
            // overlayView is cleared in finally even if both removals fail, so later calls do not
            // retry the same view.
            wm.removeViewImmediate(overlayView);
        } catch(Exception ignored) {
            try { wm.removeView(overlayView); } catch(Exception ignored2) {}
        } finally {
            overlayView = null;
        }
    }
    
    public static int nextColor() {
        int color = colors[colorIndex];
        // Example: index 0 returns colors[0] and sets the index to 1; the next call returns
        // colors[1] and wraps the index back to 0.
        colorIndex = (colorIndex + 1) % colors.length;
        return color;
    }
}
