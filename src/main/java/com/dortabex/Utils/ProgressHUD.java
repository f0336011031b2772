/*
 * Builds a titleless dialog with a transparent window from the progress_hud layout, with an
 * optional message and a spinner that shows only when indeterminate. The static show method
 * creates, configures and displays the dialog in one call. The flag it stores later decides
 * whether a touch closes the dialog.
 */
package com.dortabex.Utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dortabex.R;

/**
 * Small dialog with a message. Indeterminate, it shows a spinner while a request runs and stays
 * until dismissed; otherwise it shows a message without a spinner and a touch closes it.
 */
public class ProgressHUD extends Dialog {
    /**
     * Set by show before the dialog is displayed, and read by onTouchEvent.
     */
    private boolean indeterminate;

    public ProgressHUD(Context context) {
        super(context);
    }

    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate, boolean cancelable,
                                   DialogInterface.OnCancelListener cancelListener) {
        ProgressHUD dialog = new ProgressHUD(context);
        dialog.indeterminate = indeterminate;
        // Window features must be requested before setContentView, so this order is required.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.progress_hud);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView text = (TextView) dialog.findViewById(R.id.message);
        // A null or empty message hides the text view, leaving only the spinner, or an empty box
        // when there is no spinner.
        if (message == null || message.length() == 0) {
            text.setVisibility(View.GONE);
        } else {
            text.setText(message);
        }
        dialog.findViewById(R.id.progress).setVisibility(indeterminate ? View.VISIBLE : View.GONE);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A non-spinner dialog is dismissed by any touch it receives, whatever the cancelable flag
        // says. Indeterminate dialogs fall back to the default Dialog handling.
        if (!indeterminate) {
            dismiss();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
