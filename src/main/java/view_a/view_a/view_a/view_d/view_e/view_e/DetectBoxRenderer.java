/*
 * Draws the detect overlay: rounded corner marks, a translucent black mask around the box, the box
 * edges and an optional hint label in the middle. A DetectBox in preview coordinates arrives
 * through setDetectBox(DetectBox, int, int), and computeScaledPoints maps it into view coordinates,
 * allowing for aspect-fit letterboxing. The canvas callback draws only after applyConfig() has turned
 * drawing on and points exist. Paints are built from the SDKConfig at construction, and the
 * setters change the hint, text size, colour and rotation between draws.
 */
package view_a.view_a.view_a.view_d.view_e.view_e;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.miterio.cgimagerecognitioncore.model.DetectBox;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;
import com.miterio.loggercore.CGLogger;

import view_a.view_a.view_a.SdkUtils;

public abstract class DetectBoxRenderer extends DetectBoxCalculator {
    /**
     * Eight ints from DetectBox.toPoints, read as x,y pairs; computeScaledPoints reads only
     * indices 0, 1, 2 and 5.
     */
    public int[] detectBoxPoints;
    public int previewWidth;
    public int previewHeight;
    public Paint linePaint;
    public Paint arcPaint;
    public Paint maskPaint;
    public Paint textPaint;
    public Paint mrzBackgroundPaint;
    public Paint passportBackgroundPaint;
    public Path path;
    public RectF pathArcRect;
    public RectF canvasArcRect;
    /**
     * Layout is [leftX, topY, rightX, topY, rightX, bottomY, leftX, bottomY], always an
     * axis-aligned rectangle. It stays null until the first box update, and while it is null
     * nothing is drawn.
     */
    public int[] scaledPoints;
    public int[] scaledPointsCopy;
    /**
     * Only 180 and 270 change how the hint is drawn; any other value draws it upright.
     */
    public int rotation = 0;
    public boolean drawEnabled = false;
    public String hintText = "";
    public boolean showHint = true;
    public int textSize = 60;
    public SDKConfig config;

    public DetectBoxRenderer(SDKConfig config) {
        super(config.getOrientation());
        this.config = config;
        // initPaints reads config, so the field must be assigned before this call.
        initPaints();
    }

    @Override
    public void applyConfig() {
        drawEnabled = true;
    }

    @Override
    public void setOrientation(int rotation) {
        this.rotation = rotation;
    }

    @Override
    public void draw(Canvas canvas) {
        // Both checks are needed: drawing before the first box update would index a null array.
        if (!drawEnabled || scaledPoints == null) {
            return;
        }
        if(config == null) return;

        //繪製辨識框
        drawDetectBox(canvas);
    }

