/*
 * Each start command clears the upload pipeline, sets the upload flags and the maximum file count,
 * and launches a worker thread. The worker queues every existing file of each persisted local
 * folder into UploadPipelineThread. The worker clears UPLOAD_RUNNING itself only when there is
 * nothing to queue; otherwise the flag stays set after the worker finishes. Destroying the service
 * interrupts the latest worker, and START_STICKY asks the system to recreate the service if its
 * process is killed.
 */
package br.org.mivofen.smartcleanup.controller.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.controller.service.listener.IInteruptThread;
import br.org.mivofen.smartcleanup.controller.thread.UploadPipelineThread;
import br.org.mivofen.smartcleanup.controller.thread.UploadTaskRunnable;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.LocalFolder;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class UploadFileService extends Service{

    /**
     * Assigned in the constructor from the pipeline singleton, so every service instance shares
     * the same pipeline.
     */
    private static UploadPipelineThread uploadPipelineThread;
    private UploadFileThread thread;

    public UploadFileService(){
        super();

        uploadPipelineThread = UploadPipelineThread.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.putBooleanSharedPreferences(true, "UPLOAD_RUNNING");
        Utils.putBooleanSharedPreferences(true, Utils.UPLOAD_STARTED);
        // Runs before the new worker queues files, so this run starts from a cleared pipeline.
        uploadPipelineThread.clearPipeLine();
        // The limit is derived from the current settings on every start, so a settings change
        // takes effect from the next start command.
        SmartCleanUpApplication.getInstance().setMaxFilesToUpload(Utils.getValueToUpload(SmartCleanUpApplication.getInstance().getSettings()));
        // Each start creates a new worker, and the field keeps only the latest one, which is the
        // only worker onDestroy interrupts.
        thread = new UploadFileThread();
        thread.start();
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        if(thread != null){
            thread.interrupt();
        }
        thread = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static class UploadFileThread extends Thread implements IInteruptThread{
        @Override
        public void run() {
            startUploadFiles();
        }

        protected void startUploadFiles(){
            List<LocalFolder> localFolders = SmartCleanUpBO.getInstance().getAllPersistedLocalFoders();
            // With a null or empty folder list, the running flag is cleared and nothing is queued.
            if(localFolders == null || localFolders.isEmpty()) {
                Utils.putBooleanSharedPreferences(false, "UPLOAD_RUNNING");
                return;
            }

            boolean hasFiles = false;
            for (int i = 0; i < localFolders.size(); i++) {
                LocalFolder localFolder = localFolders.get(i);
                try {
                    List<LocalFile> listFiles = SmartCleanUpBO.getInstance().getAllFilesToBePersisted(localFolder);
                    // An empty folder moves on to the next folder; UPLOAD_RUNNING is cleared after
                    // the loop only when no folder had files.
                    if (listFiles.isEmpty()){
                        continue;
                    } else {
                        hasFiles = true;
                        for (LocalFile localFile : listFiles) {
                            // Files whose path no longer exists on disk are not queued, but their
                            // folder still counts toward hasFiles.
                            File file = new File(localFile.getPath());
                            if (file.exists()) {
                                UploadPipelineThread.getInstance().postUpload(new UploadTaskRunnable(localFile));
                            }
                        }
                    }
                } catch (SQLException e) {
                    // A query failure for one folder is logged, and the loop moves on to the next
                    // folder.
                    WrapperLog.error("Error trying to list files... " + e.getMessage());
                }
            }
            if (!hasFiles) {
                Utils.putBooleanSharedPreferences(false, "UPLOAD_RUNNING");
            }
        }

        @Override
        public boolean isInterupted() {
            // Reports the thread's interrupt status through isInterrupted, which reads the status
            // without clearing it.
            return this.isInterrupted();
        }
    }

}
