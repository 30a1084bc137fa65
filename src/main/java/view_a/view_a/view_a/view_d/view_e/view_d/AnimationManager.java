/*
 * Keeps one animation holder per AnimationType, created up front from a .json name. It forwards
 * show, view, start and stop requests to the holder for the requested type. Every request goes
 * through getAnimation, so an unknown type fails the same way everywhere.
 */
package view_a.view_a.view_a.view_d.view_e.view_d;

import android.app.Activity;

import com.airbnb.lottie.LottieAnimationView;
import com.miterio.cgimagerecognitioncore.exception.CGException;

import java.util.EnumMap;
import java.util.Map;

public class AnimationManager {
    public enum AnimationType {
        DetectHint, TakePictureLoading
    }
    /**
     * Both types are filled in the constructor. A null type still fails the lookup, because
     * EnumMap.containsKey(null) is false.
     */
    public Map<AnimationType, LoadingAnimation> animations = new EnumMap<>(AnimationType.class);
    public AnimationManager() {
        animations.put(AnimationType.DetectHint, new DetectHintAnimation("anime.json"));
        animations.put(AnimationType.TakePictureLoading, new TakePictureLoadingAnimation("photograph_loading.json"));

    }
    public final LoadingAnimation getAnimation(AnimationType animationType) throws CGException {
        if (!animations.containsKey(animationType)) {
            // Error code 25001 is thrown for any type that has no holder, including null.
            throw new CGException(25001, "Animation type " + animationType + " not found");
        }
        return animations.get(animationType);
    }
    public void showAnimation(AnimationType animationType, Activity activity, int duration) throws CGException {
        getAnimation(animationType).show(activity, duration);
    }
    public LottieAnimationView getAnimationView(AnimationType animationType) throws CGException {
        return getAnimation(animationType).getView();
    }
    public void startAnimation(AnimationType animationType) throws CGException {
        getAnimation(animationType).start();
    }

    public void stopAnimation(AnimationType animationType) throws CGException {
        getAnimation(animationType).stop();
    }
}
