/*
 * Turns raw sensor angles into one of four orientation buckets (0, 90, 180, 270) and tells
 * registered listeners the old and new bucket whenever the bucket changes. Each bucket can
 * be disabled, and a reading that falls into a disabled bucket is dropped. Readings are throttled:
 * one that arrives within 100 ms of the last accepted reading is ignored.
 */
package view_a.view_a.view_a.view_d;

import android.util.SparseBooleanArray;

import java.util.ArrayList;

public class OrientationTracker {
    public ArrayList<OrientationListener> listeners;
    public SparseBooleanArray enabledOrientations;
    /**
     * Stays -1 until the first accepted reading, so the first notification passes -1 as the
     * previous orientation.
     */
    public int currentOrientation = -1;
    /**
     * Set after every reading that passes the checks, including gap readings and readings that
     * keep the same bucket. Readings in a disabled bucket leave it unchanged.
     */
    public  long  lastChangeTime = 0;
    public final void notifyListeners(int beforeOrientation, int nowOrientation) {
        for (OrientationListener event : listeners) {
            event.onOrientationChanged(beforeOrientation, nowOrientation);
        }
    }

    public OrientationTracker() {
        this.listeners = new ArrayList<>();
        // All four buckets start enabled. SparseBooleanArray.get returns false for a key that was
        // never put, so any other angle counts as disabled.
        enabledOrientations = new SparseBooleanArray(4);
        enabledOrientations.put(0, true);
        enabledOrientations.put(180, true);
        enabledOrientations.put(90, true);
        enabledOrientations.put(270, true);
    }

    public void setOrientationEnabled(int orientation,boolean isEnable)
    {
        enabledOrientations.put(orientation,isEnable);
    }

    public void addListener(OrientationListener listener) {
        listeners.add(listener);
    }

    public void onSensorChanged(int orientation) {
        // A reading of -1 is dropped before the throttle check and does not reset the timer.
        if (orientation == -1)
            return;

        if((System.currentTimeMillis()-lastChangeTime) <=100)
            return;

        // Angles outside 40..320 map to 270; angles in the gaps between ranges change nothing
        if (orientation <= 320 && orientation >= 40) {
            // The buckets are offset from the raw angle: a reading of 90 gives 180, 180 gives 90,
            // 270 gives 0, and 10 or 350 gives 270.
            if (orientation > 50 && orientation <= 130) {
                if (!isOrientationEnabled(180))
                    return;
                // Listeners run before currentOrientation is updated, so during the callback the
                // field still holds the old bucket.
                if (currentOrientation != 180)
                    notifyListeners(currentOrientation, 180);
                currentOrientation = 180;
            } else if (orientation > 140 && orientation < 220) {
                if (!isOrientationEnabled(90))
                    return;
                if (currentOrientation != 90)
                    notifyListeners(currentOrientation, 90);
                currentOrientation = 90;
            } else if (orientation > 230 && orientation < 310) {
                if (!isOrientationEnabled(0))
                    return;
                if (currentOrientation != 0)
                    notifyListeners(currentOrientation, 0);
                currentOrientation = 0;
            }
        } else {
            if (!isOrientationEnabled(270))
                return;
            if (currentOrientation != 270)
                notifyListeners(currentOrientation, 270);
            currentOrientation = 270;
        }

        lastChangeTime=System.currentTimeMillis();

    }

    /**
     * Returns false for any angle other than the four keys put in the constructor.
     */
    public final boolean isOrientationEnabled(int orientation) {
        return enabledOrientations.get(orientation);

    }
}
