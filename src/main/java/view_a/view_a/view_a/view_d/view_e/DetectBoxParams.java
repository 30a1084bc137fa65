/*
 * The sizes a detect box is worked out from: the camera preview (the frame's pixels), the screen
 * area left for the preview, and the camera view on screen.
 */
package view_a.view_a.view_a.view_d.view_e;

public class DetectBoxParams {
    public int previewWidth;
    public int previewHeight;
    public int screenWidth;
    public int screenHeight;
    public int viewWidth;
    public int viewHeight;

    public DetectBoxParams(int previewWidth, int previewHeight, int screenWidth, int screenHeight, int viewWidth, int viewHeight) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }
}
