/*
 * Builds an untitled, non-cancelable dialog with a transparent, undimmed window that holds a
 * progress wheel, and shows it when the thread runs. The constructor does all the setup and only
 * logs failures, so fields set after an exception stay null. run() only posts the show-and-spin
 * task to the activity's UI thread. A volatile dismissed flag, shared by dismiss() and that posted
 * task, stops a show that would land after dismiss() was called.
 */
package com.android.progressview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import androidx.core.content.ContextCompat;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.welralio.tattoodesigns.R;
import com.welralio.tattoodesigns.utils.Logger;

/**
 * Shows Progress Wheel Dialog.
 */
@SuppressLint("InflateParams")
public class ProgressDialogThread extends Thread {

    private String className = this.getClass().getSimpleName();
    private Activity activity;
    private View layoutView;
    private ProgressWheel progressWheel;
    private Dialog dialog;
    /**
     * Written by run() and dismiss(), and read inside the UI-thread task; volatile so that task
     * sees a write made on another thread.
     */
    private volatile boolean dismissed;

    public ProgressDialogThread(final Activity activity) {
        try {
            this.activity = activity;
            dialog = new Dialog(this.activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (dialog.getWindow() != null) {
                // The transparent background and the cleared dim flag leave only the wheel visible
                // over the activity.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);

            // Inflated with a null root, so the layout's root params are not resolved against a
            // parent container.
            layoutView = this.activity.getLayoutInflater().inflate(R.layout.progress_layout, null);
            dialog.setContentView(layoutView);
            progressWheel = (ProgressWheel) layoutView.findViewById(R.id.progress);
            progressWheel.setSpinSpeed(0.333f);
            progressWheel.setProgress(0.5f);
            progressWheel.setBarColor(ContextCompat.getColor(this.activity, R.color.pw_red));
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public void run() {
        super.run();
        try {
            if (activity != null) {
                // Reset on each run, so only a dismiss() made after this point suppresses the
                // show.
                dismissed = false;
                // The UI work is posted because, when started with start(), this method runs on
                // the background thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread: if dismiss() ran between posting and
                        // this task, the dialog is never shown.
                        if (dialog != null && !dismissed) {
                            dialog.show();
                            progressWheel.spin();
                        }
                    }
                });
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /*Dismisses Progress Wheel Dialog*/
    public void dismiss() {
        try {
            dismissed = true;
            // If the posted show has not run yet, isShowing is false and nothing is dismissed; the
            // flag set above then stops that later show.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