    // 提示自動定位
    public final void drawHint(Canvas canvas, float pointX, float pointY, float pointX2, float pointY2,
                          float pointX3, float pointY3, float pointX4, float pointY4) {
        // An empty hint skips both the rounded badge and the text.
        if ("".equals(hintText)) {
            return;
        }
        Rect bounds = new Rect();
        textPaint.getTextBounds(hintText, 0, hintText.length(), bounds);
        float textHeight = bounds.height();
        float textWidth = bounds.width();
        // The centre comes from the midpoint of the top edge in x and the midpoint of the left
        // edge in y; a box from x 100..500 and y 200..400 gives (300, 300).
        float centerX = pointX + (pointX2 - pointX) / 2;
        float centerY = pointY + (pointY4 - pointY) / 2;
        float rectWidth = textWidth;
        float rectHeight = textHeight;
        // Adds 20 px of padding on each side, so the badge grows by 40 each way; a 200x40 text at
        // centre (300, 300) gives a 240x80 badge at (180, 260).
        float rectX = centerX - rectWidth / 2 - 20;
        float rectY = centerY - rectHeight / 2 - 20;
        rectWidth += 40;
        rectHeight += 40;

        // Traces the badge clockwise. Each corner uses a 40x40 arc box, which gives radius-20
        // corners, and forceMoveTo is false so each arc joins the line before it.
        path.reset();
        path.moveTo(rectX + 20, rectY);
        path.lineTo(rectX + rectWidth - 20, rectY);
        pathArcRect.set(rectX + rectWidth - 2 * 20, rectY, rectX + rectWidth, rectY + 2 * 20);
        path.arcTo(pathArcRect, -90, 90, false);

        path.lineTo(rectX + rectWidth, rectY + rectHeight - 20);
        pathArcRect.set(rectX + rectWidth - 2 * 20, rectY + rectHeight - 2 * 20, rectX + rectWidth, rectY + rectHeight);
        path.arcTo(pathArcRect, 0, 90, false);

        path.lineTo(rectX + 20, rectY + rectHeight);
        pathArcRect.set(rectX, rectY + rectHeight - 2 * 20, rectX + 2 * 20, rectY + rectHeight);
        path.arcTo(pathArcRect, 90, 90, false);

        path.lineTo(rectX, rectY + 20);
        pathArcRect.set(rectX, rectY, rectX + 2 * 20, rectY + 2 * 20);
        path.arcTo(pathArcRect, 180, 90, false);
        // Filled with the mask paint, so the badge uses the same translucent black as the mask.
        canvas.drawPath(path, maskPaint);

        // 中間寫字
        float baseLineY = pointY + (pointY4 - pointY + textHeight - textPaint.descent()) / 2;
        canvas.drawText(hintText, centerX, baseLineY, textPaint);
    }

