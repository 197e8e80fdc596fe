package br.org.mivofen.smartcleanup.controller.service.listener;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.controller.service.factory.UploadCloudFactory;
import br.org.mivofen.smartcleanup.controller.thread.UploadPipelineThread;
import br.org.mivofen.smartcleanup.controller.thread.UploadTaskRunnable;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;

import java.io.File;
import java.sql.SQLException;

/**
 * The Class AbsUploadCloud.
 */
public abstract class AbsUploadCloud {

	/** The progress bar activated. */
	protected boolean progressBarActivated;

	/** The total bytes used cloud. */
	protected long totalBytesUsedCloud;

	/** The total bytes cloud. */
	protected long totalBytesCloud;

	/** The user cloud name. */
	protected String userCloudName;

	/** The is cloud logged in. */
	protected boolean isCloudLoggedIn;

	/** The Constant UPLOAD_PAUSED. */
	public static final String UPLOAD_PAUSED = "br.org.mivofen.smartcleanup.PAUSE_UPLOAD";

	/** The Constant UPDATE_FILE. */
	private static final String UPDATE_FILE = "br.org.mivofen.smartcleanup.UPDATE_FILE";

	/** The quota full. */
	private boolean quotaFull;

	/** The cloud type. */
	protected TypeCloudServiceEnum cloudType;

	/** The pause intent. */
	private Intent pauseIntent;

	/** The intent. */
	private Intent intent;

	/**
	 * Gets the cloud type.
	 *
	 * @return the cloud type
	 */
	public TypeCloudServiceEnum getCloudType() {
		return this.cloudType;
	}

	/**
	 * Instantiates a new abs upload cloud.
	 *
	 * @param type the type
	 */
	public AbsUploadCloud(TypeCloudServiceEnum type) {
		// The no-argument constructor leaves cloudType null.
		cloudType = type;
		// Both intents are created once per instance and reused. Extras set in one broadcast stay
		// on later ones unless overwritten.
		intent = new Intent(UPDATE_FILE);
		pauseIntent = new Intent(AbsUploadCloud.UPLOAD_PAUSED);
    }
    
    /**
     * Instantiates a new abs upload cloud.
     */
    public AbsUploadCloud() {
        intent = new Intent(UPDATE_FILE);
        pauseIntent = new Intent(AbsUploadCloud.UPLOAD_PAUSED);
    }

