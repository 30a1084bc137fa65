/*
 * Lets the user check and correct the four corners that detection found on a captured image, then
 * verifies and finishes the result. onCreate reads the SDK config from the intent, takes the
 * shared CGImage and its detect bitmap, binds the views and wires the buttons and paints. After
 * layout, the corners are loaded from the image's detect points, and a touch listener then moves
 * one corner or, for detect type 7, one whole edge. Every accepted move redraws a shaded overlay
 * bitmap. The finish button writes the corners back into the CGImage, runs the check that matches
 * the detect type, and either completes or shows a failure dialog whose use is limited by a
 * configured fail count.
 */
package com.miterio.cgimagerecognitionsdk.ui.detect_preview_activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.exception.CGException;
import com.miterio.cgimagerecognitioncore.model.cgrect.CGRect;
import com.miterio.cgimagerecognitioncore.model.cgrect.LeftDownPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.LeftUpPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.RightDownPoint;
import com.miterio.cgimagerecognitioncore.model.cgrect.RightUpPoint;
import com.miterio.cgimagerecognitionsdk.R;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;
import com.miterio.cgimagerecognitionsdk.ui.detect_activity.HintPanel;
import com.miterio.externals.CGICoreMobile;
import com.miterio.loggercore.CGLogger;
import com.google.gson.GsonBuilder;

import java.util.Vector;

import org.json.JSONObject;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;

import view_a.view_a.view_a.SdkUtils;
import view_a.view_a.view_a.view_b.DetectFlow;
import view_a.view_a.view_a.view_d.ClickGuard;
import view_a.view_a.view_a.view_d.view_e.CaptureMover;

public abstract class BaseDetectPreviewActivity extends Activity {
    /**
     * Shows detectBitmap unchanged. adjustBoxImageView sits over it and carries the overlay and
     * the touch listener.
     */
    public ImageView detectResultImageView;
    public ImageView adjustBoxImageView;
    public ImageButton finishButton;
    public ImageButton reshotButton;
    public ImageButton cancelButton;
    public HintPanel hintPanel;
    /**
     * Ratio of detect-bitmap pixels to adjustBoxImageView pixels, set once the view has been laid
     * out. For a 2000 px wide bitmap in a 1000 px wide view, scaleX is 2, so a 30 px finger move
     * shifts a corner by 60 bitmap pixels.
     */
    public float scaleX;
    public float scaleY;
    public Paint borderPaint;
    public Paint pointPaint;
    public Paint pointCorePaint;
    /**
     * 0 to 3 pick a single corner, going clockwise from leftUp. 4 to 7 pick the top, right, bottom
     * or left edge. -1 means the last touch hit nothing.
     */
    public int dragPoint = 0;

    /**
     * The corner coordinates are kept in detect-bitmap pixel space. drawDetectOverlay converts
     * them to view space only for drawing.
     */
    public float leftUpX;
    public float leftUpY;
    public float rightUpX;
    public float rightUpY;
    public float rightDownX;
    public float rightDownY;
    public float leftDownX;
    public float leftDownY;
    /**
     * Tolerance on each axis when a touch is matched to a corner or an edge midpoint: 50 dp turned
     * into pixels in onCreate.
     */
    public int touchSlop;
    /**
     * Touch-down position in view pixels. Every move is measured from this point, not from the
     * previous move event.
     */
    public float touchX;
    public float touchY;
    /**
     * Position of the grabbed corner, or of the leading corner of a grabbed edge, at touch-down.
     * New positions are this value plus the scaled finger delta.
     */
    public float dragStartX;
    public float dragStartY;
    public CGImage cgImage;
    /**
     * Start position of the second corner of a dragged edge. It receives the same delta as
     * dragStart so the edge moves without changing shape.
     */
    public float partnerX;
    public float partnerY;
    public Paint shadePaint;
    public Bitmap overlayBitmap;
    public Canvas overlayCanvas = null;
    public Bitmap detectBitmap;
    public SDKConfig config;
    public ClickGuard clickGuard;
    /**
     * Counts the failure dialogs shown in this activity. Compared with the configured pass-by
     * count in showVerifyFailure.
     */
    public int alertCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each step depends on the one before it: config is needed by the paints and dialogs,
        // cgImage and detectBitmap by the views, and bindViews must run before the listeners
        // attach to the views it finds.
        super.onCreate(savedInstanceState);

        setContentView(SdkUtils.getResourceId(this, "layout", "activity_detect_preview"));

        SdkUtils.registerActivity(this);

        // The SDK config comes in as a JSON string under the "config" extra and is parsed into
        // SDKConfig with Gson.
        String MGson = getIntent().getStringExtra("config");
        config = new GsonBuilder()
                .serializeNulls()
                .disableHtmlEscaping()
                .create()
                .fromJson(MGson, SDKConfig.class);
        touchSlop = dpToPx(50);
        clickGuard = new ClickGuard();
        alertCount = 0;
        // The CGImage is taken from DetectFlow.host rather than from the intent, so the corners edited
        // here are written into the same object that completeDetection later hands on.
        cgImage = DetectFlow.host.getImage();
        DetectFlow.host.setState(1);
        detectBitmap = cgImage.getDetectBitmap();
        //set view
        bindViews();
        initPreview();


