/*
 * Drives an orientation guide made of a frame image, a hint text and a cancel button, shown when
 * OrientationController switches to a rotated mode. The constructor looks up the views through resource ids
 * resolved by name and records the display's real size once. prepareRotatedLayout then sizes and
 * rotates the frame and the text box from those stored metrics. The show methods fill in the image
 * and the SDKConfig hint before making the guide visible, while hide and dismiss have the same
 * effect.
 */
package view_a.view_a.view_a.view_d.view_f;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miterio.cgimagerecognitionsdk.model.SDKConfig;

import view_a.view_a.view_a.SdkUtils;
import view_a.view_a.view_a.view_b.DetectFlow;
import view_a.view_a.view_a.view_c.ConfigHelper;

/**
 * Provides orientation guidance UI with rotatable elements.
 * This class displays and manages orientation hint UI with guidance text
 * and icons that can be rotated to align with the specified orientation.
 * Handles layout adjustments to maintain proper visual appearance
 * regardless of device orientation.
 */
public class OrientationGuide {
    public LinearLayout root;
    public ImageView guideFrame;
    public TextView guideText;
    public ImageButton cancelButton;
    public DisplayMetrics metrics;

    public SDKConfig config;
    public Activity activity;


    /**
     * Creates an orientation guide with the specified root view.
     * Initializes the guide by finding required child views and setting up UI components
     * @param root The root LinearLayout containing guide elements
     * @param activity The activity hosting the guide and its cancel button
     * @param config The SDK configuration providing the hint text
     */
    public OrientationGuide(LinearLayout root, Activity activity, SDKConfig config) {
        this.root = root;

        guideFrame = root.findViewById(SdkUtils.getResourceId(activity, "id", "orientationGuideFrame"));
        guideText = root.findViewById(SdkUtils.getResourceId(activity, "id", "orientationGuideTextView"));
        this.activity = activity;
        this.config = config;
        // The cancel button is looked up in the whole activity rather than inside root, which is
        // why every visibility method sets it separately from root.
        cancelButton = activity.findViewById(SdkUtils.getResourceId(activity, "id", "cancel_button_orientation"));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DetectFlow.cancelDetect(activity);
            }
        });
        metrics = new DisplayMetrics();
        // getRealMetrics reports the full display size, without subtracting system decorations.
        // The metrics are read only here, so later layout sizes always use the size captured at
        // construction.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
    }

    /**
     * Hides the orientation guide UI.
     */
    public void hide() {
        root.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Prepares the rotated guide layout.
     * Lays out the guide horizontally, resizes and rotates the guide frame
     * by -90 degrees, and sizes the guide text to a square.
     */
    public void prepareRotatedLayout() {
        // Step 1: lay out children horizontally
        root.setOrientation(LinearLayout.HORIZONTAL);

        // Step 2: Resize guideFrame
        ViewGroup.LayoutParams lp = guideFrame.getLayoutParams();
        // The frame gets the width left after subtracting the height. For example, a 2400 x 1080
        // display gives a 1320 x 1080 frame.
        lp.width = metrics.widthPixels - metrics.heightPixels;
        lp.height = metrics.heightPixels;
        guideFrame.setLayoutParams(lp);
        float x = -90;
        // Rotation turns the drawn frame about its centre without changing its layout bounds.
        guideFrame.setRotation(x);

        // Step 3: make the guide text square, sized to the screen height
        ViewGroup.LayoutParams textLp  = guideText.getLayoutParams();
        // A square text box keeps the same footprint whether the text is later rotated 90 or 270
        // degrees.
        textLp.width = textLp.height = metrics.heightPixels;
        guideText.setLayoutParams(textLp);
    }

    /**
     * Displays the guide with the text rotated 90 degrees.
     * Updates the image and text content and makes the guide visible.
     */
    public void showRotated90() {
        guideFrame.setImageDrawable(ConfigHelper.getRotateDrawable(activity));
        guideText.setText(config.getScreenOrientationHint());
        float x = 90;
        // This rotation stays in place until another show method changes it, because
        // prepareRotatedLayout does not touch the text rotation.
        guideText.setRotation(x);
        root.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    /**
     * Displays the guide with the text rotated 270 degrees.
     * Updates the image and text content and makes the guide visible.
     */
    public void showRotated270() {
        guideFrame.setImageDrawable(ConfigHelper.getRotateDrawable(activity));
        guideText.setText(config.getScreenOrientationHint());
        float x = 270;
        guideText.setRotation(x);
        root.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
    }


    /**
     * Dismisses the guide UI by hiding it.
     */
    public void dismiss() {
        root.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);

    }

}
