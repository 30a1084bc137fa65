/*
 * Turns orientation readings in degrees into one of four display modes. On a mode change, OrientationGuide
 * shows or hides its guide and LayoutPair shows or hides the layout pair. onOrientationChanged is
 * the entry point: it copies the orientation setting from SDKConfig, throttles readings and maps
 * the angle through mapDegreesToMode. Only when the mode differs from lastMode does it prepare the
 * guide layout and call applyMode. lastMode and lastChangeTime carry state from one reading to the
 * next.
 */
package view_a.view_a.view_a.view_d.view_f;

import com.miterio.cgimagerecognitionsdk.model.SDKConfig;

/**
 * Controls UI state based on device orientation.
 * Maps the device orientation in degrees to a display mode and, when the mode
 * changes, switches between the rotation guide and the layout pair.
 * Changes are throttled so the UI does not flicker.
 */
public class OrientationController {
    public OrientationGuide guide;
    public LayoutPair layouts;
    public SDKConfig config;

    // -1 until the first mode is applied; modes 0 and 2 show the rotation guide,
    // modes 1 and 3 hide it and show the layout pair
    public int lastMode = -1;

    /**
     * Time in milliseconds of the last processed reading. Starting at 0 lets the first reading
     * pass the throttle.
     */
    public long lastChangeTime = 0;
    public int changeIntervalMs = 500;
    /**
     * While true, every reading is ignored and the UI stays in its current mode.
     */
    public boolean locked = false;
    public int orientation;

    /**
     * Creates an orientation controller with the specified UI components.
     * @param guide The guide view for orientation hints
     * @param layouts The layout pair for reference elements
     * @param config The SDK configuration for default settings
     */
    public OrientationController(OrientationGuide guide, LayoutPair layouts, SDKConfig config) {
        this.guide = guide;
        this.layouts = layouts;
        this.config = config;
    }


    /**
     * Maps device orientation degrees to UI display mode.
     * Angles in the gaps between the ranges keep the last mode.
     * @param currentOrientation The current device orientation in degrees
     * @return The appropriate display mode constant
     */
    public final int mapDegreesToMode(int currentOrientation) {
        // An orientation setting of 1 shifts the angle by 90 degrees. For example, 300 becomes 390
        // % 360 = 30, which maps to mode 3.
        if(orientation ==1){
            currentOrientation += 90;
            currentOrientation %= 360;
        }

        if(currentOrientation > 320 || currentOrientation < 40){
            return 3;

        } else if (currentOrientation > 50 && currentOrientation <= 130){
            return 2;

        } else if (currentOrientation > 140 && currentOrientation < 220){
            return 1;

        } else if (currentOrientation > 230 && currentOrientation < 310){
            return 0;

        }else {
            // Angles in the gaps, such as 40 to 50 or 310 to 320, return lastMode so the caller
            // sees no change. Before any mode is applied, this is -1.
            return lastMode;
        }
    }

    /**
     * Applies the specified UI mode to the components.
     * @param mode The display mode to apply
     */
    public final void applyMode(int mode) {
        // Any value outside 0 to 3, such as -1, matches no case and changes nothing.
        switch (mode) {
            case 0:
                guide.showRotated90();
                layouts.hide();
                break;
            case 1:
                guide.dismiss();
                layouts.showAgain();
                break;
            case 2:
                guide.showRotated270();
                layouts.hideAgain();
                break;

            case 3:
                guide.hide();
                layouts.show();
                break;
        }
    }



    /**
     * Updates UI state based on current device orientation degrees.
     * Only processes changes when enough time has passed since the last
     * change to prevent UI flickering.
     * @param currentOrientation The current device orientation in degrees (0-359)
     */
    public void onOrientationChanged(int currentOrientation) {
        if (locked){
            return;
        }
        if(config == null){
            return;
        }
        orientation = config.getOrientation();
        long now = System.currentTimeMillis();
        // Skip if it's too soon after the last change
        if (now - lastChangeTime < changeIntervalMs || currentOrientation == -1) {
            return;
        }

        int currentMode = mapDegreesToMode(currentOrientation);

        // Only react if mode changed
        if (currentMode != lastMode) {
            guide.prepareRotatedLayout();
            applyMode(currentMode);
            lastMode = currentMode;

        }


        // The timestamp is updated even when the mode did not change, so a steady stream of
        // readings is sampled at most once per interval.
        lastChangeTime = System.currentTimeMillis();
    }

}
