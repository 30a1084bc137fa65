/*
 * Detection for the secondary certificate (detect type 101), which has a result screen and no
 * edit page. It detects as DetectController does; when the config asks for it
 * (SecondaryCertificateKeystoneCorrection), the capture is straightened by the core before it is
 * held and the result screen opens.
 */
package view_a.view_a.view_a.view_d.view_e.view_f;

import android.app.Activity;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.exception.CGException;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;

import view_a.view_a.view_a.SdkUtils;
import view_a.view_a.view_a.view_b.DetectFlow;
import view_a.view_a.view_a.view_d.view_e.view_e.DetectBoxCalculator;

public class PermissionDetectController extends DetectController {

    public PermissionDetectController(Activity activity, DetectBoxCalculator extraDraw, SDKConfig config) {
        super(activity, extraDraw, config);
    }

    @Override
    public void moveOn(CGImage captured) {
        if (config.isSecondaryCertificateKeystoneCorrection()) {
            try {
                captured = DetectFlow.getRecognitionCore().keystoneCorrection(captured);
            } catch (CGException e) {
                SdkUtils.showError(activity, e.getErrorCode(), e.getMessage());
                return;
            }
        }
        super.moveOn(captured);
    }
}
