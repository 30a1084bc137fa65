/*
 * Detection for the passport (detect type 3). Its renderer, MrzOverlayView, narrows the detect box
 * to the MRZ band, which the core's MRZ detector reads; the core answers 1 for a passport it
 * accepts and 5 otherwise, so frames are handled as DetectController handles them: 1 moves on,
 * every other code keeps detecting. A taken picture gets the page frame's corners, not the band's.
 */
package view_a.view_a.view_a.view_d.view_e.view_f;

import android.app.Activity;

import com.miterio.cgimagerecognitioncore.model.cgrect.CGRect;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;

import view_a.view_a.view_a.view_d.view_e.view_e.MrzOverlayView;

public class AlternateDetectController extends DetectController {

    public AlternateDetectController(Activity activity, MrzOverlayView extraDraw, SDKConfig config) {
        super(activity, extraDraw, config);
    }

    @Override
    public CGRect boxCorners(int pictureWidth) {
        return scaledCorners(((MrzOverlayView) extraDraw).getDetectPoints(), pictureWidth / detectBoxHelper.getDetectBox().getViewWidth());
    }
}
