package br.org.mivofen.smartcleanup.controller.service.listener;

import android.os.Bundle;

import br.org.mivofen.smartcleanup.controller.service.entity.UploadCloudGoogleDrive;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.listener.ISettingsFragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Receives the Google Drive connection events of the login and forwards
 * them to the Google Drive upload cloud.
 */
public class GoogleDriveLoginListener implements GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks {

  /**
   * Login callbacks are forwarded to this cloud. Only onConnected passes the fragment along.
   */
  private UploadCloudGoogleDrive cloud;
  private ISettingsFragment fragment;

  /**
   * Instantiates a new google drive login listener.
   *
   * @param settingsFragment the settings fragment
   * @param uploadCloud the upload cloud
   */
  public GoogleDriveLoginListener(ISettingsFragment settingsFragment,
          UploadCloudGoogleDrive uploadCloud) {
    fragment = settingsFragment;
    cloud = uploadCloud;
  }

  /**
   * On connected.
   *
   * @param connectionHint the connection hint
   */
  @Override
  public void onConnected(Bundle connectionHint) {
      WrapperLog.error("===============>GoogleDrive onConnected");
      // Uses the fragment current at callback time. A setFragment call made before the connection
      // completes changes who is notified.
      cloud.onConnected(fragment);
  }

  /**
   * On connection suspended.
   *
   * @param cause the cause
   */
  @Override
  public void onConnectionSuspended(int cause) {
      // Suspension is only logged and is not forwarded to the cloud.
      WrapperLog.error("===============>GoogleDrive onConnectionSuspended");
  }

  /**
   * On connection failed.
   *
   * @param result the result
   */
  @Override
  public void onConnectionFailed(ConnectionResult result) {
      // Failures are forwarded without the fragment.
      cloud.onConnectionFailed(result);
  }

  /**
   * Gets the fragment.
   *
   * @return the fragment
   */
  public ISettingsFragment getFragment() {
      return fragment;
  }

  /**
   * Sets the fragment.
   *
   * @param fragment the new fragment
   */
  public void setFragment(ISettingsFragment fragment) {
      this.fragment = fragment;
  }
  
  


}
