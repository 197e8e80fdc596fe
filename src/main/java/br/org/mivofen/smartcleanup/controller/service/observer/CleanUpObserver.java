/*
 * Starts one clean-up pass on a pool thread and then stops the notification service. If
 * SmartCleanUpBO says this is not a widget clean-up, the alarm-driven clean-up is stopped and a
 * preference flag is set before the thread starts. A NotificationProgressObserver is linked to the
 * CleanUpThread in both directions so it can read the thread's progress.
 */
package br.org.mivofen.smartcleanup.controller.service.observer;

import android.content.Intent;

import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.controller.service.NotificationService;
import br.org.mivofen.smartcleanup.controller.thread.CleanUpThread;
import br.org.mivofen.smartcleanup.controller.thread.ThreadPoolManager;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;

public class CleanUpObserver {
	private static final Object SYNC_INST = new Object();

	public static void init(boolean isWidgetCleanUp) {
		Observer observer;
		CleanUpThread cleanUpThread;
		WrapperLog.error("ServiceCleanUp", "CleanUpObserver");
		
		// The branch reads the BO's own widget flag; the isWidgetCleanUp argument only goes to the
		// CleanUpThread.
		if(!SmartCleanUpBO.getInstance().isWidgetCleanUp()) {
			WrapperLog.error("ServiceCleanUp", "CleanUpObserver IF");
			SmartCleanUpBO.getInstance().stopAlarmManagerCleanUpService();
			// CleanUpThread re-arms the schedule after the pass when this flag is set.
			Utils.putBooleanSharedPreferences(true, "REBOOT_DAYS_SERVICE");
		}

		observer = new NotificationProgressObserver();
		cleanUpThread = new CleanUpThread(isWidgetCleanUp);
		// Both links are needed: the thread notifies registered observers, and the observer pulls
		// the value through getUpdate on its subject.
		cleanUpThread.register(observer);
		observer.setSubject(cleanUpThread);

		synchronized (SYNC_INST) {
			ThreadPoolManager.getInstance().startThreads(cleanUpThread);
		}
		
		// Runs right after the thread is handed off, so the notification service stops without
		// waiting for the pass to end.
		stopService();
	}

	private static void stopService() {
		Intent mServiceIntent = new Intent(
				SmartCleanUpApplication.getContext(),
				NotificationService.class);
		SmartCleanUpApplication.getContext().stopService(mServiceIntent);
	}
}