    /**
     * 繪製辨識框方法
     */
    public final void drawDetectBox(Canvas canvas) {

        // Stubs are 35 px long. The arc boxes are 70 px wide, so each arc has a radius of 35 and
        // meets the ends of both stubs.
        int borderLinesXLength = 35;
        int borderLinesYLength = 35;
        int borderCircleRadius = borderLinesXLength * 2;

        int detectBoxLeftX = scaledPoints[0];
        int detectBoxTopY = scaledPoints[1];
        int detectBoxRightX = scaledPoints[2];
        int detectBoxTopRightY = scaledPoints[3];
        int detectBoxRightBottomX = scaledPoints[4];
        int detectBoxRightBottomY = scaledPoints[5];
        int detectBoxLeftBottomX = scaledPoints[6];
        int detectBoxLeftBottomY = scaledPoints[7];

        // Top left
        path.reset();
        // Each corner path runs along a stub, into the square corner, down the other stub and back
        // along the arc. Filling it with the mask paint darkens the area outside the curve, so the
        // corner looks rounded.
        path.moveTo(detectBoxLeftX + borderLinesXLength, detectBoxTopY);
        path.lineTo(detectBoxLeftX, detectBoxTopY);
        path.lineTo(detectBoxLeftX, detectBoxTopY + borderLinesYLength);
        pathArcRect.set(detectBoxLeftX, detectBoxTopY,
                detectBoxLeftX + borderCircleRadius,
                detectBoxTopY + borderCircleRadius);
        path.arcTo(pathArcRect,
                180,
                90,
                false);
        canvas.drawPath(path, maskPaint);

        //Left bottom
        path.reset();
        path.moveTo(detectBoxLeftBottomX, detectBoxLeftBottomY - borderLinesYLength);
        path.lineTo(detectBoxLeftBottomX, detectBoxLeftBottomY);
        path.lineTo(detectBoxLeftBottomX + borderLinesXLength, detectBoxLeftBottomY);
        pathArcRect.set(detectBoxLeftBottomX,
                detectBoxLeftBottomY - borderCircleRadius,
                detectBoxLeftBottomX + borderCircleRadius,
                detectBoxLeftBottomY);
        path.arcTo(pathArcRect, 90, 90, false);
        canvas.drawPath(path, maskPaint);

        //Right bottom
        path.reset();
        path.moveTo(detectBoxRightBottomX, detectBoxRightBottomY - borderLinesYLength);
        path.lineTo(detectBoxRightBottomX, detectBoxRightBottomY);
        path.lineTo(detectBoxRightBottomX - borderLinesXLength, detectBoxRightBottomY);
        pathArcRect.set(
                detectBoxRightBottomX - borderCircleRadius,
                detectBoxRightBottomY - borderCircleRadius,
                detectBoxRightBottomX,
                detectBoxRightBottomY);
        // A sweep of -90 from 90 goes counter-clockwise to 0, so the arc runs from the bottom edge
        // back up to the right edge.
        path.arcTo(pathArcRect, 90, -90, false);
        canvas.drawPath(path, maskPaint);

        //Right top
        path.reset();
        path.moveTo(detectBoxRightX, detectBoxTopRightY + borderLinesYLength);
        path.lineTo(detectBoxRightX, detectBoxTopRightY);
        path.lineTo(detectBoxRightX - borderLinesXLength, detectBoxTopRightY);
        pathArcRect.set(
                detectBoxRightX - borderCircleRadius,
                detectBoxTopRightY,
                detectBoxRightX,
                detectBoxTopRightY + borderCircleRadius);
        path.arcTo(pathArcRect, -90, 90, false);
        canvas.drawPath(path, maskPaint);

        //left blackImageView
        canvas.drawRect(0, 0,
                detectBoxLeftBottomX,
                canvas.getHeight(), maskPaint);

        // bottom blackImageView
        canvas.drawRect(detectBoxLeftBottomX,
                detectBoxLeftBottomY,
                detectBoxRightBottomX,
                canvas.getHeight(), maskPaint);

        // top blackImageView
        canvas.drawRect(detectBoxLeftX, 0,
                detectBoxRightX,
                detectBoxTopY,
                maskPaint);

        // right blackImageView
        canvas.drawRect(detectBoxRightX, 0, canvas.getWidth(), canvas.getHeight(), maskPaint);

        //top left
        canvas.drawLine(detectBoxLeftX + borderLinesXLength, detectBoxTopY, detectBoxRightX - borderLinesXLength, detectBoxTopRightY, linePaint);
        // The mask rectangles above tile around the box without overlapping: the left and right
        // strips are full height, and the top and bottom strips span only between the box's x
        // values. An overlap would darken twice. The edge lines stop 35 px short of each corner,
        // and these stroked arcs close the gaps.
        canvasArcRect.set(detectBoxLeftX, detectBoxTopY, detectBoxLeftX + borderCircleRadius, detectBoxTopY + borderCircleRadius);
        // Android angles run clockwise from 3 o'clock, so starting at -90 and sweeping -90 covers
        // the top-left quarter.
        canvas.drawArc(canvasArcRect, -90, -90, false, arcPaint);

        //top right
        canvas.drawLine(detectBoxRightX, detectBoxTopRightY + borderLinesYLength, detectBoxRightBottomX, detectBoxRightBottomY - borderLinesYLength, linePaint);
        canvasArcRect.set(detectBoxRightX - borderCircleRadius, detectBoxTopRightY, detectBoxRightX, detectBoxTopRightY + borderCircleRadius);
        canvas.drawArc(canvasArcRect, 0, -90, false, arcPaint);

        //bottom right
        canvas.drawLine(detectBoxRightBottomX - borderLinesXLength, detectBoxRightBottomY, detectBoxLeftBottomX + borderLinesXLength, detectBoxLeftBottomY, linePaint);
        canvasArcRect.set(detectBoxRightBottomX - borderCircleRadius, detectBoxRightBottomY - borderCircleRadius, detectBoxRightBottomX, detectBoxRightBottomY);
        canvas.drawArc(canvasArcRect, 0, 90, false, arcPaint);

        //bottom left
        canvas.drawLine(detectBoxLeftBottomX, detectBoxLeftBottomY - borderLinesYLength, detectBoxLeftX, detectBoxTopY + borderLinesYLength, linePaint);
        canvasArcRect.set(detectBoxLeftBottomX, detectBoxLeftBottomY - borderCircleRadius, detectBoxLeftBottomX + borderCircleRadius, detectBoxLeftBottomY);
        canvas.drawArc(canvasArcRect, 90, 90, false, arcPaint);

        // 繪製提示資訊
        if (showHint) {
            // For 180, the transform maps x to 2*centreX - x and y to getScreenHeight() - y, so the hint
            // stays centred on the box horizontally. For 270, it turns the hint a quarter turn
            // counter-clockwise about the box centre. The translation keeps that centre fixed:
            // with centre (300, 500) it becomes (-800, -200), and the centre maps back to itself.
            switch (rotation) {
                case 180:
                    //正著顯示
                    canvas.save();
                    canvas.rotate(180);
                    int rotateX = detectBoxLeftX + (detectBoxRightX - detectBoxLeftX) / 2;
                    canvas.translate(-rotateX * 2, -view.getScreenHeight());
                    break;
                case 270:
                    canvas.save();
                    canvas.rotate(-90);
                    int rotateY = detectBoxTopY + (detectBoxLeftBottomY - detectBoxTopY) / 2;
                    rotateX = detectBoxLeftX + (detectBoxRightX - detectBoxLeftX) / 2;
                    canvas.translate(-(rotateX + rotateY), rotateX - rotateY);
                    break;
            }
            drawHint(canvas, detectBoxLeftX, detectBoxTopY,
                    detectBoxRightX, detectBoxTopRightY,
                    detectBoxRightBottomX, detectBoxRightBottomY,
                    detectBoxLeftBottomX, detectBoxLeftBottomY);
            // Restores only in the cases that called save, so saves and restores stay matched.
            if (rotation == 180 || rotation == 270) {
                // 回復畫布
                canvas.restore();
            }
        }

    }

