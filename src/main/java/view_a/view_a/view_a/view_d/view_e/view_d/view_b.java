/*
 * One loading animation of the detection screen: a LottieAnimationView playing a named asset.
 * view_a(activity, duration) finds or makes the view, loads the asset and shows it; a positive
 * duration (seconds) stops it after that time, -1 leaves it running until view_c(). view_a()
 * gives the view, view_b() plays it, view_c() stops and hides it.
 */
package view_a.view_a.view_a.view_d.view_e.view_d;

import android.app.Activity;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;

public abstract class view_b {
    public String assetName;
    public LottieAnimationView animationView;

    public view_b(String assetName) {
        this.assetName = assetName;
    }

    public abstract LottieAnimationView createView(Activity activity);

    public void view_a(Activity activity, int duration) {
        animationView = createView(activity);
        animationView.setAnimation(assetName);
        animationView.setRepeatCount(LottieDrawable.INFINITE);
        animationView.setVisibility(View.VISIBLE);
        if (duration > 0) {
            animationView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view_c();
                }
            }, duration * 1000L);
        }
    }

    public LottieAnimationView view_a() {
        return animationView;
    }

    public void view_b() {
        animationView.playAnimation();
    }

    public void view_c() {
        animationView.cancelAnimation();
        animationView.setVisibility(View.GONE);
    }
}
