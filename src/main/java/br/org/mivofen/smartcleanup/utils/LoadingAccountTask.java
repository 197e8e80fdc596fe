/*
 * Fetches the current Dropbox account on a background thread and reports the outcome on the main
 * thread. doInBackground returns the account, or records the failure in the exception field and
 * returns null. onPostExecute then calls exactly one of onError or onComplete, so a missing client
 * and a DbxException reach the caller the same way.
 */
package br.org.mivofen.smartcleanup.utils;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

/**
 * Loads the signed-in Dropbox account off the main thread.
 */
public class LoadingAccountTask extends AsyncTask<Void, Void, FullAccount> {

    public interface Callback {
        void onComplete(FullAccount result);

        void onError(Exception e);
    }

    private final DbxClientV2 client;
    private final Callback callback;
    private Exception exception;

    public LoadingAccountTask(DbxClientV2 client, Callback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected FullAccount doInBackground(Void... params) {
        if (client == null) {
            exception = new IllegalStateException("No Dropbox client");
            return null;
        }
        try {
            return client.users().getCurrentAccount();
        } catch (DbxException e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(FullAccount account) {
        // Checked before the result, because a failure also leaves the account null.
        if (exception != null) {
            callback.onError(exception);
        } else {
            callback.onComplete(account);
        }
    }
}
