/*
 * Observer attached to a CleanUpThread. On each update it pulls the thread's current value, and
 * when that value equals END_DELETE it sets a shared-preference flag for the final report screen;
 * other values are ignored.
 */
package br.org.mivofen.smartcleanup.controller.service.observer;

import br.org.mivofen.smartcleanup.controller.thread.CleanUpThread;
import br.org.mivofen.smartcleanup.controller.thread.ICleanUpListener;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;

public class NotificationProgressObserver implements Observer {

    private static final int END_DELETE = 2;

	/**
	 * This default is replaced through setSubject, which CleanUpObserver calls, so updates read
	 * the running thread.
	 */
	private ICleanUpListener iCleanUpListener = new CleanUpThread();

	@Override
	public void update() {

        Integer value = (Integer) iCleanUpListener.getUpdate(this);

        switch (value) {

            case END_DELETE: {
                WrapperLog.error("END_DELETE");
                Utils.putBooleanSharedPreferences(true, "FINAL_REPORT_SECOND_SCREEN_BY_WIDGET");
                break;
            }
        }
    }

	@Override
	public void setSubject(ICleanUpListener iCleanUpListener) {
		this.iCleanUpListener = iCleanUpListener;

	}
}
