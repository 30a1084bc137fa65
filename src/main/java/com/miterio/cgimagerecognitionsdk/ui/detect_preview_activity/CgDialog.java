/*
 * A ConstraintLayout that inflates the cg_dialog layout into itself, with a white background, and
 * exposes its message text and OK button. It is meant to serve as an AlertDialog's content.
 * setClickListener ties the button to a callback and then dismisses the given dialog.
 */
package com.miterio.cgimagerecognitionsdk.ui.detect_preview_activity;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.miterio.cgimagerecognitionsdk.R;

public class CgDialog extends ConstraintLayout {
    public TextView messageView;
    public Button okButton;

    public CgDialog(Context context) {
        super(context);
        initViews(context);
    }

    public CgDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CgDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public final void initViews(Context context) {
        this.setBackgroundColor(Color.parseColor("#ffffffff"));
        LayoutInflater inflater = LayoutInflater.from(context);
        // Because attachToRoot is true, the returned view is this layout, so the lookups search
        // the inflated children.
        View view = inflater.inflate(R.layout.cg_dialog, this, true);
        messageView = view.findViewById(R.id.message_textView);
        okButton = view.findViewById(R.id.ok_button);
    }

    public void setClickListener(AlertDialog dialog, OkListener listener) {
        // A click runs the listener first and then dismisses the dialog. A null listener or dialog
        // throws only at click time.
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onOkClick();
                dialog.dismiss();

            }
        });
    }

    public void setMessage(String msg) {
        messageView.setText(msg);
    }

    public void setMessageColor(int color) {
        messageView.setTextColor(color);
    }

    public void setOkButtonTextColor(int color) {
        okButton.setTextColor(color);
    }

    public interface OkListener {
        void onOkClick();
    }
}
