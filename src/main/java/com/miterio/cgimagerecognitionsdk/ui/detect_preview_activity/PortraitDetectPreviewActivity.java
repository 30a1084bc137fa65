/*
 * Sizes the rendered preview to the screen width, with its height scaled by the detect bitmap's
 * aspect ratio, and gives the hint panel the same size in upright orientation. After resizing, it
 * loads the title and hint and remaps the box points into the slots that the panel's upright
 * branch reads, then enables drawing.
 */
package com.miterio.cgimagerecognitionsdk.ui.detect_preview_activity;

import android.util.DisplayMetrics;
import android.view.ViewGroup;

import view_a.view_a.view_a.view_b.DetectFlow;

public class PortraitDetectPreviewActivity extends BaseDetectPreviewActivity {
    @Override
    public void initPreview() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int displayWidth = displayMetrics.widthPixels;
        // The height is screen width / bitmap width * bitmap height. For example, 1080 / 1000 *
        // 1500 = 1620.
        float scaledPreviewHeight = (float) displayWidth / (float) cgImage.getDetectBitmap().getWidth() * (float) cgImage.getDetectBitmap().getHeight();

        ViewGroup.LayoutParams renderLayoutParam = adjustBoxImageView.getLayoutParams();
        renderLayoutParam.width = displayWidth;
        renderLayoutParam.height = (int) (scaledPreviewHeight);
        adjustBoxImageView.setLayoutParams(renderLayoutParam);

        setPreviewSize(displayWidth, (int)scaledPreviewHeight );
        // Orientation 0 selects the panel's upright branch, where the title and hint sit above and
        // below the box.
        hintPanel.setOrientation(0);
    }

    public void setPreviewSize(int width, int height){
        final ViewGroup.LayoutParams layoutParams = hintPanel.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        hintPanel.setLayoutParams(layoutParams);
        hintPanel.post(new Runnable() {
            @Override
            public void run() {

                hintPanel.setTitle(config.getEditPageGuideTitle());
                hintPanel.setHint(config.getDetectPreviewGuideHint());

                // remap the detect box corners for the portrait hint panel
                int[] detectPoints = DetectFlow.host.getDetectBoxPoints();
                // The upright branch reads index 1 for the title and indices 5 and 7 for the hint.
                // Source index 0 therefore goes to slot 1 and source index 2 to slots 5 and 7,
                // placing the title above edge 0 and the hint below edge 2.
                int fixedDetectPoints[] = {0,0,0,0,0,0,0,0};
                fixedDetectPoints[0] = detectPoints[1];
                fixedDetectPoints[1] = detectPoints[0];
                fixedDetectPoints[2] = detectPoints[5];
                fixedDetectPoints[3] = detectPoints[1];
                fixedDetectPoints[4] = detectPoints[5];
                fixedDetectPoints[5] = detectPoints[2];
                fixedDetectPoints[6] = detectPoints[1];
                fixedDetectPoints[7] = detectPoints[2];

                hintPanel.setDetectBoxPoints(fixedDetectPoints);
                hintPanel.enablePanel();
            }
        });
    }
}
