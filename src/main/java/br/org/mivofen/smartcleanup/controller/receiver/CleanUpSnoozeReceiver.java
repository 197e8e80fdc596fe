package br.org.mivofen.smartcleanup.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.utils.NotificationUtil;
import br.org.mivofen.smartcleanup.utils.Utils;

/**
 * Snooze button of the "ready to clean up" notification: the clean-up runs again in an hour.
 */
public class CleanUpSnoozeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Utils.putBooleanSharedPreferences(true, "IS_SNOOZE");
        SmartCleanUpBO.getInstance().startAlarmManagerCleanUpServiceSnooze();
        NotificationUtil.cancel(context, R.drawable.notifications_icon);
    }
}
