/*
 * Posts a warning notification whenever its broadcast arrives, without checking the intent's
 * action or extras.
 */
package br.org.mivofen.smartcleanup.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.model.NotificationModel;
import br.org.mivofen.smartcleanup.utils.CustomNotification;

/**
 * Class responsible for receive broadcast
 */
public class CleanUpWarningReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationModel notificationModel = new NotificationModel();
        // The title string resource id doubles as the notification id, so every warning is posted
        // under that one id.
        notificationModel.setNotificationId(R.string.notification_title_warning);
        notificationModel.setTitle(context.getResources().getString(R.string.notification_title_warning));
        notificationModel.setSubTitle(context.getResources().getString(R.string.notification_text_warning));
        notificationModel.setIcon(R.drawable.notifications_icon);
        CustomNotification.createNotification(context, notificationModel);
    }
}
