/*
 * The detect hint animation: plays in the layout's animation_view, which the controller centres
 * on the screen.
 */
package view_a.view_a.view_a.view_d.view_e.view_d;

import android.app.Activity;

import com.airbnb.lottie.LottieAnimationView;
import com.miterio.cgimagerecognitionsdk.R;

public class DetectHintAnimation extends LoadingAnimation {

    public DetectHintAnimation(String assetName) {
        super(assetName);
    }

    @Override
    public LottieAnimationView createView(Activity activity) {
        return activity.findViewById(R.id.animation_view);
    }
}
