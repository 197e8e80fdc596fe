/*
 * Gives LocalFile records a DAO by forwarding each call to the DataBaseManager singleton, which
 * the constructor fetches once. Extra queries are built with that manager's query builder. Create
 * the object only after DataBaseManager.startSession: before that, getInstance returns null and
 * every method here would fail with a NullPointerException.
 */
package br.org.mivofen.smartcleanup.model.persistence.dao.impl;

import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.LocalFolder;
import br.org.mivofen.smartcleanup.model.persistence.DataBaseManager;
import br.org.mivofen.smartcleanup.model.persistence.dao.IGenericDAO;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalFileDao implements IGenericDAO<LocalFile> {

    private DataBaseManager dbManager;

    public LocalFileDao() {
        dbManager = DataBaseManager.getInstance();
    }

    /**
     * Column name that getPersistedObjectByPath matches through queryForEq.
     */
    public final static String PATH = "path";

    public void persist(LocalFile object) throws SQLException {
        dbManager.persistObject(LocalFile.class, object);
    }

    public void update(LocalFile object) throws SQLException {
        dbManager.updateObject(LocalFile.class, object);
    }

    /**
     * Persist and update do nothing when the DAO lookup fails, but this path uses getDao directly,
     * so a lookup failure reaches the caller as SQLException.
     */
    public void delete(LocalFile object) throws SQLException {
        dbManager.deleteObject(LocalFile.class, object);
    }

    @Override
    public List<LocalFile> getAllPersistedObjects() {
        // A null list means the read failed and was logged; the method then returns an empty list
        // rather than null.
        List<LocalFile> list = dbManager.getAllObjects(LocalFile.class);
        List<LocalFolder> listLocalFolderFromStorages = SmartCleanUpBO.getInstance().getFolders();
        CopyOnWriteArrayList<LocalFile> newList = new CopyOnWriteArrayList<LocalFile>();
        // A file is kept only when its folder is in the business object's folder list, compared
        // with LocalFolder equality; with no folders known, the result is empty. The copy-on-write
        // list lets callers iterate while other code changes it.
        if (listLocalFolderFromStorages != null && listLocalFolderFromStorages.size() > 0 && list != null) {
            for (LocalFile localFile : list) {
                if (listLocalFolderFromStorages.contains(localFile.getFolder())) {
                    newList.add(localFile);
                }
            }
        }
        return newList;
    }

    public List<LocalFile> getPersistedObjectByPath(String path) {
        List<LocalFile> list = dbManager.getObjectsByField(LocalFile.class, PATH, path);
        CopyOnWriteArrayList<LocalFile> newList = new CopyOnWriteArrayList<LocalFile>();
        if (list != null) {
            newList.addAll(list);
        }
        return newList;
    }

    public List<LocalFile> getAllLocalFilesToUpload(LocalFolder localFolder) throws SQLException {
        // A null builder means the DAO lookup failed, and an empty list is returned; errors in the
        // query itself reach the caller as SQLException.
        QueryBuilder<LocalFile, ?> queryBuilder = dbManager.getQueryBuilder(LocalFile.class);
        List<LocalFile> localFile = new ArrayList<LocalFile>();
        if (queryBuilder != null) {
            localFile.addAll(queryBuilder
                    .where()
                    .eq("folder_path_id", localFolder.getId())
                    .and()
                    .eq("is_uploaded", false)
                    .query());
        }
        return localFile;

    }

    public List<LocalFile> getAllLocalFilesByFolder(LocalFolder localFolder) throws SQLException {
        QueryBuilder<LocalFile, ?> queryBuilder = dbManager.getQueryBuilder(LocalFile.class);
        List<LocalFile> localFile = new ArrayList<LocalFile>();
        if (queryBuilder != null) {
            localFile.addAll(queryBuilder
                    .where()
                    .eq("folder_path_id", localFolder.getId())
                    .query());
        }
        return localFile;

    }
}
