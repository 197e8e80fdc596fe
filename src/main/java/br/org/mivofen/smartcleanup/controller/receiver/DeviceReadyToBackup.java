/*
 * Checks battery state from the sticky battery broadcast to decide whether a backup may proceed.
 * verifyDeviceReadyToBackup sends a local DEVICE_MOUNTED_TO_BACKUP broadcast only when the device
 * is on USB power and at least thirty percent charged. hasBatteryLevelEnough returns the same
 * charge test without regard to the power source.
 */
package br.org.mivofen.smartcleanup.controller.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.support.v4.content.LocalBroadcastManager;

public class DeviceReadyToBackup {

    /**
     * This is a fraction of full charge compared against level / scale, so 0.3 means thirty
     * percent.
     */
    private static final float BATTERY_MINIMUM_LIMIT_PERCENT = 0.3F;

    private IntentFilter mIntentFilter;

    public DeviceReadyToBackup() {
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
    }

    public void verifyDeviceReadyToBackup(Context context, boolean isDeviceConnected) {
        // A null receiver returns the latest sticky battery intent without registering anything.
        Intent intent = context.registerReceiver(null, mIntentFilter);

        if (intent != null) {
            int batteryState = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // For example, level 45 on scale 100 gives 0.45, which passes the 0.3 limit.
            float batteryLevel = (float) level / (float) scale;

            // AC power sends nothing, and an unplugged device fails the USB test, so only USB
            // power reaches the level check.
            if (batteryState != BatteryManager.BATTERY_PLUGGED_AC) {
                if (batteryState == BatteryManager.BATTERY_PLUGGED_USB) {
                    if (batteryLevel >= BATTERY_MINIMUM_LIMIT_PERCENT) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("br.org.mivofen.DEVICE_MOUNTED_TO_BACKUP"));
                    }
                }
            }
        }
    }

    public boolean hasBatteryLevelEnough(Context context) {
        boolean hasLevel = false;
        Intent intent = context.registerReceiver(null, mIntentFilter);
        if (intent != null) {
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            float batteryLevel = (level / (float) scale);

            if (batteryLevel >= BATTERY_MINIMUM_LIMIT_PERCENT) {
                hasLevel = true;
            }
        }

        return hasLevel;
    }
}
