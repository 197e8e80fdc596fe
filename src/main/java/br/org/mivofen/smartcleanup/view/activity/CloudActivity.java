/*
 * Finds a Dropbox access token, either saved in private preferences or freshly returned by the
 * OAuth flow, then sets up the shared Dropbox client with it and calls the subclass hook to load
 * data. Subclasses start this through onResumeDropbox and supply loadDataToDropbox.
 */
package br.org.mivofen.smartcleanup.view.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;

import br.org.mivofen.smartcleanup.utils.DboxClientFactory;

import com.dropbox.core.android.Auth;

public abstract class CloudActivity extends AppCompatActivity {

    private static final String DROPBOX_ACCESS_TOKEN = "access-token";
    private static final String DROPBOX_TOKEN = "dropbox-token";

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected void onResumeDropbox(boolean dropboxCloudStatus) {
        super.onResume();

        // Check if access token already exists
        SharedPreferences sharedPreferences = getSharedPreferences(DROPBOX_TOKEN, Context.MODE_PRIVATE);
        String token = sharedPreferences.getString(DROPBOX_ACCESS_TOKEN, null);
        // A saved non-empty token wins, so the OAuth result is only read when nothing usable is
        // stored.
        if (token != null && !token.isEmpty()) {
            initClientAndLoadDataToDropbox(token);
        } else {
            // Check if user has authorized the app
            token = Auth.getOAuth2Token();
            // The new token is saved and used only when the flag is true; otherwise nothing loads.
            if (token != null && dropboxCloudStatus) {
                sharedPreferences.edit().putString(DROPBOX_ACCESS_TOKEN, token).apply();
                initClientAndLoadDataToDropbox(token);
            }
        }
    }

    private void initClientAndLoadDataToDropbox(String token) {
        // The client is set up first so that loadDataToDropbox can use it.
        DboxClientFactory.init(token);
        loadDataToDropbox();
    }

    protected boolean hasTokenToDropbox() {
        String token = getSharedPreferences(DROPBOX_TOKEN, Context.MODE_PRIVATE).getString(DROPBOX_ACCESS_TOKEN, null);
        // Only the saved preference is checked, so a token from the OAuth flow that was never
        // saved gives false.
        return token != null;
    }

    protected abstract void loadDataToDropbox();
}
