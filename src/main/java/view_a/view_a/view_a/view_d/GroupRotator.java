/*
 * Turns a group of views to one rotation at once. The preview screen hands it the held capture's
 * rotation and its panels, buttons and image views, so a capture taken upside down (180) is shown
 * and edited the same way up.
 */
package view_a.view_a.view_a.view_d;

import android.view.View;

public class GroupRotator {

    public void rotate(float rotation, Object[] views) {
        for (Object view : views) {
            ((View) view).setRotation(rotation);
        }
    }
}
