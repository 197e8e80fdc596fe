/*
 * Service that starts UploadFileService again and again on a timer. START_ALARM_SERVICE posts a
 * RealTimeClock on a Handler after intervalMillis. When it fires, tryToUploadAgain starts the
 * upload service and posts the clock again, so uploads repeat until STOP_ALARM_SERVICE clears the
 * handler. The interval comes from the TIME_MIILIS extra.
 */
package br.org.mivofen.smartcleanup.controller.service.schedule;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.service.UploadFileService;

public class CustonAlarmManagerService extends Service implements
		ICustonAlarmManagerService {

	public static final transient String TIME_MIILIS = "TIME_MIILIS";
	public static final transient String START_ALARM_SERVICE = "START_ALARM_SERVICE";
	public static final transient String STOP_ALARM_SERVICE = "STOP_ALARM_SERVICE";

	private transient int intervalMillis;
	private transient Handler handler;
	private transient RealTimeClock realTimeClock;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent does nothing at all.
		if (intent != null) {

			if (realTimeClock == null)
				realTimeClock = new RealTimeClock(this);

			if (handler == null)
				handler = new Handler();

			// The interval is kept across commands: a start without TIME_MIILIS reuses the last
			// value, or 0 if none was ever given, which fires without delay.
			if (intent.getExtras() != null && intent.getExtras().containsKey(TIME_MIILIS))
				intervalMillis = intent.getExtras().getInt(TIME_MIILIS);

			// Both checks are case-insensitive and independent; an intent without an action
			// matches neither.
			if (START_ALARM_SERVICE.equalsIgnoreCase(intent.getAction())) {

				startAlarm();

			}

			if (STOP_ALARM_SERVICE.equalsIgnoreCase(intent.getAction())) {

				stopAlarm();

			}
		}
		return Service.START_NOT_STICKY;
	}

	private void startAlarm() {
		// Clearing pending callbacks first keeps at most one RealTimeClock queued, so repeated
		// starts do not stack timers.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(realTimeClock, intervalMillis);
	}
	
	private void stopAlarm() {
		handler.removeCallbacksAndMessages(null);
	}	
	
	@Override
	public void tryToUploadAgain() {
		Intent mServiceIntent = new Intent("br.org.mivofen.smartcleanup.controller.service.UploadFileService");
		mServiceIntent.setClass(SmartCleanUpApplication.getContext(),
                UploadFileService.class);
		SmartCleanUpApplication.getContext().startService(mServiceIntent);
		startAlarm();
	}

	/**
	 * Holds the service only through the interface and calls tryToUploadAgain each time the
	 * handler runs it.
	 */
	private static class RealTimeClock implements Runnable {

		private final transient ICustonAlarmManagerService service;

		public RealTimeClock(ICustonAlarmManagerService service) {
			this.service = service;
		}

		@Override
		public void run() {
			service.tryToUploadAgain();
		}
	}
}
