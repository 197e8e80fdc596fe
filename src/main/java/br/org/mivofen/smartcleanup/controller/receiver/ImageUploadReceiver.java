/*
 * Turns upload progress broadcasts into listener callbacks and a completion notification. Each
 * intent carries a file name, an end flag, a quota-full flag and two cloud ids, and a quota-full
 * intent only forwards its cloud id to quotaFull. Otherwise, a non-empty file name is reported
 * through update. An end flag clears the upload-started preference, posts a notification that
 * opens MainScreenActivity, calls uploadEnded and zeroes the upload counters. Callbacks need a
 * listener set through setUpdateFileListener; without one, only the preference and notification
 * work runs.
 */
package br.org.mivofen.smartcleanup.controller.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.listener.IUpdateFileListener;
import br.org.mivofen.smartcleanup.model.NotificationModel;
import br.org.mivofen.smartcleanup.utils.CustomNotification;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.view.activity.MainScreenActivity;

/**
 * Class responsible for receiver the upload of the images.
 */
public class ImageUploadReceiver extends BroadcastReceiver {
    private IUpdateFileListener updateFileListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        String fileName = intent.getStringExtra("UPLOAD_FILE_NAME");
        boolean uploadEnded = intent.getBooleanExtra("UPLOAD_FILE_ENDED", false);
        boolean isQuotaFull = intent.getBooleanExtra("UPLOAD_FILE_QUOTA_FULL", false);
        // Two ids are read: UPLOAD_TYPE_CLOUD goes to update and CLOUD_ID goes to quotaFull, and
        // both default to 0 when missing.
        int typeCloud = intent.getIntExtra("UPLOAD_TYPE_CLOUD", 0);
        int typeCloudId = intent.getIntExtra("CLOUD_ID", 0);

        if (!isQuotaFull) {
            if (fileName != null && updateFileListener != null && fileName.length() > 0) {
                updateFileListener.update(fileName, typeCloud);
            }

            // One intent may carry both a file name and the end flag; the file is reported before
            // the end is handled.
            if (uploadEnded) {
                Utils.putBooleanSharedPreferences(false, Utils.UPLOAD_STARTED);

                NotificationModel notificationModel = new NotificationModel();

                notificationModel.setNotificationId(R.drawable.notifications_icon_done);
                notificationModel.setTitle(context.getResources().getString(R.string.notification_title_upload_end));
                notificationModel.setSubTitle(context.getResources().getString(R.string.notification_text_upload_end));
                notificationModel.setIcon(R.drawable.notifications_icon_done);
                Intent resultIntent = new Intent(context, MainScreenActivity.class);
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                context,
                                0,
                                resultIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );
                CustomNotification.createNotification(context, notificationModel, resultPendingIntent);

                if (updateFileListener != null) {
                    updateFileListener.uploadEnded();
                }

                // Setting both counters to 0 starts the next upload batch from an empty progress
                // count.
                Utils.putIntSharedPreferences(0, "MAX_FILES_TO_UPLOAD");
                Utils.putIntSharedPreferences(0, "VALUE_UPLOADED");

            }

        } else {
            if (updateFileListener != null) {
                updateFileListener.quotaFull(typeCloudId);
            }
        }

    }

    /**
     * @param iUpdateFileListener The UpdateFileListener to set.
     */
    public void setUpdateFileListener(IUpdateFileListener iUpdateFileListener) {
        updateFileListener = iUpdateFileListener;
    }
}
