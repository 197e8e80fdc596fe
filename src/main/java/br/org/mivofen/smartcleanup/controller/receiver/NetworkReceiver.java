/*
 * On each connectivity broadcast, reads the active network from ConnectivityManager. When that
 * network is connected, it starts the upload file and observer services; otherwise it stops all
 * observers and services.
 */
package br.org.mivofen.smartcleanup.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;

/**
 * Class responsible for receive broadcast
 */
public class NetworkReceiver extends BroadcastReceiver {
    /**
     * Indicate state internet connection
     */
    private static NetworkInfo mStateConnection = null;
    /**
     * Both fields are static and are overwritten on every broadcast, so they hold only the latest
     * lookup.
     */
    private static ConnectivityManager mConnectivityManager;
    private static Boolean alreadyRecreated = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means there is no active network, and it is handled the same way as a
        // disconnected one.
        mStateConnection = mConnectivityManager.getActiveNetworkInfo();

        if (mStateConnection != null && mStateConnection.isConnected()) {
            SmartCleanUpBO.getInstance().startUploadFileService();
            SmartCleanUpBO.getInstance().startUploadObserverService();
        } else {
            SmartCleanUpBO.getInstance().stopAllObserversAndServices();
        }


    }
}
