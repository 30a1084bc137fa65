/*
 * Runs detection for the card types. From start() on, each preview frame (NV21) becomes a bitmap
 * and the recognition core searches it inside the detect box. Result 1 (the card fills the box)
 * holds a copy of the capture in DetectFlow.host and moves on through DetectFlow.showResult,
 * unless the page checks quality and keystoneCorrection finds the card blurry (4), not verified (6)
 * or lit by reflective light (8): then the detect box shows that hint and detection goes on; 3 (a
 * card, off target) twinkles the border and shows the timeout hint; 2 (no card) stops the
 * twinkling; any other code (0, the core is busy) changes nothing. takePicture captures through
 * the camera and moves on the same way, with the detect box as the corners. A core error ends the
 * run through SdkUtils.showError, and cancel ends it with 25028.
 */
package view_a.view_a.view_a.view_d.view_e.view_f;

import android.app.Activity;
import android.graphics.Bitmap;

import com.miterio.cgcameraview.camera_view.CGCameraView;
import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.exception.CGException;
import com.miterio.cgimagerecognitioncore.model.DetectBox;
import com.miterio.cgimagerecognitioncore.model.cgrect.CGRect;
import com.miterio.cgimagerecognitioncore.model.cgrect.LeftDownPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.LeftUpPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.RightDownPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.RightUpPoint;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;

import view_a.view_a.view_a.SdkUtils;
import view_a.view_a.view_a.view_b.DetectFlow;
import view_a.view_a.view_a.view_d.view_e.CaptureMover;
import view_a.view_a.view_a.view_d.view_e.view_e.DetectBoxCalculator;

public class DetectController extends BaseDetectController {

    public DetectController(Activity activity, DetectBoxCalculator extraDraw, SDKConfig config) {
        super(activity, extraDraw, config);
    }

    @Override
    public void processFrame(byte[] data, int width, int height) {
        final Activity activity = this.activity;
        if (cameraState != 1 || activity == null) {
            return;
        }
        final CGImage image;
        int quality = 1;
        try {
            image = DetectFlow.getRecognitionCore().search(detectBoxHelper.getDetectBox(), toBitmap(data, width, height));
            // A found card is checked first on a copy, which keystoneCorrection straightens.
            if (image != null && image.getResultCode() == 1 && config.isEnableQualityCheck()) {
                quality = DetectFlow.getRecognitionCore().keystoneCorrection(new CGImage(image)).getResultCode();
            }
        } catch (final CGException e) {
            cameraState = 2;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SdkUtils.showError(activity, e.getErrorCode(), e.getMessage());
                }
            });
            return;
        }
        // null: another search was still running.
        if (image == null) {
            return;
        }
        final int code = quality == 4 || quality == 6 || quality == 8 ? quality : image.getResultCode();
        final CGImage captured;
        synchronized (this) {
            if (cameraState != 1) {
                return;
            }
            if (code == 1) {
                cameraState = 2;
                // The core reuses its result and bitmap for the next frame.
                captured = new CGImage(image);
                captured.setDetectBitmap(image.getDetectBitmap().copy(Bitmap.Config.ARGB_8888, false));
            } else {
                captured = null;
            }
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onResult(code, captured);
            }
        });
    }

    public void onResult(int code, CGImage captured) {
        switch (code) {
            case 1:
                detectBoxView.stopTwinkling();
                moveOn(captured);
                break;
            case 2:
                detectBoxView.stopTwinkling();
                break;
            case 3:
                detectBoxView.startTwinkling();
                showTimeoutHint();
                break;
            case 4:
            case 6:
            case 8:
                detectBoxView.setStage(code);
                break;
            default:
                break;
        }
    }

    /**
     * Holds the capture with the detect box on screen and the rotation it was taken at, then opens
     * the screen that follows detection.
     */
    public void moveOn(CGImage captured) {
        new CaptureMover().move(captured, DetectFlow.host);
        DetectFlow.host.setDetectBoxPoints(detectBoxView.getDetectBoxPoints());
        DetectFlow.host.setRotation(rotation);
        DetectFlow.showResult(activity);
    }

    @Override
    public void takePicture() {
        cameraState = 2;
        final Activity activity = this.activity;
        cameraView.setTakePictureCallback(new CGCameraView.TakePictureCallback() {
            @Override
            public void pictureTakenFail(final Exception e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SdkUtils.showError(activity, 25001, e.getMessage());
                    }
                });
            }

            @Override
            public void onPictureTaken(Bitmap picture) {
                final CGImage image = new CGImage();
                image.setDetectBitmap(picture);
                image.setDetectPoints(boxCorners(picture.getWidth()));
                image.setDetectCore(config.getDetectCore());
                image.setDetectType(config.getDetectType());
                image.setMode(config.getMode());
                image.setResultCode(1);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        moveOn(image);
                    }
                });
            }
        });
        cameraView.takePicture();
    }

    /**
     * The detect box (in preview pixels) scaled to a picture of the given width.
     */
    public CGRect boxCorners(int pictureWidth) {
        DetectBox box = detectBoxHelper.getDetectBox();
        return scaledCorners(box.toPoints(), pictureWidth / box.getViewWidth());
    }

    /**
     * Eight preview-pixel corner coordinates (top-left, top-right, bottom-right, bottom-left)
     * scaled by scale.
     */
    public final CGRect scaledCorners(int[] points, double scale) {
        CGRect rect = new CGRect();
        rect.x = points[0] * scale;
        rect.y = points[1] * scale;
        rect.width = (points[2] - points[0]) * scale;
        rect.height = (points[7] - points[1]) * scale;
        rect.setLeftUpPoint(new LeftUpPoint(points[0] * scale, points[1] * scale));
        rect.setRightUpPoint(new RightUpPoint(points[2] * scale, points[3] * scale));
        rect.setRightDownPoint(new RightDownPoint(points[4] * scale, points[5] * scale));
        rect.setLeftDownPoint(new LeftDownPoint(points[6] * scale, points[7] * scale));
        return rect;
    }

    @Override
    public void onCancel(Activity activity) {
        DetectFlow.cancelDetect(activity);
    }

    /**
     * NV21 (full Y plane, then interleaved V/U at half resolution) to an ARGB bitmap, BT.601.
     */
    public static Bitmap toBitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            int chromaRow = width * height + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int luma = Math.max((nv21[y * width + x] & 0xff) - 16, 0) * 1192;
                int v = (nv21[chromaRow + (x & ~1)] & 0xff) - 128;
                int u = (nv21[chromaRow + (x & ~1) + 1] & 0xff) - 128;
                int r = clamp((luma + 1634 * v) >> 10);
                int g = clamp((luma - 833 * v - 400 * u) >> 10);
                int b = clamp((luma + 2066 * u) >> 10);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }
}
