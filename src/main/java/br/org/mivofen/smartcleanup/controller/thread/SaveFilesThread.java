/*
 * Brings the user's folder selection into the database on a background thread, then recomputes the
 * upload totals. run stops services through SmartCleanUpBO and deletes the folders that were
 * deselected. For each selected folder that exists on disk, it either updates a folder known only
 * by id or saves the folder and registers its uploadable files, keeping the uploaded flags of
 * stored records. It then writes the counters to settings and reports finishedSave(true), or false
 * on SQLException. Afterwards it drops empty folders from the caller's list and asks the fragment,
 * through the handler, to close its no-click overlay.
 */
package br.org.mivofen.smartcleanup.controller.thread;

import android.os.Handler;

import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.LocalFolder;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.listener.ISelectFoldersFragment;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * SaveFilesThread
 * 
 * Thread responsável por inserir/atualizar as pastas selecionadas pelo usuário
 * no banco de dados e salvar os arquivos que foram adicionados pelas pastas.
 * Para que esta classe seja executada, um objecto List LocalFolder é
 * necessário.
 * 
 * 
 */
public class SaveFilesThread extends Thread {
	
    /**
     * Static lock, so saves from separate SaveFilesThread instances run one at a time.
     */
    private static final Object SYNCOBJECT = new Object();
    
    protected ISelectFoldersFragment frag;

	/**
	 * The caller's own list. Folders found empty or unreadable are removed from it at the end of
	 * run.
	 */
	private final transient List<LocalFolder> listSelectedFolders;
	/**
	 * Only the values are used; they are the folders to delete before the selected ones are
	 * processed.
	 */
	private HashMap<Integer, LocalFolder> removedFolders;

	/**
	 * Used to run the fragment callback on the handler's thread rather than on this one.
	 */
	private final Handler handler;

    private ISaveFilesThreadListener saveFilesThreadListener;

	/**
	 * SavilesDatabaseThread() construtor.
	 * 
	 * @param listSelectedFolders
	 * @param saveFilesThreadListener
	 */
	public SaveFilesThread(List<LocalFolder> listSelectedFolders,
	        ISaveFilesThreadListener saveFilesThreadListener, Handler handler, ISelectFoldersFragment frag,
	        HashMap<Integer, LocalFolder> removedFolders) {
		WrapperLog.info("SaveFilesDatabaseThread()");
		this.handler = handler;
		this.listSelectedFolders = listSelectedFolders;
	    this.saveFilesThreadListener = saveFilesThreadListener;
        this.frag = frag;
        this.removedFolders = removedFolders;
	}

