/*
 * Hosts a camera preview inside a TextureView and turns captured pictures into Bitmaps. When the
 * view's surface becomes available, or when enableView is called, it starts the Camera1 backend
 * and then builds a transform matrix that fits the preview into the view, with the preview
 * centered and rotated. Preview and lifecycle events from the backend reach every registered
 * listener through one bridge object. Pictures are converted to Bitmaps on a worker thread: NV21
 * data goes through RenderScript, encoded data goes through BitmapFactory. The result is rotated
 * to match the camera orientation before it is handed to the TakePictureCallback.
 */
package com.miterio.cgcameraview.camera_view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.TextureView;

import com.miterio.cgcameraview.camera_implementation.BaseCamera;
import com.miterio.cgcameraview.camera_implementation.BaseCamera.CGCameraOrientation;
import com.miterio.cgcameraview.camera_implementation.BaseCamera.CameraListener;
import com.miterio.cgcameraview.camera_implementation.BaseCamera.PictureCallback;
import com.miterio.cgcameraview.camera_implementation.BaseImage;
import com.miterio.cgcameraview.camera_implementation.Camera1;
import com.miterio.cgimagerecognitioncore.exception.CGException;
import com.miterio.loggercore.CGLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CGCameraView extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = CGCameraView.class.getSimpleName();
    static {
        CGLogger.setModuleVersionInfo("CGCamera","2.0.210316.4-rotate", 4);
    }

    /**
     * Backend that every camera call in this view is delegated to; it is built once in
     * init(Context), using the listener bridge and this view.
     */
    private BaseCamera cameraImpl;
    private Nv21ToBitmap nv21ToBitmap;

    /**
     * Real display size in pixels, filled by init(Activity); enableView uses it as the preview
     * size when the view has not been laid out yet.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Set only after setupCamera and the first transform succeed, so size changes arriving before
     * that skip configureTransform.
     */
    private boolean isSurfaceTextureAvailable = false;

    private CameraListenerBridge mCallbacks;
    /**
     * Receives successful pictures; when it is null, doPictureTaken drops the picture and reports
     * no failure.
     */
    private TakePictureCallback takePictureCallback;

    /**
     * Fans each backend event out to all added listeners in the order they were added. A listener
     * added twice is called twice, and remove drops only its first occurrence. Dispatch iterates
     * the list, so adding or removing a listener from inside a callback throws
     * ConcurrentModificationException.
     */
    private class CameraListenerBridge implements CameraListener {
        private final ArrayList<CameraListener> mCallbacks = new ArrayList<>();

        public void add(final CameraListener callback) {
            mCallbacks.add(callback);
        }

        public void remove(final CameraListener callback) {
            mCallbacks.remove(callback);
        }

        @Override
        public void onPreviewFrame(byte[] data, int previewWidth, int previewHeight) {
            for (CameraListener listener : mCallbacks) {
                listener.onPreviewFrame(data, previewWidth, previewHeight);
            }
        }

        @Override
        public void onCameraViewStart() {
            for (CameraListener listener : mCallbacks) {
                listener.onCameraViewStart();
            }
        }

        @Override
        public void onCameraViewStop() {
            for (CameraListener listener : mCallbacks) {
                listener.onCameraViewStop();
            }
        }

        @Override
        public void onCameraViewFail(Exception e) {
            for (CameraListener listener : mCallbacks) {
                listener.onCameraViewFail(e);
            }
        }
    }

    public CGCameraView(Context context) {
        super(context);
        init(context);
    }

    public CGCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CGCameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Registers this view as its own surface listener and creates the bridge before the backend,
     * because the backend is constructed with the bridge.
     */
    private void init(Context context) {
        CGLogger.d(TAG, "init");

        setSurfaceTextureListener(this);
        mCallbacks = new CameraListenerBridge();

        cameraImpl = new Camera1(mCallbacks, this);
        CGLogger.i("Camera using camera1");

        nv21ToBitmap = new Nv21ToBitmap(context);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        CGLogger.d(TAG, "onSurfaceTextureAvailable: " + width + "," + height);
        try {
            cameraImpl.setupCamera(width, height);
            configureTransform();
            isSurfaceTextureAvailable = true;
        }
        catch (IOException exception){
            cameraImpl.stopCamera();
            mCallbacks.onCameraViewFail(exception);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        CGLogger.d(TAG, "onSurfaceTextureSizeChanged: " + width + "," + height);
        if (isSurfaceTextureAvailable){
            configureTransform();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Chooses the camera rotation from the configuration, not from the display rotation, which is
     * only logged: portrait gives UP and landscape gives LEFT. Call this before enableView so the
     * fallback screen size is known.
     */
    public void init(Activity activity){
        int activityRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        CGLogger.d(TAG, "activity rotation: " + activityRotation);
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // this will be portrait
            cameraImpl.setCameraRotation(CGCameraOrientation.UP);
        } else {
            // this will be landscape
            cameraImpl.setCameraRotation(CGCameraOrientation.LEFT);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Real metrics cover the whole display, including areas taken by system bars.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);

        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        CGLogger.d(TAG, "Screen [width, height]: [" + screenWidth + ", " + screenHeight + "]");
    }

    public void setCameraRotation(BaseCamera.CGCameraOrientation orientation){
        cameraImpl.setCameraRotation(orientation);
    }

    /**
     * Starts the camera at the view's laid-out size, or at the screen size from init(Activity)
     * while either dimension is still 0. It then applies the transform, which does nothing until
     * the preview size is non-zero.
     */
    public void enableView(){
        CGLogger.d(TAG, "enableView: " + getWidth() + "," + getHeight());

        try {
            if (getWidth() != 0 && getHeight() != 0){
                cameraImpl.startCamera(this,getWidth(), getHeight());
            }
            else {
                cameraImpl.startCamera(this,screenWidth, screenHeight);
            }

            configureTransform();
        }
        catch (IOException exception){
            cameraImpl.stopCamera();
            mCallbacks.onCameraViewFail(exception);
        }
    }

    public void disableView(){
        CGLogger.d(TAG, "disableView");
        cameraImpl.stopCamera();
    }

    public void doFocus(float x, float y, float area_width, float area_height){
        cameraImpl.doFocus(x,y,area_width,area_height);
    }

    public void setPreviewFrameHighRes(boolean enable){
        cameraImpl.setPreviewFrameHighRes(enable);
    }

    public void setPortraitDisplayOrientation(boolean enable){
        cameraImpl.setPortraitDisplayOrientation(enable);
    }

    /**
     * Replaces both the success receiver and the backend's picture callback. Failures are
     * forwarded to the callback given here, while successes go to whatever callback is stored in
     * the field when the conversion runs.
     */
    public void setTakePictureCallback(TakePictureCallback callback){
        this.takePictureCallback = callback;
        cameraImpl.setPictureCallBack(new BaseCamera.PictureCallback() {
            @Override
            public void onPictureTaken(BaseImage image) {
                // Passes this wrapper along, so format and conversion failures come back through
                // pictureTakenFail.
                doPictureTaken(image, this);
            }

            @Override
            public void pictureTakenFail(Exception e) {
                callback.pictureTakenFail(e);
            }
        });
    }

    /**
     * Every picture gets a new single-thread executor, so conversion runs off the caller's thread
     * and TakePictureCallback methods are called on that worker thread.
     */
    private void doPictureTaken(final BaseImage image, final PictureCallback callback){
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = image.getData();
                    int rgbaWidth = image.getWidth();
                    int rgbaHeight = image.getHeight();

                    CGLogger.d(TAG, "onPictureTaken: " + data.length);
                    if (takePictureCallback != null){
                        Bitmap bitmap;
                        // format 0 is NV21, format 1 is an encoded image
                        if (image.getFormat() == 0){
                            bitmap = nv21ToBitmap.nv21ToBitmap(data, rgbaWidth, rgbaHeight);
                        }
                        else if (image.getFormat() == 1){
                            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        }
                        else {
                            callback.pictureTakenFail(new CGException(25001, "Picture format [" + image.getFormat() + "] not support"));
                            return;
                        }

                        if (bitmap == null) {
                            callback.pictureTakenFail(new CGException(25001, "take picture fail: can't convert data to bitmap"));
                            return;
                        }

                        CGLogger.d(TAG, "create bitmap to send: " + bitmap.getWidth() + "," + bitmap.getHeight());

                        // For UP and DOWN the Bitmap is turned 90 degrees with filtering, so a
                        // 1920x1080 capture is delivered as 1080x1920.
                        if (cameraImpl.getCameraOrientation() == CGCameraOrientation.UP || cameraImpl.getCameraOrientation() == CGCameraOrientation.DOWN){
                            Matrix matrix = new Matrix();
                            matrix.postRotate(90);

                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                                    matrix, true);
                        }

                        takePictureCallback.onPictureTaken(bitmap);
                    }
                } catch (RuntimeException | OutOfMemoryError e) {
                    // A failed conversion is reported, not lost in the executor's Future.
                    callback.pictureTakenFail(new CGException(25001, "take picture fail: " + e));
                }
            }
        });
        // The one task is queued, so shutdown lets it run and then ends the thread.
        ex.shutdown();
    }

    public void takePicture(){
        cameraImpl.takePicture();
    }

    public void triggerPreviewOneTime(){
        cameraImpl.getOneFrameFromPreview();
    }

    /**
     * In portrait the backend's width and height are swapped: a 1920x1080 preview reports width
     * 1080 here.
     */
    public int getPreviewWidth(){
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            return cameraImpl.getPreviewHeight();
        }
        else {
            return cameraImpl.getPreviewWidth();
        }
    }

    /**
     * Mirrors getPreviewWidth, so a 1920x1080 preview reports height 1920 in portrait.
     */
    public int getPreviewHeight(){
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            return cameraImpl.getPreviewWidth();
        }
        else {
            return cameraImpl.getPreviewHeight();
        }
    }

    public void addCameraListener(CameraListener listener){
        mCallbacks.add(listener);
    }

    public void removeCameraListener(CameraListener listener){
        mCallbacks.remove(listener);
    }

    /**
     * Returns early while the preview size is unknown. Otherwise it computes a centered area that
     * keeps the preview's aspect ratio and maps the view's four corners onto that area with
     * setPolyToPoly.
     */
    public void configureTransform (){
        if (getPreviewWidth() == 0 || getPreviewHeight() == 0){
            return;
        }

        CGLogger.d(TAG, "configureTransform: view size [" +
                getWidth() + "," + getHeight() + "]" +
                "  preview size [" + getPreviewWidth() + "," + getPreviewHeight() + "]");

        Matrix matrix = new Matrix();

        int rotation = cameraImpl.getCameraOrientation().getDegree();
        CGLogger.d(TAG, "configureTransform: " + rotation);

        int ch = getPreviewHeight();
        int cw = getPreviewWidth();

        // Example: a 1080x1920 preview in a 1080x2000 view gives ratios 0.5625 > 0.54, so the
        // first branch makes the area 1080x1920 with margins 0 and 40. In a 1200x1920 view the
        // second branch gives 1080x1920 with a horizontal margin of 60.
        float camera_ratio = (float) getPreviewWidth() / (float) getPreviewHeight();
        float view_ratio = (float) getWidth() / (float) getHeight();

        // fit the preview inside the view, keeping its aspect ratio
        int cameraView_width, cameraView_height;
        if (camera_ratio > view_ratio){
            cameraView_width = getWidth();
            // Integer arithmetic, so the scaled side is truncated.
            cameraView_height = ch * getWidth() / cw;
        }
        else if (view_ratio > camera_ratio){
            cameraView_width  = cw * getHeight() / ch;
            cameraView_height = getHeight();
        }
        else {
            cameraView_width  = getWidth();
            cameraView_height = getHeight();
        }

        CGLogger.i(TAG, "newCameraView: " + cameraView_width + "," + cameraView_height);

        // Integer halving, so an odd leftover puts the extra pixel on the right or bottom side.
        int horizontal_margin = (getWidth() - cameraView_width) / 2;
        int vertical_margin = (getHeight() - cameraView_height) / 2;

        CGLogger.i(TAG, "Margin: " + horizontal_margin + "," + vertical_margin);

        int w = getWidth();
        int h = getHeight();

        // map the view corners onto the centered preview area, rotated by the camera orientation
        if ((rotation % 180) == 90){
            float[] src = new float[]{
                    0, 0,
                    w, 0,
                    0, h,
                    w, h
            };

            float[] dst;

            // The view's top-left corner goes to the area's bottom-left and its top-right corner
            // goes to the area's top-left, which turns the image a quarter turn.
            if (rotation == 270){
                dst = new float[]{
                        horizontal_margin,  vertical_margin + cameraView_height,
                        horizontal_margin,  vertical_margin,
                        horizontal_margin + cameraView_width,  vertical_margin + cameraView_height,
                        horizontal_margin + cameraView_width,  vertical_margin
                };
            }
            else{
                // Used for every degree whose remainder is 90 other than 270. This corner order is
                // the opposite quarter turn.
                dst = new float[]{
                        horizontal_margin + cameraView_width,  vertical_margin,
                        horizontal_margin + cameraView_width,  vertical_margin + cameraView_height,
                        horizontal_margin,  vertical_margin,
                        horizontal_margin,  vertical_margin + cameraView_height,
                };
            }

            matrix.setPolyToPoly(src,0,dst,0, 4);

            // Exactly 90 also gets a half turn about the view center, computed with integer halves
            // of the view size.
            if (rotation == 90){
                matrix.postRotate(180, getWidth() / 2, getHeight() / 2);
            }
        }
        else if ((rotation % 180) == 0){
            float[] src = new float[]{
                    0, 0,
                    w, 0,
                    0, h,
                    w, h
            };

            // The corner order is the same as in the 270 case.
            float[] dst = new float[]{
                    horizontal_margin,  vertical_margin + cameraView_height,
                    horizontal_margin,  vertical_margin,
                    horizontal_margin + cameraView_width,  vertical_margin + cameraView_height,
                    horizontal_margin + cameraView_width,  vertical_margin
            };

            matrix.setPolyToPoly(src,0,dst,0, 4);
        }

        setTransform(matrix);
    }

    /**
     * Both methods are called from the picture worker thread; pictureTakenFail can also be called
     * from wherever the backend reports a failure.
     */
    public interface TakePictureCallback {
        void pictureTakenFail(Exception e);
        void onPictureTaken(Bitmap picture);
    }

    /**
     * Converts NV21 bytes to an ARGB_8888 Bitmap with the RenderScript YUV-to-RGB intrinsic. One
     * RenderScript context is created per view and kept for reuse.
     */
    public class Nv21ToBitmap {
        private RenderScript rs;

        private ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic;
        private Type.Builder yuvType, rgbaType;
        private Allocation inAllocation, outAllocation;

        Nv21ToBitmap(Context c) {
            rs = RenderScript.create(c);
            yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
        }

        /**
         * Allocations are sized on the first call from that call's byte count, width and height,
         * and are then reused. Every later call must therefore pass the same data length and
         * dimensions; for NV21 at 1920x1080 that is 1920*1080*3/2 = 3110400 bytes.
         */
        Bitmap nv21ToBitmap(byte[] data, int width, int height) {

            if (yuvType == null) {
                yuvType = new Type.Builder(rs, Element.U8(rs)).setX(data.length);

                inAllocation = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);

                rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);

                outAllocation = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);
            }

            inAllocation.copyFrom(data);

            // The intrinsic reads the whole input allocation and writes one RGBA pixel per output
            // cell, and those pixels are then copied into a new Bitmap of the given size.
            yuvToRgbIntrinsic.setInput(inAllocation);
            yuvToRgbIntrinsic.forEach(outAllocation);

            Bitmap bmpOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            outAllocation.copyTo(bmpOut);

            return bmpOut;
        }
    }
}
