/*
 * Holds what one detection screen hands on: the captured CGImage, its state, the detect box on
 * screen as eight x,y points, the screen mode (1 = no preview screen) and the rotation the capture
 * was taken at. The controllers fill it; the preview and result screens read it through
 * DetectFlow.host. A controller's own one (detectBoxHelper) keeps the computed DetectBox.
 */
package view_a.view_a.view_a.view_d.view_e;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.model.DetectBox;

public class CaptureHolder {
    public CGImage image;
    /**
     * 0 while a capture waits for the preview screen; the preview screen sets 1 once it has taken
     * the image.
     */
    public int state;
    public int[] detectBoxPoints;
    public int mode;
    public float rotation;
    public DetectBox detectBox;

    public CGImage getImage() {
        return image;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int[] getDetectBoxPoints() {
        return detectBoxPoints;
    }

    public int getMode() {
        return mode;
    }

    public float getRotation() {
        return rotation;
    }

    public DetectBox getDetectBox() {
        return detectBox;
    }

    public void setDetectBox(DetectBox detectBox) {
        this.detectBox = detectBox;
    }

    public void setImage(CGImage image) {
        this.image = image;
    }

    public void setDetectBoxPoints(int[] detectBoxPoints) {
        this.detectBoxPoints = detectBoxPoints;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
