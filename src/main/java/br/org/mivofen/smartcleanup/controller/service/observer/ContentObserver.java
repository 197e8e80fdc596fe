/*
 * Watches for media content changes and queues recently modified media files under the given paths
 * for upload. onChange posts the inner ContentThread on the handler. The processing and
 * shouldStartAtTheEnd flags fold a burst of change calls into at most one follow-up run. After a
 * run, timeStamp moves to the newest file's modification second, or back to zero when nothing was
 * found. Each queued file raises the upload counters by one.
 */
package br.org.mivofen.smartcleanup.controller.service.observer;

import android.os.Handler;

import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.thread.UploadPipelineThread;
import br.org.mivofen.smartcleanup.controller.thread.UploadTaskRunnable;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.helper.LocalHelper;

import java.util.GregorianCalendar;
import java.util.List;

public class ContentObserver extends android.database.ContentObserver {

	/**
	 * Zero serves both as the post delay and as the "no timestamp yet" value that onChange checks
	 * for.
	 */
	private static final long TIME_TO_START = 0L;
	private boolean processing = false;
	private boolean shouldStartAtTheEnd = false;
	private long timeStamp = 0L;
	private final ContentThread contentThread = new ContentThread();
	private final Handler handler;
	/**
	 * Only the first getInstance call creates the observer, so later handler and paths arguments
	 * are ignored; setPaths is how the paths change.
	 */
	private static ContentObserver instance;
	private List<String> paths;
	
	public ContentObserver(Handler handler, List<String> paths ) {
		super( handler );
		this.handler = handler;
		this.paths = paths;
	}
	
	public static ContentObserver getInstance(Handler handler, List<String> paths) {
		
		if(instance == null) {
			instance = new ContentObserver( handler, paths);
		}
		
		return instance;
		
	}

	@Override
	public void onChange( boolean selfChange ) {
		// While a run is pending or in progress, further changes only set shouldStartAtTheEnd, and
		// ContentThread reschedules once when it finishes.
		if( !processing ) {
			if( timeStamp == 0L ) {
				// Unix time in seconds
				timeStamp = GregorianCalendar.getInstance().getTimeInMillis() / 1000L;
			}
			
			processing = true;
			startUploadProcess();
		} else {
			shouldStartAtTheEnd = true;
		}
	}
	
	private void startUploadProcess() {
		// ContentThread is posted as a Runnable, not started as a thread, so run executes on the
		// handler's looper thread.
		handler.postDelayed( contentThread, TIME_TO_START );
	}
	
	public static boolean alreadyCreated() {
		return instance != null;
	}
	
	public static ContentObserver getInstance() {
		return instance;
	}
	
	public void setPaths( List<String> paths ) {
		this.paths = paths;
	}
	
	public class ContentThread extends Thread {

		private static final long AVERAGE_TIME = 2000L;
		private static final long UNIX_DATE_CONVERTER = 1000L;
		
		@Override
		public void run() {
			// timeStamp is in seconds, so the query window starts 2000 seconds earlier: a
			// timeStamp of 5000 queries from 3000.
			List<LocalFile> files = LocalHelper.getRecentMediaFiles( paths, timeStamp - AVERAGE_TIME );
			processing = !files.isEmpty();
			
			if( processing ) {
				long currentTimeStamp = 0L;
				for( LocalFile file : files ) {
					// Keeps the largest modification second seen, so the next query starts near
					// the newest file found.
					if( file.getLastModified().getTime() / UNIX_DATE_CONVERTER > currentTimeStamp ) {
						currentTimeStamp = file.getLastModified().getTime() / UNIX_DATE_CONVERTER;
					}
					
					// The count is read back from settings for each file, so increments add up:
					// three files raise both the total and the maximum by three.
					int numberOfFilesToUpload = Utils.getValueToUpload(SmartCleanUpApplication.getInstance().getSettings()) + 1;
					Utils.putTotalValueToUpload(numberOfFilesToUpload, SmartCleanUpApplication.getInstance().getSettings());
					Utils.putMaxFilesToUpload(numberOfFilesToUpload, SmartCleanUpApplication.getInstance().getSettings());
                    UploadPipelineThread.getInstance().postUpload(new UploadTaskRunnable(file));
				}
				
				processing = false;
				timeStamp = currentTimeStamp;
			} else {
				// With nothing found, timeStamp goes back to zero, so the next onChange takes a
				// fresh current time.
				timeStamp = TIME_TO_START;
			}
			
			// A change that arrived during this run starts one more run from the current time,
			// replacing the timestamp set above.
			if( shouldStartAtTheEnd ) {
				processing = false;
				shouldStartAtTheEnd = false;
				timeStamp = GregorianCalendar.getInstance().getTimeInMillis() / UNIX_DATE_CONVERTER;
				
				startUploadProcess();
			}
			
		}
		
	}

	
}
