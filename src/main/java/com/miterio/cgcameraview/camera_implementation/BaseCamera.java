/*
 * Abstract base for camera back ends that holds the settings and callbacks they share. Setters
 * only store values, which take effect when a subclass reads them: Camera1 reads cameraOrientation
 * both when it picks a preview size and for every frame, and it reads isPortraitDisplayOrientation
 * when it opens the device. Subclasses fill previewWidth and previewHeight once a size is chosen.
 * They report lifecycle events and frames through CameraListener, and captured images through
 * PictureCallback.
 */
package com.miterio.cgcameraview.camera_implementation;

import android.view.View;

import com.miterio.cgcameraview.camera_view.CGCameraView;
import com.miterio.loggercore.CGLogger;

import java.io.IOException;

public abstract class BaseCamera {
    private static final String TAG = BaseCamera.class.getSimpleName();

    /**
     * Stays zero until a subclass chooses a preview size. Camera1 sets both values in initCamera.
     */
    int previewWidth;
    int previewHeight;
    CameraListener cameraListener;
    CGCameraView cameraView;
    /**
     * Defaults to UP, the orientation Camera1 handles with a 90-degree luma rotation of each
     * preview frame.
     */
    CGCameraOrientation cameraOrientation = CGCameraOrientation.UP;
    boolean isTakeOneFrame = true;
    boolean isPreviewFrameHighRes = false;
    boolean isPortraitDisplayOrientation = false;
    PictureCallback pictureCallback;

    BaseCamera(CameraListener cameraListener, CGCameraView cameraView) {
        this.cameraView = cameraView;
        this.cameraListener = cameraListener;
    }

    public interface CameraListener {
        void onCameraViewStart();
        void onCameraViewStop();
        void onCameraViewFail(Exception exception);
        void onPreviewFrame(byte[] data, int width, int height);
    }

    public interface PictureCallback {
        void onPictureTaken(BaseImage baseImage);
        void pictureTakenFail(Exception exception);
    }

    public enum CGCameraOrientation {
        UP,
        DOWN,
        LEFT,
        RIGHT;

        /**
         * Maps each constant to degrees: UP 0, DOWN 180, LEFT 270, RIGHT 90. The switch covers
         * every constant, and the final return is there because Java requires one after the
         * switch.
         */
        public int getDegree() {
            switch(this) {
                case UP:
                    return 0;
                case DOWN:
                    return 180;
                case LEFT:
                    return 270;
                case RIGHT:
                    return 90;
            }
            return 0;
        }
    }

    /**
     * Setting this before the camera opens matters, because Camera1 uses it in initCamera to
     * choose the preview size. A change made later only alters how frames that have not yet been
     * processed are rotated.
     */
    public void setCameraRotation(CGCameraOrientation orientation) {
        cameraOrientation = orientation;
        CGLogger.d(TAG, "Set Camera Rotation: " + cameraOrientation);
    }

    public void setPreviewFrameHighRes(boolean enabled) {
        isPreviewFrameHighRes = enabled;
    }

    public void setPortraitDisplayOrientation(boolean enabled) {
        isPortraitDisplayOrientation = enabled;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * Must be set before takePicture, because Camera1's capture callback calls it without a null
     * check.
     */
    public void setPictureCallBack(PictureCallback callBack) {
        pictureCallback = callBack;
    }

    public CGCameraOrientation getCameraOrientation() {
        return cameraOrientation;
    }

    public abstract void setupCamera(int screenWidth, int screenHeight) throws IOException;
    public abstract void startCamera(View cameraView, int screenWidth, int screenHeight) throws IOException;
    public abstract void stopCamera();
    public abstract void doFocus(float x, float y, float width, float height);
    public abstract void takePicture();
    public abstract void getOneFrameFromPreview();
}
