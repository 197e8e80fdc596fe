/*
 * Watches one directory through FileObserver and keeps the app's file records and upload counters
 * in line with it. onEvent only dispatches under SYNC_INST; each handled event becomes a Runnable
 * on ThreadPoolManager, so BO and database work runs off the observer thread. A created or
 * moved-in file that passes Utils.isUploadableFile is fetched through SmartCleanUpBO and queued on
 * the shared UploadPipelineThread. A deleted file, or deletion of the watched directory itself,
 * removes its records and lowers the pending count for entries not yet uploaded. Other event types
 * are ignored.
 */
package br.org.mivofen.smartcleanup.controller.service.observer;

import android.os.FileObserver;

import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.controller.thread.ThreadPoolManager;
import br.org.mivofen.smartcleanup.controller.thread.UploadPipelineThread;
import br.org.mivofen.smartcleanup.controller.thread.UploadTaskRunnable;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.LocalFolder;
import br.org.mivofen.smartcleanup.model.persistence.DataBaseManager;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;

import java.sql.SQLException;
import java.util.List;

public class FolderObserver extends FileObserver {

    /**
     * Directory given to the constructor; event file names are relative to it and are joined to
     * it, as in absolutePath + "/" + fileName.
     */
    private transient String absolutePath;
    private UploadPipelineThread uploadPipeline;
    /**
     * Static, so every FolderObserver shares one lock; it guards construction and dispatch, not
     * the pooled Runnables.
     */
    private static final Object SYNC_INST = new Object();

    public FolderObserver(String path) {
        super(path, FileObserver.ALL_EVENTS);
        synchronized (SYNC_INST) {
            this.absolutePath = path;
            this.uploadPipeline = UploadPipelineThread.getInstance();
        }
    }

    @Override
    public void onEvent(int event, final String fileName) {
        synchronized (SYNC_INST) {
            // Exact equality: only an event value that is exactly one of these constants reaches a
            // branch.
            if (event == FileObserver.MOVED_TO || event == FileObserver.CREATE) {
                // New files are handled only when the BO singleton is available.
                if(SmartCleanUpBO.getInstance() != null) {
                    ThreadPoolManager.getInstance().startThreads(new Runnable() {
                        @Override
                        public void run() {
                            if(Utils.isUploadableFile(fileName)) {
                                // The returned LocalFile for fileName in absolutePath is what the
                                // upload task carries.
                                final LocalFile localFile = SmartCleanUpBO.getInstance().saveGetFile(fileName, absolutePath, false);
                                // Raises the total and the maximum by one, the same per-file step
                                // as ContentObserver.
                                int numberOfFilesToUpload = Utils.getValueToUpload(SmartCleanUpApplication.getInstance().getSettings()) + 1;
                                Utils.putTotalValueToUpload(numberOfFilesToUpload, SmartCleanUpApplication.getInstance().getSettings());
                                Utils.putMaxFilesToUpload(numberOfFilesToUpload, SmartCleanUpApplication.getInstance().getSettings());
                                uploadPipeline.postUpload(new UploadTaskRunnable(localFile));
                            }
                        }
                    });
                }
            } else if (event == FileObserver.DELETE) {
                ThreadPoolManager.getInstance().startThreads(new Runnable() {
                    @Override
                    public void run() {
                        // Records are looked up by full path.
                        final LocalFile localFile = SmartCleanUpBO.getInstance().getLocalFile(absolutePath + "/" + fileName);
                        // A file the app does not track leaves nothing to delete or count.
                        if (localFile == null) {
                            return;
                        }
                        SmartCleanUpBO.getInstance().deleteAbstractFile(localFile);
                        // As in the DELETE_SELF branch, only a file not yet uploaded is counted.
                        if (!localFile.isUploaded()) {
                            int numberOfFilesToUpload = Utils.getValueToUpload(SmartCleanUpApplication.getInstance().getSettings()) - 1;
                            Utils.putTotalValueToUpload(numberOfFilesToUpload, SmartCleanUpApplication.getInstance().getSettings());
                        }
                        try {
                            // The database row goes after deleteAbstractFile; the in-memory list
                            // entry is dropped only when the list exists and holds it.
                            DataBaseManager.getInstance().deleteObject(LocalFile.class,localFile);
                            if(SmartCleanUpBO.getInstance().getListLocalFile()!=null && !SmartCleanUpBO.getInstance().getListLocalFile().isEmpty() && SmartCleanUpBO.getInstance().getListLocalFile().contains(localFile)) {
                                SmartCleanUpBO.getInstance().getListLocalFile().remove(localFile);
                            }
                        } catch (SQLException e) {
                            // An SQLException skips the list removal above and is only logged.
                            WrapperLog.error("onEvent", "SQLException on onEvent: " + e.getMessage());
                        }
                    }
                });
            } else if (event == FileObserver.DELETE_SELF) {
                ThreadPoolManager.getInstance().startThreads(new Runnable() {
                    @Override
                    public void run() {
                        // DELETE_SELF means the watched directory itself was removed, so its
                        // record and every file record under it are cleared.
                        final LocalFolder localFolder = SmartCleanUpBO.getInstance().getLocalFolder(absolutePath);
                        SmartCleanUpBO.getInstance().deleteAbstractFile(localFolder);
                        try {
                            // The count is read once and lowered locally for each file not yet
                            // uploaded, being written after each step; 10 with two pending files
                            // ends at 8.
                            int numberOfFilesToUpload = Utils.getValueToUpload(SmartCleanUpApplication.getInstance().getSettings());
                            List<LocalFile> files = SmartCleanUpBO.getInstance().getAllFilesByFolder(localFolder);
                            LocalFile localFile = null;
                            for(LocalFile lFile : files) {
                                localFile = lFile;
                                SmartCleanUpBO.getInstance().deleteAbstractFile(localFile);
                                if(localFile!=null && !localFile.isUploaded()) {
                                    numberOfFilesToUpload--;
                                    Utils.putTotalValueToUpload(numberOfFilesToUpload, SmartCleanUpApplication.getInstance().getSettings());
                                }
                            }
                            // The BO list is reloaded from the DAO after the file deletions,
                            // before the folder row is removed.
                            SmartCleanUpBO.getInstance().setListLocalFileFromDAO();
                            DataBaseManager.getInstance().deleteObject(LocalFolder.class, localFolder);
                        } catch (SQLException | IllegalStateException e) {
                            WrapperLog.error("onEvent", "SQLException on onEvent: " + e.getMessage());
                        }
                    }
                });
            }
        }
    }
}
