/*
 * A background thread that reads image and video counts and the total size from the business
 * object, then searches for missing files. It posts the counts to the listener on the handler's
 * thread. Calling interrupt() before the post stops the result from being delivered.
 */
package br.org.mivofen.smartcleanup.view.component.util;

import android.os.Handler;

import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.listener.ICheckMyDeviceDialog;

import java.sql.SQLException;

/**
 * Thread responsible for searching the files according to data maintained in the local database
 *
 */
public class LoadChangedScreen extends Thread {

    protected final transient ICheckMyDeviceDialog dropboxMemory;
    protected int imageInt = 0;
    protected int videoInt = 0;
    protected long sizeFilesTotal = 0;
    /**
     * Set by interrupt() and checked just before posting, so a cancelled load delivers nothing.
     */
    private transient boolean isInterrupted;
    protected Handler handler;

    public LoadChangedScreen(ICheckMyDeviceDialog dropboxMemory, Handler handler) {
        this.dropboxMemory = dropboxMemory;
        this.handler = handler;
    }

    @Override
    public void interrupt() {
        this.isInterrupted = true;
        super.interrupt();
    }

    @Override
    public void run() {
        takeFiles();
    }

    /**
     * Method that gets the amount and type of files and notifies the listener
     */
    protected void takeFiles() {
        // Index 0 holds the image count, index 1 the video count and index 2 the total size. They
        // are read before searchForMissingFiles, so the reported values are the ones from before
        // that search.
        final Float[] amountVideoImageList = SmartCleanUpBO.getInstance().getAmountVideoImage();
        try {
            // A database failure is only logged, and the counts are still posted.
            SmartCleanUpBO.getInstance().searchForMissingFiles();
        } catch (SQLException e) {
            WrapperLog.error("Error trying to search for missing files... " + e.getMessage());
        }
        imageInt = amountVideoImageList[0].intValue();
        videoInt = amountVideoImageList[1].intValue();
        sizeFilesTotal = amountVideoImageList[2].longValue();
        if (!isInterrupted && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (dropboxMemory != null) {
                        // The listener passes itself as the first argument, with the video count
                        // before the image count.
                        dropboxMemory.quantityCloudMemory(dropboxMemory, videoInt, imageInt, sizeFilesTotal);
                    }
                }
            });
        }
    }
}
