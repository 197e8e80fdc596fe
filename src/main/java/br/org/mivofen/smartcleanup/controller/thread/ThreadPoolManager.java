package br.org.mivofen.smartcleanup.controller.thread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * ThreadPoolManager
 *
 * Classe responsável pelo gerenciamento Thread Pool.
 *
 */

public class ThreadPoolManager {

    private final TimeUnit keepAliveTimeUnit = TimeUnit.SECONDS;
    /**
     * One manager per key. The first call for a key fixes its pool sizes; sizes passed later for
     * the same key are ignored.
     */
    private static Map<String, ThreadPoolManager> mapInstance = new HashMap<String, ThreadPoolManager>();
    
    private static final String MAIN = "MAIN";

    private static final int corePollSize = 8;

    // Up to 8 requests at once
    private static final int maximunPollSize = 8;

    // Keep alive 6 seconds
    private static final int keepAliveTime = 6;

    /**
     * Unbounded queue: ThreadPoolExecutor creates no threads beyond the core size. Once all core
     * threads are busy, further tasks wait here.
     */
    private final BlockingQueue<Runnable> mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();
    
    private final ThreadPoolExecutor mDecodeThreadPool;

    public static ThreadPoolManager getInstance(String key, int corePollSize, int maximunPollSize) {
        if (!mapInstance.containsKey(key)) {
           mapInstance.put(key, new ThreadPoolManager(corePollSize, maximunPollSize));
        }
        
        return mapInstance.get(key);
    }

    public static ThreadPoolManager getInstance(String key) {
        if (!mapInstance.containsKey(key)) {
           mapInstance.put(key, new ThreadPoolManager(corePollSize, maximunPollSize));
        }
        
        return mapInstance.get(key);
    }
    
    
    public static ThreadPoolManager getInstance() {
        if (!mapInstance.containsKey(MAIN)) {
           mapInstance.put(MAIN, new ThreadPoolManager(corePollSize, maximunPollSize));
        }
        
        return mapInstance.get(MAIN);
    }

    public ThreadPoolManager(int corePollSize, int maximunPollSize) {
        // keepAliveTime applies only to threads above the core size. When core and max are equal,
        // as in the defaults (8 and 8), it has no effect.
        mDecodeThreadPool = new ThreadPoolExecutor(
                corePollSize,
                maximunPollSize,
                keepAliveTime,
                keepAliveTimeUnit,
                mDecodeWorkQueue
        );
    }

    public void startThreads(Runnable runnable) {
        mDecodeThreadPool.execute(runnable);
    }

    /**
     * Cancels all Threads waiting in the work queue
     */
    public void cancelAll() {
        // Interrupts tasks that are still queued. Nothing is removed from the queue, and tasks
        // already running are not touched.
        cancel(mDecodeWorkQueue);
    }

    /**
     * Interrupts the Threads waiting in the given work queue
     *
     * @param workQueue the work queue
     */
    private void cancel(BlockingQueue<Runnable> workQueue) {

        Runnable[] taskArray = new Runnable[workQueue.size()];
        workQueue.toArray(taskArray);

        int taskArraylen = taskArray.length;

        synchronized (this) {

            // Iterates over the array of tasks
            for (int taskArrayIndex = 0; taskArrayIndex < taskArraylen; taskArrayIndex++) {

                // Gets the queued Thread; other runnables are left as they are
                Thread thread = taskArray[taskArrayIndex] instanceof Thread ? (Thread) taskArray[taskArrayIndex] : null;

                // If the thread object exists
                if (thread != null) {

                    // Interrupts the thread
                    thread.interrupt();

                }
            }
        }
    }
    
    
        
}
