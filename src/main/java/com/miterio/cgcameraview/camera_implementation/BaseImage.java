/*
 * One captured picture as a camera back end hands it on: the bytes, the picture size and the
 * format (0 NV21, 1 an encoded image such as JPEG), which CGCameraView reads to turn it into a
 * Bitmap.
 */
package com.miterio.cgcameraview.camera_implementation;

public class BaseImage {
    private final byte[] data;
    private final int width;
    private final int height;
    private final int format;

    public BaseImage(byte[] data, int width, int height, int format) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFormat() {
        return format;
    }
}