    @Override
    public int[] getBoxPoints() {
        // Returns the live array, not the copy, so a caller that writes to it changes what is
        // drawn.
        return scaledPoints;
    }

    @Override
    public void reset() {
        drawEnabled = false;
    }

    /**
     * Update view with detect point.
     *
     * @param detectBox the detect box
     */
    @Override
    public void setDetectBox(DetectBox detectBox, int screenWidth, int screenHeight) {
        // Reads this.view, so the base computeDetectBox(view) must have run first. The preview size is taken
        // from the view, not from the arguments.
        detectBoxPoints = detectBox.toPoints();
        previewWidth = view.getPreviewWidth();
        previewHeight = view.getPreviewHeight();
        computeScaledPoints();
    }

    @Override
    public void setHintMessage(String hint) {
        this.hintText = hint;
        // A null hint is stored as "", which drawHint treats as nothing to draw. Any call here
        // also turns showHint back on.
        if (hint == null) {
            this.hintText = "";
        }
        showHint = true;
    }

    @Override
    public void setBlinkVisible(boolean showHint) {
        // Resets the hint to the config's auto-detecting text whatever the flag is.
        hintText = config.getAutoDetectingHint();
        this.showHint = showHint;
    }

    @Override
    public void setCornerSize(int textSize) {
        this.textSize = textSize;
        // The field alone changes nothing on screen; the paint must be updated too.
        textPaint.setTextSize(textSize);
    }

    @Override
    public void setBorderColor(int color) {
        // Changes only the edges and arcs; the mask stays black.
        linePaint.setColor(color);
        arcPaint.setColor(color);
    }

    public final void initPaints() {
        int lineWidth = config.getDetectBorderWidth();

        linePaint = new Paint(Paint.DITHER_FLAG);
        linePaint.setColor(SdkUtils.parseColor(config.getDetectBorderColor()));
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(lineWidth);

        arcPaint = new Paint(Paint.DITHER_FLAG);
        arcPaint.setColor(SdkUtils.parseColor(config.getDetectBorderColor()));
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(lineWidth);

        maskPaint = new Paint(Paint.DITHER_FLAG);
        maskPaint.setColor(Color.BLACK);
        maskPaint.setAntiAlias(true);
        // Turns a percentage into an alpha with integer math, multiplying first so the result does
        // not truncate to 0; for example 50 gives 255*50/100 = 127.
        int maskBackgroundAlpha = 255 * config.getBlackScreenTransparency() / 100;
        maskPaint.setAlpha(maskBackgroundAlpha);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        // CENTER alignment makes the x given to drawText the middle of the text, which drawHint
        // relies on.
        textPaint.setTextAlign(Paint.Align.CENTER);

        mrzBackgroundPaint = new Paint(Paint.DITHER_FLAG);
        mrzBackgroundPaint.setColor(SdkUtils.parseColor(config.getPassportMRZInsideBackgroundColor()));
        mrzBackgroundPaint.setAntiAlias(true);
        mrzBackgroundPaint.setStyle(Paint.Style.FILL);

        passportBackgroundPaint = new Paint(Paint.DITHER_FLAG);
        passportBackgroundPaint.setColor(SdkUtils.parseColor(config.getPassportInsideBackgroundColor()));
        passportBackgroundPaint.setAntiAlias(true);
        passportBackgroundPaint.setStyle(Paint.Style.FILL);

        // These are reused by every draw instead of being allocated per frame.
        path = new Path();
        pathArcRect = new RectF();
        canvasArcRect = new RectF();
    }

