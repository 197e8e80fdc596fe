/*
 * Relays system SD card broadcasts into the app's local broadcast channel as fresh intents that
 * carry only an action. Eject, removal and unmount are all reported as ACTION_MEDIA_REMOVED, after
 * the stored secondary storage root URI and the ALREADY_ANSWERED flag are cleared. Mounted and
 * scanner-finished broadcasts keep their own actions.
 */
package br.org.mivofen.smartcleanup.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import br.org.mivofen.smartcleanup.utils.Utils;

public class SDCardReceiver extends BroadcastReceiver {

    private static void sendLocalBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT) || intent.getAction().equals(Intent.ACTION_MEDIA_REMOVED) || intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            Utils.putStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI", null);
            Utils.putBooleanSharedPreferences(false, "ALREADY_ANSWERED");
            // A fresh intent drops the original extras and data, such as the mount path.
            Intent mainScreenIntent = new Intent(Intent.ACTION_MEDIA_REMOVED);
            sendLocalBroadcast(context, mainScreenIntent);
        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
            Intent mainScreenIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED);
            sendLocalBroadcast(context, mainScreenIntent);
        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            Intent mainScreenIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            sendLocalBroadcast(context, mainScreenIntent);
        }

    }
}
