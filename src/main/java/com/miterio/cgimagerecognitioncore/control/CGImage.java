/*
 * One detection result: the frame bitmap (the detect bitmap), an optional crop of it, the detected
 * corners, a result code (1 means accepted) and the detect core, type and mode it was made with,
 * plus the page index and any raw recognizer result. The copy constructor makes a shallow copy, so
 * the copy can be given a new detect bitmap or result code without changing the original, while
 * both still share the bitmaps and the CGRect they held at the time.
 */
package com.miterio.cgimagerecognitioncore.control;

import android.graphics.Bitmap;

import com.miterio.cgimagerecognitioncore.model.cgrect.CGRect;

import java.io.ByteArrayOutputStream;

public class CGImage {

    private Bitmap detectBitmap;
    private Bitmap cropBitmap;
    private CGRect detectPoints;
    private int resultCode;
    private int detectCore;
    private int detectType;
    private int mode;
    private int index;
    /**
     * Raw text from the recognizer, such as MRZ JSON; null unless a detector sets it.
     */
    private String result;

    public CGImage() {
    }

    public CGImage(CGImage other) {
        detectBitmap = other.detectBitmap;
        cropBitmap = other.cropBitmap;
        detectPoints = other.detectPoints;
        resultCode = other.resultCode;
        detectCore = other.detectCore;
        detectType = other.detectType;
        mode = other.mode;
        index = other.index;
        result = other.result;
    }

    public Bitmap getDetectBitmap() {
        return detectBitmap;
    }

    public void setDetectBitmap(Bitmap detectBitmap) {
        this.detectBitmap = detectBitmap;
    }

    public void setCropBitmap(Bitmap cropBitmap) {
        this.cropBitmap = cropBitmap;
    }

    public CGRect getDetectPoints() {
        return detectPoints;
    }

    public void setDetectPoints(CGRect detectPoints) {
        this.detectPoints = detectPoints;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setDetectCore(int detectCore) {
        this.detectCore = detectCore;
    }

    public int getDetectType() {
        return detectType;
    }

    public void setDetectType(int detectType) {
        this.detectType = detectType;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * JPEG bytes, at quality 100, of the crop bitmap when one is set and otherwise of the detect
     * bitmap; null when neither is set. The bitmap is compressed again on every call.
     */
    public byte[] getByteArray() {
        Bitmap bitmap = cropBitmap != null ? cropBitmap : detectBitmap;
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
        return output.toByteArray();
    }
}
