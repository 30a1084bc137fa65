/*
 * Draws a passport scanning overlay on top of the DetectBoxRenderer overlay: a frame with a 125:88
 * width-to-height ratio, a narrow band near its bottom set aside for the MRZ, and a hint text
 * centred in that band. computeDetectBox(detectParams) shrinks the detect box to that band but keeps the
 * full frame's corners in detectPoints, and computeScaledPoints lends those corners to the superclass. All
 * drawing goes through the shared path path and rectangle pathArcRect, so each path must be drawn
 * before the next one is built.
 */
package view_a.view_a.view_a.view_d.view_e.view_e;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Size;

import com.miterio.cgimagerecognitioncore.model.DetectBox;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;

import view_a.view_a.view_a.SdkUtils;
import view_a.view_a.view_a.view_d.view_e.DetectBoxParams;

public class MrzOverlayView extends DetectBoxRenderer {

    public Paint hintPaint;
    /**
     * Corners of the full frame, taken before the detect box is shrunk to the MRZ band; null until
     * computeDetectBox(detectParams) has run.
     */
    public int[] detectPoints;

    public MrzOverlayView(SDKConfig sdkConfig) {
        super(sdkConfig);
        initPaint();
    }

    private void initPaint() {
        hintPaint = new Paint();
        hintPaint.setColor(SdkUtils.parseColor("#FF1F1F1F"));
        hintPaint.setAntiAlias(true);
        hintPaint.setTextSize(textSize);
        hintPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Frame size at a 125:88 ratio, in integer arithmetic. Mode 1 takes 75% of the camera height,
     * so a height of 1000 gives 1065 by 750. Any other mode takes 95% of the camera width, so a
     * width of 1080 gives 1026 by 722.
     */
    @Override
    public Size calculateSize(int mode, int cameraWidth, int cameraHeight) {
        int height, width;
        if (mode == 1) {
            height = cameraHeight * 75 / 100;
            width = height * 125 / 88;
        } else {
            width = cameraWidth * 95 / 100;
            height = width * 88 / 125;
        }
        return new Size(width, height);
    }

    /**
     * Changes the base box in place to the MRZ band and returns it. The band is 114/125 of the
     * width and 10.65/88 of the height, offset by 5.5/125 of the width and 72.1/88 of the height.
     * A 1250 by 880 box at (0, 0) becomes 1140 by 106.5 at (55, 721).
     */
    @Override
    public DetectBox computeDetectBox(DetectBoxParams detectParams) {
        DetectBox detectBox = super.computeDetectBox(detectParams);
        // This must come before the setters so that detectPoints holds the full frame, not the
        // band.
        detectPoints = detectBox.toPoints();
        double mrzDetectBoxWidth = detectBox.getDetectBoxWidth() * 114.0 / 125.0;
        double mrzDetectBoxHeight = detectBox.getDetectBoxHeight() * 10.65 / 88.0;
        double mrzDetectBoxX = detectBox.getDetectBoxX() + mrzDetectBoxWidth / 114.0 * 5.5;
        double mrzDetectBoxY = detectBox.getDetectBoxY() + mrzDetectBoxHeight / 10.65 * 72.1;
        detectBox.setDetectBoxX(mrzDetectBoxX);
        detectBox.setDetectBoxY(mrzDetectBoxY);
        detectBox.setDetectBoxWidth(mrzDetectBoxWidth);
        detectBox.setDetectBoxHeight(mrzDetectBoxHeight);
        return detectBox;
    }

    /**
     * Rebuilds path as the four corners joined with rounded corners of radius 35, going
     * clockwise from the top-left. arcTo with forceMoveTo false joins the current point to each
     * arc's start with a straight line, so the outline stays one connected contour.
     */
    public final void buildCornerPath(float top_left_x, float top_left_y, float top_right_x,
                                      float top_right_y, float right_bottom_x, float right_bottom_y,
                                      float bottom_left_x, float bottom_left_y) {
        path.reset();
        float cornerWidth = 35;
        path.moveTo(top_left_x + cornerWidth, top_left_y);

        //top line
        path.lineTo(top_right_x - cornerWidth, top_right_y);
        //top-right corner
        pathArcRect.set(top_right_x - 2 * cornerWidth, top_right_y, top_right_x, top_right_y + 2 * cornerWidth);
        path.arcTo(pathArcRect, -90, 90, false);

        //right line
        path.lineTo(right_bottom_x, right_bottom_y - cornerWidth);
        //bottom-right corner
        pathArcRect.set(right_bottom_x - 2 * cornerWidth, right_bottom_y - 2 * cornerWidth,
                right_bottom_x, right_bottom_y);
        path.arcTo(pathArcRect, 0, 90, false);

        //bottom line
        path.lineTo(bottom_left_x + cornerWidth, bottom_left_y);
        //bottom-left corner
        pathArcRect.set(bottom_left_x, bottom_left_y - 2 * cornerWidth, bottom_left_x + 2 * cornerWidth, bottom_left_y);
        path.arcTo(pathArcRect, 90, 90, false);

        //left line
        path.lineTo(top_left_x, top_left_y + cornerWidth);
        //top-left corner
        pathArcRect.set(top_left_x, top_left_y, top_left_x + 2 * cornerWidth, top_left_y + 2 * cornerWidth);
        path.arcTo(pathArcRect, 180, 90, false);
    }

    /**
     * Rebuilds path as several pieces around the MRZ band, whose four split points run from
     * top-left clockwise. The pieces are the upper frame down to the band, the strips left and
     * right of it, and the part below it. Each moveTo starts a new sub-path, so the pieces are not
     * joined to one another.
     */
    public final void buildSplitCornerPath(float top_left_x, float top_left_y, float right_top_x,
                                           float right_top_y, float bottom_right_x, float bottom_right_y,
                                           float left_bottom_x, float left_bottom_y,
                                           float split_box_line_x1, float split_box_line_y1,
                                           float split_box_line_x2, float split_box_line_y2,
                                           float split_box_line_x3, float split_box_line_y3,
                                           float split_box_line_x4, float split_box_line_y4) {
        path.reset();
        float cornerWidth = 35;
        path.moveTo(top_left_x + cornerWidth, top_left_y);
        //top line
        path.lineTo(right_top_x - cornerWidth, right_top_y);
        //top-right corner
        pathArcRect.set(right_top_x - 2 * cornerWidth, right_top_y, right_top_x, right_top_y + 2 * cornerWidth);
        path.arcTo(pathArcRect, -90, 90, false);

        //right line down to the MRZ area, across and up the left line
        path.lineTo(right_top_x, split_box_line_y2);
        path.lineTo(left_bottom_x, split_box_line_y1);
        path.lineTo(top_left_x, top_left_y + cornerWidth);
        //top-left corner
        pathArcRect.set(top_left_x, top_left_y, top_left_x + 2 * cornerWidth, top_left_y + 2 * cornerWidth);
        path.arcTo(pathArcRect, 180, 90, false);

        //area left of the MRZ box
        path.moveTo(top_left_x, split_box_line_y1);
        path.lineTo(split_box_line_x1 + cornerWidth, split_box_line_y1);
        pathArcRect.set(split_box_line_x1, split_box_line_y1, split_box_line_x1 + 2 * cornerWidth, split_box_line_y1 + 2 * cornerWidth);
        // The negative sweeps trace the band's left-side corners counter-clockwise.
        path.arcTo(pathArcRect, -90, -90, false);
        path.lineTo(split_box_line_x4, split_box_line_y4 - cornerWidth);
        pathArcRect.set(split_box_line_x4, split_box_line_y4 - 2 * cornerWidth, split_box_line_x4 + 2 * cornerWidth, split_box_line_y4);
        path.arcTo(pathArcRect, -180, -90, false);
        path.lineTo(split_box_line_x1 + cornerWidth, split_box_line_y4);
        path.lineTo(top_left_x, split_box_line_y4);

        //area right of the MRZ box
        path.moveTo(right_top_x, split_box_line_y2);
        path.lineTo(split_box_line_x2 - cornerWidth, split_box_line_y2);
        pathArcRect.set(split_box_line_x2 - 2 * cornerWidth, split_box_line_y2,
                split_box_line_x2, split_box_line_y2 + 2 * cornerWidth);
        path.arcTo(pathArcRect, -90, 90, false);
        path.lineTo(split_box_line_x3, split_box_line_y3 - cornerWidth);
        pathArcRect.set(split_box_line_x3 - 2 * cornerWidth, split_box_line_y3 - 2 * cornerWidth,
                split_box_line_x3, split_box_line_y3);
        path.arcTo(pathArcRect, 0, 90, false);
        path.lineTo(split_box_line_x2 + cornerWidth, split_box_line_y3);
        path.lineTo(right_top_x, split_box_line_y3);

        //part below the MRZ box
        path.moveTo(left_bottom_x, split_box_line_y4);
        path.lineTo(bottom_right_x, split_box_line_y3);
        path.lineTo(bottom_right_x, bottom_right_y - cornerWidth);
        //bottom-right corner
        pathArcRect.set(bottom_right_x - 2 * cornerWidth, bottom_right_y - 2 * cornerWidth,
                bottom_right_x, bottom_right_y);
        path.arcTo(pathArcRect, 0, 90, false);
        //bottom line
        path.lineTo(left_bottom_x + cornerWidth, left_bottom_y);
        //bottom-left corner
        pathArcRect.set(left_bottom_x, left_bottom_y - 2 * cornerWidth, left_bottom_x + 2 * cornerWidth, left_bottom_y);
        path.arcTo(pathArcRect, 90, 90, false);
    }

    /**
     * The frame and hint are drawn only when drawEnabled is set and both scaledPoints and config exist.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (drawEnabled) {
            if (scaledPoints != null && config != null) {
                drawHint(canvas);
            }
        }
    }

    @Override
    public void setCornerSize(int exceed) {
        super.setCornerSize(exceed);
        hintPaint.setTextSize(exceed);
    }

    /**
     * Reads scaledPoints as x, y pairs in the order top-left, top-right, bottom-right, bottom-left, and
     * places the band with the same ratios as computeDetectBox(detectParams). A frame from (100, 200) to
     * (1350, 1080) gives a 1140 by 106.5 band whose top-left is at (155, 921).
     */
    public final void drawHint(Canvas canvas) {
        int top_left_x = scaledPoints[0];
        int top_left_y = scaledPoints[1];
        int top_right_x = scaledPoints[2];
        int top_right_y = scaledPoints[3];

        int bottom_right_x = scaledPoints[4];
        int bottom_right_y = scaledPoints[5];
        int bottom_left_x = scaledPoints[6];
        int bottom_left_y = scaledPoints[7];
        float splitWidth = (top_right_x - top_left_x) * 114 / 125.0f;
        float splitHeight = (bottom_right_y - top_right_y) * 10.65f / 88.0f;

        float split_left_x = top_left_x + splitWidth / 114.0f * 5.5f;
        float split_left_y = top_left_y + splitHeight / 10.65f * 72.1f;
        float split_right_x = split_left_x + splitWidth;
        float split_right_y = split_left_y + splitHeight;
        // For a rotation of 180, the canvas turns about the frame's centre. This save pairs with the
        // restore at the end, so later drawing is not rotated.
        if (rotation == 180) {
            canvas.save();
            canvas.rotate(180, (scaledPoints[2] + scaledPoints[0]) / 2, (scaledPoints[5] + scaledPoints[3]) / 2);//旋转画布
        }

        buildSplitCornerPath(top_left_x, top_left_y, top_right_x, top_right_y, bottom_right_x,
                bottom_right_y, bottom_left_x, bottom_left_y,
                split_left_x, split_left_y, split_right_x, split_left_y,
                split_right_x, split_right_y, split_left_x, split_right_y);
        // path is drawn here because buildCornerPath below resets it.
        canvas.drawPath(path, passportBackgroundPaint);

        buildCornerPath(split_left_x, split_left_y, split_right_x, split_left_y,
                split_right_x, split_right_y, split_left_x, split_right_y);
        canvas.drawPath(path, mrzBackgroundPaint);

        float mrzHintTextWidth = split_right_x - split_left_x;
        float mrzHintTextHeight = split_right_y - split_left_y;

        String mrzHint = config.getPassportMRZHint();
        // The baseline is placed half of (band height minus textPaint's ascent) below the band's top.
        // hintPaint's CENTER alignment centres the text horizontally.
        float textY = split_left_y + (mrzHintTextHeight - textPaint.ascent()) / 2;
        canvas.drawText(mrzHint, split_left_x + mrzHintTextWidth / 2, textY, hintPaint);
        if (rotation == 180) {
            canvas.restore();
        }
    }

    /**
     * detectBoxPoints holds detectPoints only while the superclass's computeScaledPoints runs; the previous array is put
     * back afterwards.
     */
    @Override
    public void computeScaledPoints() {
        int[] backup = detectBoxPoints;
        detectBoxPoints = detectPoints;
        super.computeScaledPoints();
        detectBoxPoints = backup;
    }

    public int[] getDetectPoints() {
        return detectPoints;
    }
}
