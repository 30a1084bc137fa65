/*
 * Drives a Camera2 device for a camera view: construction picks a non-LEGACY, non-front camera, a
 * preview size within 1920x1080 and the JPEG sizes with the same aspect ratio. startCamera builds
 * two YUV_420_888 ImageReaders and then opens the camera; the session needs the open device, the
 * view's SurfaceTexture and both readers. Preview frames from one reader are converted to NV21 on
 * a thread pool, rotated for UP/DOWN orientations and passed to cameraListener.onPreviewFrame, one
 * frame at a time. takePicture runs an AF trigger, then an optional AE precapture, then a still
 * capture into the other reader, which reaches pictureCallback.onPictureTaken as NV21. Focus,
 * capture and preview restart all rewrite the shared preview request builder and share one
 * callback state machine, and stopCamera tears all of this down.
 */
package com.miterio.cgcameraview.camera_implementation;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.View;

import androidx.annotation.NonNull;

import com.miterio.cgcameraview.camera_view.CGCameraView;
import com.miterio.loggercore.CGLogger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Camera2 extends BaseCamera {
    private static final String TAG = "Camera2";
    /**
     * Output layouts accepted by ExtractData.getDataFromImage; every call in this class passes NV21,
     * so both readers yield NV21 (full Y plane, then interleaved V/U).
     */
    private static final int COLOR_FORMAT_I420 = 1;
    private static final int COLOR_FORMAT_NV21 = 2;
    /**
     * Upper bound for preview sizes, applied both when listing candidates in collectCameraInfo and
     * again in calculateCameraFrameSize.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;
    private CameraManager mCameraManager;
    private CameraDevice mCamera;

    /**
     * Runs the YUV conversion of preview frames; created with 5 threads in startPreviewSession,
     * and created again there if stopCamera has shut it down.
     */
    private ExecutorService threadPool;
    /**
     * Each converter keeps its own reused output array, so still captures and preview frames are
     * written into different buffers.
     */
    private ExtractData captureExtractData;
    private ExtractData previewExtractData;
    private CameraCharacteristics mCameraCharacteristics;
    /**
     * Built in startPreviewSession; lockFocus, unlockFocus and onPreCaptureRequired change its
     * trigger keys in place, so each request built from it carries whatever triggers were last
     * set.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;
    /**
     * Assigned in mSessionCallback.onConfigured and cleared by stopCamera or onClosed; focus and
     * capture calls use it directly.
     */
    private CameraCaptureSession mCameraSession;

    private String mCameraId;

    /**
     * Filled once in the constructor: preview sizes within the 1920x1080 cap, and JPEG sizes whose
     * ratio equals the chosen preview ratio.
     */
    private ArrayList<Size> mPreviewSizes = new ArrayList<>();
    private ArrayList<Size> mPictureSizes = new ArrayList<>();

    /**
     * Target of the still capture only; mHighResImageReader is a target of the repeating preview
     * request and feeds preview frames.
     */
    private ImageReader mCaptureImageReader;
    private ImageReader mHighResImageReader;

	/**
	 * Camera choice must come before collectCameraInfo, which reads mCameraCharacteristics set by
	 * chooseCameraIdByFacing; a device with no cameras, or a failing camera query, makes the
	 * constructor throw.
	 */
	public Camera2(Context context, CameraListener cameraListener, CGCameraView cameraView){
        super(cameraListener,cameraView);
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        chooseCameraIdByFacing();
        collectCameraInfo();
        CGLogger.d(TAG, "setupCamera: preview size "+previewWidth+","+previewHeight+", camera id: "+mCameraId);
    }
    /**
     * Reports the hardware level of the first back-facing camera in the id list, independent of
     * mCameraId; LEGACY is returned when no back camera exists, the level is missing or the query
     * throws.
     */
    public int getCameraLevel() {
        String[] cameraIdList;
        try {
            cameraIdList = mCameraManager.getCameraIdList();
            for (String cameraId : cameraIdList) {
                CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(cameraId);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing != CameraMetadata.LENS_FACING_BACK) {
                    continue;
                }
                Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if(level == null) {
                    return CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
                }
                return level;
            }
        } catch (Exception e) {
            CGLogger.d(TAG, "can't get camera level");
        }
        return CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY;
    }

    /**
     * View initialization is done. <br/>
     * We may open camera here.
     */
    @Override
    public void setupCamera(int width, int height) {
        // The image readers are not prepared on this path, so startPreviewSession returns early
        // unless startCamera has already created them.
        cameraListener.onCameraViewStart();
        startOpeningCamera();
    }

    /**
     * The readers are created before the camera is opened because startPreviewSession returns
     * without a session when either reader is null.
     */
    @Override
    public void startCamera(View view, int width, int height) {
        prepareCaptureImageReader();
        prepareHighResImageReader();
        startOpeningCamera();
    }

    /**
     * The session is closed before the device, then the readers; shutdown lets conversions already
     * queued on the pool finish, and the ExtractData buffers are dropped so they are reallocated
     * on the next frames.
     */
    @Override
    public void stopCamera(){
        if(mCameraSession != null){
            mCameraSession.close();
            mCameraSession =null;
        }
        if(mCamera != null){
            mCamera.close();
            mCamera = null;
        }
        if(mCaptureImageReader !=null ){
            mCaptureImageReader.close();
            mCaptureImageReader = null;
        }
        if(mHighResImageReader != null){
            mHighResImageReader.close();
            mHighResImageReader = null;
        }
        if(threadPool != null){
            threadPool.shutdown();
        }
        if(captureExtractData != null) {
            captureExtractData.release();
        }
        if( previewExtractData != null) {
            previewExtractData.release();
        }
    }

    @Override
    public void getOneFrameFromPreview() {

    }


    /**
     * Maps a touch point from view pixels into sensor crop-region pixels and runs a one-off AF/AE
     * metering pass there; it returns early while no device is open, and any failure is only
     * logged.
     */
    @Override
    public void doFocus(float x, float y, float majorRadius, float minorRadius) {
        if(!isCameraOpened()) return;
        double offsetX=0,offsetY=0,scaleRatio = 1.0;
        try {
            int imgReaderWidth = previewWidth;
            int imgReaderHeight = previewHeight;
            if(cameraOrientation == CGCameraOrientation.UP || cameraOrientation == CGCameraOrientation.DOWN){
                imgReaderWidth=previewHeight;
                imgReaderHeight=previewWidth;
            }

            // The preview is treated as filling the view with centre cropping: the larger scale
            // wins and the cut-off margin becomes an offset. Example: view 1080x1920, preview
            // 1920x1080 gives 1,166,400 < 3,686,400, so scaleRatio = 1920/1080 ≈ 1.778 and offsetX
            // = (1920 − 607.5)/2 = 656.25.
            if ((cameraView.getWidth() * imgReaderHeight) > (cameraView.getHeight() * imgReaderWidth)) {
                scaleRatio = (cameraView.getWidth() * 1.0 / imgReaderWidth);
                double lefttop_Y = cameraView.getHeight() / scaleRatio;
                offsetY = (imgReaderHeight - lefttop_Y) / 2;
            } else {
                scaleRatio = (cameraView.getHeight() * 1.0 / imgReaderHeight);
                double lefttop_X = cameraView.getWidth() / scaleRatio;
                offsetX = (imgReaderWidth - lefttop_X) / 2;
            }

            // Continuing that example, a touch at (540, 960) lands at (960, 540), the centre of
            // the 1920x1080 preview.
            double scaleX = (x / scaleRatio) + offsetX;
            double scaleY = (y / scaleRatio) + offsetY;

            //90 rotate touch point;
            double rotatedPointX;
            double rotatedPointY;
            // UP maps (x, y) to (y, previewHeight − x), DOWN maps it to (previewWidth − y, x), and
            // other orientations keep the point as is.
            if(cameraOrientation == CGCameraOrientation.UP){
                rotatedPointX = scaleY;
                rotatedPointY = previewHeight - scaleX;
            }else if(cameraOrientation == CGCameraOrientation.DOWN){
                rotatedPointX = previewWidth - scaleY;
                rotatedPointY = scaleX;
            }else{
                rotatedPointX = scaleX;
                rotatedPointY = scaleY;
            }

            // A fresh preview template is used, so the crop region read next is the template's
            // value; when it is absent, the full active array is used.
            final CaptureRequest.Builder captureRequestBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            Rect zoomRect = captureRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);//current zoom rect

            if (zoomRect == null) {
                CGLogger.e(TAG,"can't get crop region");
                zoomRect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE); // 0~sensor_max_xy
            }

            int zoomRectW = zoomRect.width();
            int zoomRectH = zoomRect.height();
            offsetX=0;
            offsetY = 0;

            // The preview is fitted inside the crop region, centred along the longer side.
            // Example: crop 4000x3000, preview 1920x1080 gives 4,320,000 < 5,760,000, so
            // scaleRatio = 4000/1920 ≈ 2.083 and offsetY = (3000 − 2250)/2 = 375; the preview
            // centre (960, 540) becomes (2000, 1500).
            if ((previewHeight * zoomRectW) > (previewWidth * zoomRectH)) {
                scaleRatio = (zoomRectH * 1.0 / previewHeight);
                double lefttop_X = zoomRectW - previewWidth * scaleRatio;
                offsetX = lefttop_X / 2;
            } else {
                scaleRatio = zoomRectW * 1.0 / previewWidth;
                double lefttop_Y = zoomRectH - previewHeight * scaleRatio;
                offsetY = lefttop_Y / 2;
            }

            double pointX = rotatedPointX*scaleRatio+offsetX;
            double pointY = rotatedPointY*scaleRatio+offsetY;
            pointX += zoomRect.left;
            pointY += zoomRect.top;
            // The metering box spans ±5% of the crop width and height around the point; for the
            // 4000x3000 example that is (1800, 1350) to (2200, 1650). Each edge is clamped to
            // 0..width or 0..height of the crop.
            double percent = 0.05;
            Rect touchRect = new Rect();
            touchRect.left = clamp((int) (pointX - zoomRect.width() * (percent)), 0, zoomRect.width());
            touchRect.right = clamp((int) (pointX + zoomRect.width() * (percent)), 0, zoomRect.width());
            touchRect.top = clamp((int) (pointY - zoomRect.height() * (percent)), 0, zoomRect.height());
            touchRect.bottom = clamp((int) (pointY + zoomRect.height() * (percent)), 0, zoomRect.height());


            // The request targets only the view surface, so while it repeats the preview reader
            // receives no frames; weight 1000 is the maximum MeteringRectangle weight.
            Surface surface = new Surface(cameraView.getSurfaceTexture());
            captureRequestBuilder.addTarget(surface);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{new MeteringRectangle(touchRect, 1000)});
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{new MeteringRectangle(touchRect, 1000)});
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);

            // This request replaces the repeating preview; once AF reports a locked state, focused
            // or not, unlockFocus cancels the trigger and puts the normal preview request back.
            mCameraSession.setRepeatingRequest(captureRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState)
                        unlockFocus();
                }
            }, null);
        } catch (Exception e) {
            CGLogger.e(TAG, "create camera preview failed, errMsg: "+e.getCause()+";"+e.getMessage());
        }
    }

    /**
     * Only starts the asynchronous chain; the picture arrives later through
     * mOnCaptureImageAvailableListener and pictureCallback.
     */
    @Override
    public void takePicture() {
        CGLogger.d(TAG,"takePicture");
        lockFocus();
    }

    /**
     * Picks the first camera that reports a non-LEGACY level and is not front-facing; otherwise it
     * falls back to the first id and returns false when that camera's level is missing or LEGACY.
     * Every exception, including the explicit ones thrown inside, is rethrown wrapped in a
     * RuntimeException.
     */
    private boolean chooseCameraIdByFacing() {
        try {
            final String[] ids = mCameraManager.getCameraIdList();
            if (ids.length == 0) { // No camera
                throw new RuntimeException("No camera available.");
            }
            for (String id : ids) {
                final CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(id);
                Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                CGLogger.d(TAG,"camera level: "+level);
                // Cameras with no reported level are skipped just like LEGACY ones.
                if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    continue;
                }
                Integer internalFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (internalFacing == null) {
                    throw new NullPointerException("Unexpected state: LENS_FACING null");
                }
                if (internalFacing != CameraMetadata.LENS_FACING_FRONT) {
                    mCameraId = id;
                    CGLogger.d(TAG,"chooseCameraIdByFacing set id : "+mCameraId);
                    mCameraCharacteristics = characteristics;
                    return true;
                }
            }
            // Fallback: the first listed camera is used whatever its facing or level.
            mCameraId = ids[0]; // In case, there's no back camera.
            CGLogger.d(TAG,"Facing camera Not found use: "+mCameraId);
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(mCameraId);
            Integer internalFacing = mCameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            if (internalFacing == null || internalFacing == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                return false;
            }
            internalFacing = mCameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            if (internalFacing == null) {
                throw new NullPointerException("Unexpected state: LENS_FACING null");
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to get a list of camera devices", e);
        }
        return true;
    }


    /**
     * Keeps a candidate only when it fits the cap and is at least as large as the current best in
     * both dimensions, so the result depends on list order. Example: [1920x800, 1440x1080] keeps
     * 1920x800 because 1440 < 1920; an empty list yields 0x0.
     */
    private Size calculateCameraFrameSize(ArrayList<Size> sizes) {
        int previewWidth = 0;
        int previewHeight = 0;
        for (Size size : sizes) {
            int width = size.getWidth();
            int height = size.getHeight();
            CGLogger.d(TAG, "candidate size: "+width+","+height);
            if (width <= MAX_PREVIEW_WIDTH && height <= MAX_PREVIEW_HEIGHT) {
                if(width>=previewWidth && height >= previewHeight){
                    previewWidth = width;
                    previewHeight = height;
                }
            }
        }
        return new Size(previewWidth, previewHeight);
    }

    private boolean isCameraOpened(){
        return mCamera != null;
    }

    /**
     * Sends a single still request to the capture reader with AE on, flash off and the preview's
     * AF mode; its completion calls unlockFocus, which restarts the repeating preview.
     */
    private void captureStillPicture() {
        try {
            CGLogger.d(TAG,"captureStillPicture: "+isCameraOpened()+" "+mCamera);
            CaptureRequest.Builder captureRequestBuilder  = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureRequestBuilder.addTarget(mCaptureImageReader.getSurface());
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE));
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            captureRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
            int jpegRotation = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

            // The repeating preview is stopped before the single capture is queued.
            mCameraSession.stopRepeating();
            mCameraSession.capture(captureRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                    CGLogger.d(TAG, "onCaptureCompleted");
                    unlockFocus();
                }
            }, null);
        } catch (Exception e) {
            CGLogger.e(TAG,"Cannot capture a still picture: "+e.getCause());
        }
    }

    /**
     * Returns silently unless the device, view texture, both readers, the preview builder and the
     * session all exist.
     */
    private void lockFocus() {
        if(!isCameraOpened() || this.cameraView.getSurfaceTexture() == null || this.mCaptureImageReader == null || this.mHighResImageReader == null|| mPreviewRequestBuilder == null || mCameraSession == null) {
            return;
        }
        // The START trigger stays in the shared builder until unlockFocus replaces it with CANCEL
        // and then IDLE.
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_START);
        try {
            // With the state at LOCKING, process() waits for AF to lock, then captures at once or
            // runs the AE precapture first. Results from the repeating preview request share this
            // callback, so they can also drive it.
            mPreviewCallback.setState(PictureCaptureCallback.STATE_LOCKING);
            // Callbacks for this capture run on a new HandlerThread created for each call.
            HandlerThread handlerThread = new HandlerThread( "lockFocus" );
            handlerThread.start( );
            Handler camera2Handler = new Handler(handlerThread.getLooper() );
            mCameraSession.capture(mPreviewRequestBuilder.build(), mPreviewCallback,
                    camera2Handler);
        } catch (CameraAccessException e) {
            CGLogger.e(TAG,"Failed to lock focus: "+e.getCause());
        }
    }

    /**
     * Shared by the doFocus callback and the still-capture completion. A single CANCEL capture
     * releases the AF lock, then the trigger goes back to IDLE so the repeating request does not
     * restart AF on every frame.
     */
    private void unlockFocus() {
        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
        try {
            mCameraSession.capture(mPreviewRequestBuilder.build(), mPreviewCallback,
                    null);
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
            mCameraSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
                    mPreviewCallback, null);
            // STATE_PREVIEW is ignored by process(), so ordinary preview results no longer move
            // the capture sequence.
            mPreviewCallback.setState(PictureCaptureCallback.STATE_PREVIEW);
        } catch (Exception e) {
            CGLogger.e(TAG,"Failed to restart camera preview: " + e.getCause());
        }
    }

    /**
     * State machine for the picture sequence, fed by both partial and complete results: LOCKING
     * waits for AF lock, PRECAPTURE waits for AE to start metering, WAITING waits for AE to leave
     * PRECAPTURE, and PREVIEW and CAPTURING are ignored.
     */
    private abstract class PictureCaptureCallback
            extends CameraCaptureSession.CaptureCallback {
        static final int STATE_PREVIEW = 0;
        static final int STATE_LOCKING = 1;
        static final int STATE_LOCKED = 2;
        static final int STATE_PRECAPTURE = 3;
        static final int STATE_WAITING = 4;
        static final int STATE_CAPTURING = 5;

        private int mState;

        void setState(int state) {
            mState = state;
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
            process(partialResult);
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            process(result);
        }

        /**
         * Every branch sets CAPTURING before calling onReady, so later results in the same
         * sequence cannot start a second still capture.
         */
        private void process(@NonNull CaptureResult result) {
            switch (mState) {
                case STATE_LOCKING: {
                    Integer af = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (af == null) {
                        break;
                    }
                    if (af == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                            || af == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                        Integer ae = result.get(CaptureResult.CONTROL_AE_STATE);
                        if (ae == null || ae == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            // A missing AE state is treated as converged, so the still is taken as
                            // soon as AF locks.
                            setState(STATE_CAPTURING);
                            onReady();
                        } else {
                            setState(STATE_LOCKED);
                            onPreCaptureRequired();
                        }
                    }
                    break;
                }
                // This branch moves to WAITING once AE reports any of these states or no state.
                case STATE_PRECAPTURE: {
                    Integer ae = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (ae == null || ae == CaptureResult.CONTROL_AE_STATE_PRECAPTURE
                            || ae == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED
                            || ae == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        setState(STATE_WAITING);
                    }
                    break;
                }
                case STATE_WAITING: {
                    Integer ae = result.get(CaptureResult.CONTROL_AE_STATE);
                    if (ae == null || ae != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        setState(STATE_CAPTURING);
                        onReady( );
                    }
                    break;
                }
            }
        }


        public abstract void onPreCaptureRequired();
        public abstract void onReady();
    }

    /**
     * The single callback instance used by the preview, focus and capture requests; it supplies
     * the AE precapture step and the hand-off to captureStillPicture.
     */
    private PictureCaptureCallback mPreviewCallback
            = new PictureCaptureCallback() {
        @Override
        public void onPreCaptureRequired() {
            CGLogger.d(TAG,"onPreCaptureRequired");
            // This AE trigger stays set in the shared builder for later requests, since
            // unlockFocus resets only CONTROL_AF_TRIGGER.
            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            setState(PictureCaptureCallback.STATE_PRECAPTURE);
            try {
                mCameraSession.capture(mPreviewRequestBuilder.build(), this, null);
            } catch (Exception e) {
                CGLogger.e(TAG,"Failed to run precapture sequence: " + e.getCause());
            }
        }
        @Override
        public void onReady() {
            CGLogger.d( TAG, "on ready" );
            captureStillPicture();
        }
    };

    /**
     * A null value makes isCameraOpened false, so doFocus, lockFocus and startPreviewSession
     * return early.
     */
    void setCamera(CameraDevice camera) {
        mCamera = camera;
    }

    /**
     * May be reached before all of its inputs exist, in which case it does nothing; every input
     * (open device, view texture, both readers) is checked first. Session creation is asynchronous
     * and completes in mSessionCallback.
     */
    void startPreviewSession() {
        CGLogger.d( TAG, "startPreviewSession check is open: "+isCameraOpened()+"\n2. camera view: "+this.cameraView.getSurfaceTexture()+"\n3. image reader: "+this.mCaptureImageReader+"\n4. image reader: "+this.mHighResImageReader );
        if(!isCameraOpened() || this.cameraView.getSurfaceTexture() == null || this.mCaptureImageReader == null || this.mHighResImageReader == null) {
            return;
        }
        CGLogger.d(TAG, "startPreviewSession");
        // A pool shut down by stopCamera cannot take new tasks, so a new one is created when the
        // camera restarts.
        if(threadPool == null || threadPool.isShutdown()){
            threadPool = Executors.newFixedThreadPool(5);
        }
        SurfaceTexture texture = this.cameraView.getSurfaceTexture();
        // We configure the size of default buffer to be the size of camera preview we want.
        texture.setDefaultBufferSize(previewWidth, previewHeight);

        // This is the output Surface we need to start preview.
        Surface surface = new Surface(texture);
        try {
            // Each call builds a new preview builder, discarding any trigger state left in the
            // previous one.
            mPreviewRequestBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            mPreviewRequestBuilder.addTarget(surface);
            mPreviewRequestBuilder.addTarget(mHighResImageReader.getSurface());
            // The capture reader must be one of the session outputs for captureStillPicture to
            // target it later, even though the preview request does not write to it.
            mCamera.createCaptureSession(
                    Arrays.asList(surface, mCaptureImageReader.getSurface(), mHighResImageReader.getSurface()),
                    mSessionCallback,
                    null);
        } catch (Exception e) {
            CGLogger.d(TAG, String.valueOf(e.getCause()));
        }
    }

    private final CameraCaptureSession.StateCallback mSessionCallback = new CameraCaptureSession.StateCallback() {

        // The repeating preview request starts only here, once the session exists; if
        // configuration fails, the session is never stored and the focus and capture paths stay
        // inactive.
        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            // The camera is already closed
            if (mCamera == null) {
                return;
            }

            // When the session is ready, we start displaying the preview.
            mCameraSession = session;
            try {
                mCameraSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
                        mPreviewCallback,
                        null);
            } catch (CameraAccessException e) {
                CGLogger.e(TAG,"Failed to start camera preview because it couldn't access camera: " + e.getCause());
            } catch (IllegalStateException e) {
                CGLogger.e(TAG,"Failed to start camera preview: " + e.getCause());
            }catch (Exception e){
                CGLogger.e( TAG, "Failed to start camera preview: " + e.getCause() );
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            CGLogger.e( TAG, "Failed to configure capture session." );
        }
        @Override
        public void onClosed(@NonNull CameraCaptureSession session) {
            CGLogger.d(TAG, "onClose");
            // Clears the field only when it still holds this session, so closing an older session
            // cannot clear a newer one.
            if (mCameraSession != null && mCameraSession.equals(session)) {
                mCameraSession = null;
            }
        }
    };


    /**
     * Opening is asynchronous and completes through Camera2StateCallback; with a null handler the
     * callbacks use the calling thread's looper. Failures such as a missing camera permission are
     * only logged.
     */
    private void startOpeningCamera() {
        if(mCameraId == null ) return;
        try {
            Camera2StateCallback stateCallback = new Camera2StateCallback(this);
            mCameraManager.openCamera(mCameraId, stateCallback, null);
            CGLogger.d(TAG, "startOpeningCamera: " + mCameraId);
        } catch (Exception e) {
            CGLogger.d( TAG, String.valueOf(e.getCause()) );
        }
    }

    /**
     * Throws when the camera has no stream configuration map; otherwise it sets previewWidth and
     * previewHeight before collecting picture sizes.
     */
    private void collectCameraInfo() {
        StreamConfigurationMap map = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            throw new IllegalStateException("Failed to get configuration map: " + mCameraId);
        }
        android.util.Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
        int previewCandidateWidth=0;
        int previewCandidateHeight=0;
        for(android.util.Size previewSize : previewSizes){
            previewCandidateWidth = previewSize.getWidth();
            previewCandidateHeight = previewSize.getHeight();
            if(previewCandidateWidth<=MAX_PREVIEW_WIDTH && previewCandidateHeight<=MAX_PREVIEW_HEIGHT){
                CGLogger.d( TAG, "preview candidate: " + previewCandidateWidth+","+previewCandidateHeight );
                mPreviewSizes.add(new Size(previewCandidateWidth, previewCandidateHeight));
            }
        }
        Size previewSize = calculateCameraFrameSize(mPreviewSizes);
        this.previewWidth = previewSize.getWidth();
        this.previewHeight = previewSize.getHeight();
        mPictureSizes.clear();

        // This runs after the preview size is set because the picture sizes are filtered by that
        // preview's aspect ratio.
        collectPictureSizes(map);
    }

    /**
     * Ratios are compared as exact doubles: for a 1920x1080 preview, 4000x2250 gives the same 16/9
     * quotient and is kept, while 4032x3024 is dropped. The map's order is kept, and both readers
     * use element 0.
     */
    private void collectPictureSizes(StreamConfigurationMap map) {
        for (android.util.Size size : map.getOutputSizes(ImageFormat.JPEG)) {
            if (previewWidth/(double) previewHeight == size.getWidth()/(double)size.getHeight()) {
                mPictureSizes.add(new Size(size.getWidth(), size.getHeight()));
                CGLogger.d( TAG, "capture candidate ratio the same: " +size.getWidth()+","+size.getHeight() );
            }
        }
    }

    /**
     * The reader is sized to the first matching picture size; get(0) throws
     * IndexOutOfBoundsException when no JPEG size shares the preview ratio. Its listener, with a
     * null handler, runs on the calling thread's looper.
     */
    private void prepareCaptureImageReader(){
        if(mCaptureImageReader != null) {
            mCaptureImageReader.close();
        }

        captureExtractData = new ExtractData();
        Size pictureSize = mPictureSizes.get(0);

        CGLogger.d( TAG, "prepareCaptureImageReader: "+ pictureSize.getWidth()+","+pictureSize.getHeight() );
        // maxImages 2 bounds how many capture images can be held at once; acquiring past that
        // throws the IllegalStateException handled in the listener.
        mCaptureImageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.YUV_420_888, 2);
        mCaptureImageReader.setOnImageAvailableListener(mOnCaptureImageAvailableListener, null);
    }

    private void prepareHighResImageReader(){
        if(mHighResImageReader != null) {
            mHighResImageReader.close();
        }
        previewExtractData = new ExtractData();
        Size readerSize;
        // isPreviewFrameHighRes selects full picture resolution for preview frames; otherwise the
        // reader matches the preview size.
        if (isPreviewFrameHighRes ){
            readerSize = mPictureSizes.get(0);
        }else {
            readerSize = new Size(previewWidth, previewHeight);
        }
        CGLogger.d( TAG, "prepareHighResImageReader: "+ readerSize.getWidth()+","+readerSize.getHeight() );
        mHighResImageReader = ImageReader.newInstance(readerSize.getWidth(), readerSize.getHeight(), ImageFormat.YUV_420_888, 4);
        mHighResImageReader.setOnImageAvailableListener(mOnHighResImageAvailableListener, null);

    }

    private final ImageReader.OnImageAvailableListener mOnCaptureImageAvailableListener
            = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image;
            try {
                // When the reader already has its maximum images acquired, this frame is dropped.
                image = reader.acquireLatestImage();
            }catch(IllegalStateException e){
                //ImageReader is at max
                return;
            }
            if (image == null) {
                return;
            }

            CGLogger.d( TAG, "onImageAvailable res: "+image.getWidth()+","+image.getHeight() );
            CGLogger.d( TAG, "onImageAvailable res CropRect: "+image.getCropRect().width()+","+image.getCropRect().height() );
            // The returned array is the converter's reused buffer, so a receiver that keeps the
            // picture must copy it before the next capture overwrites it.
            byte[] data=captureExtractData.getDataFromImage(image,COLOR_FORMAT_NV21);
            BaseImage img = new BaseImage(data,image.getCropRect().width(),image.getCropRect().height(),0);
            pictureCallback.onPictureTaken(img);
            // The image is closed after the callback returns, so its planes must not be used once
            // onPictureTaken has returned.
            image.close();
        }
    };

    private final ImageReader.OnImageAvailableListener mOnHighResImageAvailableListener
            = new ImageReader.OnImageAvailableListener() {

        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image;
            try {
                image = reader.acquireLatestImage();
                // No image leaves the gate as it is.
                if (image == null) {
                    return;
                }
                // isTakeOneFrame lets one preview frame be processed at a time: frames that arrive
                // while it is false are closed at once, and MyHighResRunnable sets it back to
                // true.
                if (!isTakeOneFrame) {
                    image.close();
                    return;
                }
                isTakeOneFrame = false;
            }catch(IllegalStateException e){
                //ImageReader is at max
                return;
            }

            // The image stays open until the runnable finishes converting it.
            threadPool.execute(new MyHighResRunnable(image));
        }
    };

    /**
     * Converts one preview image on the pool, rotates it for UP/DOWN orientations, and hands it to
     * the listener on a separate new thread so the pool thread can close the image and reopen the
     * gate.
     */
    private class MyHighResRunnable implements Runnable{
        Image image;
        MyHighResRunnable(Image image){
            this.image = image;
        }
        @Override
        public void run() {
            int previewHeight=image.getCropRect().height();
            int previewWidth=image.getCropRect().width();
            byte[] frameData = previewExtractData.getDataFromImage(image,COLOR_FORMAT_NV21);
            // Rotated frames are reported with width and height swapped, because the rotation
            // turns a WxH image into HxW.
            if(cameraOrientation == CGCameraOrientation.UP || cameraOrientation ==CGCameraOrientation.DOWN) {
                final byte[] rotatedFrameData = rotateYUV420Degree90(frameData, previewWidth, previewHeight);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(rotatedFrameData != null) {
                            cameraListener.onPreviewFrame(rotatedFrameData, previewHeight, previewWidth);
                        }
                    }
                }).start();

            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(frameData != null) {
                            cameraListener.onPreviewFrame(frameData, previewWidth, previewHeight);
                        }
                    }
                }).start();
            }

            // Closing the image and setting the flag here lets the next frame be accepted while
            // the listener may still be reading this one; a rotated frame is an array of its own,
            // while an unrotated one is previewExtractData's buffer, reused for later frames.
            image.close();
            isTakeOneFrame = true;
        }


        /**
         * Rotates an NV21 frame 90 degrees clockwise into a new array, so a listener still reading
         * the previous frame keeps it whole. Luma: each input
         * column, read bottom to top, becomes an output row. Example: a 4x2 Y plane with rows
         * abcd/efgh becomes the rows ea, fb, gc, hd.
         */
        private byte[] rotateYUV420Degree90(byte[] data, int imageWidth, int imageHeight)
        {
            byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
            try {
                int i = 0;
                for (int x = 0; x < imageWidth; x++) {
                    for (int y = imageHeight - 1; y >= 0; y--) {
                        yuv[i] = data[y * imageWidth + x];
                        i++;
                    }
                }
                // Chroma is written from the end of the buffer backwards. Each V/U pair is copied
                // as a pair so the interleaved order survives, and reading pairs at x and x−1 from
                // the right edge covers every pair when the width is even.
                i = imageWidth * imageHeight * 3 / 2 - 1;
                for (int x = imageWidth - 1; x > 0; x = x - 2) {
                    for (int y = 0; y < imageHeight / 2; y++) {
                        yuv[i] = data[(imageWidth * imageHeight) + (y * imageWidth) + x];
                        i--;
                        yuv[i] = data[(imageWidth * imageHeight) + (y * imageWidth) + (x - 1)];
                        i--;
                    }
                }
            }catch (Exception e){
                CGLogger.e(TAG, "yuv: "+yuv+" data: "+data);
            }
            return yuv;
        }
    };

    /**
     * Pins value into [min, max]; for example, clamp(-40, 0, 4000) gives 0 and clamp(4100, 0,
     * 4000) gives 4000.
     */
    private int clamp(int value, int min, int max) {
        if(value > max){
            value = max;
        }else if(value < min){
            value = min;
        }
        return value;
    }

    /**
     * Packs an Image's planes into one byte array that is reused across calls; its size comes from
     * the crop of the first image converted.
     */
    private final static class ExtractData {
        private byte[] data;
        /**
         * Scratch buffer for one strided row; it is sized from plane 0's row stride, and it is
         * dropped at the end of each conversion, so it is reallocated on every call.
         */
        private byte[] rowData;

        public void release(){
            data = null;
            rowData = null;
        }
        private boolean isImageFormatSupported(Image image) {
            int format = image.getFormat();
            switch (format) {
                case ImageFormat.YUV_420_888:
                case ImageFormat.NV21:
                case ImageFormat.YV12:
                    return true;
            }
            return false;
        }

        // Copies the cropped image planes into a packed I420 or NV21 byte array.
        private byte[] getDataFromImage(Image image, int colorFormat) {
            // An unsupported colorFormat throws, while an unsupported image format returns null,
            // which the preview path skips and the capture path passes on.
            if (colorFormat != COLOR_FORMAT_I420 && colorFormat != COLOR_FORMAT_NV21) {
                throw new IllegalArgumentException("only support COLOR_FORMAT_I420 "
                        + "and COLOR_FORMAT_NV21");
            }
            if (!isImageFormatSupported(image)) {
                CGLogger.d( TAG, "can't convert Image to byte array, format " + image.getFormat() );
                return null;
            }
            Rect crop = image.getCropRect();
            int format = image.getFormat();
            int width = crop.width();
            int height = crop.height();
            Image.Plane[] planes = image.getPlanes();
            // YUV_420_888 has 12 bits per pixel, so 1920x1080 needs 1920*1080*12/8 = 3,110,400
            // bytes: the Y plane followed by half-resolution chroma.
            int sum=width * height * ImageFormat.getBitsPerPixel(format) / 8;
            if(this.data == null){
                this.data = new byte[sum];
            }

            if(this.rowData==null){
                rowData = new byte[planes[0].getRowStride()];
            }

            int offset = 0;
            int outputStride = 1;
            // Plane 0 is Y, plane 1 U and plane 2 V. NV21 writes V at w*h and U at w*h+1, each
            // with step 2, giving VUVU; I420 writes U at w*h and V at w*h*1.25.
            for (int i = 0; i < planes.length; i++) {
                switch (i) {
                    case 0:
                        offset = 0;
                        outputStride = 1;
                        break;
                    case 1:
                        if (colorFormat == COLOR_FORMAT_I420) {
                            offset = width * height;
                            outputStride = 1;
                        } else if (colorFormat == COLOR_FORMAT_NV21) {
                            offset = width * height + 1;
                            outputStride = 2;
                        }
                        break;
                    case 2:
                        if (colorFormat == COLOR_FORMAT_I420) {
                            offset = (int) (width * height * 1.25);
                            outputStride = 1;
                        } else if (colorFormat == COLOR_FORMAT_NV21) {
                            offset = width * height;
                            outputStride = 2;
                        }
                        break;
                    default:
                        break;
                }
                ByteBuffer buffer = planes[i].getBuffer();
                int rowStride = planes[i].getRowStride();
                int pixelStride = planes[i].getPixelStride();
                // Chroma planes are half size in both directions, so width, height and the crop
                // origin are shifted right by one for planes 1 and 2.
                int shift = (i == 0) ? 0 : 1;
                int w = width >> shift;
                int h = height >> shift;
                buffer.rewind();
                // Reading starts at the crop's top-left corner inside the plane, measured in row
                // and pixel strides.
                buffer.position(rowStride * (crop.top >> shift) + pixelStride
                        * (crop.left >> shift));
                for (int row = 0; row < h; row++) {
                    int length;
                    // Fast path: tightly packed source rows copied into a tightly packed output
                    // are bulk-copied row by row.
                    if (pixelStride == 1 && outputStride == 1) {
                        length = w;
                        buffer.get(data, offset, length);
                        offset += length;
                    } else {
                        // A strided row needs (w−1)*pixelStride+1 bytes; for example, 960 chroma
                        // pixels with pixelStride 2 read 1919 bytes, then every second byte is
                        // kept.
                        length = (w - 1) * pixelStride + 1;
                        buffer.get(rowData, 0, length);
                        for (int col = 0; col < w; col++) {
                            this.data[offset] = rowData[col * pixelStride];
                            offset += outputStride;
                        }
                    }
                    // The skip to the next row is left out after the last row, since the buffer
                    // may end right after that row's data rather than at a full rowStride.
                    if (row < h - 1) {
                        buffer.position(buffer.position() + rowStride - length);
                    }
                }
            }
            rowData = null;
            return data;
        }
    }

}
