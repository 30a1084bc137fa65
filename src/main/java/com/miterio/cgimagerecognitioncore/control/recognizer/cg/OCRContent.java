/*
 * The request body that OcrRecognizer posts to the recognition server. Gson writes the fields
 * under their own names as the JSON object the server reads: the card type and side, how and in
 * which format the image was taken, a timeout in milliseconds, the image as base64 text and three
 * processing switches.
 */
package com.miterio.cgimagerecognitioncore.control.recognizer.cg;

public class OCRContent {
    private String cardType;
    private String cardSide;
    private String scanDevice;
    private String imageType;
    private int timeout;
    private String image;
    private boolean autoRotateDirection;
    private boolean validateFullColor;
    private boolean autoCut;

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public void setCardSide(String cardSide) {
        this.cardSide = cardSide;
    }

    public void setScanDevice(String scanDevice) {
        this.scanDevice = scanDevice;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setAutoRotateDirection(boolean autoRotateDirection) {
        this.autoRotateDirection = autoRotateDirection;
    }

    public void setValidateFullColor(boolean validateFullColor) {
        this.validateFullColor = validateFullColor;
    }

    public void setAutoCut(boolean autoCut) {
        this.autoCut = autoCut;
    }

    /**
     * Every field but the image, which is given by its length so that a log line stays short.
     */
    @Override
    public String toString() {
        return "OCRContent{cardType=" + cardType + ", cardSide=" + cardSide + ", scanDevice=" + scanDevice
                + ", imageType=" + imageType + ", timeout=" + timeout
                + ", image=" + (image == null ? "null" : image.length() + " chars")
                + ", autoRotateDirection=" + autoRotateDirection + ", validateFullColor=" + validateFullColor
                + ", autoCut=" + autoCut + "}";
    }
}
