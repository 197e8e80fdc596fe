/*
 * On device boot, reads the battery charge and charger state from the sticky battery broadcast and
 * compares the charge with the user's saved battery threshold. When the charge is above the
 * threshold or any charger is attached, it restarts the custom cleanup alarm through
 * SmartCleanUpBO, marks the device as rebooted and clears the cancel-service preference. It then
 * resets the SD card permission flags on Lollipop devices that have a card. In every boot case it
 * also builds and starts the CustomAlarmManager alarm.
 */
package br.org.mivofen.smartcleanup.controller.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import br.org.mivofen.smartcleanup.controller.alarm.CustomAlarmManager;
import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.model.domain.enumeration.BatterySettingEnum;
import br.org.mivofen.smartcleanup.model.domain.enumeration.SettingsEnum;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;

public class CleanUpBootReceiver extends BroadcastReceiver {
    private static final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";

    @Override
    @SuppressLint("InlinedApi")
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(BOOT_ACTION)) {

            WrapperLog.info("ServiceCleanUp", "CleanUpBootReceiver - BOOT_COMPLETED");

            Context applicationContext = SmartCleanUpApplication.getInstance().getApplicationContext();

            // Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent
            // without registering anything.
            Intent batteryStatus = applicationContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            // Zero means no power source, so any nonzero plug type (AC, USB or wireless) counts as
            // charging in the check below.
            int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            // The level, in percent, comes from the sticky battery intent.
            int batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100
                    / batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

            String levelBatterySetting = Utils.getStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString());
            int
                    chosenBatteryLvl = 0;
            // With no saved battery setting, the threshold falls back to thirty percent. The
            // setting is stored as "30", "15" or "never" (no threshold).
            if (levelBatterySetting != null) {
                // NEVER_PAUSE maps to -1, so any level from 0 upward exceeds it and the alarm is
                // always restarted.
                chosenBatteryLvl = SmartCleanUpBO.NEVER_PAUSE.equals(levelBatterySetting) ? -1 : Integer.valueOf(levelBatterySetting);
            } else {
                chosenBatteryLvl = BatterySettingEnum.THIRTY_PERCENTAGE.getLevel();
            }

            // Equality does not pass: with a 30 threshold, a level of 30 and no charger, the
            // custom alarm is not restarted.
            if (batteryLevel > chosenBatteryLvl || plugged != 0) {
                SmartCleanUpBO.getInstance().startAlarmManagerCleanUpServiceCustom();
                SmartCleanUpBO.getInstance().setDeviceReboot(true);
                Utils.putBooleanSharedPreferences(false, "KEY_CANCEL_SERVICE");
            }

            // Writes the same pair of flags that RemoveMediaReceiver sets when a card is ejected.
            if (Utils.isLollipop() && Utils.hasSdCard()) {
                Utils.putBooleanSharedPreferences(false, "CANCEL_SDCARD_PERMISSION");
                Utils.putBooleanSharedPreferences(true, "REBOOT_DEVICE");
            }

            // Sits outside the threshold check, so this alarm is scheduled on every boot whatever
            // the battery state.
            CustomAlarmManager.init(context).buildAlarmManager().withPendingIntent().start();
        }

    }
}
