/*
 * Sizes the rendered preview to full screen height, with its width scaled by the detect bitmap's
 * aspect ratio. Once the button panel is measured, it gives the hint panel the preview width,
 * capped at the screen width left beside the buttons. After that panel is resized, it loads the
 * title, hint and box points and enables drawing.
 */
package com.miterio.cgimagerecognitionsdk.ui.detect_preview_activity;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.miterio.cgimagerecognitionsdk.R;

import view_a.view_a.view_a.view_b.DetectFlow;
import view_a.view_a.view_a.view_d.GroupRotator;

public class LandscapeDetectPreviewActivity extends BaseDetectPreviewActivity {
    @Override
    public void initPreview() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = getWidthWithNavigation(displayMetrics);
        // The width is screen height / bitmap height * bitmap width. For example, 1080 / 1500 *
        // 2000 = 1440.
        float scaledPreviewWidth = (float) height / (float) cgImage.getDetectBitmap().getHeight() * (float) cgImage.getDetectBitmap().getWidth();
        // For orientation 0 the bitmap's sides are swapped, which gives 1080 / 2000 * 1500 = 810
        // for the same bitmap.
        if (config.getOrientation() == 0)
            scaledPreviewWidth = (float) height / (float) cgImage.getDetectBitmap().getWidth() * (float) cgImage.getDetectBitmap().getHeight();
        ViewGroup.LayoutParams lp1 = adjustBoxImageView.getLayoutParams();
        lp1.width = (int) (scaledPreviewWidth);
        lp1.height = height;
        RelativeLayout buttonPanel = findViewById(R.id.button_panel);
        final float previewWidthF = scaledPreviewWidth;
        // Posted so that buttonPanel.getWidth() returns a measured width rather than 0.
        buttonPanel.post(new Runnable() {
            @Override
            public void run() {
                // If the preview plus the buttons would not fit, the preview gets the remainder.
                // For example, with screen 2400, buttons 400 and preview 2100, the preview gets
                // 2000.
                int previewWidth = buttonPanel.getWidth() + previewWidthF >= width ? width - buttonPanel.getWidth() : (int) previewWidthF;
                setPreviewSize(previewWidth, height);//set hint panel size to preview width & screen height
            }
        });

        adjustBoxImageView.setLayoutParams(lp1);
        // Deferred until the view has taken its new layout size.
        adjustBoxImageView.post(new Runnable() {
            @Override
            public void run() {
                new GroupRotator().rotate(DetectFlow.host.getRotation(), new Object[]{hintPanel,
                        finishButton, cancelButton, reshotButton, adjustBoxImageView, detectResultImageView});
            }
        });
    }

    public final boolean hasNavigationBar(Resources resources) {
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        // An identifier of 0 means the framework has no such flag, so the answer is false.
        return id > 0 && resources.getBoolean(id);
    }

    /**
     * Adds the navigation bar's framework dimension to widthPixels whenever the bar is reported as
     * shown. Despite its name, the local height variable holds this width.
     */
    public final int getWidthWithNavigation(DisplayMetrics displayMetrics) {
        int navigationBarHeight = 0;
        Resources resources = getResources();
        int dimenId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (dimenId > 0) navigationBarHeight = resources.getDimensionPixelSize(dimenId);

        int height = displayMetrics.widthPixels;
        if (hasNavigationBar(getResources())) {
            height += navigationBarHeight;
        }
        return height;
    }

    public final void setPreviewSize(int width, int height) {
        ViewGroup.LayoutParams layoutParams = hintPanel.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        hintPanel.setLayoutParams(layoutParams);
        // Posted so the panel already has its new size when its first enabled draw reads getWidth
        // and getHeight.
        hintPanel.post(new Runnable() {
            @Override
            public void run() {
                hintPanel.setTitle(config.getEditPageGuideTitle());
                hintPanel.setHint(config.getDetectPreviewGuideHint());
                hintPanel.setDetectBoxPoints(DetectFlow.host.getDetectBoxPoints());
                hintPanel.enablePanel();
            }
        });

    }
}
