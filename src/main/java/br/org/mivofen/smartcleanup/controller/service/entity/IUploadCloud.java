package br.org.mivofen.smartcleanup.controller.service.entity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import br.org.mivofen.smartcleanup.controller.thread.UploadTaskRunnable;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.view.listener.IAnimBar;
import br.org.mivofen.smartcleanup.view.listener.IInternetConnection;
import br.org.mivofen.smartcleanup.view.listener.ISettingsFragment;

/**
 * Contract each cloud provider implements for login, session state, quota figures and file upload.
 */
public interface IUploadCloud {

	/**
	 * This interface get the name of the account cloudService  
	 * @return
	 */
	String getUserCloudName();
	/**
	 * This function starts the upload of a local file to the cloud service
	 */
	void startUploadCloud(final LocalFile localFile, final UploadTaskRunnable taskRunnable, final TypeCloudServiceEnum typeCloudServiceEnum);
	/**
	 * Check the account and session of the cloud service
	 * @return
	 */
	boolean sessionChecker();
	/**
	 * start the cloudService to get credencial in order to get services from cloud provider
	 */
	void startClient();
	/**
	 * Prepares the client; startClient is the call documented to obtain credentials.
	 */
	void initClient();
	boolean isSignedInUser();
	boolean isCloudLoggedIn();
	/**
	 * Reports whether the account's storage quota is full.
	 */
	boolean isQuotaFull();

	/**
	 * Variant that also takes the view to animate and whether a progress bar is shown.
	 */
	void checkQuotaCloud(View view, IAnimBar iAnimationBar, boolean isProgressBar);


	/**
	 * This interface set the totalbyteCloud: cloud service account
	 * @param totalBytesCloud
	 */
	void setTotalBytesCloud(long totalBytesCloud);
	/**
	 * This interface get the value of totalbyteCloud 
	 * @return the totalBytesCloud
	 */
	long getTotalBytesCloud();

	/**
	 * This interface set the totalByteUsedCloud: cloud service account
	 * @param totalBytesUsedCloud
	 */
	void setTotalBytesUsedCloud(long totalBytesUsedCloud);
	/**
	 * This interface get the value of totalbytesUsedCloud 
	 * @return the totalBytesUsedCloud
	 */
	long getTotalBytesUsedCloud();

	/**
	 *
	 * This function will check quota cloud service
	 * @param iAnimationBar
	 */
	void checkQuotaCloud(IAnimBar iAnimationBar);
	void setActivity(Activity activity);
	void setUserCloudName(String userCloudName);
	/**
	 * Receives the activity result of the login flow and reports back through the settings
	 * fragment.
	 */
	void onActivityOnResultLogin(int requestCode, int resultCode, Intent data, ISettingsFragment iSettingsFragment);

	void logOut(ISettingsFragment iSettingsFragment);
	void logIn(ISettingsFragment iSettingsFragment, Context context);
	void userInfoData(ISettingsFragment iSettingsFragment);
	void resumeSelectCloudServiceFragment(ISettingsFragment iSettingsFragment);
	void resumeMainScreenFragment();
	/**
	 * Returns a boolean and uses the connection listener to check internet access.
	 */
	boolean resumeSettingsScreenFragment(IInternetConnection iInternetConnection, ISettingsFragment iSettingsFragment);
	void setCloudLoggedIn(boolean isAccountCloudLoggedIn);
	/**
	 * The progress-bar flag is the value passed on to the quota check and bar animation.
	 */
	boolean isProgressBarActivated();
	void setProgressBarActivated(boolean isProgressBar);

}
