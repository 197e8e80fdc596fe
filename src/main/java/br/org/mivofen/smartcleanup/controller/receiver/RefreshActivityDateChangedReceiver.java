/*
 * Forwards every broadcast it receives to the IUpdateDaysOnActivityListener set through
 * setiUpdateDaysOnActivityListener.
 */
package br.org.mivofen.smartcleanup.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import br.org.mivofen.smartcleanup.controller.listener.IUpdateDaysOnActivityListener;

public class RefreshActivityDateChangedReceiver extends BroadcastReceiver {
    protected IUpdateDaysOnActivityListener iUpdateDaysOnActivityListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // There is no null check, so the listener must be set before any broadcast reaches this
        // receiver.
        iUpdateDaysOnActivityListener.updateDays();
    }

    public void setiUpdateDaysOnActivityListener(IUpdateDaysOnActivityListener iUpdateDaysOnActivityListener) {
        this.iUpdateDaysOnActivityListener = iUpdateDaysOnActivityListener;
    }
}
