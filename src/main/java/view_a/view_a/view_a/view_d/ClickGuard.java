/*
 * Click guard of the preview and result screens. ignoreClick(v) answers true while an earlier click is
 * still being handled, so the click is to be ignored; otherwise it marks v as being handled and
 * answers false. release(v) releases the guard once v's handling is over.
 */
package view_a.view_a.view_a.view_d;

import android.view.View;

public class ClickGuard {
    private View handling;

    public boolean ignoreClick(View v) {
        if (handling != null) {
            return true;
        }
        handling = v;
        return false;
    }

    public void release(View v) {
        if (handling == v) {
            handling = null;
        }
    }
}
