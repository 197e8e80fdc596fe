package br.org.mivofen.smartcleanup.controller.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.controller.thread.CleanUpThread;
import br.org.mivofen.smartcleanup.controller.thread.ThreadPoolManager;
import br.org.mivofen.smartcleanup.model.NotificationModel_;
import br.org.mivofen.smartcleanup.model.domain.enumeration.NotificationSettingEnum;
import br.org.mivofen.smartcleanup.model.domain.enumeration.SettingsEnum;
import br.org.mivofen.smartcleanup.utils.NotificationUtil;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;

/**
 * On creation, runs a worker thread that reschedules the cleanup alarm, resets snooze, and starts
 * a cleanup thread when there is content to delete (or first posts the "ready to clean up"
 * notification when the user asked to be notified before).
 */
public class CleanUpService extends Service {

    private static final Object SYNC_INST = new Object();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service restarted after its process was killed receives a null intent. That
        // restart returns START_STICKY_COMPATIBILITY here.
        if (intent == null) {
            return START_STICKY_COMPATIBILITY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        WrapperLog.info("ServiceCleanUp", "CleanUpService() - onCreate()");

        ServiceThread serviceThread = new ServiceThread();
        // The worker stops the service when its work is done.
        serviceThread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected void startDeleteFiles() {
        // SYNC_INST is static, so hand-offs to the thread pool are serialized across all
        // instances.
        synchronized (SYNC_INST) {
            ThreadPoolManager.getInstance().startThreads(new CleanUpThread());
        }
    }

    /*
     * method to forward notification creation
     */
    protected void forwardNotification() {
        Context context = SmartCleanUpApplication.getContext();
        NotificationModel_ cleanUp = new NotificationModel_();
        // Index 0 is the photo count, 1 the video count, and 2 the total size. A null at 0 or 1
        // throws on unboxing.
        Float[] amountVideosImages = SmartCleanUpBO.getInstance().getAmountVideosImages();
        SmartCleanUpBO.getInstance().setSizeTotalImagesVideos(amountVideosImages[2]);

        cleanUp.setTitle(context.getResources().getString(
                Utils.setSingularOrPluralTxt(
                    (amountVideosImages[0].intValue() + amountVideosImages[1].intValue()),
                    R.string.notification_title_ready_singular,
                    R.string.notification_title_ready)));
        cleanUp.setText(
              amountVideosImages[0].intValue() + " " + context.getResources().getString(R.string.notification_text_photos) + " " +
              amountVideosImages[1].intValue() + " " + context.getResources().getString(R.string.notification_text_videos)
        );
        cleanUp.setButton1_name(context.getResources().getString(R.string.notification_button_cleanup));
        cleanUp.setButton2_name(context.getResources().getString(R.string.notification_button_snooze));
        cleanUp.setMain_icon(R.drawable.notifications_icon);
        cleanUp.setIcon_button1(R.drawable.bt_clean_up);
        cleanUp.setIcon_button2(R.drawable.bt_snooze_unpressed);
        // The drawable id serves as the notification id. NotificationService cancels by the same
        // id.
        cleanUp.setNotification_id(R.drawable.notifications_icon);
        cleanUp.setHasButton(true);
        NotificationUtil.create(SmartCleanUpApplication.getContext(), cleanUp);
    }

    private class ServiceThread extends Thread {
        public void stopService() {
            CleanUpService.this.stopSelf();
        }

        @Override
        public void run() {
            WrapperLog.info("ServiceCleanUp", "ServiceTest - run()");

            // The run days, snooze flag and alarm are reset before the permission check, so they
            // are refreshed even when nothing is deleted.
            Utils.setDaysToServiceRun();
            Utils.putBooleanSharedPreferences(false, "IS_SNOOZE"); // Sets snooze to false.
            SmartCleanUpBO.getInstance().startAlarmManagerCleanUpService();

            Float[] amountVideosImages = SmartCleanUpBO.getInstance().getAmountVideosImages();
            WrapperLog.info("CleanUpService() - ServiceTest");
            if(SmartCleanUpBO.getInstance().hasPermission()) {
                boolean isCancel = Utils.getBooleanSharedPreferences("KEY_CANCEL_SERVICE");
                // Index 2 is null-checked before unboxing. Deletion starts only when it is
                // positive and the service has not been cancelled.
                if (amountVideosImages[2] != null && amountVideosImages[2] > 0 && !isCancel) {
                    //Setar a variavel do motor com a quantidade de size inicial(com snooze/nao com ele) que sera deletado
                    SmartCleanUpBO.getInstance().setSizeTotalImagesVideos(amountVideosImages[2]);
                    //Chama o metodo que ira startar o postdelete thread
                    // With "notify before clean-up" the user is asked first (Clean up / Snooze).
                    if (NotificationSettingEnum.getNotificationByString(Utils.getStringSharedPreferences(
                            SettingsEnum.NOTIFICATION_SETTINGS.getString())) == NotificationSettingEnum.BEFORE_CLEANUP) {
                        forwardNotification();
                    } else {
                        startDeleteFiles();
                    }
                }
            }

            // The reboot flag is cleared whatever the outcome above.
            SmartCleanUpBO.getInstance().setDeviceReboot(false); // Makes reboot false.
            stopService();
        }
    }
}
