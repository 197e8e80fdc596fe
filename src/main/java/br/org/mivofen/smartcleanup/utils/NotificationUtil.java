package br.org.mivofen.smartcleanup.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import br.org.mivofen.smartcleanup.controller.receiver.CleanUpSnoozeReceiver;
import br.org.mivofen.smartcleanup.controller.service.NotificationService;
import br.org.mivofen.smartcleanup.model.NotificationModel_;

/**
 * Classe utilitária que apresenta métodos para criar e cancelar notificações
 */
public class NotificationUtil
{
    /**
     * Cria uma notification de acordo com o NotificationModel_ passado por parametro.
     * @param context
     * @param notification
     */
   public static void create(Context context, NotificationModel_ notification)
   {
       Notification.Builder builder = new Notification.Builder(context);
       if(notification.getTitle() != null)
       {
           builder.setContentTitle(notification.getTitle());
       }
       if(notification.getText() != null)
       {
           // Texts longer than 40 characters go into BigTextStyle so the expanded notification
           // shows all of it; in that case no short content text is set.
           if(notification.getText().length() > 40)
           {
               builder.setStyle(new Notification.BigTextStyle().bigText(notification.getText()));
           }
           else
           {
               builder.setContentText(notification.getText());
           }
       }
       // The icon is set only when present, so callers must supply one: Android needs a small icon
       // to show a notification.
       if(notification.getMain_icon() != null)
       {
           builder.setSmallIcon(notification.getMain_icon());
       }
       // The two buttons of the clean-up notification: clean up now, or snooze for an hour.
       if(notification.hasButton())
       {
           builder.addAction(notification.getIcon_button1(), notification.getButton1_name(), PendingIntent.getService(context, 0,
                   new Intent(context, NotificationService.class), PendingIntent.FLAG_UPDATE_CURRENT));
           builder.addAction(notification.getIcon_button2(), notification.getButton2_name(), PendingIntent.getBroadcast(context, 0,
                   new Intent(context, CleanUpSnoozeReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
       }

       // Auto-cancel removes the notification when the user taps it.
       Notification noti = builder.setAutoCancel(true).build();
       NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
       // Posting again with the same id replaces the earlier notification; cancel() needs this
       // same id.
       notificationManager.notify(notification.getNotification_id(), noti);
   }

    /**
     * Cancela uma notification de acordo com o id passado por parâmetro..
     * @param context
     * @param notification_id
     */
    public static void cancel(Context context, int notification_id)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notification_id);

    }
}
