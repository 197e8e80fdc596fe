/*
 * Gates first use behind accepting the terms of use. Acceptance is a boolean in the default shared
 * preferences, and onStart goes straight to MainScreenActivity once it is true. On an app upgrade,
 * until the terms are accepted, it counts the files of the persisted folders that still exist on
 * disk and saves that number as the max files to upload. The accept button saves the flag and, on
 * API levels above 22, asks for read storage permission first. The permission result leads to the
 * main screen or to CantAccessYourFilesActivity.
 */
package br.org.mivofen.smartcleanup.view.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.LocalFolder;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class TermsFirstUseActivity extends AppCompatActivity implements View.OnClickListener {

	private static final String TERMS_USE_ACCEPTED_KEY = "terms_of_use_accepted";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.terms_first_use);

		Button doneButton = (Button) findViewById(R.id.button_ok_terms_first_use); 
		doneButton.setOnClickListener(this);
		TextView termsUseSubtitle = (TextView) findViewById(R.id.terms_of_use_subtitle);
		termsUseSubtitle.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean termsUseAccepted = defaultSharedPreferences.getBoolean(TERMS_USE_ACCEPTED_KEY, false);

		if(termsUseAccepted) {
			startMainActivity();
		} else {
			// Because this runs in onStart, the count is recomputed on each start until the terms
			// are accepted.
			if(SmartCleanUpApplication.getInstance().isUpgrade()) {
				// On upgrade, store the number of existing files of the persisted folders as the maxFilesToUpload preference.
				List<LocalFolder> localFolders = SmartCleanUpBO.getInstance().getAllPersistedLocalFoders();
				if(localFolders != null && !localFolders.isEmpty()) {
					int maxFiles = 0;
					for(int i = 0; i < localFolders.size(); i++) {
						LocalFolder localFolder = localFolders.get(i);
						List<LocalFile> listFiles = null;
						// A SQLException is only logged, so that folder adds nothing to the count
						// and the loop moves on to the next folder.
						try {
							listFiles = SmartCleanUpBO.getInstance().getAllFilesToBePersisted(localFolder);
						} catch (SQLException e) {
							WrapperLog.error("Error trying to list files... " + e.getMessage());
						}
						if(listFiles != null) {
							for(LocalFile localFile : listFiles) {
								File file = new File(localFile.getPath());
								// Only files still present on disk are counted; for example, two
								// folders with 4 and 3 recorded files, one of them deleted, give
								// maxFiles = 6.
								if(file.exists()) {
									maxFiles++;
								}
							}
						}						
					}
					// Written only when at least one persisted folder exists; a null or empty
					// folder list leaves the preference as it was.
					Utils.putMaxFilesToUpload(maxFiles, SmartCleanUpApplication.getInstance().getSettings());				
				}				
			}
		}
	}


	@Override
	public void onClick(View v) {		
		switch (v.getId()) {
		case R.id.button_ok_terms_first_use:
			// Once the user click accept the terms of use, we set this option to true to avoid show this screen again.
			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = defaultSharedPreferences.edit();
			editor.putBoolean(TERMS_USE_ACCEPTED_KEY, true);
			// The flag is saved before the permission request, so a later denial still leaves the
			// terms accepted and onStart will skip this screen.
			editor.apply();

			// Runtime permissions apply only above LOLLIPOP_MR1, that is API 23 and up; older
			// devices go straight to the main screen.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
				String[] permissions = new String[1];
				permissions[0] = Manifest.permission.READ_EXTERNAL_STORAGE;
				if(!Utils.isPermissionGranted(this, permissions[0])) {
					ActivityCompat.requestPermissions(TermsFirstUseActivity.this, permissions, Utils.REQUEST_STORAGE_PERMISSION);
				} else {
					startMainActivity();
				}
			} else {
				startMainActivity();
			}

			break;
		case R.id.terms_of_use_subtitle:
			Intent intent = new Intent(this, TermsActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * finish() keeps the back key from returning to the terms screen.
	 */
	private void startMainActivity() {
		Intent intentFirstUse = new Intent(this, MainScreenActivity.class);
		startActivity(intentFirstUse);
		finish();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
		case Utils.REQUEST_STORAGE_PERMISSION:
			// An empty result array, as from an interrupted request, starts nothing and leaves the
			// user on this screen.
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startMainActivity();
				} else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
					Intent intentFirstUse = new Intent(this, CantAccessYourFilesActivity.class);
					startActivity(intentFirstUse);
					finish();
				}
			}
			break;
		default:
			break;
		}
	}  
}
