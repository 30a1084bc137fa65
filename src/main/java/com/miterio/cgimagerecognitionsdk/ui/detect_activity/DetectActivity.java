/*
 * Hosts the detection screen. It decodes an SDKConfig from the launching intent's "config" JSON
 * extra and obtains camera permission, plus write-storage permission when image saving is on. It
 * then inflates the layout and pairs a detector mode with a controller chosen by the config's
 * detect type. Views are wired through DetectViewManager and ViewRotator, and loading animations
 * run for the configured time before the capture button appears and the controller starts.
 * Lifecycle callbacks forward resume, pause and release to the controller only after contentReady
 * is set.
 */
package com.miterio.cgimagerecognitionsdk.ui.detect_activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.miterio.cgcameraview.camera_view.CGCameraView;
import com.miterio.cgimagerecognitioncore.exception.CGException;
import com.miterio.cgimagerecognitionsdk.R;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;
import com.miterio.loggercore.CGLogger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import view_a.view_a.view_a.SdkUtils;
import view_a.view_a.view_a.view_d.DetectViewManager;
import view_a.view_a.view_a.view_d.ViewRotator;
import view_a.view_a.view_a.view_d.view_e.view_d.AnimationManager;
import view_a.view_a.view_a.view_d.view_e.view_e.DetectorMode0;
import view_a.view_a.view_a.view_d.view_e.view_e.DetectorMode101;
import view_a.view_a.view_a.view_d.view_e.view_e.DetectorMode2;
import view_a.view_a.view_a.view_d.view_e.view_e.MrzOverlayView;
import view_a.view_a.view_a.view_d.view_e.view_e.DetectorMode4;
import view_a.view_a.view_a.view_d.view_e.view_e.DetectorMode5;
import view_a.view_a.view_a.view_d.view_e.view_e.DetectorMode6;
import view_a.view_a.view_a.view_d.view_e.view_e.DetectorMode7;
import view_a.view_a.view_a.view_d.view_e.view_e.DetectorMode9;
import view_a.view_a.view_a.view_d.view_e.view_f.AlternateDetectController;
import view_a.view_a.view_a.view_d.view_e.view_f.BaseDetectController;
import view_a.view_a.view_a.view_d.view_e.view_f.DetectController;
import view_a.view_a.view_a.view_d.view_e.view_f.PermissionDetectController;
import view_a.view_a.view_a.view_d.view_f.LayoutPair;
import view_a.view_a.view_a.view_d.view_f.OrientationController;
import view_a.view_a.view_a.view_d.view_f.OrientationGuide;

public class DetectActivity extends AppCompatActivity {

    /**
     * Built in checkPermissionsAndStart and stays null until every needed permission is granted,
     * which is why the lifecycle methods check contentReady before using it.
     */
    private BaseDetectController controller;
    private SDKConfig config;

