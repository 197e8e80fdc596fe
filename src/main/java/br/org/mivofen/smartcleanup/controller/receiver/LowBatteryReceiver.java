/*
 * Handles battery-changed and low-battery broadcasts by asking SmartCleanUpBO whether the battery
 * status still allows work. When it does not, it clears battery_low_info. If something is left to
 * upload, it then posts a paused notification that opens MainScreenActivity and stops all
 * observers and services; with nothing to upload, it only clears the cancel-service flag. In both
 * cases it then notifies the ILowBattery listener held by SmartCleanUpBO, if there is one.
 */
package br.org.mivofen.smartcleanup.controller.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.model.NotificationModel;
import br.org.mivofen.smartcleanup.utils.CustomNotification;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.activity.MainScreenActivity;

/**
 * Class responsible for receive broadcast
 */
public class LowBatteryReceiver extends BroadcastReceiver {
    private static final String BATTERY_LOW_ACTION = "android.intent.action.BATTERY_LOW";
    private static final String BATTERY_CHANGED_ACTION = "android.intent.action.BATTERY_CHANGED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(BATTERY_CHANGED_ACTION) || intent.getAction().equals(BATTERY_LOW_ACTION)) {

            // verifyBatteryStatus is called here and again below, so the logged value and the
            // value acted on come from separate calls.
            WrapperLog.info("ServiceCleanUp", "LowBatteryReceiver - status:" + SmartCleanUpBO.getInstance().verifyBatteryStatus());

            if (!SmartCleanUpBO.getInstance().verifyBatteryStatus()) {

                Utils.putBooleanSharedPreferences(false, "battery_low_info");

                NotificationModel notificationModel;

                // A value above 0 means uploads are pending; 0 or less takes the else branch.
                if (Utils.getValueToUpload(SmartCleanUpApplication.getInstance().getSettings()) > 0) {
                    notificationModel = new NotificationModel();
                    notificationModel.setNotificationId(R.drawable.notifications_icon_paused);
                    notificationModel.setTitle(context.getResources().getString(R.string.notification_title_low_battery));
                    notificationModel.setSubTitle(context.getResources().getString(R.string.notification_text_low_battery));
                    notificationModel.setIcon(R.drawable.notifications_icon_paused);
                    Intent resultIntent = new Intent(context, MainScreenActivity.class);
                    PendingIntent resultPendingIntent =
                            PendingIntent.getActivity(
                                    context,
                                    0,
                                    resultIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                    CustomNotification.createNotification(context, notificationModel, resultPendingIntent);
                    SmartCleanUpBO.getInstance().stopAllObserversAndServices();
                } else {
                    // Nothing is stopped in this branch, so clearing KEY_CANCEL_SERVICE leaves the
                    // services as they were.
                    Utils.putBooleanSharedPreferences(false, "KEY_CANCEL_SERVICE");
                }
                // getLowBattery is checked for null before the callback, so the notification work
                // above runs even with no listener.
                if (SmartCleanUpBO.getInstance().getLowBattery() != null) {
                    SmartCleanUpBO.getInstance().getLowBattery().updateStatusLowBattery();
                }
            }
        }
    }
}
