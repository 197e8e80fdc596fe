/*
 * Google Drive operations that LoadQuotaUser needs: the Drive client, the account credential and
 * email, an Activity for auth prompts, storage setters, and connectQuotaGoogle, which is called
 * after non-auth failures.
 */
package br.org.mivofen.smartcleanup.controller.service.entity;

import android.app.Activity;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;

/**
 * Interface do GoogleDrive
 */
public interface IUploadCloudGoogleDrive {

	void connectQuotaGoogle();
	void credentialName(String email);
	void setTotalBytesCloud(long totalBytesCloud);
	void setTotalBytesUsedCloud(long totalBytesUsedCloud);
	Activity getMainActivity();
	String getUserCloudEmail();
	Drive getDriveClient();
	GoogleAccountCredential getCredential();
}
