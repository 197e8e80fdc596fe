/*
 * Wraps a ProgressDialog so callers can show a blocking message and later take it down.
 * showProgressDialog runs on the caller's thread and creates the dialog only for an activity that
 * is not finishing. dismissProgressDialog posts to the main looper, closes the dialog if it is
 * still showing and clears the field, so any later dismiss call finds nothing to do.
 */
package br.org.mivofen.smartcleanup.utils.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Modal, non-cancelable busy indicator with a message. Dismissing is safe from any thread and
 * in any state; contexts that are not activities show nothing.
 */
public class StoragePlusProgressDialog {

    private final Context context;
    private final String message;
    private ProgressDialog dialog;

    public StoragePlusProgressDialog(Context context) {
        this(context, null);
    }

    public StoragePlusProgressDialog(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    public void showProgressDialog() {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (message != null) {
            dialog.setMessage(message);
        }
        dialog.show();
    }

    public void dismissProgressDialog() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The Activity cast is reached only when a dialog exists, and showProgressDialog
                // creates one only for an Activity context.
                if (dialog != null && dialog.isShowing() && !((Activity) context).isDestroyed()) {
                    dialog.dismiss();
                }
                dialog = null;
            }
        });
    }
}