        setButtonListeners();
        initPaintsAndListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses are consumed and dropped, so only the finish, reshoot and cancel buttons
        // leave this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }



    /**
     * Straight-line distance between two points in whatever units the caller uses.
     * isFarFromCorners uses it in bitmap space.
     */
    public final double distance(float x1, float y1, float x2, float y2){
        double leg1 = Math.abs(x1-x2);
        double leg2 = Math.abs(y1-y2);
        return Math.sqrt(leg1*leg1+leg2*leg2);
    }

    //XY validation
    public float lastValidX;
    /**
     * lastValidX and lastValidY hold the last accepted finger delta, not a position. They start at
     * 0, so a first rejected move returns a delta of zero.
     */
    public float lastValidY;
    /**
     * Adds the scaled delta to dragStartX. If the result falls within 100 of either end of the
     * range set by hintPanel's width in bitmap pixels, the previous accepted delta is returned
     * instead and the corner stays where it was.
     */
    public final float validX(float toCheckX){
        float newX = dragStartX + toCheckX * scaleX;
        if(newX <= 100 || newX >= hintPanel.getWidth() * scaleX - 100){
            return lastValidX;
        }
        lastValidX = toCheckX;
        return toCheckX;
    }

    /**
     * Subclass hook, run after the views are bound and before the buttons and paints are set up.
     */
    public abstract void initPreview();

    public final int dpToPx(int dp){
        // Scales by screen density and adds 0.5 so the cast rounds to the nearest whole number. At
        // density 2.625, 50 dp gives 131.25 + 0.5, which truncates to 131.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5);
    }

    public final void checkCorners() throws CGException {
        // The corner fields are written into the image's detect points before the copy is made, so
        // the copy and keystoneCorrection work on the user's edited corners. x and y come from
        // leftUp, width is |rightUpX - leftUpX| and height is |rightDownY - rightUpY|.
        CGRect cgRect = cgImage.getDetectPoints();
        cgRect.x = leftUpX;
        cgRect.y = leftUpY;
        cgRect.width = Math.abs(rightUpX - leftUpX);
        cgRect.height = Math.abs(rightDownY - rightUpY);
        cgRect.setLeftUpPoint(new LeftUpPoint(leftUpX,leftUpY));
        cgRect.setRightUpPoint(new RightUpPoint(rightUpX,rightUpY));
        cgRect.setRightDownPoint(new RightDownPoint(rightDownX,rightDownY));
        cgRect.setLeftDownPoint(new LeftDownPoint(leftDownX,leftDownY));

        cgImage.setDetectPoints(cgRect);

        CGImage explorerImage = new CGImage(cgImage);

        Mat srcMat = new Mat(explorerImage.getDetectBitmap().getHeight(), explorerImage.getDetectBitmap().getWidth(), CvType.CV_8UC3);
        Utils.bitmapToMat(explorerImage.getDetectBitmap(), srcMat);


        // A result code of 1 from keystoneCorrection counts as a pass. Any other code goes to
        // showVerifyFailure, which picks the message from that code.
        CGImage verifyImage = DetectFlow.getRecognitionCore().keystoneCorrection(explorerImage);

        int rCode = verifyImage.getResultCode();
        if(rCode==1){
            completeDetection();
        } else {
            showVerifyFailure(verifyImage);
        }
    }

    /**
     * Draws a handle along an edge: a rounded rectangle 50 dp long and 18 dp thick, centred on the
     * edge midpoint and turned to follow the edge. For an edge from (0,0) to (0,100), atan2 gives
     * pi/2, which becomes 90 degrees, and the handle is centred at (0,50).
     */
    public final void drawEdgeMarker(float startX, float startY, float endX, float endY, Paint paint) {
        int paintWidth = dpToPx(25);
        int paintHeight = dpToPx(9);
        float edgeX = endX - startX;
        float edgeY = endY - startY;

        // get rotate radian and degree
        double rotationRadian = Math.atan2(edgeY, edgeX);
        // The angle is cut to whole degrees by the int cast, so a handle can sit up to one degree
        // off the exact edge direction.
        int rotationDegree = (int)(rotationRadian * 180 / Math.PI);

        // save and restore keep the translate and rotate confined to this marker, so later draws
        // on the shared canvas use plain view coordinates.
        overlayCanvas.save();
        overlayCanvas.translate(startX + edgeX / 2f, startY + edgeY / 2f);
        overlayCanvas.rotate(rotationDegree);

        RectF rect = new RectF(-paintWidth, -paintHeight, paintWidth, paintHeight);
        overlayCanvas.drawRoundRect(rect, 10, 10, paint);

        overlayCanvas.restore();
    }


