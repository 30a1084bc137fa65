/*
 * Tests of the card recognizers: OcrRecognizer against the recognition-server stand-in on a free
 * loopback port (the reply, and the failures 25016 and 25150), and IdCardRecognizer, which can't be
 * built because the key it needs is not decoded in this build.
 */
package core_a.core_a.core_a.core_b.core_c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.control.recognizer.CGRecognizerCallback;

import core_a.core_a.core_a.core_b.core_c.core_a.OcrRecognizer;
import core_a.core_a.core_a.core_b.core_c.core_b.IdCardRecognizer;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import recognitionserver.RecognitionServer;

@RunWith(RobolectricTestRunner.class)
public class CardRecognizersTest {

    /** A white 600x300 card with one printed word, front side (mode 0) of an ID card (type 1). */
    static CGImage card(String word) {
        Bitmap bitmap = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(72);
        canvas.drawText(word, 40, 180, paint);
        CGImage image = new CGImage();
        image.setDetectBitmap(bitmap);
        image.setMode(0);
        image.setDetectType(1);
        return image;
    }

    /** Runs execute and idles the main looper (where Retrofit posts its callback) until it answers. */
    static String execute(OcrRecognizer recognizer) throws InterruptedException {
        AtomicReference<String> answer = new AtomicReference<>();
        recognizer.execute(new CGRecognizerCallback() {
            @Override
            public void success(String result) {
                answer.set(result);
            }

            @Override
            public void error(int code, String message) {
                answer.set("error " + code);
            }
        });
        long end = System.currentTimeMillis() + 60000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return answer.get();
    }

    @Test
    public void replyHoldsWhatTheServerComputedFromTheImage() throws Exception {
        RecognitionServer server = RecognitionServer.start();
        try {
            OcrRecognizer recognizer = new OcrRecognizer(card("SPECIMEN"));
            assertEquals(0, recognizer.init(Collections.singletonMap("url", server.getUrl())));
            JSONObject reply = new JSONObject(execute(recognizer));
            assertEquals("IDCard", reply.getString("CardType"));
            assertEquals("front", reply.getString("CardSide"));
            assertEquals(600, reply.getInt("Width"));
            assertEquals(300, reply.getInt("Height"));
            assertTrue(reply.getString("Text"), reply.getString("Text").contains("SPECIMEN"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void failuresGive25016Or25150() throws Exception {
        OcrRecognizer recognizer = new OcrRecognizer(card("X"));
        assertEquals(25016, recognizer.init(Collections.emptyMap()));
        assertEquals("error 25150", execute(recognizer));

        RecognitionServer server = RecognitionServer.start();
        try {
            // an error status: the server has nothing under this path
            recognizer.init(Collections.singletonMap("url", server.getUrl() + "/missing"));
            assertEquals("error 25150", execute(recognizer));
        } finally {
            server.stop();
        }
        // the server is down
        recognizer.init(Collections.singletonMap("url", server.getUrl()));
        assertEquals("error 25150", execute(recognizer));
    }

    @Test
    public void idCardRecognizerNeedsTheKeyThatIsNotDecoded() {
        assertThrows(UnsupportedOperationException.class, () -> new IdCardRecognizer(card("X")));
    }
}
