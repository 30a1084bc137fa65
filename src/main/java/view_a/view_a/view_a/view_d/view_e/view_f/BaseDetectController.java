/*
 * Connects the camera preview, the detect box view and the hint panel of one Activity.
 * onPreviewFrame passes each frame to the abstract processFrame(data, width, height) for subclasses to
 * process. setCameraView must run before the camera starts, because the start and rotation
 * callbacks use cameraView. Once the camera starts, the preview is sized to the screen height and
 * then the panels are laid out. The detect box is computed once through extraDraw and kept in
 * detectBoxHelper. release stops both views and drops the Activity.
 */
package view_a.view_a.view_a.view_d.view_e.view_f;

import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.miterio.cgcameraview.camera_implementation.BaseCamera;
import com.miterio.cgcameraview.camera_view.CGCameraView;
import com.miterio.cgimagerecognitioncore.model.DetectBox;
import com.miterio.cgimagerecognitionsdk.R;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;
import com.miterio.cgimagerecognitionsdk.ui.detect_activity.DetectBoxView;
import com.miterio.cgimagerecognitionsdk.ui.detect_activity.HintPanel;
import com.miterio.loggercore.CGLogger;

import view_a.view_a.view_a.SdkUtils;
import view_a.view_a.view_a.view_d.OrientationListener;
import view_a.view_a.view_a.view_d.view_e.CaptureHolder;
import view_a.view_a.view_a.view_d.view_e.DetectBoxParams;
import view_a.view_a.view_a.view_d.view_e.view_e.DetectBoxCalculator;

public abstract class BaseDetectController implements BaseCamera.CameraListener, OrientationListener {
    public Activity activity;
    /**
     * Degrees; set to 0 or 270 by setCameraView and to the reported value by onOrientationChanged(angle,
     * rotate).
     */
    public float rotation = 0;
    public CGCameraView cameraView;
    public DetectBoxView detectBoxView;
    public HintPanel hintPanel;
    public SDKConfig config;
    public DetectBoxCalculator extraDraw;
    public int cameraState;
    public long lastFocusTime = 0;
    /**
     * Minimum gap, in milliseconds, between two tap-to-focus requests.
     */
    public long focusIntervalMs = 350;
    public CaptureHolder detectBoxHelper;

    public abstract void takePicture();

    public abstract void processFrame(byte[] data, int width, int height);

    public abstract void onCancel(Activity activity);


