/*
 * Uploads one local file when run, after an optional per-cloud delay. The upload starts only if
 * the file still exists and both the battery check and the Wi-Fi check pass. Otherwise it may stop
 * all services and sends an in-process pause broadcast that describes the current network and
 * battery state.
 */
package br.org.mivofen.smartcleanup.controller.thread;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.controller.service.UploadFile;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;

import java.io.File;

/**
 * UploadTaskRunnable
 *
 */
public class UploadTaskRunnable implements Runnable {
	
	private LocalFile file;
	
	public UploadTaskRunnable(LocalFile file) {	
		this.file = file;
	}
	
	
		
	public void run() {	
		
		// A null file or path is logged and the task ends without uploading.
		if (file == null || file.getPath() == null) {
			WrapperLog.error("UploadTaskRunnable.run().java.lang.NullPointerException");
			return;
		}
		
		// Thread.sleep takes milliseconds. If interrupted, the error is logged and the upload goes
		// ahead without finishing the delay.
		if (file.getFolder().getCloudType().getDelayUpload() > 0) {
    		try {
    			Thread.sleep(file.getFolder().getCloudType().getDelayUpload());
    		} catch (InterruptedException e) {
    			WrapperLog.error("Error trying to setting delay... " + e.getMessage());
    		}

		}
		
		
		File f = new File(file.getPath());					
		// A file deleted since it was queued is skipped without any broadcast.
		if(f.exists()){						
			WrapperLog.info("ServiceCleanUp", "FolderObserver()");
			boolean wifiChecker = Utils.wifiChecker(true);
			
			if (SmartCleanUpBO.getInstance().verifyBatteryStatus() && wifiChecker) {
				// Passes this task so the upload service can refer back to it.
				UploadFile.getInstance().startUploadFile(file,
						SmartCleanUpApplication.getInstance()
								.getApplicationContext(), null, file.getFolder().getCloudType(), this);
			} else  {	
				
	    		/*
	    		 * Os serviços só são parados quando o wifi está conectado,
	    		 * ou seja, quando a pausa se deve ao status da bateria.
	    		 */
	    		if (wifiChecker) {
					SmartCleanUpBO.getInstance().stopAllObserversAndServices();
	    		}
	    		
				// Sent through LocalBroadcastManager, so only receivers in this process get it.
				// The battery status in the extras is read again here and may differ from the
				// earlier check.
				Intent pauseIntent = new Intent("br.org.mivofen.smartcleanup.PAUSE_UPLOAD");			
		
		        pauseIntent.putExtra("ENABLED_3G", Utils.is3GEnabled());			
		        pauseIntent.putExtra("WIFI_CONNECTED", wifiChecker);			        
		        pauseIntent.putExtra("BATTERY_LOW", SmartCleanUpBO.getInstance().verifyBatteryStatus());		        
				
		        TypeCloudServiceEnum typeCloud = file.getFolder().getCloudType();		
			
				pauseIntent.putExtra("UPLOAD_TYPE_CLOUD", typeCloud.name());
				pauseIntent.putExtra("UPLOAD_TYPE_ICON", typeCloud.getImageTypeCloud().getIconNormal());
				pauseIntent.putExtra("CLOUD_ID", typeCloud.getId());
				// Always false here, so receivers can tell this pause apart from a logout.
				pauseIntent.putExtra("ACCOUNT_LOGOUT", false);
			   
				LocalBroadcastManager.getInstance(SmartCleanUpApplication.getContext()).sendBroadcast(pauseIntent);						
			}			
		}				
	}

	/**
	 * getFile
	 * @return
	 */
	public LocalFile getFile() {
		return file;
	}

	/**
	 * setFile
	 */
	public void setFile(LocalFile file) {
		this.file = file;
	}
}
