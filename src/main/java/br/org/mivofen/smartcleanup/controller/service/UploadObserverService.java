/*
 * Watches the persisted local folders for new media on a pool thread started from each
 * onStartCommand. Below Marshmallow, every folder gets its own FolderObserver, which is kept in
 * the static list so the next run can stop it. From Marshmallow on, the folder paths go to the
 * ContentObserver singleton, which is registered on the external MediaStore images and videos
 * URIs. The first time that singleton is created, the worker thread becomes a Looper thread and
 * stays in its message loop.
 */
package br.org.mivofen.smartcleanup.controller.service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;

import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.controller.service.observer.ContentObserver;
import br.org.mivofen.smartcleanup.controller.service.observer.FolderObserver;
import br.org.mivofen.smartcleanup.controller.thread.ThreadPoolManager;
import br.org.mivofen.smartcleanup.model.LocalFolder;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Service that watches the persisted local folders for new images and videos; observers live in
 * a static list shared by all starts.
 */
public class UploadObserverService extends Service {

	/**
	 * Static, so observers outlive any single service instance; only the pre-Marshmallow branch
	 * adds to it, and each startUploadFiles run empties it first.
	 */
	private static transient ArrayList<FileObserver> mObservers;
	private final Object lock = new Object();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Makes sure the shared list exists before the worker thread reads it.
		getObserverInstance();
		WrapperLog.info("ServiceCleanUp", "UploadObserverService - onHandleIntent");
		ServiceThread serviceThread = new ServiceThread();
		// startUploadFiles runs off the main thread; in the first-time MediaStore branch it does
		// not return, because Looper.loop keeps the thread in its message loop.
		ThreadPoolManager.getInstance().startThreads(serviceThread);
		// START_STICKY lets the system recreate the service after killing it, calling
		// onStartCommand again, possibly with a null intent, which is never read here.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

	private class ServiceThread extends Thread {

		@Override
		public void run() {
			startUploadFiles();
		}
	}

	protected void startUploadFiles ()
	{
		WrapperLog.info("ServiceCleanUp", "UploadObserverService - startUploadFiles()");

		// Stopping the previous observers before creating new ones keeps a folder from being
		// watched twice across restarts.
		clearObserversInstance();

		List<LocalFolder> listLocalFolders = SmartCleanUpBO.getInstance()
				.getAllPersistedLocalFoders();

		if(listLocalFolders != null)
		{
			/**
 			 * Below SDK 23 (Marshmallow) each folder is watched by a FileObserver
 			 * that is added to mObservers.
 			 * From SDK 23 on, a ContentObserver is registered on the MediaStore
 			 * images and videos with the folder paths.
 			 */
		   if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		   {	
			   for ( int i = 0 ; i < listLocalFolders.size(); i++ ) 
			   {
			      final FileObserver fileObserver = folderObserverCreator(listLocalFolders.get(i).getPath());
			      addObserver(fileObserver);
			      fileObserver.startWatching();
			   }		   
		   }
		   else
		   {
			  List<String> paths = new ArrayList<String>();
			  for ( int i = 0 ; i < listLocalFolders.size(); i++ ) 
			  {
				  // A trailing slash is appended to each path before it is handed to the
				  // ContentObserver.
				  paths.add(listLocalFolders.get(i).getPath()+"/");				  
			  }

			  // With no persisted folders nothing is registered, and an existing ContentObserver
			  // keeps its old paths and registrations.
			  if(paths.size() > 0) 
			  {
				  // The singleton is unregistered before its paths change and then re-registered
				  // on both URIs, so it is not registered twice.
				  if(ContentObserver.alreadyCreated()){
					  SmartCleanUpApplication.getContext().getContentResolver().unregisterContentObserver(ContentObserver .getInstance());
					  ContentObserver.getInstance().setPaths(paths);
				      SmartCleanUpApplication.getContext().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, ContentObserver .getInstance());
				      SmartCleanUpApplication.getContext().getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, ContentObserver .getInstance());

				  }
				  else
				  {
					  // new Handler() binds to the calling thread's Looper, so prepare must come
					  // first; loop then dispatches the observer callbacks on this thread until
					  // the looper quits.
					  Looper.prepare();
					  SmartCleanUpApplication.getContext().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, ContentObserver .getInstance(new Handler(), paths));
					  SmartCleanUpApplication.getContext().getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, ContentObserver .getInstance());
					  Looper.loop();
				  }					  
			  }
		   }
		}
		
	}

	/**
	 *  Returns the shared list of active FileObservers, creating it if needed.
	 *  @return
	 */
    private synchronized static ArrayList<FileObserver> getObserverInstance() {
        if (null == mObservers) {
            mObservers = new ArrayList<FileObserver>();
		}
        return mObservers;
    }
       
	private void addObserver(final FileObserver fileObserver){ 
		getObserverInstance().add(fileObserver);
	}
	
	private FileObserver folderObserverCreator(String mPath){
		return new FolderObserver(mPath);
	}


    private void clearObserversInstance() {
        synchronized (lock) {
        	
			// The list is null if it was never created; each observer is stopped before clear so
			// dropped observers no longer deliver events.
			if(null != mObservers) {
				for (FileObserver fileObserver : mObservers) {
					fileObserver.stopWatching();
				}
				mObservers.clear();
			}
        }
    }

}
