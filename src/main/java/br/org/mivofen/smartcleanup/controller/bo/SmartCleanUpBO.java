/*
 * Keeps the app's shared state for media folders and files that are selected for cloud upload and
 * later deleted from the device, and drives the Android services that upload and clean them. A
 * single lazily created instance holds the folder and file DAOs, cached lists and running totals,
 * and most methods read or write shared preferences through Utils. Files found on disk become
 * LocalFile records in searchForMissingFiles and are queued on the upload pipeline.
 * deleteAbstractFile removes them from disk, the media index and the database, and
 * deleteFileFromDb adjusts the stored upload totals. All alarm scheduling methods target one
 * PendingIntent for CleanUpService, so each new schedule replaces the previous one.
 */
package br.org.mivofen.smartcleanup.controller.bo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;
import android.webkit.MimeTypeMap;

import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.listener.ILowBattery;
import br.org.mivofen.smartcleanup.controller.listener.ITotalValueToUpload;
import br.org.mivofen.smartcleanup.controller.service.CleanUpService;
import br.org.mivofen.smartcleanup.controller.service.UploadFileService;
import br.org.mivofen.smartcleanup.controller.service.UploadObserverService;
import br.org.mivofen.smartcleanup.controller.service.schedule.CustonAlarmManagerService;
import br.org.mivofen.smartcleanup.controller.thread.ThreadPoolManager;
import br.org.mivofen.smartcleanup.controller.thread.UploadPipelineThread;
import br.org.mivofen.smartcleanup.controller.thread.UploadTaskRunnable;
import br.org.mivofen.smartcleanup.model.AbstractFile;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.LocalFolder;
import br.org.mivofen.smartcleanup.model.Settings;
import br.org.mivofen.smartcleanup.model.domain.enumeration.ConnectionSettingEnum;
import br.org.mivofen.smartcleanup.model.domain.enumeration.EnumImageVideo;
import br.org.mivofen.smartcleanup.model.domain.enumeration.FrequencySettingEnum;
import br.org.mivofen.smartcleanup.model.domain.enumeration.SettingsEnum;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.model.persistence.DataBaseManager;
import br.org.mivofen.smartcleanup.model.persistence.dao.impl.LocalFileDao;
import br.org.mivofen.smartcleanup.model.persistence.dao.impl.LocalFolderDao;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.helper.LocalHelper;
import br.org.mivofen.smartcleanup.utils.helper.UriUtils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.listener.IFileProvider;
import br.org.mivofen.smartcleanup.view.listener.IFilesKeeperFragment;
import br.org.mivofen.smartcleanup.view.utils.GridItem;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SmartCleanUpBO implements IFileProvider {

	/**
	 * Shared-preferences key holding the count of files still waiting for upload, read and written
	 * by the remain-files accessors.
	 */
	private static final String REMAIN_FILES = "remain_files";
	public static final String UPLOAD_FILE_QUOTA_FULL = "UPLOAD_FILE_QUOTA_FULL";
	public static final String UPLOAD_TYPE_CLOUD = "UPLOAD_TYPE_CLOUD";
	public static final String UPLOAD_TYPE_ICON = "UPLOAD_TYPE_ICON";
	public static final String UPLOAD_TYPE_CLOUD_ID = "CLOUD_ID";
	public static final String UPLOAD_FILE_NAME = "UPLOAD_FILE_NAME";
	public static final String WIFI_CONNECTED = "WIFI_CONNECTED";
	public static final String ACCOUNT_LOGOUT = "ACCOUNT_LOGOUT";
	public static final String BATTERY_LOW = "BATTERY_LOW";
	public static final String ENABLED_3G = "ENABLED_3G";	
	
	public static final String UPLOAD_FILE_ENDED = "UPLOAD_FILE_ENDED";
	
	/**
	 * When set, every media item counts as selected; the constructor starts it false.
	 */
	private transient boolean selectAllMedias;
	private transient boolean widgetCleanUp;
	/**
	 * Cached upload statistics built by getAmountVideosImages: slot 0 is uploaded photos, slot 1
	 * uploaded videos, slot 2 their combined byte size; that method writes slots 0 to 2 only.
	 * Guarded by SYNC_INST_AMOUNT_VIDEO_IMAGE.
	 */
	private transient Float[] amountVideoImage;

	
	/**
	 * Stored battery-setting value meaning uploads continue at any charge level;
	 * verifyBatteryStatus rewrites the older forms below into this or into a plain percentage.
	 */
	public static final String NEVER_PAUSE = "never";
	private static final String ONLY_CHARGING = "only_when_charging";
	private static final String VALUE_30_STRING = "thirty_percentage";
	private static final String VALUE_15_STRING = "fifteen_percentage";
	private static final String VALUE_NEVER_PAUSE_STRING = "never_pause";
	
	/**
	 * Plain-number forms of the battery threshold; verifyBatteryStatus parses these with
	 * Integer.valueOf and compares them to the battery level.
	 */
	private static final String VALUE_30 = "30";
	private static final String VALUE_15 = "15";
	
	
	private static transient SmartCleanUpBO instance;

	/**
	 * Lock shared by getInstance, removeInstance, verifyBatteryStatus and localFileCreator, so
	 * those calls never run at the same time.
	 */
	private static final Object SYNC_INST = new Object();
	
	/**
	 * Separate lock for the amountVideoImage array, so statistics refreshes do not wait on the
	 * singleton lock.
	 */
	private static final Object SYNC_INST_AMOUNT_VIDEO_IMAGE = new Object();
	
	private long filesSize = 0;
	private boolean charging;
	private boolean deviceReboot = false;
	private int lastPositionTermOfUse;
	private boolean loadingCleanUp;
	private boolean customBarAnimated = true;
	private Float sizeTotalImagesVideos = (float) 0;
	private DeviceType deviceType = DeviceType.DEVICE_TYPE_SMART_PHONE;
	private int imageInt = 0;
	private int videoInt = 0;
	/**
	 * Running byte total of tracked files; deleteFileFromDb lowers it through addSizeFilesTotal by
	 * each deleted file's size.
	 */
	private long sizeFilesTotal = 0;
	private long avaliableToClean;
	
	/**
	 * Bytes removed by deleteFileFromDb since it was last reset by a caller; it only grows here.
	 */
	public long sizeWidgetCleaned = 0;
	public boolean stopCleanUpWidget = false;
	
	/**
	 * Derived from the stored secondary-storage tree URI by setSdCardRootUri; the name is the
	 * volume prefix of the path, and deleteAbstractFile compares the two.
	 */
	private String sdCardRootName;
	private String sdCardRootPath;
	/**
	 * Count of SD-card files that deleteAbstractFile skipped because the granted tree URI does not
	 * point at the volume root.
	 */
	private int filesNotDeleted;
	
	private Bundle extras;
	
	public enum DeviceType{
		DEVICE_TYPE_TABLET,
		DEVICE_TYPE_SMART_PHONE;
	}

	private LocalHelper localHelper = new LocalHelper();
	private LocalFolderDao localFodersDao = new LocalFolderDao();
	private LocalFileDao localFilesDao = new LocalFileDao();
	
	/**
	 * Registered folders loaded by setListLocalFolderFromDAO; searchForMissingFiles walks this
	 * list.
	 */
	private List<LocalFolder> listLocalFolder;
	private List<LocalFolder> listLocalFolderForSelection;
	/**
	 * Cached file records, null until setListLocalFileFromDAO runs; searchForMissingFiles appends
	 * to it and deleteAbstractFile removes from it, so it can drift from the database between
	 * reloads.
	 */
	private List<LocalFile> listLocalFile;
	private transient Settings settings;
	
	private List<GridItem> listGridItens = new ArrayList<GridItem>();
	
	/**
	 * Reused result list of getListLocalFileUploaded; it is cleared and refilled on every call.
	 */
	private List<LocalFile> listLocalFileUploaded = new ArrayList<LocalFile>();
	
	private transient ILowBattery lowBattery; 
	
	private SmartCleanUpBO() {
		setSelectAllMedias(false);
		setLastPositionTermOfUse(0);
		setLoadingCleanUp(false);
	}

	/**
	 * Method responsible for creating and maintain a single instance of the
	 * class.
	 * 
	 * @return SmartCleanUp instance
	 */
	public static SmartCleanUpBO getInstance() {
		// Creation happens inside the lock so two threads calling at once still share one
		// instance; after removeInstance the next call builds a fresh object with new DAOs and
		// empty caches.
		synchronized (SYNC_INST) {
			if (instance == null) {
				instance = new SmartCleanUpBO();
			}

			return instance;
		}
	}

	/**
	 * Rebuilds the Settings from preferences on every call rather than returning a cached copy.
	 */
	public Settings getSettings() {
		this.settings = this.loadSettings();
		return this.settings ;
	}
	
	/**
	 * Sums the sizes of uploadable files directly inside the folder; subfolders are not descended,
	 * and a missing path or a plain file yields 0.
	 */
	public long getFolderSize(String path) {
		long size = 0;

		File dir = new File(path);
		List<String> files = new ArrayList<String>();

		if (dir.exists()) {
			if (dir.isDirectory()) {
				String[] fileList = dir.list();
				if (fileList != null) {
					for (String inFile : fileList) {
						File file = new File(path, inFile);

						if (file.isFile() && Utils.isUploadableFile(file.getPath())) {
							size += file.length();
						}
					}
				}
			}
		}
		return size;
	}

	/**
	 * Returns true as soon as one registered folder belongs to a cloud service whose login flag is
	 * false, and false when every folder's service is logged in or there are no folders.
	 */
	public boolean isThereAnyInconsistency() {
		boolean thereIsAnyInconsistency = true;
		
		List<LocalFolder> folders = localFodersDao.getAllPersistedObjects();
				
		boolean oneDriveLogged = Utils.getBooleanSharedPreferences("ONEDRIVE_USER_LOGIN");
		boolean googleDriveLogged = Utils.getBooleanSharedPreferences("GOOGLEDRIVE_USER_LOGIN");
		boolean dropBoxLogged = Utils.getBooleanSharedPreferences("DROPBOX_USER_LOGIN");

		for (LocalFolder local : folders) {
			if (local.getCloudType() == TypeCloudServiceEnum.GOOGLEDRIVE && !googleDriveLogged)
				return thereIsAnyInconsistency;
			else if (local.getCloudType() == TypeCloudServiceEnum.DROPBOX && !dropBoxLogged)
				return thereIsAnyInconsistency;
			else if (local.getCloudType() == TypeCloudServiceEnum.ONEDRIVE && !oneDriveLogged)
				return thereIsAnyInconsistency;
		}

		thereIsAnyInconsistency = false;
		
		return thereIsAnyInconsistency;
	}

	public DeviceType getDeviceType() {
		return this.deviceType;
	}
	
	public void setDeviceType(DeviceType deviceType) {
		this.deviceType = deviceType;
	}

	public boolean isTablet(){
		return this.deviceType.equals(DeviceType.DEVICE_TYPE_TABLET);	
	}

	public static void removeInstance() {
		synchronized (SYNC_INST) {
			instance = null;
		}
	}
	
	/**
	 * Refreshes the selection list from LocalHelper on each call and keeps it in
	 * listLocalFolderForSelection.
	 */
	@Override
	public List<LocalFolder> getFolders() {
		listLocalFolderForSelection = localHelper.getFolders();
		return listLocalFolderForSelection;
	}
	
	public LocalHelper getLocalHelper(){
		return this.localHelper;
	}

	/**
	 * Recomputes all statistics from the database before reading one slot, so each call costs a
	 * full table read; pos must be 0 to 4.
	 */
	public Float getAmountVideoImage(int pos) {
		synchronized(SYNC_INST_AMOUNT_VIDEO_IMAGE) {
			getAmountVideosImages();
			return amountVideoImage[pos];			
		}
	}
	
	public Float[] getAmountVideoImage() {
		synchronized(SYNC_INST_AMOUNT_VIDEO_IMAGE) {
			getAmountVideosImages();
			return amountVideoImage;		
		}
	}
	
	/**
	 * Returns true when the array has been created.
	 */
	public boolean isAmountVideoImageNotNull() {
		// Does not compute anything; it only reports whether getAmountVideosImages has run at
		// least once.
		synchronized(SYNC_INST_AMOUNT_VIDEO_IMAGE) {
			boolean notNull = false;
			
			if(amountVideoImage != null)
				notNull = true;
			
			return notNull;		
		}
	}

	public List<LocalFolder> getAllPersistedLocalFoders(){
		return localFodersDao.getAllPersistedObjects();
	}
	
	public LocalFolder getFolderByPath(String path) throws SQLException{
		return localFodersDao.getFolderByPath(path);
	}
	
	public List<LocalFile> getAllFilesToBePersisted(LocalFolder localFolder) throws SQLException{
		return localFilesDao.getAllLocalFilesToUpload(localFolder);
	}
	
	public List<LocalFile> getAllFilesByFolder(LocalFolder localFolder) throws SQLException{
		return localFilesDao.getAllLocalFilesByFolder(localFolder);
	}
	
	public List<LocalFile> getAllPersistedLocalFile(){
		return localFilesDao.getAllPersistedObjects();
	}
	
	/**
	 * Returns a new list holding every persisted file record, or an empty list when the DAO
	 * returns null, so callers can modify it without touching the DAO's result.
	 */
	public List<LocalFile> getAllFilesToDelete() {
		List<LocalFile> listLocalFiles = new ArrayList<LocalFile>();
		List<LocalFile> localFiles = getAllPersistedLocalFile();
		if (localFiles != null) {
			for (LocalFile localFile: localFiles) {
				listLocalFiles.add(localFile);
			}
		}
		
		return listLocalFiles;
	}
	
	public void saveLocalFolder(LocalFolder localFolder) throws SQLException{
			localFodersDao.persist(localFolder);
	}
	
	public void updateLocalFolder(LocalFolder localFolder) throws SQLException{
		localFodersDao.update(localFolder);
	}
	
	public void saveLocalFile(LocalFile localFile) throws SQLException{
			localFilesDao.persist(localFile);
	}
	
	public int getRemainFilesToUpload() {
		return Utils.getIntSharedPreferences(REMAIN_FILES, 
													    SmartCleanUpApplication.getInstance().getSettings());
	}
	
	/**
	 * Negative counts are stored as 0, so a counter decremented past zero stays at zero.
	 */
	public void setRemainFilesToUpload(int remainFiles) {
		if (remainFiles < 0) {
			Utils.putIntSharedPreferences(REMAIN_FILES, 0,
					   					  SmartCleanUpApplication.getInstance().getSettings());
		} else {
			Utils.putIntSharedPreferences(REMAIN_FILES, remainFiles,
            							  SmartCleanUpApplication.getInstance().getSettings());			
		}
	}
	
	/**
	 * Method responsible for searching the files in the selected folders,
	 * verifying files that are not registered in the db.
	 * 
	 * @throws SQLException
	 */
	public void searchForMissingFiles() throws SQLException{
		// Reloads the registered folder list so folders added since the last call are scanned.
		setListLocalFolderFromDAO();
		
		for(LocalFolder localFolder: listLocalFolder){
			File folderPhisical = new File(localFolder.getPath());
			File[] folderContent = folderPhisical.listFiles();
			// listFiles returns null for a missing or unreadable folder; such folders are skipped
			// rather than failing the whole scan.
			if (folderContent == null) {
				continue;
			}
			List<File> filesPhisical = Arrays.asList(folderContent);
												
			if (localFilesDao == null) {
				localFilesDao = new LocalFileDao();
			}
			
			// Existing records for this folder, compared below with List.contains, so matching
			// depends on LocalFile's equals.
			List<LocalFile> filesDb = localFilesDao.getAllLocalFilesByFolder(localFolder);
			
			for(File  file: filesPhisical){
				// Only direct children are examined; files in subfolders are not picked up.
				if(! file.isDirectory()){
					LocalFile localFile = SmartCleanUpBO.getInstance().localFileCreator(file, localFolder);
					
					if(! filesDb.contains(localFile)){
						// New files that pass the uploadable check are saved, added to the
						// in-memory cache if it is loaded, and queued for upload in that order.
						if(Utils.isUploadableFile(localFile.getPath())){
							localFilesDao.persist(localFile);
							if(listLocalFile != null){
								listLocalFile.add(localFile);
							}
							UploadTaskRunnable task = new UploadTaskRunnable(localFile);
							UploadPipelineThread.getInstance().postUpload(task);
						}
					}
				}
			}
		}
	}

	/**
	 * Cancels the current alarm first, then schedules a repeating RTC_WAKEUP alarm only when both
	 * the argument and the stored frequency are not NEVER; the interval comes from the stored
	 * frequency, not from the argument. Example: with a stored one-day frequency called at time T,
	 * the first run is T plus one day and then every day after.
	 */
	public void startAlarmManagerCleanUpService(FrequencySettingEnum frequency) {
		WrapperLog.error("ServiceCleanUp", "startAlarmManagerCleanUpService(FrequencySettingEnum)");
		this.stopAlarmManagerCleanUpService();
		FrequencySettingEnum persistedFrequency = FrequencySettingEnum.getFrequencyByString(Utils.getStringSharedPreferences(SettingsEnum.FREQUENCY_SETTINGS.getString()));
		if (!frequency.equals(FrequencySettingEnum.NEVER) && !persistedFrequency.equals(FrequencySettingEnum.NEVER)) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());

			Intent intent = new Intent(SmartCleanUpApplication.getContext(), CleanUpService.class);                
			// Request code 0 and the same target intent are used by every scheduling method, so
			// FLAG_UPDATE_CURRENT yields the same PendingIntent and a new alarm replaces any
			// earlier one.
			PendingIntent pendingIntent = PendingIntent.getService(SmartCleanUpApplication.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Repeat at the persisted frequency, starting one interval from now
			AlarmManager alarm = (AlarmManager) SmartCleanUpApplication.getContext().
					getSystemService(Context.ALARM_SERVICE);
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, (calendar.getTimeInMillis() + persistedFrequency.getTimeInMillis()), 
					persistedFrequency.getTimeInMillis(), pendingIntent);
		}else{
			this.stopAlarmManagerCleanUpService();
		}
		WrapperLog.error("ServiceCleanUp", "startAlarmManagerCleanUpService(FrequencySettingEnum) end");
	}

	public void startAlarmManagerCleanUpService() {
		WrapperLog.info("ServiceCleanUp", "startAlarmManagerCleanUpService():  "+Utils.getStringSharedPreferences(SettingsEnum.FREQUENCY_SETTINGS.getString()));
		// Reads the stored frequency and passes it on, so both checks in the overloaded method
		// compare the same value.
		FrequencySettingEnum persistedFrequency = FrequencySettingEnum.getFrequencyByString(Utils.getStringSharedPreferences(SettingsEnum.FREQUENCY_SETTINGS.getString()));
		this.startAlarmManagerCleanUpService(persistedFrequency);
	}

	public void startAlarmManagerCleanUpServiceCustom() {
		WrapperLog.info("ServiceCleanUp", "startAlarmManagerCleanUpServiceCustom()");
		this.stopAlarmManagerCleanUpService();
		FrequencySettingEnum persistedFrequency;
		boolean contains = false;
		String stringDate = Utils.getStringSharedPreferences(SettingsEnum.FREQUENCY_SETTINGS.getString());

		// Only the three listed frequency strings enable the custom schedule; a null or any other
		// stored value is treated as NEVER and leaves no alarm set.
		if (stringDate != null && (stringDate.equals(FrequencySettingEnum.THIRD_DAYS.getString())
				|| stringDate.equals(FrequencySettingEnum.SEVEN_DAYS.getString())
				|| stringDate.equals(FrequencySettingEnum.EVERY_DAY.getString()))) {
			contains = true;
		}
		if (!contains) {
			persistedFrequency = FrequencySettingEnum.NEVER;
		} else {
			persistedFrequency = FrequencySettingEnum
					.getFrequencyByString(Utils.getStringSharedPreferences(SettingsEnum.FREQUENCY_SETTINGS.getString()));
		}

		if (!persistedFrequency.equals(FrequencySettingEnum.NEVER)) {
			// Marks that a day-based schedule is active, a flag kept in shared preferences.
			Utils.putBooleanSharedPreferences(true, "REBOOT_DAYS_SERVICE");
			long timeToRun;
			long timeNow;
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());

			timeNow = calendar.getTimeInMillis();
			timeToRun = Utils.getMillisToServiceRun();
			Intent intent = new Intent(SmartCleanUpApplication.getContext(),
					CleanUpService.class);
			PendingIntent pendingIntent = PendingIntent.getService(
					SmartCleanUpApplication.getContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// Repeat every custom interval, starting one interval from now
			AlarmManager alarm = (AlarmManager) SmartCleanUpApplication.getContext().getSystemService(Context.ALARM_SERVICE);
			// Inexact repeating alarm whose first run and interval both come from
			// Utils.getMillisToServiceRun, so the system may batch the wake-ups.
			alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, (timeNow + timeToRun), timeToRun, pendingIntent);

		}
		WrapperLog.info("ServiceCleanUp", "startAlarmManagerCleanUpServiceCustom() end");
	}

	public void startAlarmManagerCleanUpServiceSnooze() {
		WrapperLog.info("ServiceCleanUp", "startAlarmManagerCleanUpServiceSnooze()");
		this.stopAlarmManagerCleanUpService();
		FrequencySettingEnum persistedFrequency = FrequencySettingEnum.getFrequencyByString(Utils.getStringSharedPreferences(SettingsEnum.FREQUENCY_SETTINGS.getString()));
		
		if (!persistedFrequency.equals(FrequencySettingEnum.NEVER)) {
			Utils.putBooleanSharedPreferences(true, "REBOOT_DAYS_SERVICE");
			Calendar calendar = Calendar.getInstance();
			// One-shot alarm one hour after now; it does not repeat, so a later schedule call must
			// set the regular alarm again.
			calendar.add(Calendar.HOUR_OF_DAY, 1);
			Intent intent = new Intent(SmartCleanUpApplication.getContext(), CleanUpService.class);
			PendingIntent pendingIntent = PendingIntent.getService(SmartCleanUpApplication.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Setup a trigger, fire one hour from now
			AlarmManager alarm = (AlarmManager) SmartCleanUpApplication.getContext().
					getSystemService(Context.ALARM_SERVICE);
			alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		}
		WrapperLog.info("ServiceCleanUp", "startAlarmManagerCleanUpServiceSnooze() end");
	}
		
	public void startAlarmManagerCleanUpServiceSetDays() {
		WrapperLog.info("ServiceCleanUp", "startAlarmManagerCleanUpServiceSetDays()");
		// Recomputes the stored day count before scheduling; the called method cancels the old
		// alarm itself.
		Utils.setDaysToServiceRun();
		FrequencySettingEnum persistedFrequency = FrequencySettingEnum.getFrequencyByString(Utils.getStringSharedPreferences(SettingsEnum.FREQUENCY_SETTINGS.getString()));
		startAlarmManagerCleanUpService(persistedFrequency);
		WrapperLog.info("ServiceCleanUp", "startAlarmManagerCleanUpServiceSetDays() end");
	}
	
	/**
	 * Method responsible for stopping the CleanUpService execution
	 */
	public void stopAlarmManagerCleanUpService() {
		WrapperLog.info("ServiceCleanUp", "stopAlarmManagerCleanUpService()");
		Intent intent = new Intent(SmartCleanUpApplication.getContext(), CleanUpService.class);
		// getService with FLAG_UPDATE_CURRENT returns the same PendingIntent the scheduling
		// methods used, so cancelling it removes their alarm; cancelling the PendingIntent as well
		// invalidates it for any holder.
		PendingIntent pendingIntent = PendingIntent.getService(SmartCleanUpApplication.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager) SmartCleanUpApplication.getContext().
				getSystemService(Context.ALARM_SERVICE);
		if(pendingIntent != null){
    		alarm.cancel(pendingIntent);
    		pendingIntent.cancel();
		}
		WrapperLog.info("ServiceCleanUp", "stopAlarmManagerCleanUpService() end");
	}
	
	/**
	 * Method responsible for resetting the days to run and scheduling the CleanUpService again
	 */	
	public void resetAlarmManagerCleanUpService() {
		// Recomputes the days to run, then schedules from the stored frequency, which cancels any
		// existing alarm first.
		WrapperLog.info("ServiceCleanUp", "resetAlarmManagerCleanUpService");
		Utils.setDaysToServiceRun();
		this.startAlarmManagerCleanUpService();
		WrapperLog.info("ServiceCleanUp", "resetAlarmManagerCleanUpService end");
	}
	
	public void startUploadObserverService() {
		// When the battery check fails, the cancel flag is set and every upload service and the
		// pipeline are stopped instead of starting the observer.
		if (SmartCleanUpBO.getInstance().verifyBatteryStatus()) {
			Utils.putBooleanSharedPreferences(false, "KEY_CANCEL_SERVICE");
			Intent mServiceIntent = new Intent("br.org.mivofen.smartcleanup.controller.service.UploadObserverService");
			mServiceIntent.setClass(SmartCleanUpApplication.getContext(), UploadObserverService.class);
			SmartCleanUpApplication.getContext().startService(mServiceIntent);
		} else {
			Utils.putBooleanSharedPreferences(true, "KEY_CANCEL_SERVICE");
			this.stopAllObserversAndServices();
		}
	}
	
	/**
	 * Method responsible for start service to upload files
	 */
	public void startUploadFileService() {
		Intent intent = new Intent("br.org.mivofen.smartcleanup.controller.service.UploadFileService");
	    intent.setClass(SmartCleanUpApplication.getContext(), UploadFileService.class);
	    SmartCleanUpApplication.getContext().startService(intent);
	    
	    // Both cancel flags are cleared after the service start call, so a running service reading
	    // them sees uploads as allowed.
	    Utils.putBooleanSharedPreferences(false, "KEY_CANCEL_SERVICE");
	    Utils.putBooleanSharedPreferences(false, "BATTERY_CANCEL_SERVICE");
	}
	
	public boolean verifyBatteryStatus() {
		// Uses the singleton lock, so this check, getInstance and localFileCreator run one at a
		// time.
		synchronized (SYNC_INST) {
			boolean result = true;

			IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			// Registering a null receiver for the sticky battery broadcast returns the last
			// battery intent without keeping any receiver registered.
			Intent batteryStatus = SmartCleanUpApplication.getContext().registerReceiver(null, ifilter);
			if (batteryStatus == null) {
				result = false;
			}else {
				// Level defaults to -1 when the extra is absent, so any numeric threshold above -1
				// then pauses uploads.
				int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				// Normalises the stored battery setting in place: a missing value becomes 30, the
				// charging and never-pause word forms become the never value, and the percentage
				// word forms become their plain numbers. Each later step reads the value written
				// by the one before.
				if (Utils.getStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString()) == null) {
					Utils.putStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString(), VALUE_30);
				}
				if (Utils.getStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString()).equals(ONLY_CHARGING)) {
					Utils.putStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString(), NEVER_PAUSE);
				}
				if (Utils.getStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString()).equals(VALUE_30_STRING) || Utils.getStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString()).equals(VALUE_30)) {
					Utils.putStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString(), VALUE_30);
				}
				if (Utils.getStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString()).equals(VALUE_15_STRING) || Utils.getStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString()).equals(VALUE_15)) {
					Utils.putStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString(), VALUE_15);
				}
				if (Utils.getStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString()).equals(VALUE_NEVER_PAUSE_STRING)) {
					Utils.putStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString(), NEVER_PAUSE);
				}
				String value = Utils.getStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString());
				if (NEVER_PAUSE.equals(value)) {
					// never pause: the battery level does not matter
				}else if (value == null){
				    result = false;
				}else {
					// Uploads are blocked only when the threshold exceeds the current level.
					// Example: threshold 30 and level 25 gives false; level 30 gives true.
					int pauseWhenValue = Integer.valueOf(value);
					if(pauseWhenValue > level){
					    result = false;
					}
				}				
			}

			return result;
		}
	}
	
	/**
	 * Asks the custom alarm service to start its alarm, passing the time under the extra key
	 * TIME_MIILIS; the key spelling must match what that service reads.
	 */
	public void startAlarmManager(Context context, int timeMilis) {

		Intent intentAlarm = new Intent(context,
				CustonAlarmManagerService.class);
		intentAlarm.setAction("START_ALARM_SERVICE");

		Bundle extras = new Bundle();
		extras.putInt("TIME_MIILIS",timeMilis);
		intentAlarm.putExtras(extras);	
		context.startService(intentAlarm);
	}

	public void stopAllObserversAndServices() {
		// Flags are set before the services are stopped so any code still running in them sees the
		// cancellation, and the pipeline is cleared last to drop queued tasks.
		Utils.putBooleanSharedPreferences(true, "KEY_CANCEL_SERVICE");
		Utils.putBooleanSharedPreferences(true, "BATTERY_CANCEL_SERVICE");
		 
		Intent intentUploadObserve = new Intent(SmartCleanUpApplication.getContext(), UploadObserverService.class);    
		SmartCleanUpApplication.getContext().stopService(intentUploadObserve);
		
		Intent intent = new Intent(SmartCleanUpApplication.getContext(), UploadFileService.class);    
		SmartCleanUpApplication.getContext().stopService(intent);
			
		UploadPipelineThread.getInstance().clearPipeLine();
	}
	
	/**
	 * Method responsible for creating LocalFile objects that are persisted in the DB
	 * @param file
	 * @param localFolder
	 * @return
	 */
	public LocalFile localFileCreator(File file, LocalFolder localFolder) {
		// Holds the singleton lock only while building the object; nothing is persisted here.
		synchronized (SYNC_INST) {
			// Cloud path is a slash plus the name of the file's parent folder. Example:
			// /storage/emulated/0/DCIM/Camera/a.jpg gives /Camera.
			StringBuilder strDir = new StringBuilder("/" + file.getParent()
					.substring(file.getParent().lastIndexOf(File.separator) + 1));
			
			LocalFile localFile = new LocalFile(file.getName(), file.getAbsolutePath());
			localFile.setCloudPath(strDir.toString());
			localFile.setLastModified(new Date(file.lastModified()));
			localFile.setFileSize(file.length());
			
			// Any file that is not recognised as an image is marked as video.
			if(isImage(localFile.getPath())){
				localFile.setTypeImageVideo(EnumImageVideo.IMAGE);
			}
			else{
				localFile.setTypeImageVideo(EnumImageVideo.VIDEO);
			}
			localFile.setUploaded(false);
			localFile.setFolder(localFolder);
			
			return localFile;
		}
	}
	
	/**
	 * Takes the text after the last dot as the extension, or the whole path when there is no dot,
	 * and asks the platform MIME map for it; a null MIME type always gives false, even for the ai
	 * extension.
	 */
	public boolean isImage(String filePath){
		String ext = filePath.substring(filePath.lastIndexOf('.') + 1).toLowerCase(Locale.getDefault());
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		
		String type = mime.getMimeTypeFromExtension(ext);
		if(type!= null && (type.toLowerCase(Locale.getDefault()).startsWith("image") || ext.toLowerCase(Locale.getDefault()).equals("ai"))){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Returns the stored record for the path unless modify is true, in which case an existing
	 * record yields null. With no record, a file under a registered folder is created and saved;
	 * an unregistered folder or a database error yields null.
	 */
	public LocalFile saveGetFile(String fileName, String folder, boolean modify){
		WrapperLog.info("ServiceCleanUp", "saveGetFile()");
		LocalFile localFile = null;
		
		List<LocalFile> list = localFilesDao.getPersistedObjectByPath(fileName);
		
		if (list != null && list.size() > 0){
			if(modify){
				localFile = null;
			}else{
				localFile = list.get(0);
			}
		} else {
			List<LocalFolder> listLocalFolder = localFodersDao.getPersistedObjectByPath(folder);
			if(listLocalFolder != null && listLocalFolder.size() > 0){
				File file = null;
				// Accepts either a full path or a bare file name relative to the folder.
				if (fileName.startsWith(folder)) {
					file = new File(fileName);
				} else {
					file = new File(folder + "/" + fileName);
				}
				
				try { 	
					try {
						// Blocks the calling thread for five seconds before reading the file's
						// size and date, so this must not run on the UI thread.
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						WrapperLog.error("Error trying to sleep thread" + e.getMessage());
					}
					
					localFile = SmartCleanUpBO.getInstance().localFileCreator(file, listLocalFolder.get(0));
				    SmartCleanUpBO.getInstance().saveLocalFile(localFile);
				} catch (SQLException e) {
					localFile = null;
				    WrapperLog.error("SQLException - saveGetFile: " + e);
				}
			}else{
				localFile = null;
			}
		}
		return localFile;
	}

	public boolean isCharging() {
		return charging;
	}

	public void setCharging(boolean charging) {
		this.charging = charging;
	}

	/**
	 * Counts tracked files per folder on a worker thread, stores the totals in preferences, then
	 * posts the listener callback to the handler's thread.
	 */
	private static class TotalValueToUploadThread extends Thread {

		private final transient IFileProvider provider;
		private final transient ITotalValueToUpload result;
		private final transient Handler handler;

		public TotalValueToUploadThread(final IFileProvider provider,
										final ITotalValueToUpload result,
										final Handler handler) {
											
			this.provider = provider;
			this.result = result;
			this.handler = handler;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {
			// Folders come from the provider, which refreshes them from LocalHelper.
			final List<LocalFolder> localFolders = (List<LocalFolder>) provider.getFolders();
			int amountOfFilesToUpload = 0;
			int numberOfFilesUploaded = 0;
			long numberOfBytesUploaded = 0;
		    folderLoop: for (LocalFolder localFolder : localFolders) {
		    	File directory = fileCreator(localFolder);

		    	if (directory.exists()) {
			    	// Folders without a database id above 0 contribute nothing, since they have no
			    	// stored file records.
			    	if (localFolder.getId() > 0) {
			    		try {
							List<LocalFile> listFiles = SmartCleanUpBO.getInstance().getAllFilesByFolder(localFolder);
							if (listFiles != null && listFiles.size() > 0) {
								for (LocalFile file : listFiles) {
									// Uploaded files add to the uploaded count and byte total; all
									// others add to the pending count.
									if (file.isUploaded()) {
										numberOfFilesUploaded++;
										numberOfBytesUploaded += file.getFileSize();
									} else {
										amountOfFilesToUpload++;
									}
								}
							}
						} catch (SQLException e) {
							WrapperLog.info("Error:" + e.getMessage());
						}
			    	}
		    	} else {
		    		continue folderLoop;
		    	}
			}
			
			// Totals are written before the callback is posted, so updateInfoUpload reads the new
			// values.
			Utils.putTotalValueToUpload(amountOfFilesToUpload, SmartCleanUpApplication.getInstance().getSettings());
			Utils.putTotalValueUploaded(numberOfFilesUploaded, SmartCleanUpApplication.getInstance().getSettings());
			Utils.putTotalValueBytesUploaded(numberOfBytesUploaded, SmartCleanUpApplication.getInstance().getSettings());
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(result!=null){
						result.updateInfoUpload();
					}
				}
			});
		}
		
		private File fileCreator(LocalFolder localFolder) {
			return new File(localFolder.getPath());
		}
	}
	
	/**
	 * Deletes a tracked file from storage, the media index and the database, or a folder together
	 * with each of its nested files. SQL errors are logged and end the call.
	 */
	public void deleteAbstractFile(AbstractFile file) {
		WrapperLog.info("ServiceCleanUp", "SmartCleanBO() - deleteAbstractFile");
		try {
			if (file instanceof LocalFile) {																																						
				LocalFile fileDelete = (LocalFile) file;
				
				boolean isFileRemoved = false;
				
				final File f = new File(fileDelete.getPath());
				// Read before deletion; length is 0 for a file that no longer exists, so its
				// database removal subtracts nothing from the byte totals.
				long sizeFileDeleted = f.length();
				// A file already gone from disk leaves the database here, and only here.
				final boolean isFileMissing = !f.exists();
				
				if (isFileMissing) {
					deleteFileFromDb(fileDelete, sizeFileDeleted);
				}
				
				final int version = Build.VERSION.SDK_INT;
				
				// Up to API 20 a plain File.delete is used; a file already gone counts as removed.
				if (version <= Build.VERSION_CODES.KITKAT_WATCH) { 
					if (f.exists()) {
						if (!f.delete()) {
							WrapperLog.error("Error deleting file: " + f.getPath());
						} else {
							isFileRemoved = true;
						}
					} else {
						isFileRemoved = true;
					}
				} else {					
					// Newer versions delete internal-storage files directly and SD-card files
					// through the storage access framework.
					if (UriUtils.fileIsFromInternalMem(fileDelete)) {
						if (!f.delete()) {
							WrapperLog.error("Error deleting file: " + f.getPath());
						} else {
							isFileRemoved = true;
						}
					} else {
						Uri basicUri = UriUtils.buildContentUri(fileDelete, 
																getInstance().getSdCardRootPath());
						
						// The root name is the path cut after the first %3A (a percent-encoded
						// colon), so the two match only when the granted tree points at the volume
						// root; otherwise the file is left in place and counted in
						// filesNotDeleted.
						if (getInstance().getSdCardRootPath().equals(getInstance().getSdCardRootName())) {
							DocumentFile tempFile = DocumentFile.fromSingleUri(SmartCleanUpApplication.getContext(), basicUri);
					
							if (tempFile != null && tempFile.exists()) {
								if (!tempFile.delete()) {
									WrapperLog.error("Error deleting file: " + f.getPath());
								} else {
									isFileRemoved = true;
								}
							} else {
								// A document that does not exist counts as removed, matching the
								// old-version branch.
								isFileRemoved = true;
							}
						} else {
							filesNotDeleted = filesNotDeleted + 1;
						}
					}
				}
				
				if (listLocalFile != null && listLocalFile.size() > 0) {
					if (isFileRemoved) {
						listLocalFile.remove(file);
					}
				}
				
				/**
				 * Removing from filesystem's db 
				 */
				if (!f.exists()) {
					ContentResolver resolver = SmartCleanUpApplication.getContext().getContentResolver();
					if (resolver != null) {
						String canonicalPath;
						try {
							canonicalPath = f.getCanonicalPath();
						} catch (IOException e) {
							canonicalPath = f.getAbsolutePath();
						}
					
						final Uri uri = MediaStore.Files.getContentUri("external");

						// Deletes by the canonical path first; the absolute path is tried only
						// when that removed no rows and the two paths differ, for example through
						// a symbolic link.
						final int result = resolver.delete(uri, 
	                                        			   MediaStore.Files.FileColumns.DATA + "=?", 
	                                        			   new String[] { canonicalPath });
						
						if (result == 0) {
							final String absolutePath = f.getAbsolutePath();
							if (!absolutePath.equals(canonicalPath)) {
								resolver.delete(uri, MediaStore.Files.FileColumns.DATA + "=?", 
                                                new String[]{ absolutePath });
							}
						}
					}
				}
				
				// Missing files were already removed from the database above, so this guard keeps
				// a second delete and a second counter decrement from happening.
				if (isFileRemoved && !isFileMissing) {
					deleteFileFromDb(fileDelete, sizeFileDeleted);
				}
			} else if (file instanceof LocalFolder) {
				LocalFolder folder = (LocalFolder) file;
				// Each nested file goes through the full file deletion before the folder row is
				// deleted.
				if(folder.getNastedFiles() != null && !folder.getNastedFiles().isEmpty()) {
					for(LocalFile f: folder.getNastedFiles()) {
						deleteAbstractFile(f);
					}
				}
				
				DataBaseManager.getInstance().deleteObject(LocalFolder.class,(LocalFolder) file);
			}
		} catch(SQLException e){
			 WrapperLog.error("CleanUpService - SQLException" + e);
		}
	}
	
	/**
	 * Removes the record, then decrements the stored uploaded count by one and the stored byte
	 * total by the file's size, adds that size to sizeWidgetCleaned and subtracts it from
	 * sizeFilesTotal. Example: 10,000 bytes uploaded and a 2,000-byte file leaves 8,000.
	 */
	private void deleteFileFromDb(LocalFile fileDelete, long sizeFileDeleted)
			throws SQLException {
		DataBaseManager.getInstance().deleteObject(LocalFile.class, fileDelete);
		
		// Adjust total of files uploaded
		int numberOfFilesUploaded = Utils.getValueUploaded(SmartCleanUpApplication.getInstance().getSettings());
		numberOfFilesUploaded--;
		Utils.putTotalValueUploaded(numberOfFilesUploaded, 
									SmartCleanUpApplication.getInstance().getSettings());
		
		// Adjust the number of bytes uploaded
		long numberOfBytesUploaded = Utils.getValuesBytesUploaded(SmartCleanUpApplication.getInstance().getSettings());
		numberOfBytesUploaded -= sizeFileDeleted;
		Utils.putTotalValueBytesUploaded(numberOfBytesUploaded, 
										 SmartCleanUpApplication.getInstance().getSettings());
	
		sizeWidgetCleaned += sizeFileDeleted;
		addSizeFilesTotal(-sizeFileDeleted);
	}
	
	/**
	 * For each cloud service whose login flag is false and that still has a registered folder,
	 * deletes all its folders and files once.
	 */
	public void cleanInconsistencies() {
		List<LocalFolder> folders = localFodersDao.getAllPersistedObjects();
		
		boolean oneDriveLogged = Utils.getBooleanSharedPreferences("ONEDRIVE_USER_LOGIN");
		boolean googleDriveLogged = Utils.getBooleanSharedPreferences("GOOGLEDRIVE_USER_LOGIN");
		boolean dropBoxLogged = Utils.getBooleanSharedPreferences("DROPBOX_USER_LOGIN");

		boolean googleCleared = false;
		boolean dropboxCleared = false;
		boolean oneDriveCleared = false;

		for (LocalFolder localFolder : folders) {
			if (localFolder.getCloudType() == TypeCloudServiceEnum.GOOGLEDRIVE
					&& googleDriveLogged == false) {
				// The per-service flag stops repeated deletion for later folders of the same
				// service; after an SQLException it stays false, so the next such folder tries
				// again.
				if (googleCleared == false) {
					try {
						this.deleteAllFilesByCloudType(TypeCloudServiceEnum.GOOGLEDRIVE);
						googleCleared = true;
					} catch (SQLException e) {
					}
				}
				continue;
			} else if (localFolder.getCloudType() == TypeCloudServiceEnum.ONEDRIVE && oneDriveLogged == false) {
				if (oneDriveCleared == false) {
					try {
						this.deleteAllFilesByCloudType(TypeCloudServiceEnum.ONEDRIVE);
						oneDriveCleared = true;
					} catch (SQLException e) {
					}
				}
				continue;
			} else if (localFolder.getCloudType() == TypeCloudServiceEnum.DROPBOX && dropBoxLogged == false) {
				if (dropboxCleared == false) {
					try {
						this.deleteAllFilesByCloudType(TypeCloudServiceEnum.DROPBOX);
						dropboxCleared = true;
					} catch (SQLException e) {
					}
				}

			}
		}
	}

	/**
	 * Deletes the records of the given folders and their nested files; errors are logged per item
	 * and the loop continues.
	 */
	public <T extends AbstractFile> void deleteListFolders(List<LocalFolder> foldersToBeDeleted) throws SQLException {
		WrapperLog.info("SmartCleanUpBO.deleteAll()");
		
		for(LocalFolder folders: foldersToBeDeleted){
			Collection<LocalFile> nestedFiles = folders.getNastedFiles();

			if (nestedFiles != null) {
				for (LocalFile localFile : nestedFiles) {
					// Uploaded files lower the stored totals by one file and by the file's current
					// size on disk, which is 0 if it is already gone.
					if (localFile.isUploaded()) {
						int numberOfFilesUploaded = Utils.getValueUploaded(SmartCleanUpApplication.getInstance().getSettings());
						numberOfFilesUploaded--;
						Utils.putTotalValueUploaded(numberOfFilesUploaded, 
														SmartCleanUpApplication.getInstance().getSettings());
						
						File f = new File(localFile.getPath());
						long numberOfBytesUploaded = Utils.getValuesBytesUploaded(SmartCleanUpApplication.getInstance().getSettings());
						numberOfBytesUploaded -= f.length();
						Utils.putTotalValueBytesUploaded(numberOfBytesUploaded, 
								 					 SmartCleanUpApplication.getInstance().getSettings());
					}
					
					try {
						localFilesDao.delete(localFile);
					} catch(Exception e){
						WrapperLog.error("Error trying to delete file " + e.getMessage());
					}
					
				}
				// A folder row is deleted only when its nested file collection is non-null.
				try{
				    localFodersDao.delete(folders);
				} catch(Exception e){
					WrapperLog.error("Error trying to delete folder " + e.getMessage());
				}
			}
		}
		
	}
	
	/**
	 * An SQLException from any delete stops the loop, leaving the remaining folders of that type
	 * in place.
	 */
	public void deleteAllFilesByCloudType(TypeCloudServiceEnum type) throws SQLException {
		List<LocalFolder> localFoldersList = localFodersDao.getAllPersistedObjects();
		for (LocalFolder localFolders: localFoldersList) {
			if (type.equals(localFolders.getCloudType())) {
				Collection<LocalFile> localFiles = localFolders.getNastedFiles();
				for (LocalFile localFile: localFiles) {
					localFilesDao.delete(localFile);					
				}
				localFodersDao.delete(localFolders);
			}
		}
	}
	
	/**
	 * Returns the first record stored for the path, or null when there is none.
	 */
	public LocalFile getLocalFile(String path){
		List<LocalFile> list = localFilesDao.getPersistedObjectByPath(path);
		
		if (list != null && list.size() > 0){
			return list.get(0);
		}
		
		return null;
	}

	public LocalFolder getLocalFolder(String path){
		List<LocalFolder> list = localFodersDao.getPersistedObjectByPath(path);
		
		if (list != null && list.size() > 0){
			return list.get(0);
		}
		
		return null;
	}
	
	public void startCleanUpService() {
		WrapperLog.error("starCleanUpService");
	    Intent intent = new Intent("br.org.mivofen.smartcleanup.controller.service.CleanUpService");
	    intent.setClass(SmartCleanUpApplication.getContext(), CleanUpService.class);
	    SmartCleanUpApplication.getContext().startService(intent);
	}

	/**
	 * Passes the cached list as it stands, which may be null if setListLocalFileFromDAO has not
	 * run.
	 */
	public void getListLocaFile(final IFilesKeeperFragment listener) {
		listener.updateListAdapterFiles(SmartCleanUpBO.getInstance().getListLocalFile());
	}

	/**
	 * Reads the cached file list on a worker thread and delivers it to the listener on the
	 * handler's thread.
	 */
	private static class ThreadGetFiles extends Thread {
		private final Handler handler;
		protected final IFilesKeeperFragment listener;
		
		public ThreadGetFiles(final Handler handler, final IFilesKeeperFragment listener) {
			this.handler = handler;
			this.listener = listener;
		}

		@Override
		public void run() {
			final List<LocalFile> listFile = SmartCleanUpBO.getInstance().getListLocalFile();

			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.updateListAdapterFiles(listFile);
					}
				}
			});
		}
	}

	public void setListLocalFolderFromDAO() {
		listLocalFolder = localFodersDao.getAllPersistedObjects();
	}
	
	public List<LocalFile> getListLocalFile() {
		return listLocalFile;
	}

	public void setListLocalFileFromDAO() {
		listLocalFile = localFilesDao.getAllPersistedObjects();		
	}

	public void updateLocalFile(LocalFile localFile) throws SQLException {
		localFilesDao.update(localFile);
	}
	
	public boolean isWidgetCleanUp() {
		return widgetCleanUp;
	}

	public void setWidgetCleanUp(boolean widgetCleanUp) {
		this.widgetCleanUp = widgetCleanUp;
	}

	/**
	 * Sums the sizes recorded in the database, not the current sizes on disk.
	 */
	public long getSizeFilesFromDAO() {
		long size = 0;

		final List<LocalFile> listLocalFile = localFilesDao.getAllPersistedObjects();

		if (listLocalFile != null && !listLocalFile.isEmpty()) {
			for (LocalFile localFile : listLocalFile) {
				size += localFile.getFileSize();
			}
		}

		return size;
	}
	
	/**
	 * Reloads the cached file list from the database and recounts uploaded photos, uploaded videos
	 * and their bytes; files not yet uploaded are ignored. Example: two uploaded images of 1,000
	 * and 3,000 bytes give 2, 0 and 4,000.
	 */
	public Float[] getAmountVideosImages() {
		synchronized (SYNC_INST_AMOUNT_VIDEO_IMAGE) {
			if (amountVideoImage == null) {
				amountVideoImage = new Float[5];
			}
	
			Float videosNumber = (float) 0;
			Float photosNumber = (float) 0;
			Float amountImagesVideosSize = (float) 0;
	
			getInstance().setListLocalFileFromDAO();
			final List<LocalFile> listLocalFile = getInstance().getListLocalFile();
	
			if (listLocalFile != null && !listLocalFile.isEmpty()) {
				for (LocalFile localFile : listLocalFile) {
					if (localFile != null) {
						// Type ids 0 and 1 match the comments below; any other id is skipped.
						switch(localFile.getTypeImageVideo().getId()) {
							case 0: // IMAGE
								if (localFile.isUploaded()) {
									photosNumber++;
									amountImagesVideosSize += localFile.getFileSize();
								}
								break;
							case 1: // VIDEO
								if (localFile.isUploaded()) {
									videosNumber++;
									amountImagesVideosSize += localFile.getFileSize();
								}
								break;
							default:
								break;
						}
					}
				}
				
				this.amountVideoImage[0] = photosNumber;
				this.amountVideoImage[1] = videosNumber;
				this.amountVideoImage[2] = amountImagesVideosSize;
			} else {
				this.amountVideoImage[0] = photosNumber;
				this.amountVideoImage[1] = videosNumber;
				this.amountVideoImage[2] = amountImagesVideosSize;
			}
	
			return amountVideoImage;
		}
	}
	
	public long getAvaliableToClean() {
		return avaliableToClean;
	}

	public void setAvaliableToClean(long avaliableToClean) {
		// Negative amounts are stored as 0.
		if (avaliableToClean >= 0) {
			this.avaliableToClean = avaliableToClean;
		} else {
			this.avaliableToClean = 0;
		}
	}
	
	public boolean isDeviceReboot() {
		return deviceReboot;
	}
	
	public void setDeviceReboot(boolean deviceReboot) {
		this.deviceReboot = deviceReboot;
	}
	
	public Float getSizeTotalImagesVideos() {
		return (sizeTotalImagesVideos != null) ? sizeTotalImagesVideos:0;
	}

	public void setSizeTotalImagesVideos(Float sizeTotalImagesVideos) {
		this.sizeTotalImagesVideos = sizeTotalImagesVideos;
	}

	public boolean isSelectAllMedias() {
		return selectAllMedias;
	}

	public void setSelectAllMedias(boolean selectAllMedias) {
		this.selectAllMedias = selectAllMedias;
	}

	/**
	 * Filters the cached list, not the database, and reuses one list object, so a list returned
	 * earlier changes on the next call.
	 */
	public List<LocalFile> getListLocalFileUploaded() {
		listLocalFileUploaded.clear();
		if (listLocalFile != null) {
		for (LocalFile localFile : listLocalFile) {
			if (localFile.isUploaded()) {
				listLocalFileUploaded.add(localFile);
			}
		}
		}
		return listLocalFileUploaded;
	}
	
	public Settings loadSettings() {
		Settings settings = new Settings();
		// Only the exact stored value wifi selects WIFI_DATA; null or any other value gives
		// WIFI_ONLY.
		ConnectionSettingEnum connection = "wifi".equals(Utils.getStringSharedPreferences("backupConnection")) ? ConnectionSettingEnum.WIFI_DATA : ConnectionSettingEnum.WIFI_ONLY;
		settings.setConnectionSetting(connection);
		return settings;
	}

	public void setLastPositionTermOfUse(int lastPositionTermOfUse) {
		this.lastPositionTermOfUse = lastPositionTermOfUse;
	}

	public boolean isLoadingCleanUp() {
		return loadingCleanUp;
	}

	public void setLoadingCleanUp(boolean loadingCleanUp) {
		this.loadingCleanUp = loadingCleanUp;
	}
	
	/**
	 * URIs that are empty, null or contain primary leave both fields unchanged. Otherwise the path
	 * is everything after tree plus one separator, and the name is that path up to and including
	 * the first %3A. Example: .../tree/ABCD%3ADCIM gives path ABCD%3ADCIM and name ABCD%3A.
	 */
	public void setSdCardRootUri(String sdCardRootUri) {
        final String treeUri = "tree";
        
        if( sdCardRootUri != null &&
			sdCardRootUri.length() > 0 &&
        	!sdCardRootUri.contains("primary")) {
        	
        	sdCardRootPath = sdCardRootUri.substring(sdCardRootUri.indexOf(treeUri) + treeUri.length() + 1);
        	sdCardRootName = sdCardRootPath.substring(0,sdCardRootPath.indexOf("%3A") + "%3A".length());
        }
        
    }
	
	/**
	 * Lazily fills the fields from the stored tree URI; returns an empty string when none is
	 * stored, and can still return null when the stored URI is one that setSdCardRootUri ignores.
	 */
	public String getSdCardRootPath() {	
		if (sdCardRootPath == null) {			
			if (Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI") == null) {
				return "";
			} else {
			    setSdCardRootUri(Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI"));				
			}
		}
		return sdCardRootPath;
	}
	
	/**
	 * Returns the bare names, not paths, of uploadable files directly inside the folder; a missing
	 * path gives an empty list.
	 */
	public List<String> getFile(String inPath) {
		File dir = new File(inPath);
		List<String> files = new ArrayList<String>();

		if (dir.exists()) {
			if (dir.isDirectory()) {
				String[] fileList = dir.list();

				if (fileList != null) {
					for (String in : fileList) {
						File file = new File(inPath, in);
						
						if (file.isFile() && Utils.isUploadableFile(file.getPath())) {
							files.add(in);
						}
					}
				}
			}
		}
		return files;

	}
	
	public String getSdCardRootName() {
		return sdCardRootName;
	}

	public int getFilesNotDeleted() {
		return filesNotDeleted;
	}

	public void setFilesNotDeleted(int filesNotDeleted) {
		this.filesNotDeleted = filesNotDeleted;
	}
	
	public void setCustomBarAnimated(boolean customAnimated) {
		this.customBarAnimated = customAnimated;
	}

	public int getImageInt() {
		return imageInt;
	}

	public void setImageInt(int imageInt) {
		this.imageInt = imageInt;
	}

	public int getVideoInt() {
		return videoInt;
	}

	public void setVideoInt(int videoInt) {
		this.videoInt = videoInt;
	}

	public long getSizeFilesTotal() {
		return sizeFilesTotal;
	}

	/**
	 * Adds a signed amount; deleteFileFromDb passes negative sizes to lower the total.
	 */
	public void addSizeFilesTotal(long sizeFilesTotal) {
		this.sizeFilesTotal += sizeFilesTotal;
	}

	public void setSizeFilesTotal(long sizeFilesTotal) {
		this.sizeFilesTotal = sizeFilesTotal;
	}
	
	/**
	 * False only when the reboot flag is set, the Lollipop check passes, an SD card is present and
	 * a non-empty secondary-storage URI is stored; any other combination gives true.
	 */
	public boolean hasPermission() {
		return !Utils.getBooleanSharedPreferences("REBOOT_DEVICE") ||					// has it just rebooted?
			   !Utils.isLollipop() ||														// is SO != Lollipop?  
			   !Utils.hasSdCard() ||														// does device not have sdcard?
			   Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI") == null ||// does secondary storage uri == null?
			   Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI").isEmpty();// does secondary storage uri contains ""?
	}
	
	public boolean isAvailableSDCard() {
		return Utils.hasSdCard();
	}
	
	public void updateTotalValueToUpload(ITotalValueToUpload result) {
		// new Handler() binds to the calling thread's Looper, so this must be called from a thread
		// that has one, such as the main thread, where the callback then runs.
		TotalValueToUploadThread th = new TotalValueToUploadThread(this, result, new Handler());
        ThreadPoolManager.getInstance().startThreads(th);
	}

	public Bundle getExtras() {
		return extras;
	}

	public void setExtras(Bundle extras) {
		this.extras = extras;
	}

	public ILowBattery getLowBattery() {
		return lowBattery;
	}

	public void setLowBattery(ILowBattery lowBattery) {
		this.lowBattery = lowBattery;
	}

/**
 * Counts the three cloud login flags and returns true only when two or more are set.
 */
public boolean isConnectedToMultipleClouds() {
		
		boolean isConnectedToMultipleAccounts = true;
		
		boolean isOneDriveAccountConnected = Utils.getBooleanSharedPreferences("ONEDRIVE_USER_LOGIN");
		boolean isGoogleDriveAccountConnected = Utils.getBooleanSharedPreferences("GOOGLEDRIVE_USER_LOGIN");
		boolean isDropboxAccountConnected = Utils.getBooleanSharedPreferences("DROPBOX_USER_LOGIN");
		
		int numberOfClouds = 0;
		
		if (isGoogleDriveAccountConnected) {
			numberOfClouds++;
		}
		
		if (isDropboxAccountConnected) {
			numberOfClouds++;
		}
		
		if (isOneDriveAccountConnected) {
			numberOfClouds++;
		}

		if (numberOfClouds <= 1) {
			isConnectedToMultipleAccounts = false;
		}	
		return isConnectedToMultipleAccounts;
	}
	
}
