/*
 * Reacts to time zone changes, date rollovers and manual clock sets by rescheduling the cleanup
 * alarm. On a clock set, it first shifts the stored next cleanup instant so that the remaining
 * interval is measured from the new current time. It then restarts either the snooze alarm or the
 * custom alarm through SmartCleanUpBO, chosen by the IS_SNOOZE preference.
 */
package br.org.mivofen.smartcleanup.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;

import org.joda.time.DateTime;

public class CleanUpDateChangedReceiver extends BroadcastReceiver {
    private static final String TIMEZONE_CHANGED_ACTION = "android.intent.action.TIMEZONE_CHANGED";
    private static final String DATE_CHANGED_ACTION = "android.intent.action.DATE_CHANGED";
    private static final String TIME_SET_ACTION = "android.intent.action.TIME_SET";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(TIMEZONE_CHANGED_ACTION) || intent.getAction().equals(DATE_CHANGED_ACTION) || intent.getAction().equals(TIME_SET_ACTION)) {

            WrapperLog.info("ServiceCleanUp", "CleanUpDateChangedReceiver - DATE_CHANGED");

            // Only a clock set moves the dates: the date turning at midnight and a new time zone
            // leave the stored instants where they are.
            if (intent.getAction().equals(TIME_SET_ACTION)) {
                long originalDateMillis = Utils.getLongSharedPreferences("original_date_clean_up", SmartCleanUpApplication.getInstance().getSettings());
                long finalDateMillis = Utils.getLongSharedPreferences("next_date_clean_up", SmartCleanUpApplication.getInstance().getSettings());
                DateTime dtNow = DateTime.now();
                long actualDateMillis = dtNow.getMillis();
                // Keeps the pending gap: with original at 1,000 ms and next at 5,000 ms, a new now
                // of 9,000 gives a next of 13,000.
                long newDateMillis = actualDateMillis + (finalDateMillis - originalDateMillis);

                Utils.putLongSharedPreferences("next_date_clean_up", newDateMillis, SmartCleanUpApplication.getInstance().getSettings());
                // Moving the base to now keeps the gap correct for a later clock set; without it,
                // the next set would compute 13,000 - 1,000 instead of 4,000.
                Utils.putLongSharedPreferences("original_date_clean_up", actualDateMillis, SmartCleanUpApplication.getInstance().getSettings());
            }

            // All three actions reach this choice, so the alarm is rebuilt on every handled
            // broadcast.
            boolean isSnooze = Utils.getBooleanSharedPreferences("IS_SNOOZE");
            if (isSnooze) {
                SmartCleanUpBO.getInstance().startAlarmManagerCleanUpServiceSnooze();
            } else {
                SmartCleanUpBO.getInstance().startAlarmManagerCleanUpServiceCustom();
            }
        }
    }

}
