package br.org.mivofen.smartcleanup.controller.thread;

import android.os.Handler;
import android.os.Looper;

/**
 * UploadPipelineThread
 *
 */
public class UploadPipelineThread extends Thread {

    private Handler handler;
    private static UploadPipelineThread instance;
 
    private UploadPipelineThread() {}
 
    /**
     * Created and started once. Posted uploads run one after another on this thread's looper.
     */
    public static synchronized UploadPipelineThread getInstance() {
        if (instance == null) {
            instance = new UploadPipelineThread();
            instance.start();
        }
        return instance;
    }
    
    public void run() {
        Looper.prepare();
 
        handler = new Handler();
 
        Looper.loop();
    }
    
    
    public synchronized void postUpload(UploadTaskRunnable task) {
        handler.post(task);
    }
    
    public synchronized void clearPipeLine() {
        if (handler != null) {
            // Removes every upload not yet started. An upload already running continues.
            handler.removeCallbacksAndMessages(null);
        }
    }
    
}
