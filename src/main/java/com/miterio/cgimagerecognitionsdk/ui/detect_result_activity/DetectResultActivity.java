/*
 * Shows the held capture without corner editing, on the preview screen's layout: the image and
 * the finish, reshoot and cancel buttons. DetectFlow opens it from editPage and, when the held
 * capture's screen mode is 1, from showResult. Finish hands the held capture on as the preview
 * screen's finish does, reshoot returns to detection and cancel ends the run with 25028.
 */
package com.miterio.cgimagerecognitionsdk.ui.detect_result_activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import view_a.view_a.view_a.SdkUtils;
import view_a.view_a.view_a.view_b.DetectFlow;
import view_a.view_a.view_a.view_d.ClickGuard;
import view_a.view_a.view_a.view_d.GroupRotator;

public class DetectResultActivity extends Activity {
    public ImageView detectResultImageView;
    public ImageButton finishButton;
    public ImageButton reshotButton;
    public ImageButton cancelButton;
    public ClickGuard clickGuard = new ClickGuard();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(SdkUtils.getResourceId(this, "layout", "activity_detect_preview"));
        SdkUtils.registerActivity(this);

        detectResultImageView = findViewById(SdkUtils.getResourceId(this, "id", "detectResultImageView"));
        finishButton = findViewById(SdkUtils.getResourceId(this, "id", "finish_button"));
        reshotButton = findViewById(SdkUtils.getResourceId(this, "id", "reshot_button"));
        cancelButton = findViewById(SdkUtils.getResourceId(this, "id", "cancel_button"));
        cancelButton.setImageResource(SdkUtils.getResourceId(this, "drawable", "ic_cancel"));

        // No overlay is drawn here, so the image keeps its own aspect ratio.
        detectResultImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        detectResultImageView.setImageBitmap(DetectFlow.host.getImage().getDetectBitmap());
        new GroupRotator().rotate(DetectFlow.host.getRotation(), new Object[]{detectResultImageView,
                finishButton, cancelButton, reshotButton});

        finishButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (clickGuard.ignoreClick(v)) return;
                DetectFlow.finishPreview(DetectResultActivity.this);
            }
        });
        reshotButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (clickGuard.ignoreClick(v)) return;
                DetectFlow.startDetect(DetectResultActivity.this, 1);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (clickGuard.ignoreClick(v)) return;
                DetectFlow.cancelDetect(DetectResultActivity.this);
            }
        });
    }
}
