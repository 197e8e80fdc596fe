/*
 * Dropbox side of the app's cloud upload service. It keeps the login flag and account name in
 * fields that are mirrored into shared preferences, and it keeps used and total quota bytes in
 * memory. startUploadCloud streams one local file into a folder at the Dropbox root, using one
 * request for small files and a chunked upload session for large ones, and always ends by handing
 * the outcome to finishUpload. The nested CheckQuotaCloud and LoadInfoUser query the account off
 * the main thread and apply their results on it. logIn starts OAuth, and logOut tears down the
 * client, the stored state and the database rows for this cloud.
 */
package br.org.mivofen.smartcleanup.controller.service.entity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.controller.service.factory.UploadCloudFactory;
import br.org.mivofen.smartcleanup.controller.service.listener.AbsUploadCloud;
import br.org.mivofen.smartcleanup.controller.thread.ThreadPoolManager;
import br.org.mivofen.smartcleanup.controller.thread.UploadTaskRunnable;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.utils.DboxClientFactory;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.listener.IAnimBar;
import br.org.mivofen.smartcleanup.view.listener.IInternetConnection;
import br.org.mivofen.smartcleanup.view.listener.ISettingsFragment;

import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderContinueErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.WriteError;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.SpaceUsage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;

public class UploadCloudDropbox extends AbsUploadCloud implements IUploadCloud {

	
	/**
	 * Runnable for ThreadPoolManager that reads space usage on a worker thread. It then posts to
	 * the main looper so the totals are written and the animation bar is redrawn on the UI thread.
	 */
	public static class CheckQuotaCloud implements Runnable {

		/**
		 * Stays 0 when the client is null or the allocation is neither individual nor team. The
		 * posted step then still copies 0 into the owning service, because no error was flagged.
		 */
		private long totalBytesUsedCloud = 0L;
		private long totalBytesCloud = 0L;
		private final transient IAnimBar iAnimationBar;
		private UploadCloudDropbox uploadCloudDropbox;
		/**
		 * Set by run on the worker thread and read later inside the posted runnable. The runnable
		 * sees the value as it was at posting time, because the post comes after every write.
		 */
		boolean isErrorUserName = false;
		private View view;
		private boolean isProgressBar;
		private Handler handler;


		public CheckQuotaCloud(View view, IAnimBar iAnimationBar,
				UploadCloudDropbox uploadCloudDropbox, boolean isProgressBar) {
			this.iAnimationBar = iAnimationBar;
			this.uploadCloudDropbox = uploadCloudDropbox;
			this.view = view;
			this.isProgressBar = isProgressBar;
			handler = new Handler(SmartCleanUpApplication.getContext().getMainLooper());
		}

		/**
		 * Used by checkQuotaCloud(IAnimBar), so view stays null and isProgressBar stays false when
		 * the bar is animated.
		 */
		public CheckQuotaCloud(IAnimBar iAnimationBar,
				UploadCloudDropbox uploadCloudDropbox) {

			this.iAnimationBar=iAnimationBar;
			this.uploadCloudDropbox=uploadCloudDropbox;
			handler = new Handler(SmartCleanUpApplication.getContext().getMainLooper());
		}

		@Override
		public void run() {
			SpaceUsage spaceUsage;
			try {
				if (DboxClientFactory.getClient()!= null){
					spaceUsage =  DboxClientFactory.getClient().users().getSpaceUsage();

					if (spaceUsage != null){
						totalBytesUsedCloud = spaceUsage.getUsed();
						// Allocated space comes from whichever allocation variant is present; for
						// any other variant totalBytesCloud keeps its previous value.
						if(spaceUsage.getAllocation().isIndividual()){
							totalBytesCloud = spaceUsage.getAllocation().getIndividualValue().getAllocated();
						}
						else if(spaceUsage.getAllocation().isTeam()){
							totalBytesCloud = spaceUsage.getAllocation().getTeamValue().getAllocated();
						}
					}

					isErrorUserName = false;
				}
			} catch (DbxException e) {
				WrapperLog.error("SettingsScreenFragment DropboxException: "+ e.getMessage());
				isErrorUserName = true;
			}
			// Runs even after a DbxException, so the bar is redrawn either way; only the totals
			// update is skipped on error.
			handler.post(new Runnable() {
				@Override
				public void run() {



					if (!isErrorUserName) {
						uploadCloudDropbox.setTotalBytesUsedCloud(totalBytesUsedCloud);
						uploadCloudDropbox.setTotalBytesCloud(totalBytesCloud);
					}
					iAnimationBar.animationBar(view, TypeCloudServiceEnum.DROPBOX, isProgressBar);

				}

			});

		}

	}

