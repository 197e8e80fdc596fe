/*
 * Reacts to the PAUSE_UPLOAD broadcast by reading pause-reason flags from its extras. It tells the
 * registered IUploadPaused listener which cloud icon type to show as paused and with which
 * message, and for some reasons it also posts a notification. Reasons are tried in a fixed order:
 * account logout, battery, full quota, Wi-Fi not connected, then the data-connection case. The
 * first match wins and the rest are ignored. setUploadPaused must be called before a broadcast
 * arrives, because every matching branch dereferences the listener. getNameById turns the cloud id
 * extra into the provider name used in notification text.
 */
package br.org.mivofen.smartcleanup.controller.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.listener.IUploadPaused;
import br.org.mivofen.smartcleanup.model.NotificationModel;
import br.org.mivofen.smartcleanup.model.domain.enumeration.SettingsEnum;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.utils.CustomNotification;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.view.activity.CloudBackupSettingsActivity;
import br.org.mivofen.smartcleanup.view.activity.MainScreenActivity;

public class UploadPausedReceiver extends BroadcastReceiver {

    /**
     * Listener that receives pause updates; it is set only through setUploadPaused and is null
     * until then.
     */
    private IUploadPaused uploadPaused;

    /**
     * Provider display names inserted into notification strings through String.format, chosen by
     * getNameById.
     */
    private static final String GOOGLE = "Google Drive";
    private static final String ONEDRIVE = "OneDrive";
    private static final String DROPBOX = "Dropbox";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts with any other action are ignored entirely.
        if ("br.org.mivofen.smartcleanup.PAUSE_UPLOAD".equals(intent.getAction())) {
            boolean account_logout = intent.getBooleanExtra("ACCOUNT_LOGOUT", false);
            boolean wifiConnected = intent.getBooleanExtra("WIFI_CONNECTED", false);
            boolean batteryLow = intent.getBooleanExtra("BATTERY_LOW", false);
            boolean enabled3g = intent.getBooleanExtra("ENABLED_3G", false);
            boolean quotaFull = intent.getBooleanExtra("UPLOAD_FILE_QUOTA_FULL", false);
            // UPLOAD_TYPE_ICON is passed to the listener unchanged, while CLOUD_ID only selects
            // the provider name; both default to 0 when absent.
            int typeCloud = intent.getIntExtra("UPLOAD_TYPE_ICON", 0);
            int typeCloudId = intent.getIntExtra("CLOUD_ID", 0);
            // An id that matches no provider yields an empty name, so the formatted texts then
            // have nothing where the provider would appear.
            String cloudName = getNameById(typeCloudId);

            // Logout is checked before every other reason, and its notification opens
            // MainScreenActivity.
            if (account_logout) {
                uploadPaused.pause(typeCloud, context.getString(R.string.low_battery_text), false, account_logout);

                //Cria a notificacão de logout
                NotificationModel notificationModel = new NotificationModel();

                //Seta o id da notificacão(somente strings)
                notificationModel.setNotificationId(R.string.notification_title_account_logged_off);

                //Seta titutlo da notifiacão
                notificationModel.setTitle(String.format(context.getResources().getString(R.string.notification_title_account_logged_off), cloudName));
                notificationModel.setSubTitle(String.format(context.getResources().getString(R.string.notification_text_account_logged_off), cloudName));

                //Seta o icone para o layout de notification
                notificationModel.setIcon(R.drawable.notifications_icon_alert);

                //Aplica o pending intent para a acão das notificação
                Intent resultIntent = new Intent(context, MainScreenActivity.class);
                // All notifications here use request code 0 with FLAG_UPDATE_CURRENT, so intents
                // for the same activity share one PendingIntent.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(
                        context,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
                CustomNotification.createNotification(context, notificationModel, resultPendingIntent);

            } else {
                // A BATTERY_SETTINGS value of "never" disables the battery branch, so evaluation
                // falls through to the quota and connection checks.
                String levelBatterySetting = Utils.getStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString());
                // This branch is taken when the BATTERY_LOW extra is false or absent and the
                // battery setting is anything other than "never", including null.
                if (!batteryLow && !"never".equals(levelBatterySetting)) {
                    uploadPaused.pause(typeCloud, context.getString(R.string.low_battery_text), false, account_logout);

                    //Cria a notificacão de low_battery
                    NotificationModel notificationModel = new NotificationModel();

                    //Seta o id da notificacão(somente strings)
                    notificationModel.setNotificationId(R.string.notification_title_low_battery);

                    //Seta titutlo da notifiacão
                    notificationModel.setTitle(context.getResources().getString(R.string.notification_title_low_battery));
                    notificationModel.setSubTitle(context.getResources().getString(R.string.notification_text_low_battery));

                    //Aplica o pending intent para a acão das notificação
                    Intent resultIntent = new Intent(context, MainScreenActivity.class);
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(
                            context,
                            0,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

                    //Seta o icone para o layout de notification
                    notificationModel.setIcon(R.drawable.notifications_icon_paused);

                    //cria a notifcaão
                    CustomNotification.createNotification(context, notificationModel, resultPendingIntent);

                } else if (quotaFull) {
                    //Intent para a acao de mudar de nuvem
                    Intent resultIntent = new Intent(context, CloudBackupSettingsActivity.class);
                    // Quota full is the only reason whose notification opens
                    // CloudBackupSettingsActivity instead of the main screen, and the only pause
                    // call that passes true as the third argument.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(
                            context,
                            0,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
                    uploadPaused.pause(typeCloud, context.getString(R.string.no_cloud_space_available), true, account_logout);

                    //Cria a notificacão de quota full
                    NotificationModel notificationModel = new NotificationModel();

                    //Seta o id da notificacão(somente strings)
                    notificationModel.setNotificationId(R.string.notification_title_quota_full);

                    //Seta titutlo da notifiacão
                    notificationModel.setTitle(String.format(context.getResources().getString(R.string.notification_title_quota_full), cloudName));
                    notificationModel.setSubTitle(context.getResources().getString(R.string.notification_text_quota_full));

                    //Seta o icone para o layout de notification
                    notificationModel.setIcon(R.drawable.notifications_icon_alert);

                    CustomNotification.createNotification(context, notificationModel, resultPendingIntent);
                } else if (!wifiConnected) {
                    uploadPaused.pause(typeCloud, context.getString(R.string.waiting_wifi_connection), false, account_logout);
                } else if (!enabled3g && "wifi".equals(Utils.getStringSharedPreferences("backupConnection"))) {
                    // Reached when Wi-Fi is connected and ENABLED_3G is false, and acts only when
                    // the "backupConnection" preference is "wifi"; otherwise no branch matches and
                    // nothing happens.
                    uploadPaused.pause(typeCloud, context.getString(R.string.waiting_data_connection), false, account_logout);
                }
            }
        }


    }

    private String getNameById(int typeCloud) {
        // Compares the id with each provider enum id in turn. For example, the GOOGLEDRIVE id
        // returns "Google Drive", and an id matching none of the three returns "".
        return typeCloud == TypeCloudServiceEnum.GOOGLEDRIVE.getId() ? GOOGLE : typeCloud == TypeCloudServiceEnum.ONEDRIVE.getId() ? ONEDRIVE : typeCloud == TypeCloudServiceEnum.DROPBOX.getId() ? DROPBOX : "";
    }

    /**
     * Must be called before the first broadcast; a later call replaces the listener for all pauses
     * that follow.
     */
    public void setUploadPaused(IUploadPaused uploadPaused) {
        this.uploadPaused = uploadPaused;
    }
}
