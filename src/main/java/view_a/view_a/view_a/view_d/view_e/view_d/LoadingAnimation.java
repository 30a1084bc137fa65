/*
 * One loading animation of the detection screen: a LottieAnimationView playing a named asset.
 * show(activity, duration) finds or makes the view, loads the asset and shows it; a positive
 * duration (seconds) stops it after that time, -1 leaves it running until stop(). getView()
 * gives the view, start() plays it, stop() stops and hides it.
 */
package view_a.view_a.view_a.view_d.view_e.view_d;

import android.app.Activity;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

public abstract class LoadingAnimation {
    public String assetName;
    public LottieAnimationView animationView;

    public LoadingAnimation(String assetName) {
        this.assetName = assetName;
    }

    public abstract LottieAnimationView createView(Activity activity);

    public void show(Activity activity, int duration) {
        animationView = createView(activity);
        animationView.setAnimation(assetName);
        animationView.setRepeatCount(LottieDrawable.INFINITE);
        animationView.setVisibility(View.VISIBLE);
        if (duration > 0) {
            animationView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            }, duration * 1000L);
        }
    }

    public LottieAnimationView getView() {
        return animationView;
    }

    public void start() {
        animationView.playAnimation();
    }

    public void stop() {
        animationView.cancelAnimation();
        animationView.setVisibility(View.GONE);
    }
}