	/**
	 * Loads the account display name. The constructor runs on the caller's thread and shows the
	 * no-click overlay, doInBackground makes the network call, and onPostExecute (UI thread)
	 * stores the name and removes the overlay.
	 */
	public static class LoadInfoUser extends AsyncTask<Void, Void, Void> {
		
		boolean isErrorUserName = false;
		private String name = null;
		private final transient ISettingsFragment settingsFragment;
		private UploadCloudDropbox uploadCloudDropbox;
		
		/**
		 * Constructor.
		 */
		public LoadInfoUser(ISettingsFragment settingsFragment, UploadCloudDropbox uploadCloudDropbox) {
			
			settingsFragment.visiblyNoClickRelative();
			this.settingsFragment = settingsFragment;
			this.uploadCloudDropbox = uploadCloudDropbox;
			
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			FullAccount account = null;
			try {

				if (DboxClientFactory.getClient() != null) {
					account = DboxClientFactory.getClient().users().getCurrentAccount();
					// With a null client this is skipped and the error flag stays false.
					// onPostExecute then stores a null name, which also clears the saved
					// preference.
					this.name = account.getName().getDisplayName();
				}

				isErrorUserName = false;

			} catch (DbxException e) {
				isErrorUserName = true;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {

			if (!isErrorUserName) {
				uploadCloudDropbox.setNameUserDropbox(name);
			}

			WrapperLog.debug("onPostExecute -> "+ TypeCloudServiceEnum.DROPBOX);
			// Both of these run whether or not the lookup failed, so the overlay shown by the
			// constructor is always removed.
			settingsFragment.updateButtonChooseCloud(true, TypeCloudServiceEnum.DROPBOX, false);
			settingsFragment.unvisiblyNoClickRelative();
		}
	}

	/**
	 * 150 * 1024 * 1024 = 157,286,400 bytes. Files strictly smaller than this go up in one
	 * request.
	 */
	private static final int MAX_FILE_SIZE_FOR_SINGLE_UPLOAD = 150 * 1024 * 1024;
	/**
	 * 2 * 1024 * 1024 = 2,097,152 bytes sent by each session start and append call.
	 */
	private static final long UPLOAD_CHUNK_SIZE = 2 * 1024 * 1024;
	/**
	 * Key handed to Auth.startOAuth2Authentication in logIn.
	 */
	private static final transient String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	/**
	 * This and the next two constants are the existing folder names searched for among the root
	 * entries; the first one found becomes the upload folder.
	 */
	private static final String PLUS_STORAGE_FOLDER =  "+Storage";
	private static final String MAS_ESPACIO_CARPETA =  "+Espacio";
	private static final String MAIS_ESPACO_PASTA =  "+Espaço";
	/**
	 * Set true when logIn starts OAuth; otherwise changed only through the permission setter and
	 * read through its getter.
	 */
	private boolean canConnect =false;


	/**
	 * Constructor.
	 */
	public UploadCloudDropbox() {
		super(TypeCloudServiceEnum.DROPBOX);

		totalBytesCloud = 0;
		totalBytesUsedCloud = 0;
		// Restores the login flag and user name saved by the setters, so a new instance starts
		// with the last persisted state. Quota totals are not persisted and start at 0.
		isCloudLoggedIn =  Utils.getBooleanSharedPreferences("DROPBOX_USER_LOGIN");
		userCloudName = Utils.getStringSharedPreferences("DROPBOX_USER_NAME");
	}
	
	@Override
	public void setActivity(Activity activity) {
	}

	@Override
	public boolean isCloudLoggedIn(){
		return isCloudLoggedIn;
	}

	@Override
	public void setCloudLoggedIn(boolean isCloudLoggedIn) {
		// Shared preferences are written only when the value actually changes.
		if(isCloudLoggedIn != this.isCloudLoggedIn){
			this.isCloudLoggedIn = isCloudLoggedIn;
			Utils.putBooleanSharedPreferences(isCloudLoggedIn,"DROPBOX_USER_LOGIN");
		}
	}

	public void setDropboxCloudPermissionToConnect(boolean canConnect){
		this.canConnect = canConnect;
	}

	public boolean getDropboxCloudPermissionToConnect(){
		return canConnect;
	}

	/**
	 * Upload Dropbox main task
	 */
	@Override
	public synchronized void startUploadCloud(LocalFile fileInfoTmp, UploadTaskRunnable task, TypeCloudServiceEnum cloudType) {
		
		boolean saved =false;
		FileInputStream fisIn = null;

		// Checked before the file is opened, but acted on only after the stream exists, so when
		// this is false the method goes straight to finishUpload with saved still false.
		boolean checkConnect = Utils.wifiChecker(true);

		IUploadCloud iUploadCloud = UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.DROPBOX);

		if (!iUploadCloud.isCloudLoggedIn()){
			// Called with null file and task, unlike the other exits, which pass the real ones.
			finishUpload(null, false, null, cloudType);
		}else{

			File tmpFile = new File(fileInfoTmp.getPath());

			try {
				fisIn = new FileInputStream(tmpFile);
			} catch (FileNotFoundException e) {
				WrapperLog.error("UploadCloudDropbox - FileNotFoundException. " + e);
				finishUpload(fileInfoTmp, false, task, cloudType);
				return;
			}

			if (checkConnect) {
				try {
					DbxClientV2 dbmxClient = DboxClientFactory.getClient();

					if (dbmxClient!=null){
						//pasta
						String cloudFolderName = null;
						ListFolderResult result = dbmxClient.files().listFolder("");

						// Walks every page of the root listing. The break below leaves only the
						// current page's loop, so paging goes on while getHasMore is true, and a
						// match on a later page replaces an earlier one.
						while (true) {
							for (Metadata metadata : result.getEntries()) {
								if(metadata.getName().trim().equals(MAIS_ESPACO_PASTA) ||  metadata.getName().trim().equals(MAS_ESPACIO_CARPETA) ||
										metadata.getName().trim().equals(PLUS_STORAGE_FOLDER)){
									cloudFolderName = metadata.getName();
									break;
								}
							}
							if (!result.getHasMore()) {
								break;
							}								
							// ListFolderContinueErrorException from this call is caught below and
							// treated as a lost session.
							result = dbmxClient.files().listFolderContinue(result.getCursor());								
						}

						if (cloudFolderName == null) {
							// When no named folder exists, the app's own folder name is used and
							// saved. The upload path creates it implicitly as "/" + folder +
							// cloudPath + "/" + name.
							cloudFolderName = SmartCleanUpApplication.getInstance().getSmartCleanFolder();
							Utils.putCloudFolderName(cloudFolderName);
						}
	
						long size = tmpFile.length();
	
						if (size < MAX_FILE_SIZE_FOR_SINGLE_UPLOAD) {
							dbmxClient.files().uploadBuilder("/" + cloudFolderName + fileInfoTmp.getCloudPath() + "/" + fileInfoTmp.getName()).uploadAndFinish(fisIn);
						} else {

							long partSize = UPLOAD_CHUNK_SIZE;
							long start = 0;
							// the session start and finish calls send the first and the last parts
							int maxLoop = (int) Math.ceil(size / partSize) - 2;

							String sessionId = dbmxClient.files().uploadSessionStart().uploadAndFinish(fisIn, partSize).getSessionId();
							start += partSize;
						
							// The cursor offset must equal the bytes already sent, so a new cursor
							// is built after every chunk from the running start value.
							UploadSessionCursor cursor = new UploadSessionCursor(sessionId, start);
							
							for (int i = 0; i < maxLoop; i++) {
								dbmxClient.files().uploadSessionAppendV2(cursor).uploadAndFinish(fisIn, partSize);
								start += partSize;
								cursor = new UploadSessionCursor(sessionId, start);
							}						
							
							long remaining = size - start;
							
							// The commit uses WriteMode.ADD and the local file's last-modified
							// time as the client-modified date; this is applied only on the
							// chunked path.
							CommitInfo commitInfo = CommitInfo.newBuilder("/" + cloudFolderName + fileInfoTmp.getCloudPath() + "/" + fileInfoTmp.getName()).withMode(WriteMode.ADD)
									.withClientModified(new Date(tmpFile.lastModified())).build();
							FileMetadata metadata = dbmxClient.files().uploadSessionFinish(cursor, commitInfo)
									.uploadAndFinish(fisIn, remaining);
						}
						saved=true; 
					}else{
						saved=false;
					}
			}catch (UploadErrorException uee) {
					WrapperLog.error("UploadCloudDropbox - UploadErrorException. >> " + uee.toString() + ">>" +
							uee.getCause() + ">>" + uee.getLocalizedMessage() + ">>" + uee.getMessage() + ">>"+ uee.getLocalizedMessage());

					if (uee.errorValue.getPathValue().getReason() == WriteError.INSUFFICIENT_SPACE){
						this.setQuotaFull(true, cloudType);
						Utils.putBooleanSharedPreferences(false, "NOTIFY_DROPBOX_FULL");
					}
					saved = false;
				} catch (ListFolderContinueErrorException | InvalidAccessTokenException e ) {

					WrapperLog.error("UploadCloudDropbox - DbxException. " + e);
					
					this.logOut(null);
					this.setCloudLoggedIn(false);
					finishUpload(fileInfoTmp,false,task, cloudType);
					
					if (fisIn != null) {
						try {
							fisIn.close();
						} catch (IOException e1) {
							WrapperLog.error("UploadCloudDropbox - IOException");
						}
					}
					return;
				} catch (DbxException de) {
					WrapperLog.error("UploadCloudDropbox - DbxException. " + de);
					saved = false;
				} catch (IOException ioe) {
					WrapperLog.error("UploadCloudDropbox - IOException. " + ioe);
					saved = false;
				}  catch(IllegalArgumentException | IllegalStateException e){
					WrapperLog.error("UploadCloudDropbox - IOException. "+ e);
					saved = false;
				}finally {
					if (fisIn != null) {
						try {
							fisIn.close();
						} catch (IOException e) {
							WrapperLog.error("UploadCloudDropbox - IOException");
						}
					}
				}
			}
			finishUpload(fileInfoTmp, saved, task, cloudType);
		}		
		
	}
	
