/*
 * Draws the detection frame by handing all painting and box state to a DetectBoxRenderer. It
 * drives timed effects through runnables posted on its Handler: a one-second blink, a repeating
 * hint loop that can swap in stage-specific messages from SDKConfig, and a border that alternates
 * between two colours. setExtraDraw must be called before any other method, and setConfig before
 * hints or twinkling start, because the runnables read renderer and config without checks.
 */
package com.miterio.cgimagerecognitionsdk.ui.detect_activity;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.miterio.cgimagerecognitioncore.model.DetectBox;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;

import view_a.view_a.view_a.SdkUtils;

public class DetectBoxView extends View {

    private int stage = 0;
    // Set while the hint loop runs, from the first showHint until reset.
    private boolean hintLoopRunning = false;
    private SDKConfig config;

    public DetectBoxView(Context context) {
        super(context);
        // 20 dp is converted with scaledDensity, so it also follows the font scale: at 2.0 it
        // gives 40.5, truncated to 40.
        cornerSize = dpToPx(context, 20);
    }

    public DetectBoxView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        cornerSize = dpToPx(context, 20);
    }

    public DetectBoxView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cornerSize = dpToPx(context, 20);
    }

    public interface DetectBoxRenderer {
        void draw(Canvas canvas);
        void setDetectBox(DetectBox detectBox, int width, int height);
        void reset();
        void setBlinkVisible(boolean visive);
        void setHintMessage(String message);
        void setCornerSize(int cornerSize);
        void setBorderColor(int color);
        void applyConfig();
        int[] getBoxPoints();
        void setOrientation(int orientation);
    }

    private int cornerSize;
    private DetectBoxRenderer renderer;

    public int[] getDetectBoxPoints(){
        return renderer.getBoxPoints();
    }
    private abstract class MessageRunnable implements Runnable {
        protected String message;
        public void setMessage(String message) {
            this.message = message;
        }
    }
    private Handler handler = new Handler();
    /**
     * blinkOnRunnable and blinkOffRunnable re-post each other every 1000 ms, so blinking continues
     * until both are removed from handler.
     */
    private Runnable blinkOnRunnable = new Runnable() {
        @Override
        public void run() {
            setBlinkVisible(true);
            handler.postDelayed(blinkOffRunnable, 1000);
        }
    };
    private Runnable blinkOffRunnable = new Runnable() {
        @Override
        public void run() {
            setBlinkVisible(false);
            handler.postDelayed(blinkOnRunnable, 1000);
        }
    };
    // Shows the stage-specific hint if one was set, otherwise the regular hint
    private MessageRunnable dispatchRunnable = new MessageRunnable() {
        @Override
        public void run() {
            // Copied so that the regular hint shown after a stage-specific message, or on the next
            // loop, is the latest message passed to showHint.
            hintRunnable.setMessage(message);
            switch (stage) {
                case 4:
                    handler.post(blurryHintRunnable);
                    break;
                case 6:
                    handler.post(verifyFailRunnable);
                    break;
                case 8:
                    handler.post(reflectiveHintRunnable);
                    break;
                default:
                    handler.post(hintRunnable);
                    break;
            }
        }
    };
    private MessageRunnable hintRunnable = new MessageRunnable() {
        @Override
        public void run() {
            renderer.setHintMessage(message);
            invalidate();
            // Resetting stage means a special message appears once per setStage call. The 1000 ms
            // repost keeps the loop re-checking stage about every second.
            stage = 0;
            handler.postDelayed(dispatchRunnable, 1000);
        }
    };
    private Runnable blurryHintRunnable = new Runnable() {
        @Override
        public void run() {
            renderer.setHintMessage(config.getDetectGuideHintBlurryMessage());
            invalidate();
            stage = 0;
            // After getDetectGuideMessageTimeout seconds the regular hint returns and the dispatch
            // loop resumes; for example, a timeout of 2 holds the blurry message for 2000 ms.
            handler.postDelayed(hintRunnable, config.getDetectGuideMessageTimeout() * 1000);
        }
    };
    private Runnable reflectiveHintRunnable = new Runnable() {
        @Override
        public void run() {
            renderer.setHintMessage(config.getDetectGuideHintReflectiveLightMessage());
            invalidate();
            stage = 0;
            handler.postDelayed(hintRunnable, config.getDetectGuideMessageTimeout() * 1000);
        }
    };
    private Runnable verifyFailRunnable = new Runnable() {
        @Override
        public void run() {
            renderer.setHintMessage(config.getDetectGuideHintVerifyFailMessage());
            invalidate();
            stage = 0;
            handler.postDelayed(hintRunnable, config.getDetectGuideMessageTimeout() * 1000);
        }
    };

    /**
     * Checked and flipped under this view's monitor, so repeated startTwinkling or stopTwinkling
     * calls act only on a real state change and never queue a second colour cycle.
     */
    private boolean twinkling = false;

    /**
     * borderRunnable and twinkleRunnable post each other on the view's own queue, not on handler,
     * swapping colours every getAutoDetectTwinklingFrequency milliseconds. They must therefore be
     * removed with the view's removeCallbacks.
     */
    private Runnable borderRunnable = new Runnable() {
        @Override
        public void run() {
            renderer.setBorderColor(SdkUtils.parseColor(config.getDetectBorderColor()));
            invalidate();
            postDelayed(twinkleRunnable, config.getAutoDetectTwinklingFrequency());
        }
    };

    private Runnable twinkleRunnable = new Runnable() {
        @Override
        public void run() {
            renderer.setBorderColor(SdkUtils.parseColor(config.getDetectBorderTwinklingColor()));
            invalidate();

            postDelayed(borderRunnable, config.getAutoDetectTwinklingFrequency());
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        renderer.draw(canvas);
    }

    public void setExtraDraw(DetectBoxRenderer draw) {
        renderer = draw;
        renderer.setCornerSize(cornerSize);
    }

    public void setOrientation(int orientation) {
        renderer.setOrientation(orientation);
        invalidate();
    }

    public void setDetectBoxPoints(DetectBox detectBox, int frameWidth, int frameHeight) {
        renderer.setDetectBox(detectBox, frameWidth, frameHeight);
        invalidate();
    }

    private int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel.
        return (int) (dp * scale + 0.5f);
    }

    public void startTwinkling() {
        synchronized (this) {
            if (twinkling) return;
            twinkling = true;
        }
        // Clears any pending colour swap before restarting the cycle, with the twinkling colour
        // shown first.
        removeCallbacks(twinkleRunnable);
        removeCallbacks(borderRunnable);
        renderer.setBorderColor(SdkUtils.parseColor(config.getDetectBorderTwinklingColor()));
        invalidate();

        postDelayed(borderRunnable, config.getAutoDetectTwinklingFrequency());
    }

    public void stopTwinkling() {
        synchronized (this) {
            if (!twinkling) return;
            twinkling = false;
        }
        removeCallbacks(twinkleRunnable);
        removeCallbacks(borderRunnable);
        renderer.setBorderColor(SdkUtils.parseColor(config.getDetectBorderColor()));
        invalidate();
    }

    public void reset() {
        // Every runnable on handler goes: the blink, the hint loop with its stage messages, and the
        // pending end of showMessageDelayed's blink.
        handler.removeCallbacksAndMessages(null);
        hintLoopRunning = false;
        renderer.reset();
        invalidate();
    }

    public void setBlinkVisible(boolean visible) {
        renderer.setBlinkVisible(visible);
        invalidate();
    }

    /**
     * Read by the next dispatch: 4, 6 and 8 select the blurry, verify-fail and reflective
     * messages, and any other value selects the regular hint.
     */
    public void setStage(int stage) {
        this.stage = stage;
    }

    /**
     * Starts blinking at once, then after delay seconds cancels both blink runnables, leaves the
     * blink hidden and starts the hint loop with message; for example, a delay of 3 blinks for
     * 3000 ms.
     */
    public void showMessageDelayed(int delay, String message) {
        handler.post(blinkOnRunnable);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(blinkOffRunnable);
                handler.removeCallbacks(blinkOnRunnable);
                setBlinkVisible(false);
                showHint(message);
            }
        }, delay * 1000);
    }

    public void showHint(String message) {
        dispatchRunnable.setMessage(message);
        // A running loop takes the new message at its next dispatch, so only the first call
        // starts one. Posting rather than running directly keeps message and stage handling
        // ordered on the handler's queue along with the other hint runnables.
        if (hintLoopRunning) return;
        hintLoopRunning = true;
        handler.post(dispatchRunnable);
    }

    public void setConfig(SDKConfig config) {
        this.config = config;
        // Calls into the renderer, so setExtraDraw must already have been called.
        renderer.applyConfig();
        invalidate();
    }
}