    /**
     * Finishes an upload and broadcasts its result.
     *
     * @param localFile the local file
     * @param isUploaded the is uploaded
     * @param task the task
     * @param typeCloud the type cloud
     */
    public void finishUpload(LocalFile localFile, boolean isUploaded, UploadTaskRunnable task, TypeCloudServiceEnum typeCloud) {
        // A null file always clears the pipeline. Only when the task is also null are the files
        // for the cloud deleted, a logout broadcast, and the client logged out.
        if (localFile == null) {
            if (task == null) {
                try {
                    SmartCleanUpBO.getInstance().deleteAllFilesByCloudType(typeCloud);
                } catch (SQLException e1) {
                    WrapperLog.error("Error trying to deleteAllFilesByCloudType " + e1.getMessage());
                }
                // typeCloud must be non-null here, since its icon and id are read unguarded.
                pauseIntent.putExtra("ACCOUNT_LOGOUT", true);
                pauseIntent.putExtra("UPLOAD_TYPE_ICON", typeCloud.getImageTypeCloud().getIconNormal());
                pauseIntent.putExtra("CLOUD_ID", typeCloud.getId());
                LocalBroadcastManager.getInstance(SmartCleanUpApplication.getContext()).sendBroadcast(pauseIntent);
                UploadCloudFactory.getInstance().getUploadCloudService(typeCloud).logOut(null);
                
            } 
            

            UploadPipelineThread.getInstance().clearPipeLine();
        } else if (isUploaded) {
            try {
                localFile.setUploaded(true);
                // A successful upload clears the quota flag, so this broadcast always reports the
                // quota as not full.
                quotaFull = false;
                intent.putExtra("UPLOAD_FILE_QUOTA_FULL", isQuotaFull());
                SmartCleanUpBO.getInstance().updateLocalFile(localFile);
                SmartCleanUpBO.getInstance().getListLocalFileUploaded().add(localFile);
                // Counters move together. With 3 to upload and 0 uploaded, they become 2 and 1 and
                // UPLOAD_FILE_ENDED is false. From 1 left they become 0, and the run is marked
                // ended. Nothing clamps at zero: a stored 0 becomes -1 and also counts as ended.
                int numberOfFilesToUpload = Utils.getValueToUpload(SmartCleanUpApplication.getInstance().getSettings());
                numberOfFilesToUpload--;
                Utils.putTotalValueToUpload(numberOfFilesToUpload, SmartCleanUpApplication.getInstance().getSettings());
                int numberOfFilesUploaded = Utils.getValueUploaded(SmartCleanUpApplication.getInstance().getSettings());
                numberOfFilesUploaded++;
                Utils.putTotalValueUploaded(numberOfFilesUploaded, SmartCleanUpApplication.getInstance().getSettings());

                if (numberOfFilesToUpload > 0) {
                    //Continue to Upload
                    Utils.putBooleanSharedPreferences(true, "UPLOAD_RUNNING");
                    Utils.putBooleanSharedPreferences(true, Utils.UPLOAD_STARTED);
                    intent.putExtra("UPLOAD_FILE_ENDED", false);
                } else {
                    //Ends all Uploads
                    Utils.putBooleanSharedPreferences(false, "UPLOAD_RUNNING");
                    Utils.putBooleanSharedPreferences(false, Utils.UPLOAD_STARTED);
                    intent.putExtra("UPLOAD_FILE_ENDED", true);
                }

                // File.length() returns 0 for a missing file, so the byte total is then unchanged.
                File file = new File(localFile.getPath());
                long numberOfBytesUploaded = Utils.getValuesBytesUploaded(SmartCleanUpApplication.getInstance().getSettings());
                numberOfBytesUploaded += file.length();
                Utils.putTotalValueBytesUploaded(numberOfBytesUploaded, SmartCleanUpApplication.getInstance().getSettings());
                //Sending information to application
                intent.putExtra("UPLOAD_FILE_NAME", localFile.getName());
                intent.putExtra("UPLOAD_TYPE_CLOUD", typeCloud.getImageTypeCloud().getIconNormal());
                LocalBroadcastManager.getInstance(SmartCleanUpApplication.getContext()).sendBroadcast(intent);
            } catch (SQLException e) {
                // An SQLException from updateLocalFile skips the counters and the broadcast. The
                // file object still stays marked as uploaded.
                WrapperLog.error("UploadCloudDropbox - SQLException" + e);
            }
        } else if (!isCloudLoggedIn) {
            // ACCOUNT_LOGOUT and the cloud id are set. Any icon or state extras from earlier
            // broadcasts on this shared intent are sent again.
            pauseIntent.putExtra("ACCOUNT_LOGOUT", true);
            pauseIntent.putExtra("CLOUD_ID", typeCloud.getId());
            LocalBroadcastManager.getInstance(SmartCleanUpApplication.getContext()).sendBroadcast(pauseIntent);
            UploadCloudFactory.getInstance().getUploadCloudService(typeCloud).logOut(null);
        } else {
            // The task is requeued before the pause broadcast. The broadcast carries connectivity,
            // battery and quota state.
            UploadPipelineThread.getInstance().postUpload(task);

            pauseIntent.putExtra("ENABLED_3G", Utils.is3GEnabled());
            pauseIntent.putExtra("WIFI_CONNECTED", Utils.isWifiEnabled());
            pauseIntent.putExtra("BATTERY_LOW", SmartCleanUpBO.getInstance().verifyBatteryStatus());
            pauseIntent.putExtra("UPLOAD_TYPE_CLOUD", typeCloud.name());
            pauseIntent.putExtra("UPLOAD_TYPE_ICON", typeCloud.getImageTypeCloud().getIconNormal());
            pauseIntent.putExtra("CLOUD_ID", typeCloud.getId());
            pauseIntent.putExtra("UPLOAD_FILE_QUOTA_FULL", isQuotaFull());
            // Reset explicitly because a logout broadcast leaves true on the shared intent.
            pauseIntent.putExtra("ACCOUNT_LOGOUT", false);
            LocalBroadcastManager.getInstance(SmartCleanUpApplication.getContext()).sendBroadcast(pauseIntent);
        }
    }

    /**
     * Broadcasts the quota state of the given cloud.
     *
     * @param typeCloud the type cloud
     */
    public void notifyQuotaFull(TypeCloudServiceEnum typeCloud) {
        
        // Both intents are sent, so listeners for updates and for pauses each see the quota state.
        // These extras persist on the update intent for later finishUpload broadcasts.
        intent.putExtra("UPLOAD_TYPE_CLOUD", typeCloud.name());
        intent.putExtra("UPLOAD_TYPE_ICON", typeCloud.getImageTypeCloud().getIconNormal());
        intent.putExtra("CLOUD_ID", typeCloud.getId());
        intent.putExtra("UPLOAD_FILE_QUOTA_FULL", isQuotaFull());
        LocalBroadcastManager.getInstance(SmartCleanUpApplication.getContext()).sendBroadcast(intent);
        
        pauseIntent.putExtra("UPLOAD_TYPE_CLOUD", typeCloud.name());
        pauseIntent.putExtra("UPLOAD_TYPE_ICON", typeCloud.getImageTypeCloud().getIconNormal());
        pauseIntent.putExtra("CLOUD_ID", typeCloud.getId());
        pauseIntent.putExtra("UPLOAD_FILE_QUOTA_FULL", isQuotaFull());
        pauseIntent.putExtra("BATTERY_LOW", SmartCleanUpBO.getInstance().verifyBatteryStatus());
        pauseIntent.putExtra("ACCOUNT_LOGOUT", false);
        LocalBroadcastManager.getInstance(SmartCleanUpApplication.getContext()).sendBroadcast(pauseIntent);

    }
    
    /**
     * Checks if is quota full.
     *
     * @return true, if is quota full
     */
    public boolean isQuotaFull() {
        return quotaFull;
    }

    /**
     * Sets the quota full.
     *
     * @param quotaFull the new quota full
     * @param typeCloud the type cloud
     */
    public void setQuotaFull(boolean quotaFull, TypeCloudServiceEnum typeCloud) {
        // The flag is set before notifying, so both broadcasts carry the new value.
        this.quotaFull = quotaFull;
        notifyQuotaFull(typeCloud);
    }

}
