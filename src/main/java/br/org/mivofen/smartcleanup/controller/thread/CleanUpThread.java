/*
 * Deletes local files already marked as uploaded, on its own thread, under a lock shared by every
 * instance so that only one clean-up body runs at a time. run reloads the file list through
 * SmartCleanUpBO, counts the uploaded files, then deletes them one by one. Before each file it
 * checks shared-preference flags, so other code can stop the loop, and it saves running totals to
 * preferences as it goes. Afterwards it may raise an end-of-clean-up notification, posts
 * END_DELETE to the registered observers and resets its flags. Observers register through the
 * ICleanUpListener methods and read the posted value with getUpdate.
 */
package br.org.mivofen.smartcleanup.controller.thread;

import android.app.PendingIntent;
import android.content.Intent;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.controller.service.observer.Observer;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.NotificationModel;
import br.org.mivofen.smartcleanup.model.domain.enumeration.NotificationSettingEnum;
import br.org.mivofen.smartcleanup.model.domain.enumeration.SettingsEnum;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.utils.CustomNotification;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.activity.MainScreenActivity;
import br.org.mivofen.smartcleanup.widget.CleanUpHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * CleanUpThread
 */
public class CleanUpThread extends Thread implements ICleanUpListener {

    /**
     * Static, so it serializes run across all instances and also guards message and changed.
     * postMessage is called while run already holds this lock, which works because Java monitors
     * are reentrant for the same thread.
     */
    private static final Object SYNC_INST = new Object();
    private static final int NOTIFICATION_PROGRESS = 1;
    /**
     * Value posted to observers once run finishes. Observers read it back through getUpdate.
     */
    private static final int END_DELETE = 2;

    /**
     * Observers to notify. notifyObservers iterates a copy taken under the lock, so a register or
     * unregister made during delivery does not disturb the loop.
     */
    private List<Observer> observers = new ArrayList<Observer>();
    
    /**
     * Per-instance counters incremented in run, one for each deleted file, split by storage
     * location here and by cloud type below. They are never reset in this class.
     */
    private int numberOfDeleatedFilesInternal;
    private int numberOfDeleatedFilesSdCard;
    private int numberOfSavedFilesGoogleDrive;
    private int numberOfSavedFilesDropbox;
    private int numberOfSavedFilesOneDrive;
    private int numberOfSavedFiles;
    private int numberOfNotDeletedFiles;       
    
    /**
     * Last posted message and a flag saying it has not yet been delivered. Both are written and
     * cleared only while SYNC_INST is held.
     */
    private Integer message;
    private boolean changed;
    
    /**
     * Static, so it is shared by every instance. run and register set it to true; the other
     * listener methods set it to false.
     */
    public static boolean isAlive = false;
    private boolean isWidget = false;

    public CleanUpThread() {
    }

    public CleanUpThread(CleanUpHandler handler) {		
    }

    /**
     * Construtor
     * @param isWidget
     */
    public CleanUpThread(boolean isWidget) {
    	this.isWidget = isWidget;
    }

