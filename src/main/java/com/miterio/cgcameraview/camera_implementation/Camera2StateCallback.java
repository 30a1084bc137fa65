/*
 * Relays CameraDevice lifecycle events to a Camera2 instance. The instance is held through a
 * WeakReference so this callback does not keep it reachable. When the device opens, it is handed
 * to Camera2 and a preview session is started. A disconnect or an error clears the device, and a
 * close is only logged.
 */
package com.miterio.cgcameraview.camera_implementation;

import android.hardware.camera2.CameraDevice;

import androidx.annotation.NonNull;

import com.miterio.loggercore.CGLogger;

import java.lang.ref.WeakReference;

public class Camera2StateCallback extends CameraDevice.StateCallback {
    private static final String TAG = Camera2StateCallback.class.getSimpleName();
    /**
     * When the referent has been collected, every event below becomes a log line only.
     */
    private WeakReference<Camera2> camera2;

    Camera2StateCallback(Camera2 camera2) {
        this.camera2 = new WeakReference<>(camera2);
    }

    @Override
    public void onOpened(@NonNull CameraDevice cameraDevice) {
        CGLogger.d(TAG,"onOpened");
        if(camera2 != null && camera2.get() != null) {
            // The device is stored before startPreviewSession is called, in that order.
            camera2.get().setCamera(cameraDevice);
            camera2.get().startPreviewSession();
        }
    }

    @Override
    public void onClosed(@NonNull CameraDevice camera) {
        CGLogger.d(TAG,"onClosed");
    }

    @Override
    public void onDisconnected(@NonNull CameraDevice cameraDevice) {
        CGLogger.d(TAG,"onDisconnected");
        if(camera2 != null && camera2.get() != null) {
            // The device reference is dropped, but this callback does not call close on it.
            camera2.get().setCamera(null);
        }
    }

    @Override
    public void onError(@NonNull CameraDevice cameraDevice, int error) {
        // error is the error code defined by CameraDevice.StateCallback and is logged next to the
        // camera id.
        CGLogger.e(TAG,"onError: " + cameraDevice.getId() + " (" + error + ")");
        if(camera2 != null && camera2.get() != null) {
            camera2.get().setCamera(null);
        }
    }
}