	public void startService(Context context, Intent intentUpload) {
		context.startService(intentUpload);
	}

	/**
	 * Login Dropbox Setting screen
	 */
	
	@Override
	public void logIn(ISettingsFragment iSettingsFragment, Context context){
		// When already logged in, this only hides the overlay; OAuth is started only for a
		// logged-out state.
		if (!isCloudLoggedIn){
			Auth.startOAuth2Authentication(context, this.APP_KEY);
			canConnect = true;
			if (iSettingsFragment!=null){
				iSettingsFragment.visiblyNoClickRelative();
			}
		}else if (iSettingsFragment!=null){
			iSettingsFragment.unvisiblyNoClickRelative();
		}
	}
	
	@Override
	public boolean sessionChecker() {
		// Result mirrors DboxClientFactory.isClientActive exactly.
		if(DboxClientFactory.isClientActive()){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public void onActivityOnResultLogin(int requestCode, int resultCode, Intent data, ISettingsFragment activity) {
	
	}
	
	@Override
	public void logOut(ISettingsFragment iSettingsFragment) {
		WrapperLog.error("Dropbox logOut");
		// The client is dropped unconditionally. The cleanup below runs only when the login flag
		// is still set, so a second logOut call skips it.
		DboxClientFactory.logoutClient();
				
		if (isCloudLoggedIn()){
			WrapperLog.error("Dropbox logOut 1");
			Handler handler = new Handler(SmartCleanUpApplication.getContext().getMainLooper());
			
			// Observers and services are stopped before the Dropbox file records are deleted and
			// are restarted at the end, so the deletion runs with them stopped.
			SmartCleanUpBO.getInstance().stopAllObserversAndServices();
			
			DboxClientFactory.logoutClient();
			setCloudLoggedIn(false);
			setUserCloudName(null);
			setTotalBytesCloud(0);
			setTotalBytesUsedCloud(0);
			
			Utils.removeConnectedCloud(TypeCloudServiceEnum.DROPBOX.name());
			
			try {
				SmartCleanUpBO.getInstance().deleteAllFilesByCloudType(getCloudType());
			} catch (SQLException e) {
				WrapperLog.error("DeleteStopService - SQLException: " + e);
				if(iSettingsFragment!=null){
					// On a database error the overlay is hidden via the main looper. The normal
					// path below still runs afterwards.
					handler.post(new Runnable() {
						
							@Override
							public void run() {
								iSettingsFragment.unvisiblyNoClickRelative();
							}
					});
				}
			}

			if(iSettingsFragment!=null){
				iSettingsFragment.setLoggedIn(false, TypeCloudServiceEnum.DROPBOX);
				iSettingsFragment.unvisiblyNoClickRelative();
			}
			Utils.toastMakeText(SmartCleanUpApplication.getContext(),R.string.settings_account_disconnect, Toast.LENGTH_LONG);

			SmartCleanUpBO.getInstance().startUploadObserverService();

			Utils.putStringSharedPreferences("DROPBOX_USER_NAME", null);
			Utils.putStringSharedPreferences("DROPBOX_USER_LOGIN", null);
		}		
	}

	@Override
	public boolean resumeSettingsScreenFragment(IInternetConnection iInternetConnection, ISettingsFragment settingsFragment) {
		// Either a live client or an active session sets the flag; neither condition ever clears
		// it, so a stale true survives here.
		if (DboxClientFactory.getClient() != null) {
			setCloudLoggedIn(true);
		}

		if(sessionChecker() ){
			setCloudLoggedIn(true);
		}
		
		if (isCloudLoggedIn()) {
			Utils.putConnectedCloud(TypeCloudServiceEnum.DROPBOX.name());
			isInternetConnected(iInternetConnection);
		}

		return isCloudLoggedIn();
	}
	
	@Override
	public void resumeSelectCloudServiceFragment(ISettingsFragment iSettingsFragment){
	
	}

	/**
	 * Unlike the overload above, this one can set the flag to false, because it takes the value
	 * from the caller.
	 */
	public boolean resumeSettingsScreenFragment(boolean isLoggedIn, IInternetConnection iInternetConnection, ISettingsFragment settingsFragment) {
		setCloudLoggedIn(isLoggedIn);

		if (isCloudLoggedIn) {
			Utils.putConnectedCloud(TypeCloudServiceEnum.DROPBOX.name());
			isInternetConnected(iInternetConnection);
		}

		return isCloudLoggedIn;
	}
	
	public void isInternetConnected(final IInternetConnection iInternetConnection){
		Utils.wifiChecker(SmartCleanUpApplication.getContext() , TypeCloudServiceEnum.DROPBOX, iInternetConnection,true, true);
	}
	
	/**
	 * Getters and Setters.
	 */
	@Override
	public String getUserCloudName() {
		return userCloudName;
	}
	@Override
	public void setUserCloudName(String userCloudName) {
		// Writes whenever either side is null, even null over null, and otherwise only on a real
		// change. Example: "Ana" over "Ana" writes nothing, while null over null writes null
		// again.
		if(this.userCloudName == null || userCloudName == null || !this.userCloudName.equals(userCloudName)) {
			this.userCloudName = userCloudName;
			Utils.putStringSharedPreferences("DROPBOX_USER_NAME", userCloudName);
		}
	}
	
	@Override
	public void userInfoData(ISettingsFragment settingsFragment) {
		// Starts a new AsyncTask each call; the name arrives later via setNameUserDropbox on the
		// UI thread.
		new LoadInfoUser(settingsFragment, this).execute();
	}
	
	public void setNameUserDropbox(String name){
		setUserCloudName(name);
	}
	
	@Override
	public long getTotalBytesUsedCloud() {
		return totalBytesUsedCloud;
	}

	@Override
	public void setTotalBytesUsedCloud(long totalBytesUsedCloud) {
		this.totalBytesUsedCloud = totalBytesUsedCloud;
	}
	@Override
	public long getTotalBytesCloud() {
		return totalBytesCloud;
	}
	@Override
	public void setTotalBytesCloud(long totalBytesCloud) {
		this.totalBytesCloud = totalBytesCloud;
	}
	
	@Override
	public void checkQuotaCloud(View view, IAnimBar iAnimationBar, boolean isProgressBar){
		// When logged out, the bar is animated at once with whatever totals are held, without a
		// network call.
		if (isCloudLoggedIn()){
			ThreadPoolManager.getInstance().startThreads(new CheckQuotaCloud(view, iAnimationBar,this, isProgressBar));
		}else {
			iAnimationBar.animationBar(view, TypeCloudServiceEnum.DROPBOX, isProgressBar);
		}
	}
	
	@Override
	public void checkQuotaCloud(IAnimBar iAnimationBar) {
		if (isCloudLoggedIn()){
			ThreadPoolManager.getInstance().startThreads(new CheckQuotaCloud(iAnimationBar, this));
		}else {
			iAnimationBar.animationBar(null, TypeCloudServiceEnum.DROPBOX, false);
		}
	}
	
	@Override
	public boolean isProgressBarActivated() {
		return progressBarActivated;
	}
	@Override
	public void setProgressBarActivated(boolean progressBarActivated) {
		this.progressBarActivated = progressBarActivated;
	}

	@Override
	public void initClient() {

	}
	
	@Override
	public void startClient() {

	}

	@Override
	public boolean isSignedInUser() {
		// Always false for Dropbox; login state is tracked through isCloudLoggedIn instead.
		return false;
	}

	@Override
	public void resumeMainScreenFragment() {
		// Same promotion rules as resumeSettingsScreenFragment, without the internet check.
		if (DboxClientFactory.getClient() != null) {
			setCloudLoggedIn(true);
		}

		if(sessionChecker() ){
			setCloudLoggedIn(true);
		}

		if(isCloudLoggedIn()){
			Utils.putConnectedCloud(TypeCloudServiceEnum.DROPBOX.name());
		}
	}
}
