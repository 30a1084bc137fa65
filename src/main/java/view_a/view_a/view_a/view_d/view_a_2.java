/*
 * Click guard of the preview and result screens. view_a(v) answers true while an earlier click is
 * still being handled, so the click is to be ignored; otherwise it marks v as being handled and
 * answers false. view_b(v) releases the guard once v's handling is over.
 */
package view_a.view_a.view_a.view_d;

import android.view.View;

public class view_a_2 {
    private View handling;

    public boolean view_a(View v) {
        if (handling != null) {
            return true;
        }
        handling = v;
        return false;
    }

    public void view_b(View v) {
        if (handling == v) {
            handling = null;
        }
    }
}
