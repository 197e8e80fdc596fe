/*
 * Lets an upload wait for a Google Drive connection. A caller stores a CountDownLatch with
 * setLatch, and both a successful connection and a failure count it down. A thread waiting on the
 * latch therefore resumes in either case and must check the result itself. A suspended connection
 * is only logged.
 */
package br.org.mivofen.smartcleanup.controller.service.listener;

import android.os.Bundle;

import br.org.mivofen.smartcleanup.utils.log.WrapperLog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.concurrent.CountDownLatch;

/**
 * Receives the Google Drive connection events during an upload and
 * releases the waiting latch when the connection succeeds or fails.
 */
public class GoogleDriveLoginUploadListener implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

    /**
     * Null until setLatch is called, so callbacks that arrive earlier are only logged.
     */
    private CountDownLatch latch;
    /**
     * Only stored and returned; none of these callbacks runs it.
     */
    private Runnable task;

    @Override
    public void onConnected(Bundle connectionHint) {
        WrapperLog.error("===============>GoogleDrive upload onConnected");
        if (latch != null) {
            latch.countDown();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        WrapperLog.error("===============>GoogleDrive upload onConnectionSuspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        WrapperLog.error("===============>GoogleDrive upload onConnectionFailed");
        if (latch != null) {
            latch.countDown();
        }
    }

    public CountDownLatch getLatch() {
        return latch;
    }

    public void setLatch(CountDownLatch latch) {
        this.latch = latch;
    }

    public Runnable getTask() {
        return task;
    }

    public void setTask(Runnable task) {
        this.task = task;
    }
    
    


}
