/*
 * The preview and edit screens and the result screens, opened by DetectFlow.showResult with a
 * capture held as the detection screen leaves it (a card picture drawn here, with its four
 * corners). Begun behind the licence check in this test: the state startDetect sets once a
 * licence passes. Checks the image and corner overlay, corner and edge drags by touch events and
 * the refused crossing drag, finish through the core (a printed card completes with the edited
 * corners, a blank one shows CgDialog until the fail count is used up), reshoot, cancel and the
 * click guard, and the result screens handing the held image on.
 */
package com.miterio.cgimagerecognitionsdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.model.cgrect.CGRect;
import com.miterio.cgimagerecognitioncore.model.cgrect.LeftDownPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.LeftUpPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.RightDownPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.RightUpPoint;
import com.miterio.cgimagerecognitioncore.sdk.CGImageRecognitionCore;
import com.miterio.cgimagerecognitionsdk.R;
import com.miterio.cgimagerecognitionsdk.sdk.DetectCallBack;
import com.miterio.cgimagerecognitionsdk.ui.detect_activity.DetectActivity;
import com.miterio.cgimagerecognitionsdk.ui.detect_preview_activity.BaseDetectPreviewActivity;
import com.miterio.cgimagerecognitionsdk.ui.detect_preview_activity.LandscapeDetectPreviewActivity;
import com.miterio.cgimagerecognitionsdk.ui.detect_preview_activity.PortraitDetectPreviewActivity;
import com.miterio.cgimagerecognitionsdk.ui.detect_result_activity.DetectResultActivity;
import com.miterio.cgimagerecognitionsdk.ui.detect_result_activity.DetectSecondaryCertificateResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import view_a.view_a.view_a.view_b.DetectFlow;
import view_a.view_a.view_a.view_c.ConfigHelper;
import view_a.view_a.view_a.view_d.view_e.CaptureHolder;
import view_a.view_a.view_a.view_d.view_e.CaptureMover;

