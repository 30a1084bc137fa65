/*
 * Drives the legacy android.hardware.Camera API. initCamera opens camera 0, picks a 16:9 preview
 * size capped at 1920x1080 and a picture size with the same ratio, allocates one NV21 callback
 * buffer and registers this object as the preview callback. Each frame arrives in onPreviewFrame,
 * is copied into a 10-slot ring of arrays and is handed to the thread pool. There a
 * PreviewFrameRunnable rotates it according to cameraOrientation and passes it to CameraListener.
 * startCamera creates that pool, so it must run before frames are delivered. setupCamera,
 * startCamera, stopCamera and doFocus lock on this instance.
 */
package com.miterio.cgcameraview.camera_implementation;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Size;
import android.view.View;

import com.miterio.cgcameraview.camera_view.CGCameraView;
import com.miterio.loggercore.CGLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("deprecation")
public class Camera1 extends BaseCamera implements Camera.PreviewCallback {
    private static final String TAG = Camera1.class.getSimpleName();
    /**
     * Used at setup, and restored by autoFocusCallback after every tap-to-focus.
     */
    private static final String FOCUS_MODE = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;

    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;
    /**
     * Slot count of the frame ring: a slot is overwritten ten frames later, so a worker must
     * finish with its array before then.
     */
    private static final int DATA_POOL_SIZE = 10;
    private Camera camera;
    private Size pictureSize;
    private SurfaceTexture surface;
    /**
     * The single buffer the camera fills. It is re-queued after each frame.
     */
    private byte[] previewBuffer;

    private int cameraId = 0;
    private int dataPoolIndex = 0;
    private ExecutorService threadPool;

    public Camera1(CameraListener cameraListener, CGCameraView cameraView) {
        super(cameraListener, cameraView);
    }

    private byte[][] dataPool = new byte[DATA_POOL_SIZE][];

    @Override
    public void setupCamera(final int screenWidth, final int screenHeight) throws IOException {
        // The texture is fetched before the lock. If the camera is already open, the preview is
        // stopped, rebound to this texture and restarted.
        surface = cameraView.getSurfaceTexture();
        CGLogger.d(TAG, "setupCamera: " + surface);
        synchronized (this) {
            if(camera != null) {
                camera.stopPreview();
                camera.setPreviewTexture(surface);
                camera.addCallbackBuffer(previewBuffer);
                camera.setPreviewCallbackWithBuffer(this);

                Camera.Parameters parameters = camera.getParameters();
                List<String> focusModes = parameters.getSupportedFocusModes();
                if (focusModes != null && focusModes.contains(FOCUS_MODE)) {
                    // set the focus mode
                    parameters.setFocusMode(FOCUS_MODE);
                    CGLogger.d(TAG, "set auto focus: " + FOCUS_MODE);
                }

                camera.setParameters(parameters);
                camera.startPreview();
            } else {
                // No camera yet: initCamera attaches the surface just fetched, and the preview
                // itself is started by startCamera.
                initCamera(screenWidth, screenHeight);
            }
        }
    }

    @Override
    public void startCamera(View cameraView, final int screenWidth, final int screenHeight) throws IOException {
        CGLogger.d(TAG, "startCamera: " + screenWidth + "," + screenHeight);
        synchronized (this) {
            // Opens the camera only if setupCamera has not already done so.
            if(camera == null) {
                initCamera(screenWidth, screenHeight);
            }
            // A new pool is created on every start, and onPreviewFrame submits to whichever pool
            // is current.
            threadPool = Executors.newCachedThreadPool();
            camera.startPreview();
            cameraListener.onCameraViewStart();
        }
    }

    @Override
    public void stopCamera() {
        // Quick exit without locking. The null check is repeated under the lock because another
        // thread may release the camera in between.
        if (camera == null) {
            return;
        }

        synchronized (this) {
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }

        // shutdown lets frames already queued finish but refuses new submissions.
        if(threadPool != null) {
            threadPool.shutdown();
        }

        // Clearing the slots makes the next session allocate arrays that match its own frame size.
        for(int i = 0; i < dataPool.length; i++) {
            dataPool[i] = null;
        }
        cameraListener.onCameraViewStop();
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // Each slot is allocated lazily at the length of the first frame it receives, then reused
        // with arraycopy.
        if(dataPool[dataPoolIndex] == null) {
            dataPool[dataPoolIndex] = new byte[bytes.length];
            System.arraycopy(bytes, 0, dataPool[dataPoolIndex], 0, bytes.length);
        } else {
            System.arraycopy(bytes, 0, dataPool[dataPoolIndex], 0, bytes.length);
        }

        // The slot array itself is passed, not a copy, so the worker reads it while later frames
        // fill other slots.
        threadPool.submit(new PreviewFrameRunnable(dataPool[dataPoolIndex], previewWidth, previewHeight));

        dataPoolIndex++;
        // Wraps the index, so 9 becomes 10 and then 0.
        dataPoolIndex %= DATA_POOL_SIZE;

        if(camera != null) {
            // With setPreviewCallbackWithBuffer the camera delivers frames only while a buffer is
            // queued, so returning previewBuffer here keeps the preview stream flowing.
            camera.addCallbackBuffer(previewBuffer);
        }
    }

