/*
 * The take-picture loading spinner: its own LottieAnimationView, centred in the button panel where
 * the capture button appears once loading is over.
 */
package view_a.view_a.view_a.view_d.view_e.view_d;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.miterio.cgimagerecognitionsdk.R;

public class TakePictureLoadingAnimation extends LoadingAnimation {

    public TakePictureLoadingAnimation(String assetName) {
        super(assetName);
    }

    @Override
    public LottieAnimationView createView(Activity activity) {
        LottieAnimationView view = new LottieAnimationView(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                activity.getResources().getDimensionPixelSize(R.dimen.detect_loading_size),
                activity.getResources().getDimensionPixelSize(R.dimen.detect_loading_size));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        RelativeLayout buttonPanel = activity.findViewById(R.id.button_panel);
        buttonPanel.addView(view, params);
        return view;
    }
}
