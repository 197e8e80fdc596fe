/*
 * Gives LocalFolder records a DAO over the DataBaseManager singleton: it narrows the stored
 * folders to those usable now and looks folders up by path. Like the file DAO, it must be created
 * after DataBaseManager.startSession. Only getAllPersistedObjects copes with a null manager, and
 * it returns an empty list.
 */
package br.org.mivofen.smartcleanup.model.persistence.dao.impl;

import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.model.LocalFolder;
import br.org.mivofen.smartcleanup.model.persistence.DataBaseManager;
import br.org.mivofen.smartcleanup.model.persistence.dao.IGenericDAO;
import br.org.mivofen.smartcleanup.utils.Utils;

import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalFolderDao implements IGenericDAO<LocalFolder> {


    private DataBaseManager dbManager;
    
    /**
     * Substring that marks a folder path as lying on the external card; such folders must pass
     * extra checks before they are listed.
     */
    private static final String EXTERNAL_SD_CARD_PATH = "extSdCard";

    public LocalFolderDao() {
        dbManager = DataBaseManager.getInstance();
    }

    public final static String PATH = "path";

    public void persist(LocalFolder object) throws SQLException {
        dbManager.persistObject(LocalFolder.class, object);
    }

    public void update(LocalFolder object) throws SQLException {
        dbManager.updateObject(LocalFolder.class, object);
    }

    public void delete(LocalFolder object) throws SQLException {
        dbManager.deleteObject(LocalFolder.class, object);
    }

    public List<LocalFolder> getAllPersistedObjects() {
    	List<LocalFolder> list = null;
    	CopyOnWriteArrayList<LocalFolder> newList = new CopyOnWriteArrayList<LocalFolder>();
    	if(dbManager != null){
    		list = dbManager.getAllObjects(LocalFolder.class);
    	}
    	if(list != null){
    		for(LocalFolder localFolder : list){
        		File file = new File(localFolder.getPath());
        		if(file.exists()){
        			// Folders missing on disk are dropped. A folder whose path contains the card
        			// marker is kept only when a secondary storage root URI is saved and the card
        			// is available. Example: three stored folders, one deleted and one on the card
        			// with no saved URI, give a list of one.
        			if(!file.getPath().contains(EXTERNAL_SD_CARD_PATH) ||  
        					(!(Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI")
        							== null) && SmartCleanUpBO.getInstance().isAvailableSDCard()))
        				newList.add(localFolder);
        		}
    		}
            // The kept count is saved to preferences after each successful read, but not when the
            // read failed and list is null.
            Utils.putIntSharedPreferences("NUMBER_OF_SELECTED_FOLDERS", 
            		newList.size(), SmartCleanUpApplication.getInstance().getSettings());
    	}
        return newList;
    }

    public List<LocalFolder> getPersistedObjectByPath(String path) {
        List<LocalFolder> list = dbManager.getObjectsByField(LocalFolder.class, PATH, path);
        CopyOnWriteArrayList<LocalFolder> newList = new CopyOnWriteArrayList<LocalFolder>();
        if (list != null) {
            newList.addAll(list);
        }
        return newList;
    }

    /**
     * Returns the first match, or null when there is none.
     */
    public LocalFolder getFolderByPath(String path) throws SQLException {
        QueryBuilder<LocalFolder, ?> queryBuilder = dbManager.getQueryBuilder(LocalFolder.class);
        List<LocalFolder> folderFromDB = new ArrayList<LocalFolder>();
        if (queryBuilder != null) {
            folderFromDB.addAll(queryBuilder
                    .where()
                    .eq(PATH, path)
                    .query());
        }
        // No order is set on the query, so with duplicate paths the result is whichever row the
        // database returns first; a failed DAO lookup also gives null.
        return (folderFromDB != null && !folderFromDB.isEmpty()) ? folderFromDB.get(0) : null;

    }
}
