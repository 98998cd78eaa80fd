package app.display;

/**
 * The width fields hold the encode size and the height fields hold the real screen size. In
 * landscape the narrow fields hold the larger values.
 */
public class ScreenParams {
    public int wideWidth;
    public int wideHeight;
    public int narrowWidth;
    public int narrowHeight;
    public int refreshRate;
    public int frameRate;
    /**
     * 0 means portrait and 1 means landscape, as returned by DisplayConfig.getRotation.
     */
    public int rotation;

    public void setWideWidth(int width) {
        wideWidth = width;
    }

    public int getWideWidth() {
        return wideWidth;
    }

    public void setWideHeight(int height) {
        wideHeight = height;
    }

    public int getWideHeight() {
        return wideHeight;
    }

    public void setNarrowWidth(int width) {
        narrowWidth = width;
    }

    public int getNarrowWidth() {
        return narrowWidth;
    }

    public void setNarrowHeight(int height) {
        narrowHeight = height;
    }

    public int getNarrowHeight() {
        return narrowHeight;
    }

    public void setRefreshRate(int rate) {
        refreshRate = rate;
    }

    public void setFrameRate(int rate) {
        frameRate = rate;
    }

    public void setRotation(int value) {
        rotation = value;
    }

    public int getRotation() {
        return rotation;
    }
}
