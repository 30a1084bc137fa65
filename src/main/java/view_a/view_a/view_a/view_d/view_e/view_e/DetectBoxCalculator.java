/*
 * Works out where the detect box sits on screen and how big it is, as a DetectBox. It stores the
 * view, records the view size, scales a width into screen space, asks the subclass's calculateSize
 * for the box size and centres the box.
 */
package view_a.view_a.view_a.view_d.view_e.view_e;

import android.util.Size;

import com.miterio.cgimagerecognitioncore.model.DetectBox;
import com.miterio.cgimagerecognitionsdk.ui.detect_activity.DetectBoxView;

import view_a.view_a.view_a.view_d.view_e.DetectBoxParams;

public abstract class DetectBoxCalculator implements DetectBoxView.DetectBoxRenderer {

    public int orientation;
    public DetectBoxParams view;

    public DetectBoxCalculator(int orientation) {
        this.orientation = orientation;
    }

    public DetectBox computeDetectBox(DetectBoxParams view) {
        // Kept for later use: DetectBoxRenderer reads this view when a box update arrives, so this
        // method must run before any update.
        this.view = view;
        // 設置回傳的辨識框資料
        DetectBox detectBoxData = new DetectBox();
        detectBoxData.setViewWidth(view.getPreviewWidth());
        detectBoxData.setViewHeight(view.getPreviewHeight());

        // 佔螢幕寬度
        int screenWidth = (int) (view.getScreenWidth() * ((float) view.getPreviewWidth() / view.getViewWidth()));
        Size targetSize = calculateSize(orientation, screenWidth, view.getPreviewHeight());
        int boxHeight = targetSize.getHeight();
        // The returned Size's width is used as the box width, and its height as the box height.
        int baseLine = targetSize.getWidth();
        // Centred by halving the leftover space; for example a view height of 1000 and a box
        // height of 600 give boxY = 200.
        int boxY = (view.getPreviewHeight() - boxHeight) / 2;
        int boxX = (screenWidth - baseLine) / 2;

        detectBoxData.setDetectBoxX(boxX);
        detectBoxData.setDetectBoxY(boxY);
        detectBoxData.setDetectBoxWidth(baseLine);
        detectBoxData.setDetectBoxHeight(boxHeight);
        return detectBoxData;
    }

    public abstract Size calculateSize(int orientation, int screenWidth, int previewHeight);

}
