/*
 * Groups two RelativeLayouts so that OrientationController can switch them together between VISIBLE and INVISIBLE
 * as the display mode changes. Every method writes both views on each call, so this class never
 * leaves the pair in different states.
 */
package view_a.view_a.view_a.view_d.view_f;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * Manages two layout views as a logical pair, coordinating their visibility states.
 * This class encapsulates the show/hide behavior of two related layouts, ensuring
 * they maintain consistent visibility states. Provides convenience methods to
 * explicitly control the display state of both layouts simultaneously.
 */
public class LayoutPair {
    /**
     * Both fields are set only in the constructor and are used without null checks, so neither
     * layout may be null when a visibility method runs.
     */
    public RelativeLayout firstLayout;
    public RelativeLayout secondLayout;

    /**
     * Creates a layout pair from two existing RelativeLayout views.
     * @param firstLayout The first layout to manage
     * @param secondLayout The second layout to manage
     */
    public LayoutPair(RelativeLayout firstLayout, RelativeLayout secondLayout) {
        this.firstLayout = firstLayout;
        this.secondLayout = secondLayout;
    }

    /**
     * Makes both layouts visible simultaneously.
     */
    public void show() {
        firstLayout.setVisibility(View.VISIBLE);
        secondLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Makes both layouts invisible simultaneously.
     */
    public void hide() {
        // INVISIBLE keeps the views' space in the layout, unlike GONE, so neighbouring views do
        // not shift while the pair is hidden.
        firstLayout.setVisibility(View.INVISIBLE);
        secondLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Explicitly hides both layouts. Same effect as hide().
     */
    public void hideAgain() {
        firstLayout.setVisibility(View.INVISIBLE);
        secondLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Explicitly shows both layouts. Same effect as show().
     */
    public void showAgain() {
        firstLayout.setVisibility(View.VISIBLE);
        secondLayout.setVisibility(View.VISIBLE);
    }

}
