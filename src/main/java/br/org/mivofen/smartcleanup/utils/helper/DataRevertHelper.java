/*
 * Moves files from the backup folder back to where they came from, on a background thread, with a
 * progress dialog shown meanwhile. The constructor fixes the target storage from source and
 * registers a receiver that tracks card mount and removal. doInBackground checks the backup folder
 * and reverts each map entry; the Boolean value marks an entry that sat at storage root. On the sd
 * card each file is copied through DocumentFile and ContentResolver and its backup copy deleted;
 * in internal memory it is renamed into place and emptied folders removed. onPostExecute reports
 * to the callback or reopens the main screen, then unregisters the receiver.
 */
package br.org.mivofen.smartcleanup.utils.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.webkit.MimeTypeMap;

import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.activity.MainScreenActivity;
import br.org.mivofen.smartcleanup.view.utils.StorageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Contém métodos para devolver arquivos do backup ao seu local de origem.
 */
public class DataRevertHelper extends AsyncTask<Map<File, Boolean>, Integer, String> {

    private static final String SLASH = "/";
    /**
     * Size in bytes of the copy buffer used for each sd card file.
     */
    public static final int BYTES = 1024;
    private Context context;
    private DataTransferCallback dataTransferCallback;
    private DataTransferException dataTransferException;
    /**
     * Static, so each new instance overwrites it for all instances.
     */
    private static String SDCARD_PATH;
    /**
     * Read once when the class loads; deleteFile never deletes this folder and stops climbing
     * there.
     */
    private static final String INTERNAL_PATH = Environment.getExternalStorageDirectory().getPath();
    private StoragePlusProgressDialog mStoragePlusProgressDialog;
    /**
     * Set by the receiver on the main thread and read in onPostExecute; stays false below API 21
     * because the receiver ignores intents there.
     */
    private boolean sdCardRemoved = false;
    /**
     * Compared with Utils.EXTERNAL_MEMORY and Utils.INTERNAL_MEMORY to choose the copy path or the
     * rename path.
     */
    private long mSource;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                switch (intent.getAction()){
                    case Intent.ACTION_MEDIA_MOUNTED:
                        sdCardRemoved = false;
                        break;
                    case Intent.ACTION_MEDIA_SCANNER_FINISHED:
                        break;
                    case Intent.ACTION_MEDIA_REMOVED:
                        sdCardRemoved = true;
                        break;
                }
            }
        }
    };

    /**
     * Contrutor da classe DataRevertHelper.
     * @param context                 Contexto da chamada.
     * @param dataTransferCallback    Callback.
     * @param source                  Recebe o valor 1 (backup no sdcard, arquivos voltam ao sdcard).
     *                                Recebe o valor 0 (backup na memoria interna, arquivos voltam à memoria interna).
     */
    public DataRevertHelper(Context context, DataTransferCallback dataTransferCallback, long source) {
        this.context = context;
        SDCARD_PATH = StorageHelper.prepare().getSdCardPath(context);
        this.dataTransferCallback = dataTransferCallback;
        mStoragePlusProgressDialog = new StoragePlusProgressDialog(context);
        mSource = source;

        if(mBroadcastReceiver != null){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            // Unregistered in onPostExecute(), or where the task cancels itself.
            LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, intentFilter);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before doInBackground starts; the dialog is dismissed in
        // onPostExecute or when the task cancels itself.
        mStoragePlusProgressDialog.showProgressDialog();


    }

    @Override
    protected String doInBackground(Map<File, Boolean>... files) {
        File bkpFolder;
        // Any source other than EXTERNAL_MEMORY checks the internal backup folder here.
        if(Utils.EXTERNAL_MEMORY == mSource) {
            bkpFolder = new File(Utils.getExternalBackupPath());
        } else {
            bkpFolder = new File(Utils.getInternalBackupPath());
        }
        // Only the first key of the map is checked. An empty map makes next() throw
        // NoSuchElementException.
        if(bkpFolder.exists() && files[0].keySet().iterator().next().exists()) { //Make sure that the origin path still exists.
            revertFileLocation(files[0]);
        } else {
            // No entry is moved on this path; the internal backup folder is rescanned.
            Utils.updateScan(new File(Utils.getInternalBackupPath()));
        }
        // The result is unused; onPostExecute works from dataTransferException and sdCardRemoved.
        return null;
    }

    /**
     * Devolve os arquivos do backup ao seu local de origem.
     * @param pathsToBeReverted
     */
    private void revertFileLocation(Map<File, Boolean> pathsToBeReverted) {

        String bkpFolder;
        // Kept across loop iterations. Empty means the file is created directly in pickedDir;
        // otherwise it is the folder path relative to the card root, such as "DCIM/Cam".
        String folderStructure = "";
        // Assigned only in the special case below, so a later entry keeps the value set by an
        // earlier one.
        DocumentFile pickedDir = null;

        // Here any source other than INTERNAL_MEMORY selects the external backup path.
        if(Utils.INTERNAL_MEMORY == mSource){
            bkpFolder = Utils.getInternalBackupPath();
        } else{
            bkpFolder = Utils.getExternalBackupPath();

        }

        // Each entry is handled on its own. A failure records dataTransferException, keeping only
        // the most recent one, and the loop goes on to the next entry.
        for(Iterator<Map.Entry<File, Boolean>> iterator = pathsToBeReverted.entrySet().iterator(); iterator.hasNext();) {
            Uri uri;

            Map.Entry<File, Boolean> fileToRevert = iterator.next();

            //We check if the file is from root.
            boolean isRoot = fileToRevert.getValue();
            File extSdCard = new File(StorageHelper.prepare().getSdCardPath(context));

            if(Utils.EXTERNAL_MEMORY == mSource) {
                //We get the bkp path before the import and compare.
                String[] bkpFolderStructure = fileToRevert.getKey().getAbsolutePath().split(bkpFolder);
                // Example: with backup path "/B" and key "/B/DCIM/a.jpg", the split gives ["",
                // "/DCIM/a.jpg"]. Element 1 is the path below the backup folder, appended to the
                // card's parent folder and LocalHelper.getSdCardPath().
                File newFile;
                if (isRoot) {
                    newFile = new File(extSdCard.getParent() + SLASH + LocalHelper.getSdCardPath() + SLASH + bkpFolderStructure[1] + SLASH);
                } else {
                    newFile = new File(extSdCard.getParent() + SLASH + LocalHelper.getSdCardPath() + SLASH + bkpFolderStructure[1]);
                }
                // A root entry that is an existing directory gets the URI of its parent; every
                // other entry gets its own URI.
                if (isRoot && newFile.isDirectory()) {
                    uri = UriUtils.buildContentUri(newFile.getParentFile(), SmartCleanUpBO.getInstance().getSdCardRootPath());
                } else {
                    uri = UriUtils.buildContentUri(newFile, SmartCleanUpBO.getInstance().getSdCardRootPath());
                }

                //For spetial case we need to reproduce the folder structure which the file is inside.
                if (SmartCleanUpBO.getInstance().getSdCardRootPath().equals(SmartCleanUpBO.getInstance().getSdCardRootName())) {
                    pickedDir = DocumentFile.fromTreeUri(SmartCleanUpApplication.getContext(), uri);
                    // Example: "/storage/X/DCIM/Cam/a.jpg" split by "/storage/X/" gives ["",
                    // "DCIM/Cam/a.jpg"], the path relative to the card root.
                    String[] spFoldStru = newFile.getPath().split(extSdCard.getPath() + SLASH);

                    // A file directly under the card root goes straight into pickedDir.
                    if (newFile.getParentFile().equals(extSdCard)) {
                        folderStructure = "";
                    } else if (!newFile.getParentFile().exists()) {
                        if (spFoldStru.length > 1) {
                            //Get the corret folder structure.
                            String folderStrc = spFoldStru[1].substring(0, spFoldStru[1].lastIndexOf(SLASH));
                            // Example: "DCIM/Cam/a.jpg" gives folderStrc "DCIM/Cam" and the
                            // segments ["DCIM", "Cam"].
                            String[] folderSplited = folderStrc.split(SLASH);
                            DocumentFile df = DocumentFile.fromTreeUri(SmartCleanUpApplication.getContext(), uri);

                            // Creates each missing folder level through DocumentFile and reuses
                            // levels that already exist, while rebuilding folderStructure segment
                            // by segment from the tree root.
                            folderStructure = "";
                            for (int i = 0; i < folderSplited.length; i++) {
                                if (folderStructure.length() > 0) {
                                    folderStructure = folderStructure + SLASH + folderSplited[i];
                                } else {
                                    folderStructure = folderSplited[i];
                                }


                                // findFile returns null for a missing name, and only then is the
                                // directory created, so reruns do not duplicate folders.
                                DocumentFile next = df.findFile(folderSplited[i]);
                                if (next == null) {
                                    next = df.createDirectory(folderSplited[i]);
                                }
                                df = next;

                            }
                        }
                    } else if (!spFoldStru[1].substring(0, spFoldStru[1].lastIndexOf(SLASH)).equals(folderStructure)) {
                        folderStructure = spFoldStru[1].substring(0, spFoldStru[1].lastIndexOf(SLASH));
                    }

                }

                InputStream in = null;
                OutputStream out = null;

                try {
                    in = new FileInputStream(fileToRevert.getKey());
                    DocumentFile creationFile;
                    if (!"".equals(folderStructure)) {
                        // Resolves the stored relative folder inside the picked tree, and the new
                        // file is created there under the backup file's name and MIME type.
                        DocumentFile neodoc = findDocumentFileByFolder(pickedDir.listFiles(), folderStructure);
                        creationFile = neodoc.createFile(getMimeType(fileToRevert.getKey()), fileToRevert.getKey().getName());
                    } else {
                        creationFile = pickedDir.createFile(getMimeType(fileToRevert.getKey()), fileToRevert.getKey().getName());
                    }
                    // Writes go through the ContentResolver because the target is a document URI,
                    // not a plain path.
                    out = context.getContentResolver().openOutputStream(creationFile.getUri());

                    byte[] buffer = new byte[BYTES];
                    int read;
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((read = in.read(buffer)) > 0) {

                        out.write(buffer, 0, read);
                    }

                    // Reached only when every write succeeded; an IOException earlier skips it, so
                    // the backup copy stays in place.
                    Utils.deleteExternalMemoryFile(fileToRevert.getKey());
                    Utils.updateScan(newFile);

                } catch (IOException io) {
                    // Only the path is logged; the recorded exception is a new IOException that
                    // carries no message from this failure.
                    dataTransferException = new DataTransferException(new IOException());
                    WrapperLog.debug("Error copying file: " + fileToRevert.getKey().getAbsolutePath());
                } catch (IllegalStateException ilegExcp) {
                    // Treated as a removed card. With no sd present the task is cancelled and the
                    // main screen reopened, which requires the context to be an Activity. With a
                    // card present the entry stays in the backup and counts as an error.
                    if(!StorageHelper.prepare().isThereAnySd(context)) {
                        cancel(true);
                        // A cancelled task skips onPostExecute(), so the dialog and the receiver
                        // are released here.
                        mStoragePlusProgressDialog.dismissProgressDialog();
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
                        Intent i = new Intent(context, MainScreenActivity.class);
                        context.startActivity(i);
                        ((Activity) context).finish();
                    } else {
                        dataTransferException = new DataTransferException(new IOException());
                    }
                } catch (NullPointerException npe) {
                    // Same handling as the IllegalStateException case above: no sd present ends
                    // the task and reopens the main screen, otherwise the entry counts as an
                    // error.
                    if(!StorageHelper.prepare().isThereAnySd(context)) {
                        cancel(true);
                        // A cancelled task skips onPostExecute(), so the dialog and the receiver
                        // are released here.
                        mStoragePlusProgressDialog.dismissProgressDialog();
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
                        Intent i = new Intent(context, MainScreenActivity.class);
                        context.startActivity(i);
                        ((Activity) context).finish();
                    } else {
                        dataTransferException = new DataTransferException(new IOException());
                    }
                } finally {
                    // A close failure is recorded as an error but does not stop the loop.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException error) {
                        dataTransferException = new DataTransferException(new IOException());
                        WrapperLog.debug("Error trying to close stream");
                    }
                }
            } else{
                //We get the bkp path before the import and compare.
                String[] bkpFolderStructure = fileToRevert.getKey().getAbsolutePath().split(Utils.getInternalBackupPath());

                File newFile;
                // Example with storage "/storage/emulated/0": a root entry with remainder "a.jpg"
                // goes to "/storage/emulated/0/a.jpg", others with remainder "DCIM/a.jpg" to
                // "/storage/emulated/0/DCIM/a.jpg".
                if (isRoot) {
                    newFile = new File(Environment.getExternalStorageDirectory().getPath() + SLASH
                            + bkpFolderStructure[1]);
                } else {
                    newFile = new File(Environment.getExternalStorageDirectory().getPath() + SLASH
                            + bkpFolderStructure[1]);
                }

                // Creates the missing folders first so that renameTo has a target directory.
                if (!newFile.getParentFile().exists()) {
                    newFile.getParentFile().mkdirs();
                }

                // renameTo reports failure by returning false rather than throwing; false is
                // recorded as an error and the file stays in the backup.
                boolean moved = fileToRevert.getKey().renameTo(newFile);
                Utils.updateScan(newFile);//atualiza o scan dos arquivos a serem escritos.
                // Both the new and the old location are rescanned so that the media index reflects
                // the move.
                Utils.updateScan(fileToRevert.getKey());

                if (moved) {
                    // Removes parent folders of the old location that the move left empty.
                    deleteFile(fileToRevert.getKey());
                } else {
                    dataTransferException = new DataTransferException(new IOException());
                }
            }

            //Após mover o arquivo deletamos o arquivo antigo.
            // Only a file that left the backup loses its row: deleting the row of a file still
            // there would delete the file too.
            if (!fileToRevert.getKey().exists()) {
                LocalHelper.deletePath(fileToRevert.getKey().getPath());
            }
        }

    }

    /**
     * Finds a folder such as "DCIM/Cam" by walking the listing one segment at a time. Trace:
     * "DCIM" matches and its children become the listing; "Cam" matches and, being the last
     * segment, is returned. A segment with no match leaves the listing unchanged, so the next
     * segment is searched at the same level. With no match at all, the first entry of the original
     * listing is returned, which may be a file. An empty array throws at the first line.
     */
    private DocumentFile findDocumentFileByFolder(DocumentFile[] documentFiles, String nfStep){
        DocumentFile lastOne = documentFiles[0];
        String[] steps = nfStep.split(SLASH);
        if(steps.length == 1){
            for(DocumentFile documentFile : documentFiles){
                if(documentFile.isDirectory() && documentFile.getName().equals(nfStep)){
                    return documentFile;
                }
            }
        } else{
            int count = 0;
            for(String s : steps){
                count++;
                for(DocumentFile documentFile : documentFiles){
                    if(documentFile.isDirectory() && documentFile.getName().equals(s)){
                        if(count >= steps.length){
                            return documentFile;
                        }
                        documentFiles = documentFile.listFiles();
                        lastOne = documentFile;
                        break;
                    }
                }
            }
        }

        return lastOne;
    }

    /**
     * Apaga recursivamente as pastas vazias que continham o arquivo movido.
     * @param origin
     */
    private void deleteFile(File origin) {
        boolean deleted;
        // listFiles returns null for an unreadable folder, and then nothing is deleted.
        if (origin.getParentFile().listFiles() != null && origin.getParentFile().listFiles().length == 0) {

            File delFile = origin.getParentFile();
            if (!delFile.getAbsolutePath().equals(INTERNAL_PATH)) {
                // Example: after "B/DCIM/a.jpg" is moved out, an empty "B/DCIM" is deleted and the
                // climb repeats on "B".
                deleted = delFile.delete();
                if (!deleted) {
                    WrapperLog.debug("Error deleting file from internal memory: " + delFile.getAbsolutePath());
                } else {
                    Utils.updateScan(delFile);
                }
                // If the delete failed, the folder still lists its own child at the next level, so
                // the climb ends there.
                deleteFile(delFile);
            }
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        if(mStoragePlusProgressDialog != null){
            mStoragePlusProgressDialog.dismissProgressDialog();
        }

        // Any error recorded during the loop reports onError, whether or not the card is present.
        if (dataTransferException != null && dataTransferException.getException() != null) {
            WrapperLog.error(dataTransferException.getException().getMessage(), dataTransferException.getException());
            dataTransferCallback.onError();
        } else {
               // Success when the source is internal, or when it is external and no removal was
               // seen; otherwise the main screen is reopened, which needs the context to be an
               // Activity.
               if((mSource == Utils.EXTERNAL_MEMORY && !sdCardRemoved) || mSource == Utils.INTERNAL_MEMORY) {
                   dataTransferCallback.onSuccess();
               } else{
                   cancel(true);
                   Intent i = new Intent(context, MainScreenActivity.class);
                   context.startActivity(i);
                   ((Activity) context).finish();
               }

        }

       // Runs on every completed execution, so each registration made in the constructor is
       // released once here.
       if(mBroadcastReceiver != null){
           LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
        }

    }


    /**
     * Gets the MIME type of the file.
     *
     * @param file the file to be copied.
     * @return the file mimeType.
     */
    private String getMimeType(File file) {
        String type = null;
        // Uri.fromFile gives a file-scheme URI, so the type comes from the extension. Example:
        // "a.JPG" gives the extension "JPG", lower-cased to "jpg", which maps to "image/jpeg"; an
        // unknown extension yields null.
        Uri uri = Uri.fromFile(file);
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            type = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return type;
    }
}
