/*
 * Wires the detection screen to the device orientation: raw sensor angles go to an
 * OrientationTracker, which buckets them and tells the registered rotators and the controller of
 * each change. addOrientation enables or disables one bucket.
 */
package view_a.view_a.view_a.view_d;

public class DetectViewManager {
    public OrientationTracker tracker = new OrientationTracker();

    public void addOrientation(int orientation, boolean enabled) {
        tracker.setOrientationEnabled(orientation, enabled);
    }

    public void addRotator(ViewRotator rotator) {
        tracker.addListener(rotator);
    }

    public void addController(OrientationListener controller) {
        tracker.addListener(controller);
    }

    public void setOrientation(int orientation) {
        tracker.onSensorChanged(orientation);
    }
}
