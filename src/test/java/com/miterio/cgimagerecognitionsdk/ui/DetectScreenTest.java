/*
 * The detection screen. DetectActivity is opened from the intent DetectFlow.nextPage starts (a
 * one-page run begun behind the licence check in this test: the core is initialised and given
 * recognizers built with an allowing licence), with the camera permission granted. Checks the
 * views, the loading animations and the detect box drawn for a card and for the passport; frames
 * as the camera delivers them (NV21 of a card picture drawn here) going through the core: none and
 * off target keep detecting (the off-target card twinkles the border and shows the timeout hint),
 * on target moves on to the preview screen with the capture held, and a blurred card on target
 * keeps detecting with the blurry hint. Then the orientation guide and turned buttons, and the
 * error paths: denied permission 25001 (closing the screen), cancel 25028, a failed capture.
 */
package com.miterio.cgimagerecognitionsdk.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieTask;
import com.miterio.cgimagerecognitioncore.control.license.AllowLicense;
import com.miterio.cgimagerecognitioncore.control.license.TestLicenses;
import com.miterio.cgimagerecognitioncore.sdk.CGImageRecognitionCore;
import com.miterio.cgimagerecognitionsdk.R;
import com.miterio.cgimagerecognitionsdk.sdk.DetectCallBack;
import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitionsdk.ui.detect_activity.DetectActivity;
import com.miterio.cgimagerecognitionsdk.ui.detect_preview_activity.LandscapeDetectPreviewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import core_a.core_a.core_a.core_b.core_b.MrzDetector;
import core_a.core_a.core_a.core_b.core_b.CardRecognizer;
import view_a.view_a.view_a.view_b.DetectFlow;
import view_a.view_a.view_a.view_c.ConfigHelper;
import view_a.view_a.view_a.view_d.view_e.CaptureHolder;
import view_a.view_a.view_a.view_d.view_e.view_e.DetectBoxRenderer;
import view_a.view_a.view_a.view_d.view_e.view_f.BaseDetectController;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DetectScreenTest {
    static final int DARK = Color.rgb(40, 40, 40);
    static final int LIGHT = Color.rgb(210, 210, 210);

    final List<Integer> errors = new ArrayList<>();
    final DetectCallBack recorder = new DetectCallBack() {
        public void detectResult(CGImage[] images) {
        }

        public void error(int code, String msg) {
            errors.add(code);
        }
    };
    Activity launcher;
    CGImageRecognitionCore core;

    @Before
    public void setUp() {
        LottieTask.EXECUTOR = Runnable::run;
        ConfigHelper.detectCallBack = recorder;
        DetectFlow.callBack = recorder;
        DetectFlow.host = new CaptureHolder();
        launcher = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The detection screen of a one-page run of the type, as DetectFlow opens it. */
    DetectActivity open(int type, String extra) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        DetectFlow.loadConfig("{\"DetectType\":" + type + ",\"DetectCore\":1,\"DetectPageSize\":1" + extra + "}");
        core = CGImageRecognitionCore.getInstance();
        core.init(launcher);
        AllowLicense allow = TestLicenses.allowing(1, type);
        core.cardRecognizer = new CardRecognizer(allow);
        core.passportRecognizer = new MrzDetector(allow);
        DetectFlow.recognitionCore = core;
        DetectFlow.pageIndex = 0;
        DetectFlow.images.clear();
        DetectFlow.nextPage(launcher);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        DetectActivity activity = Robolectric.buildActivity(DetectActivity.class, intent).setup().get();
        idle(0);
        return activity;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static <T> T field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        @SuppressWarnings("unchecked") T value = (T) field.get(owner);
        return value;
    }

    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A dark picture of the preview's size with a light card from (l, t) to (r, b) that carries a photo and print. */
    static Bitmap picture(BaseDetectController c, int l, int t, int r, int b) {
        Bitmap picture = Bitmap.createBitmap(c.cameraView.getPreviewWidth(), c.cameraView.getPreviewHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(DARK);
        Paint paint = new Paint();
        paint.setColor(LIGHT);
        canvas.drawRect(l, t, r, b, paint);
        paint.setColor(DARK);
        canvas.drawRect(l + (r - l) * 0.06f, t + (b - t) * 0.2f, l + (r - l) * 0.3f, t + (b - t) * 0.75f, paint);
        paint.setTextSize((b - t) * 0.09f);
        for (int line = 0; line < 5; line++) {
            canvas.drawText("NAME 1234 ABCD", l + (r - l) * 0.36f, t + (b - t) * (0.3f + line * 0.12f), paint);
        }
        return picture;
    }

    static byte[] frame(BaseDetectController c, int l, int t, int r, int b) {
        return nv21(picture(c, l, t, r, b));
    }

    static byte[] nv21(Bitmap picture) {
        int w = picture.getWidth(), h = picture.getHeight();
        byte[] nv21 = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        for (int i = 0; i < w * h; i++) {
            nv21[i] = (byte) ((Color.red(picture.getPixel(i % w, i / w)) * 219 + 127) / 255 + 16);
        }
        return nv21;
    }

    static void feed(BaseDetectController c, byte[] nv21) {
        c.onPreviewFrame(nv21, c.cameraView.getPreviewWidth(), c.cameraView.getPreviewHeight());
        idle(0);
    }

    @Test
    public void cardScreenShowsItsBoxKeepsDetectingOffTargetAndMovesAnOnTargetFrameToThePreview() throws Exception {
        DetectActivity a = open(1, ",\"DetectHintAnimatedTimeout\":7,\"PhotographLoadingTimeout\":5");
        BaseDetectController c = field(a, "controller");
        View takePicture = a.findViewById(R.id.take_picture_button);
        LottieAnimationView hintAnimation = a.findViewById(R.id.animation_view);
        ViewGroup buttonPanel = a.findViewById(R.id.button_panel);
        LottieAnimationView spinner = (LottieAnimationView) buttonPanel.getChildAt(buttonPanel.getChildCount() - 1);
        assertEquals(View.INVISIBLE, takePicture.getVisibility());
        assertTrue(spinner.getVisibility() == View.VISIBLE && hintAnimation.getVisibility() == View.VISIBLE);
        assertNotNull(hintAnimation.getComposition());
        assertNotNull(spinner.getComposition());
        for (int id : new int[]{R.id.camera_view, R.id.detect_box, R.id.hint_panel, R.id.cancel_button}) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }

        // 640x480 camera view of a 320x240 preview; the 96-px button panel leaves 704 px, in which
        // the ID-1 box of 75% of the preview height is centred.
        assertArrayEquals(new int[]{66, 60, 636, 60, 636, 420, 66, 420}, c.detectBoxView.getDetectBoxPoints());
        assertEquals(c.config.getDetectGuideHint(), c.hintPanel.hint);
        Bitmap box = draw(c.detectBoxView);
        assertEquals(Color.parseColor("#ff82d900"), box.getPixel(300, 60));
        assertEquals(0, box.getPixel(300, 240));
        assertEquals(153, Color.alpha(box.getPixel(30, 240)));

        // frames before the loading is over (5 s) are not searched; the hint animation runs 7 s
        feed(c, frame(c, 41, 38, 310, 202));
        assertNull(shadowOf(a).getNextStartedActivity());
        idle(3500);
        assertEquals(View.VISIBLE, takePicture.getVisibility());
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.VISIBLE, hintAnimation.getVisibility());
        idle(2000);
        assertEquals(View.GONE, hintAnimation.getVisibility());

        feed(c, frame(c, 0, 0, 0, 0));
        assertEquals(2, core.cardRecognizer.resultImage.getResultCode());
        feed(c, frame(c, 60, 60, 220, 170));
        assertEquals(3, core.cardRecognizer.resultImage.getResultCode());
        assertEquals(c.config.getDetectGuideTimeoutHint(), c.hintPanel.hint);
        assertEquals(Color.WHITE, draw(c.detectBoxView).getPixel(300, 60));
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());

        feed(c, frame(c, 41, 38, 310, 202));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LandscapeDetectPreviewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
        Bitmap held = DetectFlow.host.getImage().getDetectBitmap();
        assertEquals(Color.red(LIGHT), Color.red(held.getPixel(300, 190)), 3);
        assertEquals(Color.red(DARK), Color.red(held.getPixel(20, 120)), 3);
        assertEquals(41, DetectFlow.host.getImage().getDetectPoints().getLeftUpPoint().x, 2);
        assertArrayEquals(c.detectBoxView.getDetectBoxPoints(), DetectFlow.host.getDetectBoxPoints());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aBlurredCardOnTargetKeepsDetectingAndShowsTheBlurryHint() throws Exception {
        DetectActivity a = open(1, "");
        BaseDetectController c = field(a, "controller");
        // the camera pauses and starts again, which shows the hint once more
        c.pauseCamera();
        c.resumeCamera();
        // the box blinks for 5 s before the hint loop starts
        idle(6000);
        Bitmap sharp = picture(c, 41, 38, 310, 202);
        int w = sharp.getWidth(), h = sharp.getHeight();
        feed(c, nv21(Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(sharp, w / 4, h / 4, true), w, h, true)));
        DetectBoxRenderer renderer = field(c.detectBoxView, "renderer");
        String blurry = c.config.getDetectGuideHintBlurryMessage();
        for (int i = 0; i < 20 && !blurry.equals(renderer.hintText); i++) {
            idle(100);
        }
        // one hint loop holds the message for DetectGuideMessageTimeout, 2 s
        idle(1500);
        assertEquals(blurry, renderer.hintText);
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());

        // released while the message shows: its return to the regular hint is dropped
        c.release();
        renderer.hintText = null;
        idle(3000);
        assertNull(renderer.hintText);
    }

    @Test
    public void passportScreenDrawsTheMrzBandAndKeepsDetectingWithoutAPassport() throws Exception {
        DetectActivity a = open(3, "");
        BaseDetectController c = field(a, "controller");
        idle(1000);
        // the frame of a 125:88 page over 75% of the preview height, its MRZ band (y 355-398)
        // shaded; the core searches the band alone
        assertArrayEquals(new int[]{96, 60, 606, 60, 606, 420, 96, 420}, c.detectBoxView.getDetectBoxPoints());
        Bitmap overlay = draw(c.detectBoxView);
        assertEquals(0x73, Color.alpha(overlay.getPixel(300, 380)));
        assertEquals(0, overlay.getPixel(300, 300));
        assertEquals(43, c.detectBoxHelper.getDetectBox().getDetectBoxHeight() * 2, 1);

        feed(c, frame(c, 0, 0, 0, 0));
        assertEquals(5, core.passportRecognizer.resultImage.getResultCode());
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(errors.isEmpty());

        // released while the box still blinks: neither the blink nor the hint loop comes back
        c.release();
        DetectBoxRenderer renderer = field(c.detectBoxView, "renderer");
        renderer.hintText = null;
        idle(6000);
        assertNull(renderer.hintText);
    }

    @Test
    public void orientationTurnsTheButtonsAndTheCameraAndShowsTheGuideWhenThePhoneIsUpright() throws Exception {
        Intent intent = new Intent(launcher, DetectActivity.class).putExtra("config", "{\"DetectType\":1}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        DetectActivity a = Robolectric.buildActivity(DetectActivity.class, intent).setup().get();
        idle(1000);
        BaseDetectController c = field(a, "controller");
        OrientationEventListener listener = field(a, "orientationListener");
        View guide = a.findViewById(R.id.orientationGuideLinearLayout);
        // the default BlackScreenTransparency of 60 shades it at alpha 153
        assertEquals(0x99000000, ((ColorDrawable) guide.getBackground()).getColor());

        // upright: 270 is not allowed in landscape, so nothing turns, but the guide shows
        assertEquals(View.INVISIBLE, guide.getVisibility());
        listener.onOrientationChanged(10);
        assertEquals(0f, a.findViewById(R.id.take_picture_button).getRotation(), 0f);
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.button_panel).getVisibility());
        assertEquals(c.config.getScreenOrientationHint(),
                ((TextView) a.findViewById(R.id.orientationGuideTextView)).getText().toString());

        // upside down (180 is allowed): buttons, hint panel and controller turn with it
        listener.onOrientationChanged(90);
        assertEquals(180f, a.findViewById(R.id.take_picture_button).getRotation(), 0f);
        assertEquals(180, c.hintPanel.orientation);
        assertEquals(180f, c.rotation, 0f);
        a.findViewById(R.id.cancel_button_orientation).performClick();
        assertEquals(List.of(25028), errors);
    }

    @Test
    public void deniedPermissionReports25001AndCancelAndAFailedCaptureEndTheRun() throws Exception {
        Intent intent = new Intent(launcher, DetectActivity.class).putExtra("config", "{\"DetectType\":2}");
        DetectActivity denied = Robolectric.buildActivity(DetectActivity.class, intent).setup().get();
        assertEquals(101, shadowOf(denied).getLastRequestedPermission().requestCode);
        denied.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of(25001), errors);
        assertNull(denied.findViewById(R.id.camera_view));
        assertTrue(denied.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        DetectActivity cancelled = Robolectric.buildActivity(DetectActivity.class, intent).setup().get();
        cancelled.findViewById(R.id.cancel_button).performClick();
        assertEquals(List.of(25001, 25028), errors);
        assertTrue(cancelled.isFinishing());

        // the test camera hands over an empty picture, which can't be decoded
        DetectActivity capture = Robolectric.buildActivity(DetectActivity.class, intent).setup().get();
        idle(1000);
        capture.findViewById(R.id.take_picture_button).performClick();
        for (int i = 0; i < 100 && errors.size() < 3; i++) {
            Thread.sleep(20);
            idle(0);
        }
        assertEquals(List.of(25001, 25028, 25001), errors);
        assertTrue(capture.isFinishing());
    }
}