/**
 * Runs under Robolectric on an 800x480 landscape mdpi screen, and the tests treat touch and
 * overlay coordinates as picture pixels when zoom is 1. With zoom 2 they are halved: the test at
 * zoom 2 drags view point 520,362 to reach picture corner 1040,724.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PreviewScreensTest {
    /**
     * Matches EditBorderPointCoreColor "#ffff0000" in the config that open loads, so corner pixels
     * in the overlay are compared against it.
     */
    static final int RED = Color.RED;

    /**
     * Keeps only what the tests assert: images stays null until detectResult fires, and error
     * keeps the code but drops the message.
     */
    static class Recorder implements DetectCallBack {
        final List<Integer> errors = new ArrayList<>();
        CGImage[] images;

        public void detectResult(CGImage[] cgImages) {
            images = cgImages;
        }

        public void error(int code, String msg) {
            errors.add(code);
        }
    }

    /**
     * One recorder per test instance, shared by both callback fields. The reshoot test opens two
     * screens against it, so its error list builds up across both runs.
     */
    final Recorder recorder = new Recorder();
    Activity launcher;
    CGImage held;
    /**
     * Read by open when it sizes and scales the picture, so a test must set it before calling
     * open.
     */
    int zoom = 1;

    /** Starts a one-page run of the type behind the licence check and holds a capture of a card
     *  at x 120-520, y 110-362 (printed or blank) with the given corners; returns the screen
     *  showResult opens. */
    <T extends Activity> T open(int type, int screenMode, boolean printed, float... c) throws Exception {
        // DetectPageSize 1 makes this a one-page run. AlertMessagePassByFailCount 1 lets one
        // failed finish show the dialog before the next finish goes through, as the portrait test
        // checks.
        DetectFlow.loadConfig("{\"DetectType\":" + type + ",\"DetectCore\":1,\"Mode\":0,\"DetectPageSize\":1,"
                + "\"EditBorderPointCoreColor\":\"#ffff0000\",\"AlertMessagePassByFailCount\":1,"
                + "\"AlertMessageVerifyCardTypeFail\":\"wrong card\"}");
        launcher = Robolectric.buildActivity(Activity.class).setup().get();
        DetectFlow.callBack = recorder;
        ConfigHelper.detectCallBack = recorder;
        DetectFlow.recognitionCore = CGImageRecognitionCore.getInstance();
        DetectFlow.recognitionCore.init(launcher);
        // DetectFlow keeps its run in static fields, so the page index and the collected images
        // are reset each time a screen is opened.
        DetectFlow.pageIndex = 0;
        DetectFlow.images.clear();
        DetectFlow.host = new CaptureHolder();
        DetectFlow.nextPage(launcher);
        // Takes off the activity that nextPage started, so the getNextStartedActivity below
        // returns the screen that showResult opens.
        shadowOf(launcher).getNextStartedActivity();

        // The canvas is scaled by zoom, so all drawing stays in 640x480 coordinates. With zoom 2
        // the card at 120,110-520,362 lands at 240,220-1040,724, matching the corners that test
        // passes.
        Bitmap picture = Bitmap.createBitmap(640 * zoom, 480 * zoom, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.scale(zoom, zoom);
        canvas.drawColor(Color.rgb(40, 40, 40));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(200, 200, 200));
        canvas.drawRect(120, 110, 520, 362, paint);
        paint.setColor(Color.rgb(30, 30, 30));
        // Only a printed card gets marks: 12-pixel squares every 20 pixels across (x 170 to 450,
        // 15 columns) in 5 rows (y 170 to 290). A blank card is plain grey, which the portrait
        // test expects the core to refuse.
        for (int y = 170; printed && y < 320; y += 30) {
            for (int x = 170; x < 470; x += 20) {
                canvas.drawRect(x, y, x + 12, y + 12, paint);
            }
        }
        held = new CGImage();
        held.setDetectBitmap(picture);
        // x and y are set to the left-up corner, and the four corner points come pairwise from c
        // in the order left-up, right-up, right-down, left-down.
        CGRect rect = new CGRect();
        rect.x = c[0];
        rect.y = c[1];
        rect.setLeftUpPoint(new LeftUpPoint(c[0], c[1]));
        rect.setRightUpPoint(new RightUpPoint(c[2], c[3]));
        rect.setRightDownPoint(new RightDownPoint(c[4], c[5]));
        rect.setLeftDownPoint(new LeftDownPoint(c[6], c[7]));
        held.setDetectPoints(rect);
        held.setDetectCore(1);
        held.setDetectType(type);
        held.setResultCode(1);
        new CaptureMover().move(held, DetectFlow.host);
        // The portrait test expects hintPanel to receive a different array,
        // {20,10,60,20,60,30,20,30}, from these points.
        DetectFlow.host.setDetectBoxPoints(new int[]{10, 20, 30, 40, 50, 60, 70, 80});
        // With type 1, mode 0 opens the landscape or portrait preview and mode 1 opens
        // DetectResultActivity. Type 101 opens the secondary-certificate result screen.
        DetectFlow.host.mode = screenMode;
        DetectFlow.showResult(launcher);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // The screen is built with the same intent so it receives whatever showResult put in it.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Lets posted layout and drawing run so the overlay bitmap exists before any assertion
        // reads it.
        idle();
        return activity;
    }

    static void idle() {
        // Moves the main-looper clock 100 ms forward and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * One ACTION_MOVE jumps straight to the target point, so the screen judges the drag from its
     * end point only.
     */
    static void drag(BaseDetectPreviewActivity a, float x0, float y0, float x1, float y1) {
        a.adjustBoxImageView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        a.adjustBoxImageView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        a.adjustBoxImageView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * Reads the overlay's own bitmap, so x and y are in that bitmap's pixels and not in the
     * picture's.
     */
    static int overlay(BaseDetectPreviewActivity a, int x, int y) {
        return ((BitmapDrawable) a.adjustBoxImageView.getDrawable()).getBitmap().getPixel(x, y);
    }

    static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void landscapeShowsCornersMovesADraggedCornerRefusesACrossingOneAndFinishHandsOnTheEdit() throws Exception {
        LandscapeDetectPreviewActivity a = open(1, 0, true, 140, 125, 520, 110, 520, 362, 120, 362);
        assertSame(held.getDetectBitmap(), shown(a.detectResultImageView));
        assertEquals(RED, overlay(a, 140, 125));
        assertEquals(RED, overlay(a, 120, 362));
        assertEquals(0, overlay(a, 320, 240));
        // 153 is 60% alpha: the area outside the quad is tinted, while 320,240 inside the quad
        // stays fully transparent.
        assertEquals(153, Color.alpha(overlay(a, 60, 60)));

        drag(a, 140, 125, 120, 110);
        assertEquals(120f, a.leftUpX, 0f);
        assertEquals(110f, a.leftUpY, 0f);
        assertEquals(RED, overlay(a, 120, 110));
        // Once left-up moves, its old spot at 140,125 no longer carries a marker.
        assertEquals(0, overlay(a, 140, 125));
        // right-down dragged into the triangle of the other three corners: the quad would fold
        drag(a, 520, 362, 200, 150);
        assertEquals(520f, a.rightDownX, 0f);
        assertEquals(362f, a.rightDownY, 0f);

        a.finishButton.performClick();
        assertTrue(a.isFinishing());
        // The callback receives the held CGImage itself, with the edited corners written back. The
        // width of 400 is right-up x 520 minus left-up x 120.
        assertSame(held, recorder.images[0]);
        assertEquals(120, held.getDetectPoints().getLeftUpPoint().x, 0);
        assertEquals(110, held.getDetectPoints().getLeftUpPoint().y, 0);
        assertEquals(400, held.getDetectPoints().width, 0);
        // Finishing clears the recognition core from DetectFlow.
        assertNull(DetectFlow.getRecognitionCore());
    }

    @Test
    @Config(qualifiers = "w640dp-h800dp-port-mdpi")
    public void portraitShowsTheFailureDialogUntilTheFailCountIsUsedUp() throws Exception {
        PortraitDetectPreviewActivity a = open(5, 0, false, 120, 110, 520, 110, 520, 362, 120, 362);
        assertSame(held.getDetectBitmap(), shown(a.detectResultImageView));
        assertEquals(RED, overlay(a, 520, 362));
        assertArrayEquals(new int[]{20, 10, 60, 20, 60, 30, 20, 30}, a.hintPanel.detectBoxPoints);

        // A blank card fails the core's check, so the first finish shows the dialog with the
        // AlertMessageVerifyCardTypeFail text and reports nothing.
        a.finishButton.performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("wrong card", ((TextView) dialog.findViewById(R.id.message_textView)).getText().toString());
        dialog.findViewById(R.id.ok_button).performClick();
        assertTrue(!dialog.isShowing() && !a.isFinishing());
        assertNull(recorder.images);

        // The single allowed failure is used up, so this finish hands the image on even though the
        // card is still blank.
        a.finishButton.performClick();
        assertSame(held, recorder.images[0]);
    }

    @Test
    public void aPictureTwiceTheViewsSizeLetsTheRightCornersMove() throws Exception {
        zoom = 2;
        LandscapeDetectPreviewActivity a = open(1, 0, true, 240, 220, 1040, 220, 1040, 724, 240, 724);
        // scaleX is the picture-to-view ratio: 1280 picture pixels across at zoom 2 give 2.
        assertEquals(2f, a.scaleX, 0f);
        drag(a, 520, 362, 500, 340);
        // The drag moved 20 and 22 view pixels, which at scaleX 2 becomes 40 and 44 picture
        // pixels: 1040,724 goes to 1000,680.
        assertEquals(1000f, a.rightDownX, 0f);
        assertEquals(680f, a.rightDownY, 0f);
    }

    @Test
    public void type7DragsAWholeEdgeAndFinishes() throws Exception {
        LandscapeDetectPreviewActivity a = open(7, 0, false, 120, 110, 520, 110, 520, 362, 120, 362);
        // For type 7 a touch on the middle of the top edge (320,110) drags the whole edge, so both
        // top corners move down by 20.
        drag(a, 320, 110, 320, 130);
        assertArrayEquals(new float[]{120, 130, 520, 130}, new float[]{a.leftUpX, a.leftUpY, a.rightUpX, a.rightUpY}, 0f);
        a.finishButton.performClick();
        assertEquals(130, recorder.images[0].getDetectPoints().getRightUpPoint().y, 0);
    }

    @Test
    public void reshootReopensDetectionIgnoringLaterClicksAndCancelReports25028() throws Exception {
        LandscapeDetectPreviewActivity a = open(1, 0, true, 120, 110, 520, 110, 520, 362, 120, 362);
        a.reshotButton.performClick();
        // The click guard swallows this cancel after reshoot, so only DetectActivity starts and no
        // error is reported.
        a.cancelButton.performClick();
        assertEquals(DetectActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing() && recorder.errors.isEmpty());

        LandscapeDetectPreviewActivity b = open(1, 0, true, 120, 110, 520, 110, 520, 362, 120, 362);
        // Cancel on a fresh screen reports error 25028 through the callback and finishes the
        // screen.
        b.cancelButton.performClick();
        assertEquals(List.of(25028), recorder.errors);
        assertTrue(b.isFinishing());
    }

    @Test
    public void resultScreensShowTheHeldImageAndHandItOn() throws Exception {
        DetectResultActivity r = open(1, 1, true, 120, 110, 520, 110, 520, 362, 120, 362);
        assertEquals(DetectResultActivity.class, r.getClass());
        assertSame(held.getDetectBitmap(), shown(r.detectResultImageView));
        r.finishButton.performClick();
        assertSame(held, recorder.images[0]);

        DetectResultActivity s = open(101, 0, true, 120, 110, 520, 110, 520, 362, 120, 362);
        assertEquals(DetectSecondaryCertificateResultActivity.class, s.getClass());
        assertSame(held.getDetectBitmap(), shown(s.detectResultImageView));
        s.reshotButton.performClick();
        assertEquals(DetectActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }
}
