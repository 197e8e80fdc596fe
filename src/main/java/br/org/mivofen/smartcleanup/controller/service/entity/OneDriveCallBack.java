package br.org.mivofen.smartcleanup.controller.service.entity;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;

/**
 * OneDrive callback that keeps the activity it was created for.
 */
public abstract class OneDriveCallBack<T> implements ICallback<T> {

    protected final Activity activity;

    public OneDriveCallBack(Activity activity) {
        this.activity = activity;
    }
}
