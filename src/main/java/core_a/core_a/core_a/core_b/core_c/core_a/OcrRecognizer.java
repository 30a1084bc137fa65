/*
 * Sends a card image to a remote recognition service and passes the reply to a
 * CGRecognizerCallback. init must run first, because it stores the service URL from the "url"
 * entry. execute turns the image's mode and detect type into side and type strings. sendRequest
 * then encodes the bitmap as base64 JPEG, wraps it with those strings in an OCRContent and posts
 * it through a new RemoteClient. Every failure path reaches the callback as error code 25150,
 * whether it is thrown locally, is a transport error or is an empty response body.
 */
package core_a.core_a.core_a.core_b.core_c.core_a;

import android.graphics.Bitmap;
import android.util.Base64;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.control.recognizer.CGRecognizer;
import com.miterio.cgimagerecognitioncore.control.recognizer.CGRecognizerCallback;
import com.miterio.cgimagerecognitioncore.control.recognizer.cg.OCRContent;
import com.miterio.loggercore.CGLogger;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class OcrRecognizer extends CGRecognizer {
    public static final String TAG = "core_a";
    /**
     * Set only by init, and null until init receives a map with a "url" entry.
     */
    public String baseUrl;

    public OcrRecognizer(CGImage image) {
        this.image = image;
    }

    public final void recognize(Bitmap bitmap, String cardType, String cardSide, CGRecognizerCallback callback) {
        sendRequest(bitmap, cardType, cardSide, callback);
    }

    public final void sendRequest(Bitmap bitmap, String cardType, String cardSide, CGRecognizerCallback callback) {
        String base64Image;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting, so compression loss is as small as possible.
        // This step runs outside the try block, so a null bitmap throws to the caller and never
        // reaches the callback.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        byte[] imageData = output.toByteArray();
        // NO_WRAP keeps the base64 text on one line, so no newline characters end up inside the
        // JSON string value.
        base64Image = Base64.encodeToString(imageData, Base64.NO_WRAP);

        try {
            OCRContent content = new OCRContent();
            content.setCardType(cardType);
            content.setCardSide(cardSide);
            content.setScanDevice("camera");
            content.setImageType("jpeg");
            content.setTimeout(30000);
            content.setImage(base64Image);
            content.setAutoRotateDirection(false);
            content.setValidateFullColor(false);
            content.setAutoCut(false);
            // Retrofit requires a base URL that ends in "/", which is why the request below
            // appends one. A null or malformed baseUrl makes building the client throw, and the
            // catch at the end reports that as 25150.
            CGLogger.d(TAG, "OCR content: " + content.toString());
            // get ResponseContent
            new RemoteClient(baseUrl + "/").send(content, new RemoteCallback() {
                @Override
                public void onResponse(String content) {
                    // Retrofit gives a null body for a non-2xx HTTP status, so a server error
                    // status also ends up here.
                    if (content == null) {
                        CGLogger.e(TAG, "server response is null");
                        callback.error(25150, "server response is null");
                    } else {
                        CGLogger.d(TAG, "ResponseContent: " + content);
                        callback.success(content);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    CGLogger.e(t.getMessage());
                    callback.error(25150, t.getMessage());
                }
            });
        } catch (Exception e) {
            callback.error(25150, e.getMessage());
        }
    }

    @Override
    public void execute(CGRecognizerCallback callback) {
        // A mode other than 0 or 1 leaves the side as "None". In the same way, a detect type with
        // no case, such as 7 or 8, sends "None" as the card type.
        String cardSide = "None";
        switch (image.getMode()) {
            case 0:
                cardSide = "front";
                break;
            case 1:
                cardSide = "back";
                break;
        }

        String cardType = "None";
        switch (image.getDetectType()) {
            case 1:
                cardType = "IDCard";
                break;
            case 2:
                cardType = "HealthInsuranceCard";
                break;
            case 3:
                cardType = "Passport";
                break;
            case 4:
                cardType = "DrivingLicenseAuto";
                break;
            case 5:
                cardType = "VehicleLicenseMotor";
                break;
            case 6:
                cardType = "VehicleLicenseCar";
                break;
            case 9:
                cardType = "ResidentCertificate";
                break;
        }
        recognize(image.getDetectBitmap(), cardType, cardSide, callback);
    }

    @Override
    public int init(Map<String, Object> map) {
        // The value is cast without a type check, so a non-String entry throws ClassCastException.
        // A missing entry sets 25016 and leaves baseUrl as it was.
        Object obj = map.get("url");
        if (obj != null) {
            baseUrl = (String) obj;
            errorCode = 0;
        } else {
            errorCode = 25016;
        }
        return errorCode;
    }

    public static String getTag() {
        return TAG;
    }
}