    @Override
    public void run() {

        // Everything below runs under the class-wide lock, so a second CleanUpThread started
        // meanwhile blocks here until this one finishes.
        synchronized (SYNC_INST) {
            CleanUpThread.isAlive = true;

            WrapperLog.info("ServiceCleanUp", "CleanUpService() - startDeleteFiles processiong:" + Utils.getBooleanSharedPreferences("DELETE_PROCESS"));

            /* Limpa o flag de snooze ao iniciar a limpeza. */
            Utils.putBooleanSharedPreferences(false, "IS_SNOOZE");

            // When DELETE_PROCESS is already set, the deletion block is skipped, but END_DELETE is
            // still posted and the flags below are still reset.
            if (!Utils.getBooleanSharedPreferences("DELETE_PROCESS")) {
                // The loop re-reads this flag before every file, so clearing it from elsewhere
                // stops deletion partway. It is set back to false after the loop.
                Utils.putBooleanSharedPreferences(true, "IS_READY_TO_DELTE");

                // Refreshes the BO's cached list from the database, so the list read next reflects
                // the current stored state.
                SmartCleanUpBO.getInstance().setListLocalFileFromDAO();

                int total = 0;
                int current = 0;
                int totalDeleted = 0;
                long sizeWidgetCleaned = 0;
                LocalFile element = null;

                List<LocalFile> listLocalFile = SmartCleanUpBO.getInstance().getListLocalFile();

                // A null list returns at once, inside the lock, without posting END_DELETE or
                // resetting the flags below.
                if (listLocalFile == null) {
                    return;
                }

                // Counts the uploaded files first so that the percentage can be computed. Any file
                // that reaches the division was counted here, so total is at least 1 there.
                for (LocalFile contUpload : listLocalFile) {
                    if (contUpload.isUploaded()) {
                        total++;
                    }
                }

                // Resets the shared size field on the BO. The running size written to preferences
                // comes from the local sizeWidgetCleaned instead.
                SmartCleanUpBO.getInstance().sizeWidgetCleaned = 0;

                for (LocalFile item : listLocalFile) {
                    element = item;

                    // Checked before each item: clearing IS_READY_TO_DELTE or setting
                    // DELETE_PROCESS ends the loop, and files already deleted stay deleted.
                    if (!Utils.getBooleanSharedPreferences("IS_READY_TO_DELTE")
                            || Utils.getBooleanSharedPreferences("DELETE_PROCESS")) {
                        break;
                    }

                    if (item.isUploaded()) {
                        current++;
                        // Integer percentage, used only in the log. Example: with total 4, the
                        // third uploaded file gives 3 * 100 / 4 = 75.
                        int perc = current * 100 / total;

                        if (element.isUploaded()) {
                            totalDeleted++;
                            sizeWidgetCleaned += element.getFileSize();

                            WrapperLog.error("Delete", "FileName: " + element.getName() + " total:" + total + " current:"
                                    + current + " perc:" + perc);
                            WrapperLog.error("Delete", "FilePath: " + element.getPath());

                            if (Utils.isFromSdcard(element)) {
                                numberOfDeleatedFilesSdCard++;
                            } else {
                                numberOfDeleatedFilesInternal++;
                            }

                            // One counter per known cloud type. A file of any other type is still
                            // counted in numberOfSavedFiles.
                            if (element.getFolder().getCloudType().equals(TypeCloudServiceEnum.DROPBOX)) {
                                numberOfSavedFilesDropbox++;
                            } else if (element.getFolder().getCloudType().equals(TypeCloudServiceEnum.ONEDRIVE)) {
                                numberOfSavedFilesOneDrive++;
                            } else if (element.getFolder().getCloudType().equals(TypeCloudServiceEnum.GOOGLEDRIVE)) {
                                numberOfSavedFilesGoogleDrive++;
                            }

                            numberOfSavedFiles++;
                            // Deletion happens after all counters are updated, so a file is
                            // counted even if deleting it fails inside the BO.
                            SmartCleanUpBO.getInstance().deleteAbstractFile(element);
                        }

                        /* Salvando no SharedPrefences */
                        Utils.putIntSharedPreferences(totalDeleted, "DELETE_FILES_NOTIFICATION");

                        // Both totals are rewritten after each uploaded file, so preferences keep
                        // the partial progress if the loop breaks early.
                        Utils.putLongSharedPreferences("SIZE_FILES_NOTIFICATION", sizeWidgetCleaned,
                                SmartCleanUpApplication.getInstance().getSettings());
                    }
                }

                /**
                 * Notification
                 */

                String settingNotification;

                settingNotification = Utils
                        .getStringSharedPreferences(SettingsEnum.NOTIFICATION_SETTINGS.getString());

                // Maps the stored setting string to its enum id. The notification is sent only
                // when the setting is BEFORE_CLEANUP, and only after the loop ends.
                int id_notification = NotificationSettingEnum.getNotificationByString(settingNotification).getId();

                if (id_notification == NotificationSettingEnum.BEFORE_CLEANUP.getId()) {
                    forwardNotification();
                }
            }

            // Delivered synchronously. Through postMessage and notifyObservers, each observer's
            // update runs on this thread before the alarm and flag handling below.
            postMessage(END_DELETE);
            boolean customAlarm = Utils.getBooleanSharedPreferences("REBOOT_DAYS_SERVICE");

            // When REBOOT_DAYS_SERVICE is set, the clean-up alarm is rescheduled, and the flag is
            // cleared just below so the next run does not reschedule again.
            if (customAlarm) {
                SmartCleanUpBO.getInstance().resetAlarmManagerCleanUpService();
            }

            Utils.putBooleanSharedPreferences(false, "IS_READY_TO_DELTE");
            Utils.putBooleanSharedPreferences(false, "REBOOT_DAYS_SERVICE");
        }
    }

