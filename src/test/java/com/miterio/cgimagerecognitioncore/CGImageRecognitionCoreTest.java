/*
 * The recognition core as its callers run it, on frames drawn here: a card found off target and on
 * target and then straightened and checked, the quality checks failing on drawn faults and a large
 * photo passing the full-screen check, a passport (also with digits that tesseract reads as
 * letters) and a resident certificate whose machine-readable zones are read, and the error codes. LicenseManager always refuses, so the
 * tests hand the recognizers an AllowLicense of their own.
 */
package com.miterio.cgimagerecognitioncore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.control.license.TestLicenses;
import com.miterio.cgimagerecognitioncore.exception.CGException;
import com.miterio.cgimagerecognitioncore.model.DetectBox;
import com.miterio.cgimagerecognitioncore.model.cgrect.CGRect;
import com.miterio.cgimagerecognitioncore.model.cgrect.LeftDownPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.LeftUpPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.RightDownPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.RightUpPoint;
import com.miterio.cgimagerecognitioncore.sdk.CGImageRecognitionCore;

import core_a.core_a.core_a.core_b.core_b.BorderDetector;
import core_a.core_a.core_a.core_b.core_b.MrzDetector;
import core_a.core_a.core_a.core_b.core_b.CardRecognizer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CGImageRecognitionCoreTest {

    /**
     * The first %d fills DetectCore and the second fills DetectType, so String.format(CONFIG, 1,
     * 1) sets both to 1. The literal "Mode":0 must stay as written, because the resident test
     * swaps it for "Mode":1 by text replacement.
     */
    private static final String CONFIG = "{\"DetectCore\":%d,\"DetectType\":%d,\"Mode\":0,\"AutoDetectThreshold\":40,"
            + "\"AutoDetectTwinklingThreshold\":3,\"EnableQualityCheck\":true}";
    /**
     * Both zone lines are 44 characters. Later tests change one check digit of MRZ2 by string
     * replacement and expect the search to fail.
     */
    private static final String MRZ1 = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<";
    private static final String MRZ2 = "L898902C36UTO7408122F1204159ZE184226B<<<<<10";

    private Activity activity;
    /**
     * getInstance returns the same core in every test, so each test sees whatever state the
     * previous init and release left behind.
     */
    private CGImageRecognitionCore core;

    @Before
    public void setUp() throws CGException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        core = CGImageRecognitionCore.getInstance();
        // init runs before every test and release runs after it. errorCodes calls init again
        // partway through to start over within one test.
        core.init(activity);
    }

    @After
    public void tearDown() {
        core.release();
    }

    /**
     * A box in a 400x300 view, which is half the 800x600 frame.
     */
    private static DetectBox box(double x, double y, double w, double h) {
        // The box is in view coordinates and the frame is twice the view's size. box(100, 75, 200,
        // 126) therefore covers x 200 to 600 and y 150 to 402 of the frame, because 2·100, 2·75,
        // 2·(100+200) and 2·(75+126) give those values.
        DetectBox box = new DetectBox();
        box.setViewWidth(400);
        box.setViewHeight(300);
        box.setDetectBoxX(x);
        box.setDetectBoxY(y);
        box.setDetectBoxWidth(w);
        box.setDetectBoxHeight(h);
        return box;
    }

    /**
     * An 800x600 frame: a printed card between (l,t) and (r,b) on a dark green background.
     */
    private static Bitmap card(float l, float t, float r, float b) {
        Bitmap frame = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        // card(0, 0, 0, 0) has zero width and height, so the frame holds only this background.
        // Tests use it as a frame with no card.
        canvas.drawColor(Color.rgb(40, 70, 40));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(200, 215, 230));
        canvas.drawRect(l, t, r, b, paint);
        paint.setColor(Color.rgb(30, 40, 90));
        float w = r - l;
        float h = b - t;
        // The dark block stands for a photo: it spans 6% to 30% of the card's width and 20% to 75%
        // of its height.
        canvas.drawRect(l + w * 0.06f, t + h * 0.2f, l + w * 0.3f, t + h * 0.75f, paint);
        paint.setTextSize(h * 0.09f);
        for (int line = 0; line < 5; line++) {
            // Five lines of print, 9% of the card's height tall, sit 12% of that height apart,
            // starting at 30% down.
            canvas.drawText("NAME 1234 ABCD", l + w * 0.36f, t + h * (0.3f + line * 0.12f), paint);
        }
        return frame;
    }

    private static void assertCorners(CGRect rect, float l, float t, float r, float b) {
        // Corners are read clockwise from the top left, x before y, to match the order of the
        // rectangle built on the next line.
        double[] found = {rect.getLeftUpPoint().x, rect.getLeftUpPoint().y, rect.getRightUpPoint().x, rect.getRightUpPoint().y,
                rect.getRightDownPoint().x, rect.getRightDownPoint().y, rect.getLeftDownPoint().x, rect.getLeftDownPoint().y};
        double[] drawn = {l, t, r, t, r, b, l, b};
        for (int i = 0; i < 8; i++) {
            // Each coordinate may be up to 4 px off, and the message names which of the eight
            // failed.
            assertEquals("coordinate " + i, drawn[i], found[i], 4);
        }
    }

    private static void assertCode(int code, ThrowingRunnable call) {
        try {
            call.run();
            // fail throws an AssertionError, which is not a CGException, so it escapes the catch
            // and fails the test when the call does not throw.
            fail("expected " + code);
        } catch (CGException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    /**
     * Runnable cannot throw the checked CGException, so lambdas that call search and
     * keystoneCorrection need this type.
     */
    private interface ThrowingRunnable {
        void run() throws CGException;
    }

    @Test
    public void cardIsFoundOffThenOnTargetAndStraightened() throws CGException {
        core.readConfig(String.format(CONFIG, 1, 1));
        // Replaces the card recognizer with one that allows core 1 and type 1, matching the config
        // just read.
        core.cardRecognizer = new CardRecognizer(TestLicenses.allowing(1, 1));
        // the box is (200,150)-(600,402) in the frame
        DetectBox box = box(100, 75, 200, 126);

        // no card in the box; the recognizer refills one CGImage, so each result is read first
        assertEquals(2, core.search(box, card(0, 0, 0, 0)).getResultCode());

        // This card spans 260x170 of the box's 400x252. It lies inside the box without filling it,
        // so the search gives code 3 and still reports its corners.
        CGImage image = core.search(box, card(300, 200, 560, 370));
        assertEquals(3, image.getResultCode());
        assertCorners(image.getDetectPoints(), 300, 200, 560, 370);

        // Here the card spans 380x235, close to the box's edges, so the search gives code 1.
        image = core.search(box, card(210, 160, 590, 395));
        assertEquals(1, image.getResultCode());
        assertCorners(image.getDetectPoints(), 210, 160, 590, 395);

        // the activity that init was given has been collected meanwhile
        core.activityRef.clear();
        // keystoneCorrection straightens the image using the corners that the search just found.
        image = core.keystoneCorrection(image);
        assertEquals(1, image.getResultCode());
        // The output is 856x540 whatever the card's size in the frame; here the card was 380x235.
        assertEquals(856, image.getDetectBitmap().getWidth());
        assertEquals(540, image.getDetectBitmap().getHeight());
    }

    @Test
    public void qualityChecksRejectDrawnFaults() throws CGException {
        // No recognizer is swapped in. These checks call keystoneCorrection alone, on CGImages
        // that straighten builds by hand.
        core.readConfig(String.format(CONFIG, 1, 1));
        Paint paint = new Paint();
        // reflective light: a white spot
        Bitmap glare = card(210, 160, 590, 395);
        paint.setColor(Color.WHITE);
        // A white circle of radius 40 at (450, 250) sits inside the card's 210 to 590 by 160 to
        // 395.
        new Canvas(glare).drawCircle(450, 250, 40, paint);
        assertEquals(8, straighten(glare, 210, 160, 590, 395));
        // verification: a blank card
        Bitmap blank = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        new Canvas(blank).drawColor(Color.rgb(200, 215, 230));
        // The whole frame is the card colour, so the corners enclose a region with no print or
        // photo.
        assertEquals(6, straighten(blank, 210, 160, 590, 395));
        // blur: the card drawn small and enlarged
        Bitmap blurred = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(card(210, 160, 590, 395), 100, 75, true), 800, 600, true);
        assertEquals(4, straighten(blurred, 210, 160, 590, 395));
        // shadow: the right half darkened
        Bitmap shadow = card(210, 160, 590, 395);
        paint.setColor(Color.argb(140, 0, 0, 0));
        // Black at alpha 140 covers x 400 to 800, which darkens the card from 400 to 590 while its
        // left part stays lit.
        new Canvas(shadow).drawRect(400, 0, 800, 600, paint);
        assertEquals(10, straighten(shadow, 210, 160, 590, 395));
        // full screen: corners that take in the background around the card
        assertEquals(7, straighten(card(210, 160, 590, 395), 150, 110, 650, 445));
    }

    @Test
    public void fullScreenCheckLooksAtTheEdgesNotAtALargePhoto() throws CGException {
        core.readConfig(String.format(CONFIG, 1, 2));
        core.cardRecognizer = new CardRecognizer(TestLicenses.allowing(1, 2));
        // The card outline below is a slightly skewed quadrilateral, its corners up to 10 px from
        // a rectangle. Its photo is a 240x300 block.
        Bitmap frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.rgb(90, 60, 30));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(245, 240, 200));
        Path outline = new Path();
        outline.moveTo(262, 128);
        outline.lineTo(1022, 118);
        outline.lineTo(1030, 598);
        outline.lineTo(254, 604);
        outline.close();
        canvas.drawPath(outline, paint);
        paint.setColor(Color.rgb(120, 20, 20));
        canvas.drawRect(302, 208, 542, 508, paint);
        paint.setTextSize(34);
        for (int line = 0; line < 5; line++) {
            canvas.drawText("NAME 1234 ABCD", 592, 250 + line * 60, paint);
        }
        // the box (240,110)-(1040,610) in a 640x360 view of the frame
        DetectBox box = box(120, 55, 400, 250);
        // The 640x360 view has the same 16:9 shape as the 1280x720 frame, giving a scale of 2. The
        // box becomes (240, 110)-(1040, 610), and the outline's corners fall within it.
        box.setViewWidth(640);
        box.setViewHeight(360);
        CGImage image = core.search(box, frame);
        assertEquals(1, image.getResultCode());
        // Code 1 from keystoneCorrection shows the full-screen check (code 7) was not raised by
        // the large photo.
        assertEquals(1, core.keystoneCorrection(image).getResultCode());
    }

    private int straighten(Bitmap frame, double l, double t, double r, double b) throws CGException {
        // The hand-built image has type 1, the given bitmap, and corners forming an axis-aligned
        // rectangle from (l, t) to (r, b).
        CGImage image = new CGImage();
        image.setDetectType(1);
        image.setDetectBitmap(frame);
        CGRect rect = new CGRect();
        rect.setLeftUpPoint(new LeftUpPoint(l, t));
        rect.setRightUpPoint(new RightUpPoint(r, t));
        rect.setRightDownPoint(new RightDownPoint(r, b));
        rect.setLeftDownPoint(new LeftDownPoint(l, b));
        image.setDetectPoints(rect);
        return core.keystoneCorrection(image).getResultCode();
    }

    /**
     * A passport page 5 px per unit (625x440 at 87,80) whose zone sits in the box (100,425)-(700,510).
     */
    private static Bitmap passport(String first, String second) {
        Bitmap frame = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.rgb(90, 90, 100));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(235, 230, 215));
        // The page spans x 87 to 712 and y 80 to 520, which is 625x440.
        canvas.drawRect(87, 80, 712, 520, paint);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(21.6f);
        // Baselines at y 456 and 488 fall inside the band y 425 to 510 that the passport box maps
        // to.
        canvas.drawText(first, 114, 456, paint);
        canvas.drawText(second, 114, 488, paint);
        return frame;
    }

    @Test
    public void passportZoneIsReadWithItsCheckDigits() throws CGException {
        core.readConfig(String.format(CONFIG, 2, 3));
        core.passportRecognizer = new MrzDetector(TestLicenses.allowing(2, 3));
        // Scaled by 2 from the 400x300 view, this box covers only the zone's band, (100,
        // 425)-(700, 510). The detect points asserted next still span the whole page.
        DetectBox box = box(50, 212.5, 300, 42.5);

        CGImage image = core.search(box, passport(MRZ1, MRZ2));
        assertEquals(1, image.getResultCode());
        assertCorners(image.getDetectPoints(), 87, 80, 712, 520);
        // a later frame of another resolution
        assertEquals(1, core.search(box, Bitmap.createScaledBitmap(passport(MRZ1, MRZ2), 1600, 1200, true)).getResultCode());

        // birth date check digit 2 changed to 3
        assertEquals(5, core.search(box, passport(MRZ1, MRZ2.replace("7408122", "7408123"))).getResultCode());
    }

    @Test
    public void digitOnlyPositionsReadLookalikeLettersAsDigits() throws CGException {
        core.readConfig(String.format(CONFIG, 2, 3));
        core.passportRecognizer = new MrzDetector(TestLicenses.allowing(2, 3));
        DetectBox box = box(50, 212.5, 300, 42.5);
        String first = "P<NLDVAN<DER<BERG<<PIETER<JAN<<<<<<<<<<<<<<<";
        String second = "X47B219373NLD8503219M3011054<<<<<<<<<<<<<<04";

        // tesseract reads the final 04 as Q4
        assertEquals(1, core.search(box, passport(first, second)).getResultCode());
        // composite check digit 4 changed to 3
        assertEquals(5, core.search(box, passport(first, second.replace("<04", "<03"))).getResultCode());
    }

    @Test
    public void residentCertificateZoneIsReadOnTheStraightenedCard() throws CGException {
        // Mode 1 is set by text replacement on CONFIG, and DetectType 9 is the resident
        // certificate.
        core.readConfig(String.format(CONFIG, 2, 9).replace("\"Mode\":0", "\"Mode\":1"));
        core.residentRecognizer = new BorderDetector(TestLicenses.allowing(2, 9));
        Bitmap frame = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.rgb(40, 70, 40));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(225, 225, 215));
        canvas.drawRect(210, 160, 590, 395, paint);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(18.7f);
        // Three zone lines of 30 characters each. Their baselines at y 322, 345 and 368 lie inside
        // the card's 160 to 395.
        String[] zone = {"I<UTOD231458907<<<<<<<<<<<<<<<", "7408122F1204159UTO<<<<<<<<<<<6", "ERIKSSON<<ANNA<MARIA<<<<<<<<<<"};
        for (int line = 0; line < 3; line++) {
            canvas.drawText(zone[line], 232, 322 + line * 23, paint);
        }
        // a box from a view of another shape fails, and leaves the next search free to run
        DetectBox square = box(100, 75, 200, 126);
        // A 400x400 view does not match the 800x600 frame's shape, so the search fails with 25001.
        square.setViewHeight(400);
        assertCode(25001, () -> core.search(square, frame));
        // The same box with the 400x300 view then succeeds, showing the failed search left nothing
        // that blocks later ones.
        CGImage image = core.search(box(100, 75, 200, 126), frame);
        assertEquals(1, image.getResultCode());
        assertCorners(image.getDetectPoints(), 210, 160, 590, 395);
    }

    @Test
    public void errorCodes() throws Exception {
        DetectBox box = box(100, 75, 200, 126);
        Bitmap frame = card(210, 160, 590, 395);
        // No recognizer is swapped in, so search meets the refusing licence.
        core.readConfig(String.format(CONFIG, 1, 1));
        // the licence from LicenseManager refuses
        assertCode(25132, () -> core.search(box, frame));

        // init is called again before the argument and config checks that follow.
        core.init(activity);
        core.readConfig(String.format(CONFIG, 1, 1));
        assertCode(25005, () -> core.search(box, (Bitmap) null));
        assertCode(25005, () -> core.search(null, frame));
        assertCode(25005, () -> core.keystoneCorrection(null));
        // A config that sets DetectCore without DetectType is refused with 25001.
        assertCode(25001, () -> core.readConfig("{\"DetectCore\":1}"));

        // without its blurry model the ID card front can't be checked
        core.init(activity);
        // The delete must succeed, so the model file must exist under the app's data directory
        // after init.
        assertTrue(new File(activity.getApplicationInfo().dataDir, "CardRecognize/BlurryDetectModels/IDCardFrontModel.xml").delete());
        core.readConfig(String.format(CONFIG, 1, 1));
        // With the model file gone, straighten's keystoneCorrection fails with 25016 instead of
        // returning a quality code.
        assertCode(25016, () -> straighten(frame, 210, 160, 590, 395));

        core.release();
        // After release, search fails with 25013. tearDown then calls release a second time.
        assertCode(25013, () -> core.search(box, frame));
    }
}
