/*
 * On creation, removes the ready-to-clean notification, then takes one of two routes. After a
 * reboot on Lollipop with an SD card present, it opens MainScreenActivity and stops itself.
 * Otherwise it starts CleanUpObserver. The REBOOT_DEVICE flag, the Lollipop check and the SD card
 * check must all hold for the activity route.
 */
package br.org.mivofen.smartcleanup.controller.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.service.observer.CleanUpObserver;
import br.org.mivofen.smartcleanup.utils.NotificationUtil;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.activity.MainScreenActivity;

public class NotificationService extends Service {

    public NotificationService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        WrapperLog.info("SMARTCLEANER", "NotificationService - onCreate()");
        // The id R.drawable.notifications_icon is the same id CleanUpService gives its
        // ready-to-clean notification, so this removes that notification.
        NotificationUtil.cancel(getApplicationContext(), R.drawable.notifications_icon);
        if(Utils.getBooleanSharedPreferences("REBOOT_DEVICE") &&
                Utils.isLollipop() &&
                Utils.hasSdCard()){
            NotificationUtil.cancel(getApplicationContext(), R.drawable.notifications_icon);
            // Used to check and request SD card Permissions in Lolipop devices.
            Intent intentLollipop = new Intent(SmartCleanUpApplication.getContext(), MainScreenActivity.class);
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            intentLollipop.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SmartCleanUpApplication.getContext().startActivity(intentLollipop);

            // When the permission is checked or not we will stop the Notification Service.
            stopService();
        }else{
            NotificationUtil.cancel(getApplicationContext(), R.drawable.notifications_icon);
            CleanUpObserver.init(false);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stops the service through an explicit intent on the application context, because this static
     * method has no instance on which to call stopSelf.
     */
    private static void stopService(){
        Intent mServiceIntent = new Intent(SmartCleanUpApplication.getContext(), NotificationService.class);
        SmartCleanUpApplication.getContext().stopService(mServiceIntent);
    }
}
