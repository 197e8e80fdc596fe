/*
 * Posts a status-bar notification with a custom RemoteViews layout filled with the model's icon,
 * title and subtitle. The two overloads are the same except that the first sets a PendingIntent as
 * the content intent. Both post with id 0, so each call replaces any notification this app posted
 * earlier with id 0.
 */
package br.org.mivofen.smartcleanup.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.model.NotificationModel;

public class CustomNotification {

    public static void createNotification(Context context, NotificationModel notificationModel, PendingIntent pendingIntent) {
        // RemoteViews takes the package name because the layout is inflated outside this app's
        // process. The model's icon resource is reused as the small status-bar icon.
        RemoteViews statusView = new RemoteViews(context.getPackageName(), R.layout.custom_notification_default);
        statusView.setImageViewResource(R.id.custom_image_logo, notificationModel.getIcon());
        statusView.setTextViewText(R.id.custom_notification_title, notificationModel.getTitle());
        statusView.setTextViewText(R.id.custom_text_description, notificationModel.getSubTitle());

        // Auto-cancel removes the notification when the user taps it. The tap also fires
        // pendingIntent.
        NotificationCompat.Builder noti = new NotificationCompat.Builder(context)
                .setSmallIcon(notificationModel.getIcon())
                .setTicker(notificationModel.getTitle())
                .setAutoCancel(true)
                .setContent(statusView).setContentIntent(pendingIntent);

        NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 is shared with the other overload, so only one such notification is shown
        // at a time.
        notificationmanager.notify(0, noti.build());
    }

    /**
     * Builds the same layout and settings as the overload above, but sets no content intent.
     */
    public static void createNotification(Context context, NotificationModel notificationModel) {
        RemoteViews statusView = new RemoteViews(context.getPackageName(), R.layout.custom_notification_default);
        statusView.setImageViewResource(R.id.custom_image_logo, notificationModel.getIcon());
        statusView.setTextViewText(R.id.custom_notification_title, notificationModel.getTitle());
        statusView.setTextViewText(R.id.custom_text_description, notificationModel.getSubTitle());

        NotificationCompat.Builder noti = new NotificationCompat.Builder(context)
                .setSmallIcon(notificationModel.getIcon())
                .setTicker(notificationModel.getTitle())
                .setAutoCancel(true)
                .setContent(statusView);

        NotificationManager notificationmanager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationmanager.notify(0, noti.build());
    }

}
