/*
 * The sizes a detect box is worked out from: the camera preview (the frame's pixels), the screen
 * area left for the preview, and the camera view on screen. view_a()/view_b() preview height and
 * width, view_c()/view_d() screen height and width, view_e()/view_f() view height and width.
 */
package view_a.view_a.view_a.view_d.view_e;

public class view_a_2 {
    public int previewWidth;
    public int previewHeight;
    public int screenWidth;
    public int screenHeight;
    public int viewWidth;
    public int viewHeight;

    public view_a_2(int previewWidth, int previewHeight, int screenWidth, int screenHeight, int viewWidth, int viewHeight) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public int view_a() {
        return previewHeight;
    }

    public int view_b() {
        return previewWidth;
    }

    public int view_c() {
        return screenHeight;
    }

    public int view_d() {
        return screenWidth;
    }

    public int view_e() {
        return viewHeight;
    }

    public int view_f() {
        return viewWidth;
    }
}
