/*
 * Listener of OrientationTracker: told the previous and the new orientation bucket (0, 90, 180 or
 * 270; the first previous value is -1) whenever the bucket changes.
 */
package view_a.view_a.view_a.view_d;

public interface OrientationListener {
    void onOrientationChanged(int before, int now);
}
