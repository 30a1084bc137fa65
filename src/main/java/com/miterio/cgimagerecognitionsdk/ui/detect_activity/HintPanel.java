/*
 * An ImageView that, once enabled, draws a centered title and a wrapped, centered hint over its
 * image, placed around a box whose eight int coordinates arrive through setDetectBoxPoints.
 * Callers set the title, hint, box points and optionally the display size and orientation, then
 * call enablePanel. Nothing is drawn before that call, and drawing reads the box array, so the box
 * must be set first. Orientations 90 and 270 rotate the canvas so the text runs along the view's
 * height, 180 turns it upside down, and any other value draws upright.
 */
package com.miterio.cgimagerecognitionsdk.ui.detect_activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.Nullable;

public class HintPanel extends ImageView {
    public Paint paint;
    public String title;
    public String hint;

    /**
     * Measured in degrees. Only 90, 180 and 270 change how drawPanel lays out the text.
     */
    public int orientation = 0;

    /**
     * Must hold at least eight entries before enablePanel. Drawing reads indices 0, 1, 2, 5 and 7,
     * depending on orientation.
     */
    public int[] detectBoxPoints;
    /**
     * Zero makes drawPanel use the view's own width. The same holds for displayHeight.
     */
    public int displayWidth;
    public int displayHeight;
    public boolean panelEnabled = false;

    public HintPanel(Context context) {
        super(context);
        title = "";
        hint = "";
        initPaint();
    }

    public HintPanel(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        title = "";
        hint = "";
        initPaint();
    }

