/*
 * Checks on each broadcast whether used space on internal storage, and on an SD card with granted
 * access, is above the percentage limit saved under "internal_storage", and posts a warning
 * notification that opens MainScreenActivity when it is. onReceive measures and compares each
 * volume in turn, and sendNotification builds the same notification for either case. Nothing runs
 * when the read-storage permission is missing on API 23 and up, or when no limit has been saved.
 */
package br.org.mivofen.smartcleanup.controller.receiver;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Pair;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.model.NotificationModel;
import br.org.mivofen.smartcleanup.utils.CustomNotification;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.view.activity.MainScreenActivity;
import br.org.mivofen.smartcleanup.view.utils.StorageHelper;

public class StorageCheckReceiver extends BroadcastReceiver {
    /**
     * Shared-preferences key for the used-space percentage limit. The value is stored as a string
     * and parsed with Integer.valueOf, so a non-numeric value throws NumberFormatException at the
     * comparison.
     */
    private static final String KEY = "internal_storage";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runtime permissions exist from API 23 onward, so the permission check is skipped on
        // older releases, where the permission is granted at install time.
        if (Build.VERSION.SDK_INT > 22) {
            if (!Utils.isPermissionGranted(SmartCleanUpApplication.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return;
            }
        }

        String usedSpaceLimit = Utils.getStringSharedPreferences(KEY);
        if (usedSpaceLimit != null) {

            long totalSize = Utils.getSizeInternalMemory();
            long sizeFree = Utils.getSizeAvailableInternalMemory();
            long sizeUsed = totalSize - sizeFree;
            long sizeImageVideoInternal = SmartCleanUpBO.getInstance().getLocalHelper().getImageAndVideoSize(true);
            // Used space is split into media and everything else so percentUsed can return one
            // percentage per part; their sum is what gets compared with the limit.
            long otherFilesValueInternal =  sizeUsed - sizeImageVideoInternal;
            int[] percentInternal = Utils.percentUsed(sizeImageVideoInternal, otherFilesValueInternal, sizeUsed, totalSize);

            int sizeImageVideoInternalPercent = percentInternal[0];
            int otherFilesPercentInternal = percentInternal[1];
            int totalPercentInternalMemory = sizeImageVideoInternalPercent + otherFilesPercentInternal;

            // The comparison is strictly greater: with a limit of "80", a total of 80 posts
            // nothing and a total of 81 posts the warning.
            if (totalPercentInternalMemory > Integer.valueOf(usedSpaceLimit)) {
                sendNotification(context);
            }

            StorageHelper storageHelper = StorageHelper.prepare();
            // The SD card is checked only if a card is present and a secondary-storage root URI
            // has already been stored.
            boolean sdCardPresent = storageHelper.isThereAnySd(SmartCleanUpApplication.getContext()) &&
                    Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI") != null;
            if (sdCardPresent) {
                Pair<Long, Long> sizeExternal = Utils.getSizeExternalMemorySize();
                // first is the card's total size and second its free size, so the difference is
                // the number of used bytes.
                long sizeUsedSdCard = sizeExternal.first - sizeExternal.second;
                long sizeImageVideoSdCard = SmartCleanUpBO.getInstance().getLocalHelper().getImageAndVideoSize(false);
                long otherFilesValueSdCard =  sizeUsedSdCard - sizeImageVideoSdCard;
                int[] percentSdCard = Utils.percentUsed(sizeImageVideoSdCard, otherFilesValueSdCard, sizeUsedSdCard, sizeExternal.first);

                int sizeImageVideoSdCardPercent = percentSdCard[0];
                int otherFilesSdCardPercent = percentSdCard[1];
                int totalPercentSdCard = sizeImageVideoSdCardPercent + otherFilesSdCardPercent;
                // The SD card uses the same limit as internal storage, so when both volumes exceed
                // it, sendNotification runs twice with the same notification id.
                if (totalPercentSdCard > Integer.valueOf(usedSpaceLimit)) {
                    sendNotification(context);
                }
            }
        }
    }

    private void sendNotification(Context context) {
        Intent mainIntent = new Intent(context, MainScreenActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MainScreenActivity
        // across calls and updates its extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationModel notificationModel = new NotificationModel();
        notificationModel.setNotificationId(R.string.notification_title);
        notificationModel.setTitle(context.getString(R.string.notification_title));
        notificationModel.setSubTitle(context.getString(R.string.notification_description));
        notificationModel.setIcon(R.drawable.notifications_icon_warning);

        CustomNotification.createNotification(context, notificationModel, resultPendingIntent);
    }
}
