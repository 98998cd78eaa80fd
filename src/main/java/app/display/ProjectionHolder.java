/*
 * Keeps the screen-capture MediaProjection and a density value in static fields so that other code
 * can read them later. hasProjection only reports whether a projection has been stored.
 */
package app.display;

import android.media.projection.MediaProjection;

public abstract class ProjectionHolder {
    public static MediaProjection projection;

    public static Integer density;

    public static void setProjection(MediaProjection mp) {
        projection = mp;
    }

    public static MediaProjection getProjection() {
        return projection;
    }

    public static boolean hasProjection() {
        return projection != null;
    }

    public static void setDensity(Integer dpi) {
        density = dpi;
    }

    public static Integer getDensity() {
        return density;
    }
}