    /**
     * 將辨識框 4 個點轉換為 view 實際大小
     */
    public void computeScaledPoints() {

        int viewWidth = 0;
        int viewHeight = 0;
        // The view size comes from getViewWidth()/getViewHeight(), while the preview size stored
        // earlier comes from getPreviewWidth()/getPreviewHeight().
        viewWidth = view.getViewWidth();
        viewHeight = view.getViewHeight();

        CGLogger.i("Detect box load complete [view size1]: " + viewWidth + "," + viewHeight);
        CGLogger.i("Detect box load complete [view size2]: " + previewWidth + "," + previewHeight);


        // A fresh array is allocated on every box update.
        scaledPoints = new int[8];

        //計算view與image比例
        float viewRatio = (float) viewWidth / (float) viewHeight;
        float previewRatio = (float) previewWidth / (float) previewHeight;

        //圖片與 view 比例相同
        int actualViewWidth = viewWidth;
        int actualViewHeight = viewHeight;

        // Fits the preview inside the view and shrinks only the side that has room to spare. For
        // example, a 1080x1920 view with a 1080x1080 preview gives an actual height of 1080 and a
        // y shift of (1920-1080)/2 = 420. With equal ratios the full view size is kept.
        if (previewRatio > viewRatio) {
            // image 比較寬
            actualViewHeight = (previewHeight * viewWidth) / previewWidth;
        } else if (viewRatio > previewRatio) {
            // view 比較寬
            actualViewWidth = (previewWidth * viewHeight) / previewHeight;
        }

        int actualXShiftLength = (viewWidth - actualViewWidth) / 2;
        int actualYShiftLength = (viewHeight - actualViewHeight) / 2;

        CGLogger.i("New detect view size: " + actualViewWidth + "," + actualViewHeight);
        // Both scales are equal when the aspect ratios match, apart from integer rounding of the
        // actual size.
        double widthScale = (double) actualViewWidth / (double) previewWidth;
        double heightScale = (double) actualViewHeight / (double) previewHeight;

        int[] scaledPoints = this.scaledPoints;

        // 退色面具左上點 X,Y
        scaledPoints[0] = (int) (actualXShiftLength + detectBoxPoints[0] * widthScale);
        scaledPoints[1] = (int) (actualYShiftLength + detectBoxPoints[1] * heightScale);
        // 退色面具右上點 X,Y
        scaledPoints[2] = (int) (actualXShiftLength + detectBoxPoints[2] * widthScale);
        // Only the left, top, right and bottom values come from the source points; the other
        // corners are copied from them, so the drawn box is always a rectangle. For example, a
        // source top of 200 with scale 1 and shift 420 gives y 620.
        scaledPoints[3] = scaledPoints[1];
        // 退色面具右下點 X,Y
        scaledPoints[4] = scaledPoints[2];
        scaledPoints[5] = (int) (actualYShiftLength + detectBoxPoints[5] * heightScale);
        // 退色面具左下點 X,Y
        scaledPoints[6] = scaledPoints[0];
        scaledPoints[7] = scaledPoints[5];

        scaledPointsCopy = new int[scaledPoints.length];
        System.arraycopy(scaledPoints, 0, scaledPointsCopy, 0, scaledPoints.length);
    }
}
