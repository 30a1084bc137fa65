/*
 * Moves a captured CGImage into a held-capture holder (view_b), so the screen that comes next
 * reads the same object.
 */
package view_a.view_a.view_a.view_d.view_e;

import com.miterio.cgimagerecognitioncore.control.CGImage;

public class view_c {

    public void view_a(CGImage image, view_b holder) {
        holder.setImage(image);
    }
}
