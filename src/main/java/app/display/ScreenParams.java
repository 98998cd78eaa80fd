package app.display;

/**
 * The video fields hold the encode size and the screen fields hold the real screen size, each as
 * width and height in the current orientation.
 */
public class ScreenParams {
    public int videoHeight;
    public int screenHeight;
    public int videoWidth;
    public int screenWidth;
    public int refreshRate;
    public int frameRate;
    /**
     * 0 means portrait and 1 means landscape, as returned by DisplayConfig.getRotation.
     */
    public int rotation;

    public void setVideoHeight(int height) {
        videoHeight = height;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setScreenHeight(int height) {
        screenHeight = height;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setVideoWidth(int width) {
        videoWidth = width;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public void setScreenWidth(int width) {
        screenWidth = width;
    }

    public int getScreenWidth() {
        return screenWidth;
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