    public HintPanel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        title = "";
        hint = "";
        initPaint();
    }

    public HintPanel(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        title = "";
        hint = "";
        initPaint();
    }


    public int getDisplayHeight() {
        return displayHeight;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // onDraw calls drawPanel only after enablePanel has run, so the image alone shows until
        // the box points are ready.
        if (panelEnabled) drawPanel(canvas);
    }

    public void setDetectBoxPoints(int[] detectBoxPoints) {
        this.detectBoxPoints = detectBoxPoints;
    }

    public void setDisplayHeight(int displayHeight) {
        this.displayHeight = displayHeight;
    }

    public void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }

    public void setHint(String hint) {
        this.hint = hint;
        invalidate();
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        invalidate();
    }


    public void setTitle(String title) {
        this.title = title;
        invalidate();
    }

    public final float getTitleY() {

        // A box top of 0 puts the title baseline one text height down. Otherwise the title is
        // centered in the gap above the box: with top 200 and text size 60, y = 130 - descent/2.
        if (detectBoxPoints[1] == 0) {
            return this.detectBoxPoints[1] + paint.getTextSize();
        } else {
            return (this.detectBoxPoints[1] + paint.getTextSize()) / 2f - paint.descent() / 2;
        }
    }

    public final float getSideTitleY() {

        // Uses the same rule as getTitleY but on index 0, which becomes the top edge in the
        // rotated frame.
        if (detectBoxPoints[0] == 0) {
            return detectBoxPoints[0] + paint.getTextSize();
        } else {

            return (this.detectBoxPoints[0] + paint.getTextSize()) / 2f - paint.descent() / 2;
        }
    }

    public final float toScaledPixels(float pixel) {

        // Converts sp to pixels. The 0.5 is added but the result stays a float, so 20 at
        // scaledDensity 3 gives 60.5.
        return pixel * getContext().getResources().getDisplayMetrics().scaledDensity + 0.5f;

    }

    public final void drawPanel(Canvas canvas) {
        StaticLayout textLayout;
        float w = displayWidth == 0 ? getWidth() : displayWidth;
        float h = displayHeight == 0 ? getHeight() : displayHeight;

        float hintY;
        if (orientation == 90 || orientation == 270) {
            canvas.save();
            // After rotate(270) and translate(-h, 0), drawing x in [0, h] maps to screen y from h
            // to 0, and drawing y maps to screen x. The text therefore reads bottom to top, and
            // the view height becomes the layout width.
            canvas.rotate(270);
            canvas.translate(-h, 0);

            // The shared paint's size is reset on every draw.
            paint.setTextSize(toScaledPixels(20f));
            drawText(title, h / 2f, getSideTitleY(), canvas, paint);

            TextPaint hintPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            hintPaint.setColor(Color.WHITE);
            hintPaint.setStyle(Paint.Style.FILL);
            hintPaint.setTextSize(toScaledPixels(20f));
            // StaticLayout.Builder exists only from API 23. Older devices use the constructor with
            // the same settings: centered text, spacing multiplier 1, no extra spacing and no
            // padding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textLayout = StaticLayout.Builder.obtain(hint, 0, hint.length(),
                        hintPaint, getHeight())
                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .setLineSpacing(0, 1.0f)
                        .setIncludePad(false)
                        .build();
            } else {
                textLayout = new StaticLayout(hint, hintPaint, getHeight(),
                        Layout.Alignment.ALIGN_CENTER, 1f,
                        0f, false);
            }

            // Centers the hint between box edge 2 and the view's width. For example, with width
            // 1080, edge 800 and layout height 100, hintY = 890. When the edge equals the view
            // width, the hint sits flush against the far side.
            if (detectBoxPoints[2] != getWidth()) {
                hintY = detectBoxPoints[2] + (getWidth() - detectBoxPoints[2] - textLayout.getHeight()) / 2f;
            } else {
                hintY = getWidth() - textLayout.getHeight();
            }

        } else {
            canvas.save();
            if (orientation == 180) {
                // Rotating 180 degrees and then translating by (-w, -h) maps the flipped drawing
                // back inside the view.
                canvas.rotate(orientation);
                canvas.translate(-w, -h);
            }
            paint.setTextSize(toScaledPixels(20f));
            drawText(title, w / 2f, getTitleY(), canvas, paint);

            paint.setTextSize(toScaledPixels(20f));
            TextPaint hintPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            hintPaint.setColor(Color.WHITE);
            hintPaint.setStyle(Paint.Style.FILL);
            hintPaint.setTextSize(toScaledPixels(20f));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textLayout = StaticLayout.Builder.obtain(hint, 0, hint.length(),
                        hintPaint, getWidth())
                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .setLineSpacing(0, 1.0f)
                        .setIncludePad(false)
                        .build();
            } else {
                textLayout = new StaticLayout(hint, hintPaint, getWidth(),
                        Layout.Alignment.ALIGN_CENTER, 1f,
                        0f, false);
            }

            // The test reads index 5, but the position uses index 7. With height 1920, index 7 at
            // 1500 and layout height 120, the hint is centered below at 1650. Otherwise it ends
            // right at index 7.
            if (detectBoxPoints[5] != getHeight()) {
                hintY = detectBoxPoints[7] + (getHeight() - detectBoxPoints[7] - textLayout.getHeight()) / 2f;
            } else {
                hintY = detectBoxPoints[7] - textLayout.getHeight();
            }

        }
        // StaticLayout draws from the origin, so the canvas is moved down to hintY first.
        // restore() pairs with the save() made in either branch.
        canvas.translate(0, hintY);
        textLayout.draw(canvas);
        canvas.restore();
    }

    public final void drawText(String text, float x, float y, Canvas canvas, Paint paint) {
        // The paint is center-aligned, so x is the horizontal center of the text.
        canvas.drawText(text, x, y, paint);
    }

    public final void initPaint() {
        // Constructors call this, and it reads getContext, which the super constructor has already
        // set.
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setTextSize(toScaledPixels(20f));
        paint.setTextAlign(Paint.Align.CENTER);

    }

    public void enablePanel() {
        // Sets the flag and requests a redraw so the panel appears on the next frame.
        panelEnabled = true;
        invalidate();
    }
}
