/*
 * On power connection, announces DEVICE_CONNECTED through a local broadcast and marks
 * SmartCleanUpBO as charging. If the battery status check then passes, it clears the
 * cancel-service flag and starts the upload file and observer services. It also cancels the
 * notification posted under the plain notifications icon id.
 */
package br.org.mivofen.smartcleanup.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.utils.NotificationUtil;
import br.org.mivofen.smartcleanup.utils.Utils;

/**
 * Class responsible for receive broadcast
 */
public class PowerPlugConnectReceiver extends BroadcastReceiver {
    private static final String ACTION_POWER_CONNECTED = "android.intent.action.ACTION_POWER_CONNECTED";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(ACTION_POWER_CONNECTED)) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("br.org.mivofen.DEVICE_CONNECTED"));

            SmartCleanUpBO smartCleanUpBO = SmartCleanUpBO.getInstance();
            // Charging is recorded whatever the status check below returns.
            smartCleanUpBO.setCharging(true);

            if (SmartCleanUpBO.getInstance().verifyBatteryStatus()) {
                Utils.putBooleanSharedPreferences(false, "KEY_CANCEL_SERVICE");
                smartCleanUpBO.startUploadFileService();
                smartCleanUpBO.startUploadObserverService();

                // The id is a drawable resource id, the same kind of id DropBoxFullReceiver and
                // ImageUploadReceiver use for their notifications.
                NotificationUtil.cancel(SmartCleanUpApplication.getContext(), R.drawable.notifications_icon);
            }
        }
    }
}