    public final void showVerifyFailure(CGImage cgImage) throws CGException {
        // Once the dialog has been shown as many times as the configured count, the next failure
        // completes as if it had passed. With a count of 2, the first two failures show dialogs
        // and the third completes. With a count of 0, no dialog is ever shown.
        if(alertCount >= config.getAlertMessagePassByFailCount()){
            completeDetection();
        }else{
            alertCount++;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.CgDialogTheme);
            alertDialogBuilder.setCancelable(false);
            CgDialog alertMessage = new CgDialog(this);


            String alertMessageContent;
            int code = cgImage.getResultCode();
            // Result codes 4, 8 and 10 choose the blurry, reflective-light and shadow messages.
            // Every other failing code falls back to the card-type message.
            if(code == 4){
                alertMessageContent = config.getAlertMessageVerifyBlurryFail();
            } else if(code == 8){
                alertMessageContent = config.getAlertMessageVerifyReflectiveLightFail();
            } else if(code == 10){
                alertMessageContent = config.getAlertMessageVerifyShadowFail();
            } else {
                alertMessageContent = config.getAlertMessageVerifyCardTypeFail();
            }

            alertMessage.setMessage(alertMessageContent);
            alertMessage.setBackgroundColor(SdkUtils.parseColor(config.getAlertMessageBackgroundColor()));
            alertMessage.setOkButtonTextColor(SdkUtils.parseColor(config.getAlertMessageButtonTextColor()));
            alertMessage.setMessageColor(SdkUtils.parseColor(config.getAlertMessageTextColor()));

            float rotation = DetectFlow.host.getRotation();
            // Only a value of exactly 180 rotates the dialog. Any other value leaves it upright.
            if(rotation == 180f) {
                alertMessage.setRotation(rotation);
            }

            alertDialogBuilder.setView(alertMessage);

            AlertDialog mAlertDialog = alertDialogBuilder.create();
            try{
                // getWindow may return null. The NullPointerException is logged and the dialog is
                // still shown, just without the transparent background.
                mAlertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            }catch(NullPointerException ignore){
                CGLogger.e("alert dialog can not set to transparent");
            }
            mAlertDialog.show();

            //Listener
            alertMessage.setClickListener(mAlertDialog, new CgDialog.OkListener() {
                @Override
                public void onOkClick() {
                    // open camera again.
                    if(!config.isStayPreviewIfVerifyFail()) {
                        DetectFlow.startDetect(BaseDetectPreviewActivity.this, 1);
                    }
                }
            });
        }
    }

    /**
     * Tests a proposed position for the dragged corner against the other three corners. Adding 1,
     * 2 and 3 modulo 4 walks the remaining corners in clockwise order. Edge codes 4 to 7 map onto
     * the same indices as 0 to 3, so for an edge drag only its leading corner is tested.
     */
    public final boolean isValidPosition(float currentX, float currentY) {
        try {
            final int index0 = (dragPoint + 1) % 4;
            final int index1 = (dragPoint + 2) % 4;
            final int index2 = (dragPoint + 3) % 4;

            float appendX = dragStartX + currentX * scaleX;
            float appendY = dragStartY + currentY * scaleY;

            float other0X = getPointX(index0);
            float other0Y = getPointY(index0);
            float other1X = getPointX(index1);
            float other1Y = getPointY(index1);
            float other2X = getPointX(index2);
            float other2Y = getPointY(index2);
            return isInsideQuad(appendX, appendY, other0X, other0Y, other1X, other1Y, other2X, other2Y) &&
                    isFarFromCorners(appendX, appendY, other0X, other0Y, other1X, other1Y, other2X, other2Y);
        }catch(CGException e){
            return false;
        }
    }

    /**
     * Returns whether the cross product of (pt - p) and (q - p) is zero or more, so collinear
     * points count as a turn. For p=(0,0), pt=(1,0) and q=(0,1), the cross product is 1*1 - 0*0 =
     * 1, which gives true.
     */
    public final boolean isLeftTurn(float ptX, float ptY, float pX, float pY, float qX, float qY) {
        Vector<Float> u = new Vector<>(2);
        u.add(ptX-pX);
        u.add(ptY-pY);

        Vector<Float> v = new Vector<>(2);
        v.add(qX-pX);
        v.add(qY-pY);

        // cross product
        float cross = u.get(0)*v.get(1)-u.get(1)*v.get(0);
        return cross >= 0;
    }

    /**
     * Walks the cycle pt, other0, other1, other2 and, at each vertex, checks the turn between the
     * next and the previous vertex. All four must agree, which holds only while the quad keeps the
     * same convex winding. For a 10-unit square with pt at (0,0), each corner gives 100. Moving pt
     * to (12,5) gives -70 at pt, and the move is rejected.
     */
    public final boolean isInsideQuad(float ptX, float ptY, float other0X, float other0Y, float other1X, float other1Y, float other2X, float other2Y) {
        boolean a = isLeftTurn(other0X, other0Y, ptX, ptY, other2X, other2Y);
        boolean b = isLeftTurn(other1X, other1Y, other0X, other0Y, ptX, ptY);
        boolean c = isLeftTurn(other2X, other2Y, other1X, other1Y, other0X, other0Y);
        boolean d = isLeftTurn(ptX, ptY, other2X, other2Y, other1X, other1Y);

        return a && b && c && d;
    }

    public final boolean isFarFromCorners(float ptX, float ptY, float other0X, float other0Y, float other1X, float other1Y, float other2X, float other2Y) {
        // Each of the other three corners must stay at least 26 dp away. At density 2 that is 52,
        // compared against distances in bitmap space.
        if(distance(ptX, ptY, other0X, other0Y) < dpToPx(26)){
            return false;
        }
        if(distance(ptX, ptY, other1X, other1Y) < dpToPx(26)){
            return false;
        }
        if(distance(ptX, ptY, other2X, other2Y) < dpToPx(26)){
            return false;
        }

        return true;
    }

    /**
     * Only checks horizontal order. The right corners (1 and 2) may not move to or past the x of
     * either left corner, and the left corners (0 and 3) may not move to or past either right
     * corner. With leftUpX 100, leftDownX 120 and rightUpX dragged to 110, the move is rejected.
     * Edge drags (4 to 7) skip this check.
     */
    public final boolean isDragAllowed(float toCheckX, float toCheckY){
        float newX = dragStartX + toCheckX * scaleX;
        if(dragPoint == 1 || dragPoint == 2){
            if(newX <= leftUpX || newX <= leftDownX){
                return false;
            }
        }

        if((dragPoint == 0 || dragPoint == 3)){
            if(newX >= rightUpX || newX >= rightDownX){
                return false;
            }
        }

        return true;
    }
    public final float getPointX(int pointNum) throws CGException {
        // Indices run clockwise from the top-left: 0 leftUp, 1 rightUp, 2 rightDown, 3 leftDown.
        // getPointY uses the same order and throws the same error code for anything else.
        switch(pointNum){
            case 0:
                return leftUpX;
            case 1:
                return rightUpX;
            case 2:
                return rightDownX;
            case 3:
                return leftDownX;
            default:
                //illegal params
                throw new CGException(25001, "invalid point number");
        }
    }

    public final float getPointY(int pointNum) throws CGException {
        switch(pointNum){
            case 0:
                return leftUpY;
            case 1:
                return rightUpY;
            case 2:
                return rightDownY;
            case 3:
                return leftDownY;
            default:
                //illegal params
                throw new CGException(25001, "invalid point number");
        }
    }

    public final float validY(float toCheckY){
        // Mirror of validX for the vertical axis, with the range bounded by hintPanel's height.
        float newY = dragStartY + toCheckY * scaleY;
        if (newY <= 100 || newY >= hintPanel.getHeight() * scaleY - 100) {
            return lastValidY;
        }
        lastValidY = toCheckY;
        return toCheckY;
    }

    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Records the touch-down point and chooses what to drag. ACTION_UP keeps
                    // dragPoint, so it stays set until the next touch-down.
                    touchX = event.getX();
                    touchY = event.getY();
                    selectDragPoint();
                    break;

                case MotionEvent.ACTION_UP:
                    break;

                case MotionEvent.ACTION_MOVE:
                    // The deltas are measured from the touch-down point. validX and validY may
                    // replace them with the last accepted deltas, and the resulting position is
                    // checked again against the margin, so a move that is still out of range is
                    // dropped whole.
                    float toCheckX = event.getX() - touchX;
                    float toCheckY = event.getY() - touchY;
                    float validatedX = validX(toCheckX);
                    float validatedY = validY(toCheckY);
                    float newX = dragStartX + validatedX * scaleX;
                    float newY = dragStartY + validatedY * scaleY;
                    if (newX <= 100 || newX >= hintPanel.getWidth() * scaleX - 100) {
                        break;
                    }

                    if (newY <= 100 || newY >= hintPanel.getHeight() * scaleY - 100) {
                        break;
                    }

                    // A move is applied only if it keeps the quad convex, keeps the corners apart
                    // and keeps horizontal order. Otherwise the corners keep their last accepted
                    // positions.
                    if (!isValidPosition(validatedX, validatedY) || !isDragAllowed(validatedX, validatedY)) {
                        break;
                    }
                    switch (dragPoint) {
                        case 0:
                            leftUpX = dragStartX + validatedX * scaleX;
                            leftUpY = dragStartY + validatedY * scaleY;
                            break;
                        case 1:
                            rightUpX = dragStartX + validatedX * scaleX;
                            rightUpY = dragStartY + validatedY * scaleY;
                            break;
                        case 2:
                            rightDownX = dragStartX + validatedX * scaleX;
                            rightDownY = dragStartY + validatedY * scaleY;
                            break;
                        case 3:
                            leftDownX = dragStartX + validatedX * scaleX;
                            leftDownY = dragStartY + validatedY * scaleY;
                            break;
                        // Edge drags move the leading corner from dragStart and the other corner
                        // from partner by the same delta, so the edge shifts in parallel.
                        case 4:
                            leftUpX = dragStartX + validatedX * scaleX;
                            leftUpY = dragStartY + validatedY * scaleY;
                            rightUpX = partnerX + validatedX * scaleX;
                            rightUpY = partnerY + validatedY * scaleY;
                            break;
                        case 5:
                            rightUpX = dragStartX + validatedX * scaleX;
                            rightUpY = dragStartY + validatedY * scaleY;
                            rightDownX = partnerX + validatedX * scaleX;
                            rightDownY = partnerY + validatedY * scaleY;
                            break;
                        case 6:
                            rightDownX = dragStartX + validatedX * scaleX;
                            rightDownY = dragStartY + validatedY * scaleY;
                            leftDownX = partnerX + validatedX * scaleX;
                            leftDownY = partnerY + validatedY * scaleY;
                            break;
                        case 7:
                            leftDownX = dragStartX + validatedX * scaleX;
                            leftDownY = dragStartY + validatedY * scaleY;
                            leftUpX = partnerX + validatedX * scaleX;
                            leftUpY = partnerY + validatedY * scaleY;
                            break;
                        // dragPoint -1 reaches this branch, so no corner moves, although the
                        // overlay is still redrawn below.
                        default:
                            break;
                    }
                    drawDetectOverlay();
                    break;

                default:
                    // Returns true for actions other than down, up and move, and false for those
                    // three.
                    return true;
            }
            return false;
        }

        public final void selectDragPoint() {
            // Touch positions are multiplied by scale to reach bitmap space before they are
            // compared with the corners. Corners are tried first and the first match wins, so a
            // touch near both a corner and an edge midpoint grabs the corner.
            if (Math.abs(touchX * scaleX - leftUpX) <= touchSlop && Math.abs(touchY * scaleY - leftUpY) <= touchSlop) {
                dragStartX = leftUpX;
                dragStartY = leftUpY;
                dragPoint = 0;
                return;
            }

            if (Math.abs(touchX * scaleX - rightUpX) <= touchSlop && Math.abs(touchY * scaleY - rightUpY) <= touchSlop) {
                dragStartX = rightUpX;
                dragStartY = rightUpY;
                dragPoint = 1;
                return;
            }

            if (Math.abs(touchX * scaleX - rightDownX) <= touchSlop && Math.abs(touchY * scaleY - rightDownY) <= touchSlop) {
                dragStartX = rightDownX;
                dragStartY = rightDownY;
                dragPoint = 2;
                return;
            }

            if (Math.abs(touchX * scaleX - leftDownX) <= touchSlop && Math.abs(touchY * scaleY - leftDownY) <= touchSlop) {
                dragStartX = leftDownX;
                dragStartY = leftDownY;
                dragPoint = 3;
                return;
            }

            // detect type 7 also lets whole edges be dragged by their midpoints
            if(cgImage.getDetectType() == 7) {
                // The midpoint of each edge is its start corner plus half the difference to its
                // end corner. For leftUp (100,200) and rightUp (300,220), the top-edge target is
                // (200,210).
                if (Math.abs(touchX * scaleX - (leftUpX + (rightUpX - leftUpX)/2)) <= touchSlop && Math.abs(touchY * scaleY - (leftUpY + (rightUpY - leftUpY)/2)) <= touchSlop) {
                    // top edge
                    dragStartX = leftUpX;
                    dragStartY = leftUpY;
                    partnerX  = rightUpX;
                    partnerY  = rightUpY;
                    dragPoint = 4;
                    return;
                }

                if (Math.abs(touchX * scaleX - (rightUpX + (rightDownX - rightUpX)/2)) <= touchSlop && Math.abs(touchY * scaleY - (rightUpY + (rightDownY - rightUpY)/2)) <= touchSlop) {
                    // right edge
                    dragStartX = rightUpX;
                    dragStartY = rightUpY;
                    partnerX  = rightDownX;
                    partnerY  = rightDownY;
                    dragPoint = 5;
                    return;
                }

                if (Math.abs(touchX * scaleX - (rightDownX + (leftDownX - rightDownX)/2)) <= touchSlop && Math.abs(touchY * scaleY - (rightDownY + (leftDownY - rightDownY)/2)) <= touchSlop) {
                    // bottom edge
                    dragStartX = rightDownX;
                    dragStartY = rightDownY;
                    partnerX  = leftDownX;
                    partnerY  = leftDownY;
                    dragPoint = 6;
                    return;
                }

                if (Math.abs(touchX * scaleX - (leftDownX + (leftUpX - leftDownX)/2)) <= touchSlop && Math.abs(touchY * scaleY - (leftDownY + (leftUpY - leftDownY)/2)) <= touchSlop) {
                    // left edge
                    dragStartX = leftDownX;
                    dragStartY = leftDownY;
                    partnerX  = leftUpX;
                    partnerY  = leftUpY;
                    dragPoint = 7;
                    return;
                }
            }

            // Nothing matched, so later move events change no corner.
            dragPoint = -1;
        }
    };

    public void bindViews() {
        // View ids are looked up through SdkUtils.getResourceId with a resource type and a name.
        // hintPanel alone uses the generated R id. hintPanel must be bound before any touch
        // arrives, because validX and validY read its size.
        int detectResultImageViewID = SdkUtils.getResourceId(this, "id", "detectResultImageView");
        int adjustBoxImageViewID = SdkUtils.getResourceId(this, "id", "adjustBoxImageView");
        int finishButtonID = SdkUtils.getResourceId(this, "id", "finish_button");
        int reshotButtonID = SdkUtils.getResourceId(this, "id", "reshot_button");
        int cancelButtonID = SdkUtils.getResourceId(this, "id", "cancel_button");

        detectResultImageView = findViewById(detectResultImageViewID);
        adjustBoxImageView = findViewById(adjustBoxImageViewID);
        finishButton = findViewById(finishButtonID);
        reshotButton = findViewById(reshotButtonID);
        cancelButton = findViewById(cancelButtonID);
        hintPanel = findViewById(R.id.hint_panel);
    }

    public final void initPaintsAndListeners(){
        borderPaint = new Paint(Paint.DITHER_FLAG);
        borderPaint.setColor(SdkUtils.parseColor(config.getEditBorderColor()));
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(config.getEditBorderWidth());

        pointPaint = new Paint(Paint.DITHER_FLAG);
        pointPaint.setColor(SdkUtils.parseColor(config.getEditBorderPointColor()));
        pointPaint.setAntiAlias(true);

        pointCorePaint = new Paint(Paint.DITHER_FLAG);
        pointCorePaint.setColor(SdkUtils.parseColor(config.getEditBorderPointCoreColor()));
        pointCorePaint.setAntiAlias(true);

        shadePaint = new Paint(Paint.DITHER_FLAG);
        shadePaint.setColor(Color.BLACK);
        shadePaint.setAntiAlias(true);
        shadePaint.setStrokeWidth(5);
        // Transparency is a percentage turned into an alpha from 0 to 255 with integer arithmetic.
        // For example, 60 becomes 60*255/100 = 153.
        shadePaint.setAlpha((config.getBlackScreenTransparency()*255/100));

        //set OnTouchListener
        adjustBoxImageView.setClickable(true);
        adjustBoxImageView.setOnTouchListener(touchListener);

        // Posting defers the work until the view has been laid out, so getWidth and getHeight are
        // no longer 0 when the scale is divided out. Corners are loaded here in bitmap space and
        // drawn once before the first touch.
        adjustBoxImageView.post(new Runnable() {

            public void run() {
                scaleX = (float) cgImage.getDetectBitmap().getWidth() / adjustBoxImageView.getWidth();
                scaleY = (float) cgImage.getDetectBitmap().getHeight() / adjustBoxImageView.getHeight();

                // The top-left corner comes from the rect's x and y. The other three come from
                // their own point objects.
                leftUpX = (float) cgImage.getDetectPoints().x;
                leftUpY = (float) cgImage.getDetectPoints().y;
                rightUpX = (float) cgImage.getDetectPoints().getRightUpPoint().x;
                rightUpY = (float) cgImage.getDetectPoints().getRightUpPoint().y;
                rightDownX = (float) cgImage.getDetectPoints().getRightDownPoint().x;
                rightDownY = (float) cgImage.getDetectPoints().getRightDownPoint().y;
                leftDownX = (float) cgImage.getDetectPoints().getLeftDownPoint().x;
                leftDownY = (float) cgImage.getDetectPoints().getLeftDownPoint().y;
                drawDetectOverlay();
            }
        });
    }
    /**
     * Converts each corner from bitmap space to view space by multiplying by the view size over
     * the bitmap size, which is the inverse of scaleX and scaleY. It then repaints the whole
     * overlay.
     */
    public final void drawDetectOverlay() {
        float leftUpXMatrix = leftUpX;
        float leftUpYMatrix = leftUpY;
        float rightUpXMatrix = rightUpX;
        float rightUpYMatrix = rightUpY;
        float rightDownXMatrix = rightDownX;
        float rightDownYMatrix = rightDownY;
        float leftDownXMatrix = leftDownX;
        float leftDownYMatrix = leftDownY;

        //correct new coordinate system
        leftUpXMatrix = leftUpXMatrix * ((float) adjustBoxImageView.getWidth() / (float) detectBitmap.getWidth());
        leftUpYMatrix = leftUpYMatrix * ((float) adjustBoxImageView.getHeight() / (float) detectBitmap.getHeight());
        rightUpXMatrix = rightUpXMatrix * ((float) adjustBoxImageView.getWidth() / (float) detectBitmap.getWidth());
        rightUpYMatrix = rightUpYMatrix * ((float) adjustBoxImageView.getHeight() / (float) detectBitmap.getHeight());
        rightDownXMatrix = rightDownXMatrix * ((float) adjustBoxImageView.getWidth() / (float) detectBitmap.getWidth());
        rightDownYMatrix = rightDownYMatrix * ((float) adjustBoxImageView.getHeight() / (float) detectBitmap.getHeight());
        leftDownXMatrix = leftDownXMatrix * ((float) adjustBoxImageView.getWidth() / (float) detectBitmap.getWidth());
        leftDownYMatrix = leftDownYMatrix * ((float) adjustBoxImageView.getHeight() / (float) detectBitmap.getHeight());

        //draw new bitmap
        if (overlayBitmap == null)
        {
            overlayBitmap = Bitmap.createBitmap(adjustBoxImageView.getWidth(), adjustBoxImageView.getHeight(), Bitmap.Config.ARGB_8888);
        }
        if(overlayCanvas == null) {
            overlayCanvas = new Canvas(overlayBitmap);
        }

        // Clears the previous frame to transparent so corners that have moved leave no trace.
        overlayCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // shade everything outside the quad
        Path path = new Path();
        path.moveTo(0, 0);
        path.lineTo(leftUpXMatrix, leftUpYMatrix);
        path.lineTo(leftDownXMatrix, leftDownYMatrix);
        path.lineTo(rightDownXMatrix,rightDownYMatrix);
        path.lineTo(rightUpXMatrix, rightUpYMatrix);
        path.lineTo(leftUpXMatrix, leftUpYMatrix);
        path.lineTo(0,0);
        path.lineTo(overlayCanvas.getWidth(),0);
        path.lineTo(overlayCanvas.getWidth(),overlayCanvas.getHeight());
        path.lineTo(0, overlayCanvas.getHeight());
        path.lineTo(0, 0);

        overlayCanvas.drawPath(path, shadePaint);
        // Edges are drawn over the shade, and the core circles over the larger outer circles, so
        // the draw order sets what stays visible.
        overlayCanvas.drawLine(leftUpXMatrix, leftUpYMatrix, rightUpXMatrix, rightUpYMatrix, borderPaint);
        overlayCanvas.drawLine(rightUpXMatrix, rightUpYMatrix, rightDownXMatrix, rightDownYMatrix, borderPaint);
        overlayCanvas.drawLine(rightDownXMatrix, rightDownYMatrix, leftDownXMatrix, leftDownYMatrix, borderPaint);
        overlayCanvas.drawLine(leftDownXMatrix, leftDownYMatrix, leftUpXMatrix, leftUpYMatrix, borderPaint);

        overlayCanvas.drawCircle(leftUpXMatrix, leftUpYMatrix, dpToPx(13), pointPaint);
        overlayCanvas.drawCircle(rightUpXMatrix, rightUpYMatrix, dpToPx(13), pointPaint);
        overlayCanvas.drawCircle(rightDownXMatrix, rightDownYMatrix, dpToPx(13), pointPaint);
        overlayCanvas.drawCircle(leftDownXMatrix, leftDownYMatrix, dpToPx(13), pointPaint);

        overlayCanvas.drawCircle(leftUpXMatrix, leftUpYMatrix, dpToPx(6), pointCorePaint);
        overlayCanvas.drawCircle(rightUpXMatrix, rightUpYMatrix, dpToPx(6), pointCorePaint);
        overlayCanvas.drawCircle(rightDownXMatrix, rightDownYMatrix, dpToPx(6), pointCorePaint);
        overlayCanvas.drawCircle(leftDownXMatrix, leftDownYMatrix, dpToPx(6), pointCorePaint);

        // edge handles for detect type 7
        if(cgImage.getDetectType() == 7) {
            drawEdgeMarker(leftUpXMatrix, leftUpYMatrix, rightUpXMatrix, rightUpYMatrix, borderPaint);
            drawEdgeMarker(rightUpXMatrix, rightUpYMatrix, rightDownXMatrix, rightDownYMatrix, borderPaint);
            drawEdgeMarker(rightDownXMatrix, rightDownYMatrix, leftDownXMatrix, leftDownYMatrix, borderPaint);
            drawEdgeMarker(leftDownXMatrix, leftDownYMatrix, leftUpXMatrix, leftUpYMatrix, borderPaint);
        }

        // draw to the created bitmap's space
        adjustBoxImageView.setImageBitmap(overlayBitmap);
    }

    public final void setButtonListeners(){
        detectResultImageView.setImageBitmap(detectBitmap);

        //set buttuns
        finishButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // When clickGuard.ignoreClick(v) returns true, the click is ignored. release is called
                // only after the chosen action returns without a CGException.
                if(clickGuard.ignoreClick(v)) return;
                try{
                    // Types 1, 2, 4, 5, 6 and 7 are checked with keystoneCorrection. Types 3 and
                    // 101 complete without a check. Type 9 goes through the MRZ check. Any other
                    // type takes no action here.
                    switch (cgImage.getDetectType()) {
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            checkCorners();
                            break;
                        case 3:
                            completeDetection();
                            break;
                        case 9:
                            verifyMrzCorners();
                            break;
                        case 101:
                            completeDetection();
                            break;
                        default:
                            break;
                    }
                    clickGuard.release(v);
                }catch(CGException e){
                    // Failures are passed on as the CGException's error code and message.
                    SdkUtils.showError(BaseDetectPreviewActivity.this, e.getErrorCode(), e.getMessage());
                }
            }
        });
        reshotButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if(clickGuard.ignoreClick(v)) return;
                DetectFlow.startDetect(BaseDetectPreviewActivity.this, 1);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if(clickGuard.ignoreClick(v)) return;
                DetectFlow.cancelDetect(BaseDetectPreviewActivity.this);
            }
        });
        int ic_cancel = SdkUtils.getResourceId(this, "drawable", "ic_cancel");
        cancelButton.setImageResource(ic_cancel);
    }

    /**
     * Writes the current corners back into the shared CGImage in the same way as checkCorners. It
     * must run before the image is passed to CaptureMover, which receives the edited points.
     */
    public final void completeDetection() throws CGException {
        CGLogger.d("DetectPreviewActivity","onComplete: " + cgImage.getDetectBitmap().getWidth() + "," + cgImage.getDetectBitmap().getHeight());

        //save data************
        CGRect cgRect = cgImage.getDetectPoints();
        cgRect.x = leftUpX;
        cgRect.y = leftUpY;
        cgRect.width = Math.abs(rightUpX - leftUpX);
        cgRect.height = Math.abs(rightDownY - rightUpY);
        cgRect.setLeftUpPoint(new LeftUpPoint(leftUpX,leftUpY));
        cgRect.setRightUpPoint(new RightUpPoint(rightUpX,rightUpY));
        cgRect.setRightDownPoint(new RightDownPoint(rightDownX,rightDownY));
        cgRect.setLeftDownPoint(new LeftDownPoint(leftDownX,leftDownY));

        cgImage.setDetectPoints(cgRect);

        new CaptureMover().move(cgImage, DetectFlow.host);
        DetectFlow.finishPreview(this);
    }

    public final void verifyMrzCorners() throws CGException {
        CGRect cgRect = cgImage.getDetectPoints();
        cgRect.x = leftUpX;
        cgRect.y = leftUpY;
        cgRect.width = Math.abs(rightUpX - leftUpX);
        cgRect.height = Math.abs(rightDownY - rightUpY);
        cgRect.setLeftUpPoint(new LeftUpPoint(leftUpX,leftUpY));
        cgRect.setRightUpPoint(new RightUpPoint(rightUpX,rightUpY));
        cgRect.setRightDownPoint(new RightDownPoint(rightDownX,rightDownY));
        cgRect.setLeftDownPoint(new LeftDownPoint(leftDownX,leftDownY));

        cgImage.setDetectPoints(cgRect);
        CGImage explorerImage = new CGImage(cgImage);

        Mat srcMat = new Mat(explorerImage.getDetectBitmap().getHeight(), explorerImage.getDetectBitmap().getWidth(), CvType.CV_8UC3);
        Utils.bitmapToMat(explorerImage.getDetectBitmap(), srcMat);

        // Mode 1 reads an MRZ band from the corrected image. Other modes use the same result-code
        // check as checkCorners.
        if(explorerImage.getMode() == 1) {
            CGImage verifyImage = DetectFlow.getRecognitionCore().keystoneCorrection(explorerImage);

            // Height is divided into 54 units. The band starts at 32.8 units and is 16 units tall.
            // For a 540 px high image, resolution is 10, cordY is 328 and MRZHeight is 160, so
            // rows 328 to 487 are read at full width.
            double resolution = (double)verifyImage.getDetectBitmap().getHeight()/54;
            int cordY = (int) (resolution * 32.8d);
            int MRZHeight = (int) (resolution * 16d);

            Rect rect = new Rect(0,cordY,verifyImage.getDetectBitmap().getWidth(),MRZHeight);
            Mat MRZImage = new Mat(verifyImage.getDetectBitmap().getHeight(), verifyImage.getDetectBitmap().getWidth(), CvType.CV_8UC3);
            Utils.bitmapToMat(verifyImage.getDetectBitmap(), MRZImage);

            // The recognizer is handed the native address of the band submat and returns JSON
            // text.
            String ResultJson = CGICoreMobile.MRZRecognizer_ResidentCertificateMRZRecognize(MRZImage.submat(rect).getNativeObjAddr());
            try{
                JSONObject jsonObject = new JSONObject(ResultJson);
                String code = jsonObject.getString("Code");
                boolean checkDigit = jsonObject.getBoolean("CheckDigit");
                // Passes only when Code is the string "0" and CheckDigit is true. A missing key or
                // malformed JSON throws and is treated as a failure below.
                if("0".equals(code) && checkDigit){
                    completeDetection();
                }else{
                    CGLogger.i("Resident certificate mrz not found");
                    showVerifyFailure(verifyImage);
                }
            }catch(CGException e){
                // completeDetection's own failure is reported, not taken for an unreadable MRZ.
                throw e;
            }catch(Exception e){
                CGLogger.e("DetectPreviewActivity","can't parse mrz result: " + e.getMessage());
                showVerifyFailure(verifyImage);
            }
        } else {
            CGImage verifyImage = DetectFlow.getRecognitionCore().keystoneCorrection(explorerImage);

            int rCode = verifyImage.getResultCode();
            if(rCode==1){
                completeDetection();
            } else {
                showVerifyFailure(verifyImage);
            }
        }
    }
}