	/**
	 * Holds both this instance's monitor and the class-wide SYNCOBJECT for the whole run.
	 */
	@Override
    public synchronized void run() {

        synchronized (SYNCOBJECT) {

            try {
                WrapperLog.info("SaveFilesDatabaseThread().run()");
                
                List<LocalFolder> listRemove = new ArrayList<LocalFolder>();
                List<LocalFile> filesFromDB = new ArrayList<LocalFile>();
                // Totals summed over all selected folders and written to settings once, after the
                // loop.
                int amountOfFilesToUpload = 0;
                int numberOfFilesUploaded = 0;
                long numberOfBytesUploaded = 0;

                /* Para os serviços durante a troca de pastas */
                SmartCleanUpBO.getInstance().stopAllObserversAndServices();

                /* Begin apague as pastas que não estão mais selecionada */
                SmartCleanUpBO.getInstance().deleteListFolders(new ArrayList<LocalFolder>(removedFolders.values()));
                /* END apague as pastas que não estão mais selecionada */
                
                /**
                 * Percorre a lista de pastas selecionadas.
                 */
                for (final LocalFolder localFolder : listSelectedFolders) {

                    // A selected folder whose path no longer exists is skipped entirely: it is not
                    // counted, saved or removed from the list.
                    File directory = fileCreator(localFolder);
                    if (directory.exists()) {
                        File[] fList = directory.listFiles();
                        // Lookup is by path. When a match is found, its stored files and id are
                        // copied below.
                        LocalFolder folderFromDB = SmartCleanUpBO.getInstance().getFolderByPath(
                                localFolder.getPath());

                        if (folderFromDB != null) {
                            // Recupera mapeamento arquivos x pasta
                            filesFromDB = SmartCleanUpBO.getInstance().getAllFilesByFolder(folderFromDB);
                            localFolder.setId(folderFromDB.getId());
                        }

                        // Reached only for a folder that has an id but no stored match by path.
                        // Counts come from its stored records, it is updated, and the disk scan is
                        // skipped. A folder matched by path goes to the else branch instead.
                        if (localFolder.getId() > 0 && folderFromDB == null) {
                            List<LocalFile> files = SmartCleanUpBO.getInstance().getAllFilesByFolder(localFolder);

                            if (files != null && files.size() > 0) {
                                Iterator<LocalFile> iterator = files.iterator();

                                while (iterator.hasNext()) {
                                    LocalFile localFile = iterator.next();

                                    // Uses the stored file size here, while the scan below uses
                                    // the length on disk.
                                    if (localFile.isUploaded()) {
                                        numberOfFilesUploaded = numberOfFilesUploaded + 1;
                                        numberOfBytesUploaded += (long) localFile.getFileSize();
                                    } else {
                                        amountOfFilesToUpload = amountOfFilesToUpload + 1;
                                    }
                                }                                
                            }
                            
                            SmartCleanUpBO.getInstance().updateLocalFolder(localFolder);
                            continue;
                        } else {

                            // se a pasta não é vazia
                            // vai cadastrar a pasta (localFolder) e os arquivos
                            // dela(lsitLocalFile)
                            if (fList != null && fList.length > 0) {

                                // Also runs for folders matched by path, which carry the copied
                                // database id at this point.
                                SmartCleanUpBO.getInstance().saveLocalFolder(localFolder);

                                /**
                                 * como está cadastrando uma pasta nova, percorre
                                 * todos os arquivos da pasta para cadastr-los
                                 */
                                for (File file : fList) {
                                    // Only direct regular files are considered; subfolders are not
                                    // scanned.
                                    if (file.isFile()) {

                                        if (Utils.isUploadableFile(file.getPath())) {
                                            LocalFile fileToDB = SmartCleanUpBO.getInstance().localFileCreator(file,
                                                    localFolder);

                                            /* Verificando se a existe o arquivo no banco.*/
                                            if (filesFromDB != null && filesFromDB.contains(fileToDB)) {
                                                // contains and indexOf rely on LocalFile.equals. A
                                                // matched file is not saved again; only its stored
                                                // uploaded flag is copied. Files not found are saved
                                                // as new.
                                                fileToDB.setUploaded(filesFromDB.get(filesFromDB.indexOf(fileToDB)).isUploaded());     
                                            } else {
                                                SmartCleanUpBO.getInstance().saveLocalFile(fileToDB);
                                            }

                                            // Uploaded files (only already stored ones can be)
                                            // add to the uploaded count and byte total.
                                            if (!fileToDB.isUploaded()) {
                                                amountOfFilesToUpload = amountOfFilesToUpload + 1;
                                            } else {
                                                numberOfFilesUploaded = numberOfFilesUploaded + 1;
                                                numberOfBytesUploaded += file.length();
                                            }
                                        }
                                    }
                                }
                            } else {
                                // A folder whose listing is empty or null is queued to be taken
                                // out of the caller's list. It is not deleted from the database
                                // here.
                                listRemove.add(localFolder);
                            }
                        }
                    }
                }

                // The same pending count is stored both as the maximum and as the total to upload.
                Utils.putMaxFilesToUpload(amountOfFilesToUpload, SmartCleanUpApplication.getInstance().getSettings());
                Utils.putTotalValueToUpload(amountOfFilesToUpload, SmartCleanUpApplication.getInstance().getSettings());
                Utils.putTotalValueUploaded(numberOfFilesUploaded, SmartCleanUpApplication.getInstance().getSettings());
                Utils.putTotalValueBytesUploaded(numberOfBytesUploaded, SmartCleanUpApplication.getInstance().getSettings());

                // Called before the empty folders are removed, so the listener still sees them in
                // listSelectedFolders.
                saveFilesThreadListener.finishedSave(true);
                
                if (listRemove.size() > 0) {

                    for (LocalFolder localFolder : listRemove) {

                        // Removal relies on LocalFolder.equals to find the entry.
                        listSelectedFolders.remove(localFolder);

                    }

                }

            } catch (SQLException e) {

                WrapperLog.error("SaveFilesDatabaseThread - SQLException: " + e);
                saveFilesThreadListener.finishedSave(false);

            }

            // Posted after both the success path and an SQLException, so the overlay is closed in
            // either case.
            handler.post(new Runnable() {

                @Override
                public void run() {

                    SaveFilesThread.this.frag.closeNoClickRelativeLayout();

                }

            });
        }
    }

	/**
	 * fileCreator Método responsável por criar objeto File através dos dados
	 * contidos em LocalFolder através do método getPath().
	 * 
	 * @param localFolder
	 * @return File
	 */
	private File fileCreator(LocalFolder localFolder) {

		return new File(localFolder.getPath());

	}

}
