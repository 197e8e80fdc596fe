/*
 * Keeps a single process-wide Dropbox client in a static field and stores its access token in
 * private SharedPreferences. This lets the client be rebuilt from the stored token after the field
 * is lost. init builds the client and saves the token only when none exists. getClient rebuilds
 * the client from the stored token on demand, or returns null when there is none. logoutClient
 * deletes the token and drops the client.
 */
package br.org.mivofen.smartcleanup.utils;

import android.content.Context;
import android.content.SharedPreferences;

import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

public class DboxClientFactory
{
    private static DbxClientV2 mClient;

    private static final String DROPBOX_TOKEN = "dropbox-token";
    private static final String DROPBOX_ACCESS_TOKEN = "access-token";
    private static final String REQUEST_CONFIG_VALUE = "upload-storage";

    public static void init(final String accessToken)
    {
        // While a client exists, a new token is ignored entirely, both in memory and in storage.
        // To switch accounts, call logoutClient first.
        if (mClient == null)
        {
            // The request config carries the client identifier string and sends HTTP through
            // OkHttp3.
            DbxRequestConfig requestConfig = DbxRequestConfig
                    .newBuilder(REQUEST_CONFIG_VALUE)
                    .withHttpRequestor(OkHttp3Requestor.INSTANCE)
                    .build();

            mClient = new DbxClientV2(requestConfig, accessToken);

            SharedPreferences sharedPreferences = SmartCleanUpApplication.getContext().getSharedPreferences(DROPBOX_TOKEN,
                    Context.MODE_PRIVATE);
            sharedPreferences.edit().putString(DROPBOX_ACCESS_TOKEN, accessToken).apply();

        }
    }

    public static DbxClientV2 getClient()
    {
        DbxClientV2 client = null;
        SharedPreferences sharedPreferences = SmartCleanUpApplication.getContext().getSharedPreferences(DROPBOX_TOKEN,
                Context.MODE_PRIVATE);
        // A null default marks a token that was never saved or was removed by logoutClient.
        String token = sharedPreferences.getString(DROPBOX_ACCESS_TOKEN, null);

        if (mClient == null)
        {
            // A missing or empty token yields null, so callers must handle a null client.
            // isClientActive stays false in that case.
            if (token == null || token.isEmpty())
                return client;
            else
                init(token);
        }

        client = mClient;
        return client;
    }

    public static boolean isClientActive(){

        if(mClient == null)
            return false;
        else
            return true;
    }

    public static void logoutClient()
    {
        SharedPreferences sharedPreferences = SmartCleanUpApplication.getContext().getSharedPreferences(DROPBOX_TOKEN,
                Context.MODE_PRIVATE);
        // After the blank value is written, the key is present, so the remove below always runs
        // and leaves no token key.
        sharedPreferences.edit().putString(DROPBOX_ACCESS_TOKEN, "").apply();

        if (sharedPreferences.contains(DROPBOX_ACCESS_TOKEN))
            sharedPreferences.edit().remove(DROPBOX_ACCESS_TOKEN).apply();


        // The cached client is cleared so that getClient returns null until a new token is stored.
        mClient = null;
    }
}