    /**
     * Encaminha a notificação de fim da limpeza.
     */
    private void forwardNotification() {

        // Uses the done icon resource as both the notification id and the icon, so repeated end
        // notifications share one id.
        NotificationModel notificationModel = new NotificationModel();
        notificationModel.setNotificationId(R.drawable.notifications_icon_done);
        notificationModel.setTitle(SmartCleanUpApplication.getContext().getResources()
                .getString(R.string.notification_title_cleanup_end));
        notificationModel.setSubTitle(SmartCleanUpApplication.getContext().getResources()
                .getString(R.string.notification_text_cleanup_end));
        notificationModel.setIcon(R.drawable.notifications_icon_done);

        Intent resultIntent = new Intent(SmartCleanUpApplication.getContext(), MainScreenActivity.class);

        /** Cria um PendingIntent que abre a MainScreenActivity. */
        PendingIntent resultPendingIntent =
            PendingIntent.getActivity(
                SmartCleanUpApplication.getContext(),
                0,
                resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        );

        CustomNotification.createNotification(SmartCleanUpApplication.getContext(), notificationModel, resultPendingIntent);

    }



    @Override
    public void endProgress() {
        CleanUpThread.isAlive = false;
    }

    @Override
    public void register(Observer obj) {
        CleanUpThread.isAlive = true;
        // Null and already-registered observers are ignored, so each observer is notified at most
        // once per message.
        if (obj == null) {
            return;
        }

        if (observers == null) {
            return;
        }

        if (!observers.contains(obj)) {
            observers.add(obj);
        }
    }

    @Override
    public void unregister(Observer obj) {
        CleanUpThread.isAlive = false;

        if (observers == null) {
            return;
        }

        observers.remove(obj);
    }

    @Override
    public void notifyObservers() {
        CleanUpThread.isAlive = false;
        List<Observer> observersLocal;

        // The copy and the reset of changed happen together under the lock, so a message is
        // delivered only once even if this is called again. When reached from postMessage, the
        // lock is still held while update runs.
        synchronized (SYNC_INST) {
            if (changed == false) {
                return;
            }

            //para garantir que o método não vai notificar 2x.
            observersLocal = new ArrayList<Observer>(observers);
            changed = false;
        }

        for (Observer obj : observersLocal) {
            obj.update();
        }
    }

    /**
     * Returns the last posted message to any observer; the argument is not used.
     */
    @Override
    public Object getUpdate(Observer obj) {
        CleanUpThread.isAlive = false;
        return message;
    }

    /**
     * Stores the message, marks it changed and delivers it right away, all under SYNC_INST.
     */
    public void postMessage(Integer msg) {
        CleanUpThread.isAlive = false;

        synchronized (SYNC_INST) {
            message = msg;
            changed = true;
            notifyObservers();
        }
    }
}
