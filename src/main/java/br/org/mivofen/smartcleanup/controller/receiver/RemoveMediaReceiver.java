/*
 * Handles media broadcasts. On an SD card eject under Lollipop it resets the card permission
 * flags, and when the media scanner finishes it notifies the SDCardListener, if one was set.
 */
package br.org.mivofen.smartcleanup.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.org.mivofen.smartcleanup.controller.listener.SDCardListener;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;

/**
 * Class responsible for receive broadcast
 */
public class RemoveMediaReceiver extends BroadcastReceiver {
    private SDCardListener updateFileListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        WrapperLog.info("RemoveMediaReceiver");
        String state = intent.getAction();

        // The eject handling applies only when both the Lollipop check and the card check hold.
        if (Utils.isLollipop() && Utils.hasSdCard() && state.equals(Intent.ACTION_MEDIA_EJECT)) {
            Utils.putBooleanSharedPreferences(false, "CANCEL_SDCARD_PERMISSION");
            Utils.putBooleanSharedPreferences(true, "REBOOT_DEVICE");
        }

        // Any other action, such as media mounted, is only logged.
        if (updateFileListener != null && state.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            updateFileListener.changeSDCARD();
        }
    }

    /**
     * @param iUpdateFileListener The UpdateFileListener to set.
     */
    public void setUpdateFileListener(SDCardListener iUpdateFileListener) {
        updateFileListener = iUpdateFileListener;
    }
}
