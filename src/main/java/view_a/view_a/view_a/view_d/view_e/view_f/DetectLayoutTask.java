/*
 * The rest of the detection screen's layout, posted on the button panel's queue once the camera
 * view is sized, so the panel's width is known: the screen width left of the panel, the preview
 * size and the camera view's size make the detect box (kept in the controller's detectBoxHelper),
 * which the detect box view draws and the hint panel is laid out around.
 */
package view_a.view_a.view_a.view_d.view_e.view_f;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.miterio.cgcameraview.camera_view.CGCameraView;
import com.miterio.cgimagerecognitioncore.model.DetectBox;

import view_a.view_a.view_a.view_d.view_e.DetectBoxParams;

public class DetectLayoutTask implements Runnable {
    public BaseDetectController controller;
    public RelativeLayout buttonPanel;
    public int screenWidth;
    public int screenHeight;

    public DetectLayoutTask(BaseDetectController controller, RelativeLayout buttonPanel, int screenWidth, int screenHeight) {
        this.controller = controller;
        this.buttonPanel = buttonPanel;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    @Override
    public void run() {
        CGCameraView cameraView = controller.cameraView;
        int width = screenWidth - buttonPanel.getWidth();
        ViewGroup.LayoutParams cameraLayout = cameraView.getLayoutParams();
        BaseDetectController.prepareDetectBox(controller, new DetectBoxParams(cameraView.getPreviewWidth(),
                cameraView.getPreviewHeight(), width, screenHeight, cameraLayout.width, cameraLayout.height));
        DetectBox detectBox = controller.detectBoxHelper.getDetectBox();
        controller.detectBoxView.setDetectBoxPoints(detectBox, cameraView.getPreviewWidth(), cameraView.getPreviewHeight());
        BaseDetectController.layoutHintPanel(controller, width, screenHeight, detectBox);
    }
}
