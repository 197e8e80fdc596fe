/*
 * Schedules a daily, inexact RTC_WAKEUP alarm that broadcasts to StorageCheckReceiver. Calls
 * chain: init keeps a weak context reference and a zero trigger time, buildAlarmManager fetches
 * the system AlarmManager, withPendingIntent builds the broadcast PendingIntent and cancels any
 * alarm already set for it, withTriggerTime optionally sets the first firing, and start registers
 * the alarm. buildAlarmManager must run before withPendingIntent, because the cancel uses
 * alarmManager.
 */
package br.org.mivofen.smartcleanup.controller.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import br.org.mivofen.smartcleanup.controller.receiver.StorageCheckReceiver;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class CustomAlarmManager
{
	/**
	 * Held weakly so this helper does not keep the context alive.
	 */
	private WeakReference<Context> context;
	private AlarmManager alarmManager;
	private PendingIntent pendingIntent;
	private long triggerTime;

	public static CustomAlarmManager init(Context context)
	{
		final CustomAlarmManager alarmManager = new CustomAlarmManager();
		alarmManager.triggerTime = 0;
		alarmManager.context = new WeakReference<>(context);

		return alarmManager;
	}

	public CustomAlarmManager buildAlarmManager()
	{
		this.alarmManager = (AlarmManager) this.context.get().getSystemService(Context.ALARM_SERVICE);
		return this;
	}

	public CustomAlarmManager withPendingIntent()
	{
		this.pendingIntent = PendingIntent.getBroadcast(context.get(), 0, new Intent(context.get(), StorageCheckReceiver.class), 0);
		// Cancelling first means start replaces any earlier schedule for the same intent instead
		// of adding a second one.
		this.cancelCurrent();

		return this;
	}

	private void cancelCurrent()
	{
		alarmManager.cancel(pendingIntent);
	}

	public CustomAlarmManager withTriggerTime(long triggerTime)
	{
		this.triggerTime = triggerTime;
		return this;
	}

	public void start()
	{
		// Zero means no time was given, so the first firing is one minute from now.
		if (this.triggerTime == 0)
		{
			final Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MINUTE, 1);
			this.triggerTime = calendar.getTimeInMillis();
		}

		// Repeats once a day
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, this.triggerTime, AlarmManager.INTERVAL_DAY, pendingIntent);
	}
}
