/*
 * Posts a full-storage alert notification when a broadcast arrives, but only if the
 * cloud_service_without_storage preference is true.
 */
package br.org.mivofen.smartcleanup.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.model.NotificationModel;
import br.org.mivofen.smartcleanup.utils.CustomNotification;
import br.org.mivofen.smartcleanup.utils.Utils;

/**
 * Class responsible for receive broadcast
 */
public class DropBoxFullReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // When the flag is false, the broadcast does nothing.
        if (Utils.getBooleanSharedPreferences("cloud_service_without_storage")) {
            NotificationModel notificationModel = new NotificationModel();
            // The alert drawable id is used as the notification id, instead of a string id as in
            // CleanUpWarningReceiver.
            notificationModel.setNotificationId(R.drawable.notifications_icon_alert);
            notificationModel.setTitle(context.getResources().getString(R.string.notification_title_dropbox_full));
            notificationModel.setSubTitle(context.getResources().getString(R.string.notification_text_dropbox_full));
            notificationModel.setIcon(R.drawable.notifications_icon_alert);
            CustomNotification.createNotification(context, notificationModel);
        }
    }
}
