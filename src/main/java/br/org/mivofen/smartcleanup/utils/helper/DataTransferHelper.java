/*
 * Moves each selected media item into the app's backup folder on the same memory, then reports the
 * outcome and changes screen. The flow runs in order: onPreExecute clears the shared static
 * mMovedFiles map and shows a progress dialog. doInBackground then makes each path absolute with
 * getCompleteSubPath, decides with isRoot whether the item sits directly in the source root, and
 * dispatches it through transferFileLocation. Internal items are renamed with File.renameTo. SD
 * card items are copied through DocumentFile and their source is then deleted. Directories are
 * expanded with LocalHelper.getAllMediaFiles and handled file by file. Failures are stored in
 * dataTransferException, which onPostExecute turns into a TRANSFER_ERROR local broadcast before it
 * opens the next activity, finishes the current one and unregisters the media receiver.
 */
package br.org.mivofen.smartcleanup.utils.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;

import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.model.FolderItems;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.activity.ComputerBackupActivity;
import br.org.mivofen.smartcleanup.view.activity.MainScreenActivity;
import br.org.mivofen.smartcleanup.view.utils.StorageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DataTransferHelper extends AsyncTask<Void, Integer, String> {

    private static final int INDEX_ZERO = 0;
    private static final int INDEX_ONE = 1;

    /**
     * Maps each destination File to the root flag of its move. It is static and public, so every
     * instance and other classes share it, and it is cleared at the start of each run.
     */
    public static HashMap<File, Boolean> mMovedFiles = new HashMap<>();
    public static final String STORAGE = "/storage/";

    public static final String SLASH = "/";

    public static final int BYTES = 1024;

    /**
     * Static and overwritten by every constructor. It is the SD card root that isRoot,
     * getCompleteSubPath and createFolderStructure split paths on.
     */
    private static String sSdCardPath;

    private static final String SOURCE = "SOURCE";

    /**
     * Holds only the latest failure, because later failures replace earlier ones. It is read only
     * in onPostExecute.
     */
    private DataTransferException dataTransferException;

    private static final String INTERNAL_PATH_PARENT = Environment.getExternalStorageDirectory().getParent();


    private Context mContext;

    private boolean mIsFile;

    private Set<FolderItems> mFilePaths;

    private int mSource;

    private StoragePlusProgressDialog mStoragePlusProgressDialog;

    /**
     * Toggled by mBroadcastReceiver and read in onPostExecute to choose between the backup screen
     * and the main screen.
     */
    private boolean sdCardRemoved = false;

    /**
     * The action switch runs only on Lollipop or later. It is registered through
     * LocalBroadcastManager, so it sees mount and removal actions only when they are sent through
     * that same local manager.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                switch (intent.getAction()) {
                    case Intent.ACTION_MEDIA_SCANNER_FINISHED:
                        break;
                    case Intent.ACTION_MEDIA_REMOVED:
                        sdCardRemoved = true;
                        break;
                    case Intent.ACTION_MEDIA_MOUNTED:
                        sdCardRemoved = false;
                        break;
                }

            }
        }
    };

    /**
     * The receiver registered here stays registered until onPostExecute, or the no-SD-card path in
     * createFolderStructure, unregisters it. source is compared with Utils.INTERNAL_MEMORY and
     * Utils.EXTERNAL_MEMORY.
     */
    public DataTransferHelper(Context context, Set<FolderItems> filePaths, boolean isFile, int source) {
        mContext = context;
        mIsFile = isFile;
        sSdCardPath = StorageHelper.prepare().getSdCardPath(context);
        mFilePaths = filePaths;
        mStoragePlusProgressDialog = new StoragePlusProgressDialog(context);
        mSource = source;
        if (mBroadcastReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);

            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver, filter);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mMovedFiles.clear();
        mStoragePlusProgressDialog.showProgressDialog();
    }

    @Override
    protected String doInBackground(Void... params) {
        // Loops over a copy, so changes to mFilePaths during the run don't disturb the iteration.
        // The FolderItems objects are the caller's own, so setPath below rewrites the caller's
        // items too.
        Set<FolderItems> filePathsClone = Collections.synchronizedSet(new LinkedHashSet<FolderItems>(mFilePaths));
        for (FolderItems filePath : filePathsClone) {
            // The path must be absolute before isRoot and the transfer methods run, because both
            // split it on the source root.
            filePath.setPath(getCompleteSubPath(mSource, filePath));
            transferFileLocation(filePath, isRoot(mSource, filePath));
        }
        // Rescans the internal backup folder once after all items, even when the source was the SD
        // card.
        Utils.updateScan(new File(Utils.getInternalBackupPath()));

        return null;
    }

    /**
     * An item is skipped silently when the source is neither internal memory nor a usable SD card,
     * meaning no card is present or the API level is 20 or lower.
     */
    private void transferFileLocation(FolderItems file, boolean root) {

        if (Utils.isInternalMemory(mSource))
            transferToInternalMemory(file, root);
        else if (isExternalMemory(mSource))
            transferToExternalMemory(file, root);
    }


    private void transferToInternalMemory(FolderItems file, boolean root) {

        String newPath = "";
        String[] partialPath;
        if (root) {
            // Example: INTERNAL_PATH + "/a.jpg" splits into ["", "a.jpg"], giving backup
            // path + "a.jpg". Only the piece after the first match is used.
            partialPath = file.getPath().split(Utils.INTERNAL_PATH + File.separator);
        } else {
            partialPath = file.getPath().split(Utils.INTERNAL_PATH + File.separator);
        }

        // A single piece means the path doesn't contain INTERNAL_PATH plus a separator, so the
        // whole path is appended to the backup path.
        if (partialPath.length == 1) {
            newPath = Utils.getBackupPathFromSource(mContext, Utils.INTERNAL_MEMORY) + partialPath[0];
        } else if (partialPath.length > 0) {
            newPath = Utils.getBackupPathFromSource(mContext, Utils.INTERNAL_MEMORY) + partialPath[1];
        }
        File dir = new File(newPath);
        File current = new File(file.getPath());
        // Files are renamed into place. Directories are expanded and each media file in them is
        // dispatched again.
        if (current.isFile()) {
            boolean result = copyFileFromInternalToInternal(root, newPath, dir, current);
            if (result) {
                // Runs only after renameTo has reported success.
                Utils.deleteInternalMemoryFile(current);
                Utils.updateScan(current);
            } else {
                // The failed item stays where it was, and the loop goes on with the next item.
                dataTransferException = new DataTransferException(new IOException());
            }
        } else {
            List<FolderItems> allMediaFiles = LocalHelper.getAllMediaFiles(file.getPath());

            for (FolderItems fileItem : allMediaFiles) {
                // Root means the file's parent is exactly INTERNAL_PATH. For example,
                // INTERNAL_PATH/a.jpg is root, while INTERNAL_PATH/DCIM/a.jpg is not.
                transferFileLocation(fileItem, fileItem.getPath().substring(0, fileItem.getPath().lastIndexOf(File.separator)).equals(Utils.INTERNAL_PATH));
            }
        }
    }

    /**
     * Builds a tree URI for the item, or for its parent when a root directory is given, and makes
     * sure the backup folder exists under it. It then either recurses into a directory or copies a
     * single file and deletes the original.
     */
    private void transferToExternalMemory(FolderItems file, boolean root) {
        Uri uri;

        File currentFile = new File(file.getPath());

        if (root && currentFile.isDirectory()) {
            uri = UriUtils.buildContentUri(currentFile
                    .getParentFile(), SmartCleanUpBO.getInstance().getSdCardRootPath());
        } else {
            uri = UriUtils.buildContentUri(currentFile,
                    SmartCleanUpBO.getInstance().getSdCardRootPath());
        }

        DocumentFile pickedDir = DocumentFile.fromTreeUri(SmartCleanUpApplication.getContext(), uri);
        String cleanFolder = SmartCleanUpApplication.getInstance().getSmartCleanFolder();
        // The backup folder is looked up by name afterwards, both for root copies and by
        // createFolderStructure, so it has to exist first.
        if (pickedDir.findFile(cleanFolder) == null) {
            pickedDir.createDirectory(cleanFolder);
        }

        DocumentFile documentFile;

        if (currentFile.isDirectory()) {

            if (!root) {
                // With the trailing separator that getCompleteSubPath adds to SD card directories,
                // S/DCIM/ becomes S/DCIM. A path without that separator is cut back to its parent.
                file.setPath(file.getPath().substring(0, file.getPath().lastIndexOf(File.separator)));
            }

            List<FolderItems> allMediaFiles = LocalHelper.getAllMediaFiles(file.getPath());
            for (FolderItems fileItem : allMediaFiles) {
                // Each child is tested for root against sSdCardPath and re-enters this method
                // directly, not through transferFileLocation.
                transferToExternalMemory(fileItem, isRoot(Utils.EXTERNAL_MEMORY, fileItem));
            }
        } else {

            // A file larger than the free space of the source memory is skipped, and no error is
            // recorded for it.
            if (currentFile.length() <= Utils.getFreeSpace(mSource)) {
                // Root files go straight into the backup folder. Other files first get their
                // folder chain recreated inside it.
                if (root) {
                    documentFile = DocumentFile.fromTreeUri(SmartCleanUpApplication.getContext(), uri);
                    DocumentFile cleanFolderDocument = documentFile.findFile(cleanFolder);
                    documentFile = copyFileFromSdCardToSdCard(cleanFolderDocument, file, currentFile, uri, cleanFolder);
                } else {
                    documentFile = createFolderStructure(currentFile, uri, cleanFolder);
                    documentFile = copyFileFromSdCardToSdCard(documentFile, file, currentFile, uri, cleanFolder);
                }

                if (documentFile != null) {
                    // The destination is derived by removing the /storage/<card>/ prefix. For
                    // example, /storage/CARD/DCIM/a.jpg on card CARD becomes the external backup
                    // path plus DCIM/a.jpg. The source is deleted only after a non-null copy
                    // result.
                    File movedFile = new File(Utils.getExternalBackupPath() + currentFile.getPath().replace(STORAGE + LocalHelper.getSdCardPath() + SLASH, ""));
                    Utils.deleteExternalMemoryFile(currentFile);
                    Utils.updateScan(movedFile);
                    mMovedFiles.put(movedFile, root);
                }
            }
        }
    }

    /**
     * Move the file from one existing directory to another.
     *
     * @param root    Whether the file sits directly in the source root directory.
     * @param newPath New path of the file.
     * @param dir     Reference to the new directory.
     * @param current Reference to the current file.
     * @return <b>true</b> if the move is completed successfully, otherwise <b>false</b>.
     */
    private boolean copyFileFromInternalToInternal(boolean root, String newPath, File dir, File current) {
        if (!dir.getParentFile().exists())
            dir.getParentFile().mkdirs();

        boolean result;

        // dir was built from newPath, so both branches rename to the same place. They differ only
        // in which File object is recorded.
        if (root) {
            File newFile = new File(newPath);
            mMovedFiles.put(newFile, root);
            result = current.renameTo(newFile);
            Utils.updateScan(newFile);
        } else {
            mMovedFiles.put(dir, root);
            result = current.renameTo(dir);
            Utils.updateScan(dir);
        }


        return result;
    }

    /**
     * Copies through the Storage Access Framework into a new file of the same name. Returns null
     * on any read, write or close error, and when there is no folder or no new file to copy into.
     */
    private DocumentFile copyFileFromSdCardToSdCard(DocumentFile documentFile,
                                                    FolderItems file, File currentFile, Uri uri, String cleanFolder) {

        InputStream in = null;
        OutputStream out = null;
        DocumentFile destinationFile = null;
        try {
            in = new FileInputStream(currentFile);
            // If documentFile or the created file is null, the resulting NullPointerException is
            // caught below and reported as a failed copy.
            destinationFile = documentFile.createFile(StorageHelper.getMimeType(mContext, currentFile), currentFile.getName());
            out = mContext.getContentResolver().openOutputStream(destinationFile.getUri());

            // Copies in chunks of 1024 bytes until read returns -1.
            byte[] buffer = new byte[BYTES];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | NullPointerException e) {
            // An incomplete copy must not be treated as a success
            destinationFile = null;
            dataTransferException = new DataTransferException(new IOException());
            WrapperLog.debug("Error copying file: " + currentFile.getAbsolutePath());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                // A failed close also counts as a failure, because data still buffered in the
                // output may not have been written.
                destinationFile = null;
                dataTransferException = new DataTransferException(new IOException());
                WrapperLog.debug("Error trying to close stream");
            }

        }
        return destinationFile;
    }

    /**
     * Recreates, under the backup folder, the folders the file sits in relative to sSdCardPath,
     * and returns the deepest one. For example, with sSdCardPath /storage/CARD, the file
     * /storage/CARD/DCIM/Camera/a.jpg gives the folders DCIM and Camera, creating
     * backup/DCIM/Camera.
     */
    private DocumentFile createFolderStructure(File currentFile,
                                               Uri uri, String cleanFolder) {
        String folderStructure = "";
        // The path must contain sSdCardPath plus a separator and at least one further separator,
        // or indexing the pieces fails.
        String[] filePath = currentFile.getPath().split(sSdCardPath + File.separator);
        String folder = filePath[INDEX_ONE].substring(0, filePath[INDEX_ONE]
                .lastIndexOf(File.separator));
        String[] folderArray = folder.split(File.separator);

        DocumentFile document = DocumentFile.fromTreeUri(SmartCleanUpApplication
                .getContext(), uri);

        try {
            document = document.findFile(cleanFolder);
            for (int i = INDEX_ZERO; i < folderArray.length; i++) {
                if (folderStructure.length() > 0) {
                    folderStructure = folderStructure + File.separator + folderArray[i];
                } else {
                    folderStructure = folderArray[i];
                }
                DocumentFile nextDocument = document.findFile(folderArray[i]);
                if (nextDocument == null) {
                    nextDocument = document.createDirectory(folderArray[i]);
                }
                document = nextDocument;
            }
        } catch (NullPointerException exception) {
            if (!StorageHelper.prepare().isThereAnySd(mContext)) {

                cancel(true);
                Intent intentToMain = new Intent(mContext, MainScreenActivity.class);
                mContext.startActivity(intentToMain);
                mStoragePlusProgressDialog.dismissProgressDialog();
                // A cancelled task skips onPostExecute, which would unregister the receiver.
                LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
                ((Activity) mContext).finish();
            }
        }

        return document;
    }


    /**
     * Verify if the element in question sits directly in the root directory
     * of its source memory.
     *
     * @param fileSource The source memory of the file.
     * @param filePath   The complete path of the file.
     * @return true if the file is root, otherwise returns false.
     */
    private boolean isRoot(int fileSource, FolderItems filePath) {

        boolean result = true;

        String sourcePath = null;
        if (Utils.isInternalMemory(fileSource)) {
            sourcePath = Utils.INTERNAL_PATH;
        } else if (isExternalMemory(fileSource)) {
            sourcePath = sSdCardPath;
        }


        if (sourcePath != null) {
            // With source root S: the path S splits into [S] and stays root. S/a.jpg gives ["",
            // "a.jpg"], and its parent is S, so it is root. S/DCIM/a.jpg has parent S/DCIM, so it
            // is not root.
            String[] stringPath = filePath.getPath().split(sourcePath + File.separator);
            if (stringPath.length == 1) {
                if (!stringPath[0].equals(sourcePath))
                    result = filePath.getPath().substring(0, filePath.getPath().lastIndexOf(File.separator)).equals(sourcePath);
            } else {
                result = filePath.getPath().substring(0, filePath.getPath().lastIndexOf(File.separator)).equals(sourcePath);
            }
        } else {
            // An unknown or unusable source counts as not root.
            result = false;
        }

        return result;
    }

    /**
     * Requires the EXTERNAL_MEMORY source, a present SD card, and Lollipop or later, which
     * DocumentFile.fromTreeUri needs.
     */
    private boolean isExternalMemory(int fileSource) {
        return fileSource == Utils.EXTERNAL_MEMORY && StorageHelper.prepare().hasSdCard(mContext)
                && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH;
    }

    /**
     * Builds the complete path of the item, prefixed with the root path of its source memory.
     *
     * @param fileSource The source memory of the file.
     * @param filePath   Complete path.
     */
    private String getCompleteSubPath(int fileSource, FolderItems filePath) {

        String sourcePath = null;
        if (Utils.isInternalMemory(fileSource)) {
            sourcePath = Utils.INTERNAL_PATH;
        } else if (isExternalMemory(fileSource)) {
            sourcePath = sSdCardPath;
        }
        String subPath;

        if (sourcePath != null) {
            String[] stringPath = filePath.getPath().split(sourcePath + File.separator);
            // A relative path such as DCIM/a.jpg becomes S/DCIM/a.jpg, and S itself stays S.
            if (stringPath.length == 1) {
                subPath = stringPath[0].equals(sourcePath) ? stringPath[0] : sourcePath
                        + File.separator + stringPath[0];
            } else {
                // SD card directories keep a trailing separator, so that cutting at the last
                // separator in transferToExternalMemory yields the directory itself.
                if (new File(filePath.getPath()).isDirectory() && isExternalMemory(fileSource)) {
                    subPath = sourcePath
                            + File.separator
                            + stringPath[INDEX_ONE]
                            + File.separator;
                } else {
                    subPath = sourcePath
                            + File.separator
                            + stringPath[INDEX_ONE];
                }
            }
        } else {
            // An unknown source yields an empty path. transferFileLocation then skips the item.
            subPath = "";
        }

        return subPath;
    }


    private void sendLocalBroadcastResponse(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Rethrowing lets the catch blocks sort the stored exception by type. Both types send the
        // same TRANSFER_ERROR broadcast.
        if (dataTransferException != null && dataTransferException.getException() != null) {
            try {
                throw dataTransferException.getException();
            } catch (FileNotFoundException fileNotFoundException) {
                sendLocalBroadcastResponse("br.org.mivofen.smartcleanup.TRANSFER_ERROR");
            } catch (IOException e) {
                sendLocalBroadcastResponse("br.org.mivofen.smartcleanup.TRANSFER_ERROR");
            }
        }

        // Goes back to the backup screen unless the source was the SD card and it was removed
        // during the run. Any other source value goes to the main screen.
        if ((mSource == Utils.EXTERNAL_MEMORY && !sdCardRemoved) || mSource == Utils.INTERNAL_MEMORY) {
            Intent intentToComputer = new Intent(mContext, ComputerBackupActivity.class);
            intentToComputer.putExtra("RETURN_TO_GALLERY", 1);
            intentToComputer.putExtra(SOURCE, mSource);
            mContext.startActivity(intentToComputer);

        } else {
            cancel(true);
            Intent intentToMain = new Intent(mContext, MainScreenActivity.class);
            mContext.startActivity(intentToMain);
        }

        // mContext is cast to Activity, so the task must be built with an Activity.
        mStoragePlusProgressDialog.dismissProgressDialog();
        ((Activity) mContext).finish();

        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
        }

    }


}
