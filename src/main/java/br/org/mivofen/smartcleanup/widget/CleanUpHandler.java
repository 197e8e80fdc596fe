/*
 * Passes every message sent to this handler, whatever its contents, to the listener's endProgress,
 * so completion of a cleanup is reported on the handler's thread.
 */
package br.org.mivofen.smartcleanup.widget;

import android.os.Handler;
import android.os.Message;

import br.org.mivofen.smartcleanup.controller.thread.ICleanUpListener;

/**
 * Handler to notify when a cleanup task is done.
 *
 */
public class CleanUpHandler extends Handler {
    private final transient ICleanUpListener listener;

    public CleanUpHandler(final ICleanUpListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(final Message msg) {
        listener.endProgress();
    }
}