    public BaseDetectController(Activity activity, DetectBoxCalculator extraDraw, SDKConfig config) {
        this.activity = activity;
        this.config = config;
        detectBoxView = activity.findViewById(R.id.detect_box);
        this.extraDraw = extraDraw;
        detectBoxView.setExtraDraw(extraDraw);
        detectBoxHelper = new CaptureHolder();
        hintPanel = activity.findViewById(R.id.hint_panel);
        hintPanel.setClickable(true);
        hintPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When the finger lifts, focus is requested at the tap point at most once per
                // focusIntervalMs. With taps at 1000, 1200 and 1400 ms, only the first and third
                // focus. Returning false leaves the event unconsumed.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The camera view is looked up by resource name on every tap instead of being
                    // taken from cameraView.
                    CGCameraView cameraView = activity.findViewById(SdkUtils.getResourceId(activity, "id", "camera_view"));
                    if (System.currentTimeMillis() - lastFocusTime >= focusIntervalMs) {
                        cameraView.doFocus(event.getX(), event.getY(), cameraView.getPreviewWidth(), cameraView.getPreviewHeight());
                        lastFocusTime = System.currentTimeMillis();
                    }
                }
                return false;
            }
        });
    }

    /**
     * These static accessors take the controller as an argument; the setters return the value they
     * stored.
     */
    public static int setCameraState(BaseDetectController controller, int cameraState) {
        controller.cameraState = cameraState;
        return cameraState;
    }

    public static long getLastFocusTime(BaseDetectController controller) {
        return controller.lastFocusTime;
    }

    public static long setLastFocusTime(BaseDetectController controller, long lastFocusTime) {
        controller.lastFocusTime = lastFocusTime;
        return lastFocusTime;
    }

    public static void layoutHintPanel(BaseDetectController controller, int screenWidth, int screenHeight, DetectBox detectBox) {
        controller.layoutHintPanel(screenWidth, screenHeight, detectBox);
    }

    public static void prepareDetectBox(BaseDetectController controller, DetectBoxParams detectParams) {
        controller.prepareDetectBox(detectParams);
    }

    public static long getFocusIntervalMs(BaseDetectController controller) {
        return controller.focusIntervalMs;
    }

    public static HintPanel getHintPanel(BaseDetectController controller) {
        return controller.hintPanel;
    }

    public static int getCameraState(BaseDetectController controller) {
        return controller.cameraState;
    }

    @Override
    public void onCameraViewFail(Exception err) {
        SdkUtils.showError(activity, 25001, err.getMessage());
    }

    @Override
    public void onCameraViewStop() {

    }

    @Override
    public void onPreviewFrame(byte[] data, int width, int height) {
        processFrame(data, width, height);
    }

    /**
     * Adds the navigation bar height to widthPixels when the platform defines that dimension and
     * config_showNavigationBar is true. A 2000-pixel width with a 126-pixel bar gives 2126.
     */
    public final int getDisplayWidth(DisplayMetrics metrics) {
        int screenWidth = metrics.widthPixels;
        Resources resources = activity.getResources();
        //获取NavigationBar的高度
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            int height = resources.getDimensionPixelSize(resourceId);
            screenWidth += hasNavigationBar(activity.getResources()) ? height : 0;
        }
        return screenWidth;
    }

    /**
     * getIdentifier returns 0 for a missing resource, so a missing flag counts as no navigation
     * bar.
     */
    public final boolean hasNavigationBar(Resources resources) {
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    /**
     * Sets activity to null last; after this, setupCameraLayout and layoutHintPanel would use a
     * null activity.
     */
    public void release() {
        detectBoxView.reset();
        cameraView.disableView();
        activity = null;
    }

    /**
     * Stores rotate and passes it to both views, then changes the camera rotation in four cases
     * only. With orientation 0, a rotate of 90 gives DOWN and 270 gives UP. With orientation 1,
     * 180 gives RIGHT, and any value other than 90, 180 or 270 gives LEFT. configureTransform runs
     * on every call, even when the rotation is unchanged.
     */
    @Override
    public void onOrientationChanged(int angle, int rotate) {
        rotation = rotate;
        hintPanel.setOrientation(rotate);
        detectBoxView.setOrientation(rotate);
        switch (rotate) {
            case 90:
                if (config.getOrientation() == 0) {
                    cameraView.setCameraRotation(BaseCamera.CGCameraOrientation.DOWN);
                }
                break;
            case 180:
                if (config.getOrientation() == 1) {
                    cameraView.setCameraRotation(BaseCamera.CGCameraOrientation.RIGHT);
                }
                break;
            case 270:
                if (config.getOrientation() == 0) {
                    cameraView.setCameraRotation(BaseCamera.CGCameraOrientation.UP);
                }
                break;
            default:
                if (config.getOrientation() == 1) {
                    cameraView.setCameraRotation(BaseCamera.CGCameraOrientation.LEFT);
                }
                break;
        }
        cameraView.configureTransform();
    }

    @Override
    public void onCameraViewStart() {
        // Layout comes first and the detect box view gets config next. The timed hint is shown
        // directly only when the animated timeout is 0.
        setupCameraLayout(activity);
        detectBoxView.setConfig(config);
        if (config.getDetectHintAnimatedTimeout() == 0) {
            detectBoxView.showMessageDelayed(config.getDetectHintDisplayTimeout(),
                    config.getAutoDetectTimeoutHint());
        }
    }


    /**
     * The starting rotation follows the configured orientation. 1 gives LEFT with rotation 0, and
     * 0 gives UP with rotation 270. Any other value leaves both unchanged. The listener is added
     * after init.
     */
    public void setCameraView(CGCameraView camera) {
        cameraView = camera;
        cameraView.init(activity);
        if (config.getOrientation() == 1) {
            cameraView.setCameraRotation(BaseCamera.CGCameraOrientation.LEFT);
            rotation = 0;
        }
        if (config.getOrientation() == 0) {
            cameraView.setCameraRotation(BaseCamera.CGCameraOrientation.UP);
            rotation = 270;
        }
        cameraView.addCameraListener(this);

    }

    /**
     * Uses the full screen height and scales the width by the preview's aspect: a height of 1080
     * with a 1280 by 720 preview gives a width of 1920. The detect box view gets the same
     * LayoutParams object, so both views share one size. The rest of the layout is posted to
     * buttonPanel's queue as a DetectLayoutTask that carries the screen size.
     */
    public final void setupCameraLayout(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int screenWidth = getDisplayWidth(metrics);
        float cameraViewHeight = screenHeight;
        float cameraViewWidth = (screenHeight / (float) cameraView.getPreviewHeight()) * cameraView.getPreviewWidth();
        ViewGroup.LayoutParams cameraLayout = cameraView.getLayoutParams();
        cameraLayout.width = (int) cameraViewWidth;
        cameraLayout.height = (int) cameraViewHeight;
        cameraView.setLayoutParams(cameraLayout);
        detectBoxView.setLayoutParams(cameraLayout);
        CGLogger.i("set camera view width and height: " + cameraViewWidth + "," + screenHeight);
        final RelativeLayout buttonPanel = activity.findViewById(R.id.button_panel);
        buttonPanel.post(new DetectLayoutTask(this, buttonPanel, screenWidth, screenHeight));
    }

    /**
     * Sizes the hint panel to the screen. The title, hint and detect box points are posted, so
     * they are set in a later message on the panel's queue and not during this call.
     */
    public final void layoutHintPanel(int screenWidth, int screenHeight, DetectBox detectBox) {
        ViewGroup.LayoutParams panelLayout = hintPanel.getLayoutParams();
        panelLayout.width = screenWidth;
        panelLayout.height = screenHeight;
        hintPanel.setLayoutParams(panelLayout);
        hintPanel.post(new Runnable() {
            @Override
            public void run() {
                hintPanel.setTitle(config.getDetectGuideTitle());
                hintPanel.setHint(config.getDetectGuideHint());
                hintPanel.setDetectBoxPoints(detectBoxView.getDetectBoxPoints());
                hintPanel.enablePanel();
            }
        });
        //设置动画控件的位置
        LottieAnimationView hintAnimation = activity.findViewById(R.id.animation_view);
        ViewGroup.LayoutParams animationLayout = hintAnimation.getLayoutParams();
        RelativeLayout.LayoutParams animationViewLayoutParams =
                (RelativeLayout.LayoutParams) animationLayout;
        // Centres the animation with margins: a 400 by 400 animation on a 2000 by 1080 screen gets
        // a left margin of 800 and a top margin of 340. The cast requires RelativeLayout params.
        animationViewLayoutParams.setMargins((screenWidth - animationLayout.width) / 2,
                (screenHeight - animationLayout.height) / 2, 0, 0);
        hintAnimation.setLayoutParams(animationLayout);
    }

    /**
     * Preview frames are searched only from here on (cameraState 1), once the loading animation
     * is over and the capture button shows.
     */
    public void start() {
        cameraState = 1;
    }

    public void showTimeoutHint() {
        hintPanel.setHint(config.getDetectGuideTimeoutHint());
    }

    /**
     * Only the first call computes a box. Once detectBoxHelper holds one, later calls are ignored
     * whatever their params.
     */
    public final void prepareDetectBox(DetectBoxParams detectBox) {
        if (detectBoxHelper.getDetectBox() == null) {
            detectBoxHelper.setDetectBox(extraDraw.computeDetectBox(detectBox));
        }
    }

    /**
     * The null checks make pause and resume do nothing before setCameraView has run.
     */
    public void pauseCamera() {
        if (cameraView != null) {
            cameraView.disableView();
        }
    }

    public void resumeCamera() {
        if (cameraView != null) {
            cameraView.enableView();
        }
    }
}
