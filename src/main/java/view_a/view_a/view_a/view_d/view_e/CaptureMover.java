/*
 * Moves a captured CGImage into a held-capture holder (CaptureHolder), so the screen that comes next
 * reads the same object.
 */
package view_a.view_a.view_a.view_d.view_e;

import com.miterio.cgimagerecognitioncore.control.CGImage;

public class CaptureMover {

    public void move(CGImage image, CaptureHolder holder) {
        holder.setImage(image);
    }
}
