/*
 * Example of remote card recognition: starts the recognition-server stand-in on a free
 * loopback port, draws a card with printed text, runs OcrRecognizer (init with the server's URL,
 * then execute) and prints the reply the callback receives.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.control.recognizer.CGRecognizerCallback;

import core_a.core_a.core_a.core_b.core_c.core_a.OcrRecognizer;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import recognitionserver.RecognitionServer;

/**
 * Builds a card bitmap, sends it through OcrRecognizer to a local recognition server, and prints
 * whichever callback answers.
 */
@RunWith(RobolectricTestRunner.class)
public class OcrRecognizerExample {

    @Test
    public void recognizeACard() throws Exception {
        // An 860x540 pale-blue card with a large title and three smaller lines of black text.
        Bitmap bitmap = Bitmap.createBitmap(860, 540, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(225, 235, 250));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(56);
        canvas.drawText("IDENTITY CARD", 60, 120, paint);
        paint.setTextSize(40);
        canvas.drawText("NAME  JANE SAMPLE", 60, 260, paint);
        canvas.drawText("BORN  1990 01 31", 60, 340, paint);
        canvas.drawText("NO  A123456789", 60, 420, paint);

        CGImage image = new CGImage();
        image.setDetectBitmap(bitmap);
        // Mode 0 is the front side and detect type 1 is the ID card, as in the card recognizer
        // tests.
        image.setMode(0);
        image.setDetectType(1);

        RecognitionServer server = RecognitionServer.start();
        try {
            System.out.println("Recognition server stand-in at " + server.getUrl());
            OcrRecognizer recognizer = new OcrRecognizer(image);
            // init returns 0 when the map holds a usable "url". Without one it returns 25016, and
            // execute then fails with 25150.
            System.out.println("init: " + recognizer.init(Collections.singletonMap("url", server.getUrl())));
            // Set by whichever callback fires first, so the polling loop below can stop.
            AtomicBoolean done = new AtomicBoolean();
            recognizer.execute(new CGRecognizerCallback() {
                @Override
                public void success(String result) {
                    System.out.println("success: " + result);
                    done.set(true);
                }

                @Override
                public void error(int code, String message) {
                    System.out.println("error " + code + ": " + message);
                    done.set(true);
                }
            });
            // Retrofit posts the callback to the main looper: run it until the reply has come.
            long end = System.currentTimeMillis() + 60000;
            // Polls for at most 60 seconds, sleeping 20 ms between idles, so a server that never
            // answers cannot hang the run.
            while (!done.get() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            // Stopped in finally so the port is released even if init or execute throws.
            server.stop();
        }
    }
}