    private LinearLayout guideLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CGLogger.i("onCreate");
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .disableHtmlEscaping()
                .create();
        // The launching intent must carry the config JSON under "config", because
        // checkPermissionsAndStart reads config fields straight away.
        config = gson.fromJson(getIntent().getStringExtra("config"), SDKConfig.class);
        SdkUtils.registerActivity(this);
        checkPermissionsAndStart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each permission is requested on its own. A grant re-enters checkPermissionsAndStart,
        // which skips what is already held and requests the next, so camera and then storage are
        // asked for in turn. A denial, or an empty result from an interrupted request, shows error
        // 25001 and stops setup. Unknown request codes are ignored.
        switch (requestCode) {
            case 101:  //CAMERA
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Permission Denied
                    SdkUtils.showError(this, 25001, "SDK does not have permission");
                    return;
                }
                break;
            case 102:  //STORAGE
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    SdkUtils.showError(this, 25001, "SDK save debug image does not have permission");
                    return;
                }
                break;
            default:
                return;
        }
        checkPermissionsAndStart();

    }

    /**
     * Returns right after each permission request, and setup resumes from
     * onRequestPermissionsResult. The layout is inflated only once every needed permission is
     * held, so the views and controller never exist without camera access.
     */
    private void checkPermissionsAndStart() {
        int cameraPermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (cameraPermissionState != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 101);
            return;
        }

        if (config.isSaveImage()) {
            int extStoragePermissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (extStoragePermissionState != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
                return;
            }
        }
        setContentView(R.layout.activity_detect);

        // Type 3 gets AlternateDetectController, 101 gets PermissionDetectController, and every
        // other listed type uses DetectController. Any value not listed, including 0, falls back
        // to DetectorMode0.
        switch (config.getDetectType()) {
            case 2:
                DetectorMode2 detectorMode2 = new DetectorMode2(config);
                controller = new DetectController(this, detectorMode2, config);
                break;
            case 3:
                MrzOverlayView detectorMode3 = new MrzOverlayView(config);
                controller = new AlternateDetectController(this, detectorMode3, config);
                break;
            case 4:
                DetectorMode4 detectorModeOBOR = new DetectorMode4(config);
                controller = new DetectController(this, detectorModeOBOR, config);
                break;
            case 5:
                DetectorMode5 detectorMode5 = new DetectorMode5(config);
                controller = new DetectController(this, detectorMode5, config);
                break;
            case 6:
                DetectorMode6 detectorMode6 = new DetectorMode6(config);
                controller = new DetectController(this, detectorMode6, config);
                break;
            case 7:
                DetectorMode7 detectorMode7 = new DetectorMode7(config);
                controller = new DetectController(this, detectorMode7, config);
                break;
            case 9:
                DetectorMode9 detectorMode9 = new DetectorMode9(config);
                controller = new DetectController(this, detectorMode9, config);
                break;
            case 101:
                DetectorMode101 detectorMode101 = new DetectorMode101(config);
                controller = new PermissionDetectController(this, detectorMode101, config);
                break;
            default:
                DetectorMode0 detectorModeDefault = new DetectorMode0(config);
                controller = new DetectController(this, detectorModeDefault, config);
        }

        viewManager = new DetectViewManager();
        // Set before setupViews, so the lifecycle callbacks use the controller from now on, even
        // if setupViews returns early after a loading-animation failure.
        contentReady = true;
        setupViews();
    }
    private DetectViewManager viewManager;
    private ImageButton takePictureButton;
    private AnimationManager loadingAnimator;
    /**
     * Guards controller use in onResume, onPause and onDestroy, which can all run while a
     * permission request is still pending.
     */
    private boolean contentReady = false;
    private OrientationEventListener orientationListener;
    private ViewRotator viewRotator;

    /**
     * The hint animation runs only for a positive timeout, while the take-picture spinner always
     * runs, with -1 passed as its duration. Orientation 1 rotates the spinners to 0 degrees and
     * orientation 0 rotates them to 270; other values leave the rotation unset. Ends by scheduling
     * the capture button to appear.
     */
    private void startLoadingAnimations() throws CGException {
        ViewRotator loadingRotator = new ViewRotator();
        loadingAnimator = new AnimationManager();
        if (config.getDetectHintAnimatedTimeout() > 0) {
            loadingAnimator.showAnimation(AnimationManager.AnimationType.DetectHint, this, config.getDetectHintAnimatedTimeout());
            loadingRotator.addView(loadingAnimator.getAnimationView(AnimationManager.AnimationType.DetectHint));
        }
        loadingAnimator.showAnimation(AnimationManager.AnimationType.TakePictureLoading, this, -1);
        loadingRotator.addView(loadingAnimator.getAnimationView(AnimationManager.AnimationType.TakePictureLoading));
        if (config.getOrientation() == 1) {
            loadingRotator.setRotation(0.0f);
        }
        if (config.getOrientation() == 0) {
            loadingRotator.setRotation(270.0f);
        }
        viewManager.addRotator(loadingRotator);
        scheduleTakePictureReady();
    }

    /**
     * Must run after the controller and viewManager exist. If the loading animations throw, an
     * error is shown and the buttons, rotators and orientation listener are never set up, so
     * orientationListener stays null and the lifecycle methods skip it.
     */
    private void setupViews() {
        // Setup preview view
        final CGCameraView cameraView = findViewById(R.id.camera_view);

        controller.setCameraView(cameraView);

        try {
            startLoadingAnimations();
        } catch (CGException e) {
            SdkUtils.showError(this, e.getErrorCode(), e.getMessage());
            return;
        }

        // Setup cancel button
        ImageButton cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.onCancel(DetectActivity.this);
            }
        });
        takePictureButton = findViewById(R.id.take_picture_button);
        // Stays hidden until the delayed task in scheduleTakePictureReady reveals it and starts
        // the controller.
        takePictureButton.setVisibility(View.INVISIBLE);
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.takePicture();
            }
        });
        viewRotator = new ViewRotator();
        // The true flag goes to 270 only for orientation 0, and to 0 and 180 for orientation 1.
        // Values other than 0 and 1 register no orientations at all.
        if (config.getOrientation() == 0) {
            viewManager.addOrientation(0, false);
            viewManager.addOrientation(180, false);
            viewManager.addOrientation(90, false);
            viewManager.addOrientation(270, true);
        }
        if (config.getOrientation() == 1) {
            viewManager.addOrientation(0, true);
            viewManager.addOrientation(180, true);
            viewManager.addOrientation(90, false);
            viewManager.addOrientation(270, false);
        }
        viewRotator.addView(takePictureButton);
        viewRotator.addView(cancelButton);
        if (config.getOrientation() == 1) {
            viewRotator.setRotation(0.0f);
        }
        if (config.getOrientation() == 0) {
            viewRotator.setRotation(270.0f);
        }
        viewManager.addRotator(viewRotator);
        viewManager.addController(controller);

        guideLayout = findViewById(SdkUtils.getResourceId(this, "id", "orientationGuideLinearLayout"));
        guideLayout.setBackgroundColor(SdkUtils.parseColor(buildBlackScreenColor()));
        OrientationGuide orientationGuide = new OrientationGuide(guideLayout, this, config);
        LayoutPair buttonPanel = new LayoutPair(findViewById(R.id.button_panel), findViewById(R.id.button_panel));
        final OrientationController orientationController = new OrientationController(orientationGuide, buttonPanel, config);

        // Created here but enabled only in onResume, and disabled in onPause and onDestroy, so its
        // callbacks arrive only while the screen is in the foreground.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(final int orientation) {
                // Raw device angle in degrees, or OrientationEventListener.ORIENTATION_UNKNOWN
                // (-1) when the device lies flat. It is passed on unchanged.
                viewManager.setOrientation(orientation);
                if (config.isOrientationGuideEnable()) {
                    orientationController.onOrientationChanged(orientation);
                }
            }
        };
    }

    /**
     * Scales a 0–100 transparency to an alpha byte and returns "#AA000000". For example, 50 gives
     * 255*50/100 = 127 = "7f", so the result is "#7f000000"; 5 gives 12 = "c", padded to "0c". A
     * value over 100 yields more than two hex digits (200 gives "1fe"), and so does a negative
     * value, which prints as eight digits; both fall back to opaque "#ff000000".
     */
    private String buildBlackScreenColor() {
        String colorHex = "#ff000000";
        int transparent = 255 * config.getBlackScreenTransparency() / 100;
        String argb = Integer.toHexString(transparent);
        if (argb.length() > 2) return colorHex;
        String zeros = "00";
        argb = zeros.substring(0, 2 - argb.length()) + argb;
        colorHex = "#" + argb + "000000";
        return colorHex;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The controller resumes only after setup has built it; before that, only the listener
        // check applies.
        if (contentReady) {
            controller.resumeCamera();
        }
        if (orientationListener != null) {
            orientationListener.enable();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (contentReady) {
            controller.pauseCamera();
        }
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (contentReady) {
            // Releases the controller only if checkPermissionsAndStart got far enough to create
            // it.
            controller.release();
        }

        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    /**
     * Plays the loading animations, then posts a task on the spinner's view that runs after
     * photographLoadingTimeout seconds; a timeout of 3 delays it 3000 ms. The task stops the
     * spinner, shows the capture button and starts the controller. A failure to stop the animation
     * is only logged, so the button and controller still start.
     */
    public void scheduleTakePictureReady() throws CGException {
        if (config.getDetectHintAnimatedTimeout() > 0) {
            loadingAnimator.startAnimation(AnimationManager.AnimationType.DetectHint);
        }
        loadingAnimator.startAnimation(AnimationManager.AnimationType.TakePictureLoading);
        loadingAnimator.getAnimationView(AnimationManager.AnimationType.TakePictureLoading).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    loadingAnimator.stopAnimation(AnimationManager.AnimationType.TakePictureLoading);
                } catch (CGException e) {
                    CGLogger.e("stop animation [" + AnimationManager.AnimationType.TakePictureLoading + "] fail: " + e.getMessage());
                }
                takePictureButton.setVisibility(View.VISIBLE);
                controller.start();
            }
        }, config.getPhotographLoadingTimeout() * 1000);
    }
}
