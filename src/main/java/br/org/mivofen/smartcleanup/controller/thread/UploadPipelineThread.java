/*
 * Runs upload tasks one at a time, in posting order, on a single lazily started background looper
 * thread.
 */
package br.org.mivofen.smartcleanup.controller.thread;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * UploadPipelineThread
 *
 */
public class UploadPipelineThread extends HandlerThread {

    private Handler handler;
    private static UploadPipelineThread instance;
 
    private UploadPipelineThread() {
        super("UploadPipelineThread");
    }
 
    /**
     * Synchronized, so only one instance is created. The thread is started before getLooper is
     * called, and the handler is created before the instance is returned.
     */
    public static synchronized UploadPipelineThread getInstance() {
        if (instance == null) {
            instance = new UploadPipelineThread();
            instance.start();
            // getLooper() waits until the thread has prepared its looper.
            instance.handler = new Handler(instance.getLooper());
        }
        return instance;
    }
    
    public synchronized void postUpload(UploadTaskRunnable task) {
        // Depends on getInstance having created the handler.
        handler.post(task);
    }
    
    public synchronized void clearPipeLine() {
        if (handler != null) {
            // A null token removes every queued task; a task already running is not stopped.
            handler.removeCallbacksAndMessages(null);
        }
    }
    
}