    private void initCamera(int screenWidth, int screenHeight) throws IOException {
        camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);

        List<Camera.Size> supports = parameters.getSupportedPreviewSizes();
        Size resolution = new Size(MAX_PREVIEW_WIDTH, MAX_PREVIEW_HEIGHT);

        // Any of the four orientations reassigns resolution here, replacing the 1920x1080 initial
        // value.
        if(cameraOrientation == CGCameraOrientation.UP || cameraOrientation == CGCameraOrientation.DOWN) {
            resolution = calculateCameraFrameSize(supports, screenHeight, screenWidth);
        } else if(cameraOrientation  == CGCameraOrientation.LEFT || cameraOrientation  == CGCameraOrientation.RIGHT) {
            resolution = calculateCameraFrameSize(supports, screenWidth, screenHeight);
        }
        CGLogger.d(TAG , "calculateCameraFrameSize: " + resolution.getWidth() + "," + resolution.getHeight());
        parameters.setPreviewSize(resolution.getWidth(), resolution.getHeight());

        // Pick the largest picture size with the same aspect ratio as the preview
        List<Camera.Size> pSupport = parameters.getSupportedPictureSizes();
        // The picture size is matched to the preview's width-to-height ratio, so captured photos
        // share the preview's framing ratio.
        pictureSize = calculatePictureSize(pSupport, resolution.getWidth(), resolution.getHeight());
        CGLogger.d(TAG , "Picture size: " + pictureSize);
        parameters.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());

        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(FOCUS_MODE)) {
            // set the focus mode
            parameters.setFocusMode(FOCUS_MODE);
            CGLogger.d(TAG, "set auto focus: " + FOCUS_MODE);
        }

        previewHeight = resolution.getHeight();
        previewWidth = resolution.getWidth();
        // NV21 uses 12 bits per pixel, so a 1920x1080 preview needs 1920*1080*12/8 = 3,110,400
        // bytes.
        previewBuffer = new byte[resolution.getWidth() * resolution.getHeight() * ImageFormat.getBitsPerPixel(parameters.getPreviewFormat()) / 8];

        synchronized (this) {
            // The display orientation is 180 when the portrait flag is set and 90 otherwise.
            if(isPortraitDisplayOrientation) {
                camera.setDisplayOrientation(180);
            } else {
                camera.setDisplayOrientation(90);
            }

            camera.setParameters(parameters);
            camera.addCallbackBuffer(previewBuffer);
            camera.setPreviewCallbackWithBuffer(this);

            // The surface is non-null only when setupCamera ran first. Otherwise setupCamera binds
            // it later through its open-camera branch.
            if(surface != null) {
                camera.setPreviewTexture(surface);
            }
        }
    }

    /**
     * Turns the frame 90 degrees clockwise with rotateYUV420Degree90 and then 180 degrees with
     * rotateYUV420Degree180, which makes 270 degrees, so the width and height of the output are
     * swapped.
     */
    public byte[] rotateYUV420Degree270(byte[] data, int imageWidth, int imageHeight) {
        return rotateYUV420Degree180(rotateYUV420Degree90(data, imageWidth, imageHeight), imageWidth, imageHeight);
    }

    private byte[] rotateYUV420Degree180(byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
        int i = 0;
        int count = 0;
        // Luma bytes are copied in reverse order, turning the image 180 degrees.
        for (i = imageWidth * imageHeight -1; i >= 0; i--) {
            yuv[count] = data[i];
            count++;
        }
        // Chroma is walked from the end two bytes at a time, keeping each pair's byte order so the
        // interleaving survives. With a 4x2 image, i=11 copies 10 and 11, then i=9 copies 8 and 9.
        for (i = imageWidth * imageHeight * 3 / 2 - 1; i >= imageWidth * imageHeight; i -= 2) {
            yuv[count++] = data[i - 1];
            yuv[count++] = data[i];
        }
        return yuv;
    }

    /**
     * Returns a new array on each call, so workers running at once and a listener still holding
     * an earlier frame don't share it. A 2x2 luma ab/cd becomes ca/db, so the output is
     * imageHeight wide.
     */
    private byte[] rotateYUV420Degree90(byte[] data, int imageWidth, int imageHeight) {
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];

        // Rotate the Y luma
        int i = 0;
        for(int x = 0; x < imageWidth; x++) {
            // Reading each source column from bottom to top produces one output row.
            for(int y = imageHeight - 1; y >= 0; y--) {
                yuv[i] = data[y * imageWidth + x];
                i++;
            }
        }

        // Rotate the interleaved chroma components
        i = imageWidth * imageHeight * 3 / 2 - 1;
        for(int x = imageWidth - 1; x > 0; x = x - 2) {
            for(int y = 0; y < imageHeight / 2; y++) {
                yuv[i] = data[(imageWidth * imageHeight) + (y * imageWidth) + x];
                i--;
                yuv[i] = data[(imageWidth * imageHeight) + (y * imageWidth) + (x - 1)];
                i--;
            }
        }
        return yuv;
    }

    /**
     * Keeps the largest supported size whose ratio equals 16/9 and which fits within 1920x1080.
     * From 1280x720, 1920x1080 and 3840x2160 it picks 1920x1080. Exact float equality works
     * because 1920f/1080f and 16f/9f both round the same real value. An empty list throws, which
     * propagates out of initCamera.
     */
    private Size calculateCameraFrameSize(final List<?> supportSize, int screenWidth, int screenHeight) throws IOException {
        if (supportSize.isEmpty()) throw new IOException("Camera can't find preview support size");

        float aspectRatio = (float)16 / 9;
        int maxWidth = MAX_PREVIEW_WIDTH;
        int maxHeight = MAX_PREVIEW_HEIGHT;

        int maxSupportWidth = 0;
        int maxSupportHeight = 0;
        for(int i = 0; i < supportSize.size(); i++) {
            Camera.Size size = (Camera.Size) supportSize.get(i);
            int tempWidth = size.width;
            int tempHeight = size.height;
            CGLogger.i("Support preview size: " + tempWidth + "," + tempHeight);
            if((float) tempWidth / (float) tempHeight == aspectRatio) {
                if(tempWidth <= maxWidth && tempHeight <= maxHeight) {
                    if(tempWidth >= maxSupportWidth && tempHeight >= maxSupportHeight) {
                        maxSupportWidth = tempWidth;
                        maxSupportHeight = tempHeight;
                    }
                }
            }
        }

        // No 16:9 size fits the cap, so the first size the camera reports is used.
        if(maxSupportWidth == 0 || maxSupportHeight == 0) {
            Camera.Size size = (Camera.Size) supportSize.get(0);
            maxSupportWidth = size.width;
            maxSupportHeight = size.height;
            CGLogger.e("Can't find 16:9 preview size, use first support size [" + maxSupportWidth + ", " + maxSupportHeight + "]");
        }

        CGLogger.i("Preview size: " + maxSupportWidth  + "," + maxSupportHeight);
        return new Size(maxSupportWidth, maxSupportHeight);
    }

    /**
     * Keeps the widest supported picture size with exactly the preview's ratio: for a 1920x1080
     * preview, from 4032x3024, 3840x2160 and 1280x720 it picks 3840x2160. If nothing matches, the
     * first listed size is used.
     */
    private Size calculatePictureSize(List<?> supportSize, int width, int height) throws IOException {
        double frameRatio = ((double) width / (double) height);
        CGLogger.d(TAG, "frame ratio: " + frameRatio);

        if (supportSize.isEmpty()) throw new IOException("Camera can't find picture support size");

        int maxSupportWidth = 0;
        int maxSupportHeight = 0;
        for(int i = 0; i < supportSize.size(); i++) {
            Camera.Size supportSz = (Camera.Size) supportSize.get(i);
            int supportWidth = supportSz.width;
            int supportHeight = supportSz.height;
            CGLogger.d(TAG, "support size: " + supportWidth + "," + supportHeight);

            double candidateRatio =  ((double) supportWidth / (double) supportHeight);
            CGLogger.d(TAG, "candidateRatio: " + candidateRatio);

            if (frameRatio == candidateRatio) {
                if(supportWidth > maxSupportWidth) {
                    maxSupportWidth = supportWidth;
                    maxSupportHeight = supportHeight;
                }
            }
        }

        if(maxSupportWidth == 0 || maxSupportHeight == 0) {
            Camera.Size tempSize = (Camera.Size) supportSize.get(0);
            maxSupportWidth = tempSize.width;
            maxSupportHeight = tempSize.height;
            CGLogger.e("Can't find 16:9 picture size, use first support size [" + maxSupportWidth + ", " + maxSupportHeight + "]");
        }
        CGLogger.i("Picture size: " + maxSupportWidth  + "," + maxSupportHeight);

        return new Size(maxSupportWidth, maxSupportHeight);
    }

    @Override
    public void doFocus(float x, float y, float width, float height) {
        synchronized (this) {
            if(camera == null) return;

            try {
                Rect previewArea = calculateTapArea(x, y, width, height, 1f);
                Rect meteringArea = calculateTapArea(x, y, width, height, 1.5f);
                Camera.Parameters parameters = camera.getParameters();
                // Tap focus switches to one-shot auto mode, and autoFocusCallback switches back to
                // continuous mode afterwards.
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                if (parameters.getMaxNumFocusAreas() > 0) {
                    List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                    focusAreas.add(new Camera.Area(previewArea, 1000));
                    parameters.setFocusAreas(focusAreas);
                }

                if (parameters.getMaxNumMeteringAreas() > 0) {
                    List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                    meteringAreas.add(new Camera.Area(meteringArea, 1000));
                    parameters.setMeteringAreas(meteringAreas);
                }

                camera.setParameters(parameters);
                camera.autoFocus(autoFocusCallback);
            } catch (Exception e) {
                CGLogger.e("doFocus: " + e.getMessage());
            }
        }
    }

    @Override
    public void takePicture() {
        // The field is read once, so the null check and the takePicture call use the same object
        // even if stopCamera clears the field.
        Camera camera = this.camera;
        if(camera == null) return;

        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] pictureData, Camera camera) {
                // The image dimensions come from pictureSize chosen in initCamera, not from the
                // JPEG data.
                BaseImage image = new BaseImage(pictureData, pictureSize.getWidth(), pictureSize.getHeight(), 1);
                pictureCallback.onPictureTaken(image);
            }
        });
    }

    private Camera.Size getResolution() {
        // Requires an open camera: camera is dereferenced without a check.
        Camera.Parameters parameters = camera.getParameters();
        return parameters.getPreviewSize();
    }

    /**
     * A tap at x=540 in a width of 1080 maps to 0, giving left -50 and right 50. A tap at x=0 maps
     * to -1050, which is clamped to -1000, so right becomes -900.
     */
    private Rect calculateTapArea(float x, float y, float width, float height, float coefficient) {
        int areaSize = Float.valueOf(100 * coefficient).intValue();
        int left = clamp((int) (x / width * 2000f - 1000f) - areaSize / 2, -1000, 1000);
        int right = clamp(left + areaSize, -1000, 1000);
        int top = clamp((int) (y / height * 2000f - 1000f) - areaSize / 2, -1000, 1000);
        int bottom = clamp(top + areaSize, -1000, 1000);
        return new Rect(left, top, right, bottom);
    }

    /**
     * Runs whether or not focus succeeded, restoring FOCUS_MODE if the device supports it, so a
     * tap focuses only once.
     */
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                CGLogger.d(TAG, "myAutoFocusCallback:success...");
            } else {
                CGLogger.d(TAG, "myAutoFocusCallback: fail...");
            }
            try {
                Camera.Parameters parameters = camera.getParameters();
                List<String> focusModes = parameters.getSupportedFocusModes();
                if (focusModes != null && focusModes.contains(FOCUS_MODE)) {
                    // set the focus mode
                    parameters.setFocusMode(FOCUS_MODE);
                    camera.setParameters(parameters);
                    CGLogger.d(TAG, "set auto focus: " + FOCUS_MODE);
                }
            } catch (Exception e) {
                CGLogger.e("autoFocusCallback: " + e.getMessage());
            }
        }
    };

    /**
     * Limits x to [min, max]: clamp(1050, -1000, 1000) returns 1000.
     */
    private int clamp(int x, int min, int max) {
        if (x > max) return max;
        if (x < min) return min;
        return x;
    }

    /**
     * width and height are the preview size as the camera delivers it. cameraOrientation is read
     * when the task runs, not when it is queued.
     */
    private class PreviewFrameRunnable implements Runnable {
        byte[] data;
        int height;
        int width;

        PreviewFrameRunnable(byte[] data, int width, int height) {
            this.data = data;
            this.height = height;
            this.width = width;
        }

        @Override
        public void run() {
            if(cameraOrientation == CGCameraOrientation.UP ) {
                data = rotateYUV420Degree90(data, width, height);
                // A 90-degree turn swaps the axes, so height is reported as the frame width.
                cameraListener.onPreviewFrame(data, height, width);
            } else if(cameraOrientation == CGCameraOrientation.DOWN) {
                data = rotateYUV420Degree270(data, width, height);
                cameraListener.onPreviewFrame(data, height, width);
            } else if(cameraOrientation== CGCameraOrientation.RIGHT) {
                data = rotateYUV420Degree180(data, width, height);
                cameraListener.onPreviewFrame(data, width, height);
            } else if(cameraOrientation == CGCameraOrientation.LEFT) {
                // LEFT passes the ring slot unchanged, so the listener receives the same array the
                // camera callback reuses ten frames later.
                cameraListener.onPreviewFrame(data, width, height);
            }
        }
    }

    @Override
    public void getOneFrameFromPreview() {

    }
}
