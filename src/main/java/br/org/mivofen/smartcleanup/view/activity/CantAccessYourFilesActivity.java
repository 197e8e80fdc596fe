package br.org.mivofen.smartcleanup.view.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import br.org.mivofen.smartcleanup.R;

/**
 * Shown when storage access was refused on first use. "Try again" asks once more and opens the
 * home screen on grant; once the system no longer shows the request ("don't ask again"), the
 * app details settings screen is opened instead. "Close" finishes.
 */
public class CantAccessYourFilesActivity extends BaseActivity {

    private static final int REQUEST_STORAGE = 102;
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cant_access_files);

        findViewById(R.id.button_try_again_cant_access).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.requestPermissions(CantAccessYourFilesActivity.this, PERMISSIONS, REQUEST_STORAGE);
            }
        });
        findViewById(R.id.button_close_cant_access).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_STORAGE || grantResults.length == 0) {
            // Empty results: the request was interrupted; the user stays here.
            return;
        }
        // Reading is what the app needs (TermsFirstUseActivity asks for it alone).
        boolean readGranted = false;
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])) {
                readGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        if (readGranted) {
            startActivity(new Intent(this, MainScreenActivity.class));
            finish();
        } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // "Don't ask again": the permission can only be given in the app details settings
            // (same intent as Utils.buildPermissionAlert).
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        }
    }
}
