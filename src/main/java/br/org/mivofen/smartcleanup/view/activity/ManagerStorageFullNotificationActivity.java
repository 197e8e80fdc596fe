/*
 * Handles a tap on the storage-full notification: when the extra asks for it, cancels the
 * notification, then opens cloud setup if no cloud is connected or the cleanup process otherwise,
 * and closes itself.
 */
package br.org.mivofen.smartcleanup.view.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import br.org.mivofen.smartcleanup.utils.Utils;

public class ManagerStorageFullNotificationActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String notificationType = getIntent().getStringExtra("STORAGE_FULL_NOTIFICATION");

        // Only the value KILL_NOTIFICATION cancels the notification; a missing extra skips
        // cancelling.
        if (notificationType != null && notificationType.equals("KILL_NOTIFICATION")) {
            NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            manager.cancel(Utils.NOTIFICATION_ID);
        }

        Intent launchActivityIntent;
        if (!Utils.connectedToAnyCloud()) {
            launchActivityIntent = new Intent(this, WizardCloudSetupActivity.class);
        } else {
            launchActivityIntent = new Intent(this, CleanupProcessActivity.class);
        }

        startActivity(launchActivityIntent);
        // Finishing right after launching keeps this screen out of the back stack.
        finish();
    }
}
