/*
 * Part of the stand-in for the OneDrive SDK for Android (com.onedrive.sdk, not served by any registry):
 * delivers the result of an asynchronous call on the main thread, as the SDK does. A caller already on
 * the main thread (or with no main looper) is called back at once; any other thread's result is posted
 * to the main looper.
 */
package com.onedrive.sdk.concurrency;

import android.os.Handler;
import android.os.Looper;

import com.onedrive.sdk.core.ClientException;

public final class MainThreadCallbacks {
    private MainThreadCallbacks() {
    }

    public static <T> void success(final ICallback<T> callback, final T result) {
        run(new Runnable() {
            @Override
            public void run() {
                callback.success(result);
            }
        });
    }

    public static void failure(final ICallback<?> callback, final ClientException error) {
        run(new Runnable() {
            @Override
            public void run() {
                callback.failure(error);
            }
        });
    }

    private static void run(Runnable task) {
        Looper main = Looper.getMainLooper();
        if (main == null || main.getThread() == Thread.currentThread()) {
            task.run();
        } else {
            new Handler(main).post(task);
        }
    }
}
