package br.org.mivofen.smartcleanup.model.persistence;

import android.content.Context;

import br.org.mivofen.smartcleanup.model.AbstractFile;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/*
 * The DataBaseManager is an class to access the database.
 */
public class DataBaseManager {

	/**
	 * Lock that guards creating and reading the singleton.
	 */
	private static final Object SYNC_INST = new Object();
	
	private static DataBaseManager manager;

	private DataBaseHelper dbHelper;


	/**
	 * Building the helper copies or replaces the database file on disk, so this can be slow on
	 * first launch or after a version bump.
	 */
	private DataBaseManager(Context context) throws IOException {
		dbHelper = new DataBaseHelper(context);
	}

	/**
	 * Starts a the DataBaseManager session are globally configures. Creates a
	 * DataBaseManager singleton.
	 * 
	 * @param context
	 * @throws IOException 
	 */
	public synchronized static void startSession(Context context) throws IOException {
		// Only the first call creates the manager. Contexts passed in later calls are ignored.
		synchronized (SYNC_INST) {
			if (manager == null) {
				manager = new DataBaseManager(context);
			}
		}
	}

	/**
	 * Returns a instance of the DataBaseManager. This class is a singleton.
	 * 
	 * @return the DataBaseManager instance
	 */
	public synchronized static DataBaseManager getInstance() {
		// Returns null until startSession has run. The DAO classes keep this value from their
		// constructors.
		synchronized (SYNC_INST) {
			return manager;
		}
	}

	/**
	 * @return the data base helper instance.
	 */
	public synchronized DataBaseHelper getDataBaseHelper() {
		return dbHelper;
	}

	/**
	 * This method persists(insert or update) a entity in the data base.
	 * 
	 * @param className
	 * @param object
	 *            the object to persist
	 * @throws java.sql.SQLException
	 */
	public synchronized <T extends AbstractFile> void persistObject(Class<T> className,
			T object) throws SQLException {
		// Does nothing when the DAO lookup failed. createOrUpdate inserts when the id is not found
		// and updates otherwise.
		Dao<T, ?> dao = getDataBaseHelper().getDAO(className);
		if (dao != null) {
			dao.createOrUpdate(object);
		}
	}

	/**
	 * This method only update a entity in the data base.
	 * 
	 * @param className
	 * @param object
	 *            the object
	 * @throws java.sql.SQLException
	 */
	public synchronized <T extends AbstractFile> void updateObject(Class<T> className,
			T object) throws SQLException {
		Dao<T, ?> dao = getDataBaseHelper().getDAO(className);
		if (dao != null) {
			dao.update(object);
		}
	}

	/**
	 * This method gets a entity from data base based in a entity ID.
	 * 
	 * @param className
	 * @param idObj
	 *            the object id
	 * @return Entity the object
	 */
	public synchronized <T extends AbstractFile> T getObjectById(Class<T> className,
			Long idObj) {
		T object = null;
		try {
			Dao<T, Long> dao = getDataBaseHelper().getDAO(className);
			if (dao != null) {
				object = dao.queryForId(idObj);
			}
		} catch (SQLException e) {
     			 WrapperLog.error("SQLException..." + e);
		}
		return object;
	}

	/**
	 * This method deletes a entity from the data base.
	 * 
	 * @param className
	 * @param object
	 * @throws java.sql.SQLException
	 */
	public synchronized <T extends AbstractFile> void deleteObject(Class<T> className,
			T object) throws SQLException {
		// Uses getDao directly, so a lookup failure is thrown to the caller instead of producing
		// null.
		Dao<T, ?> dao = getDataBaseHelper().getDao(className);
		dao.delete(object);
	}

	/**
	 * This method returns a list of entity from a specific query.
	 * 
	 * @param className
	 * @param fieldName
	 *            the field name of object that will be used in query.
	 * @param value
	 *            the value
	 * @return the entity list
	 */
	public synchronized <T extends AbstractFile> List<T> getObjectsByField(
			Class<T> className, String fieldName, Object value) {
		// Returns null, not an empty list, when the query fails.
		List<T> list = null;
		try {
			Dao<T, ?> dao = getDataBaseHelper().getDao(className);
			list = dao.queryForEq(fieldName, value);
		} catch (SQLException e) {
			 WrapperLog.error("SQLException..." + e);
		}
		return list;
	}

	/**
	 * This method returns the full list on entities.
	 * 
	 * @param className
	 *            the class name
	 * @param <T>
	 *            the type of the entity
	 * @return the entity list
	 */
	public synchronized <T extends AbstractFile> List<T> getAllObjects(Class<T> className) {
		List<T> list = null;
		try {
			Dao<T, ?> dao = getDataBaseHelper().getDao(className);
			list = dao.queryForAll();
		} catch (SQLException e) {
			 WrapperLog.error("Error trying to get all objects... " + e.getMessage());
		}
		return list;
	}

	/**
	 * This method deletes all entities from the table.
	 * 
	 * @param className
	 * @param <T>
	 *            the type of the entity
	 * @throws java.sql.SQLException
	 */
	public synchronized <T extends AbstractFile> void deleteAll(Class<T> className)
			throws SQLException {
		// Loads every row first, then deletes that list in a single DAO call.
		List<T> list = getAllObjects(className);
		if (list == null) {
			throw new SQLException("Error trying to get all objects of " + className.getSimpleName());
		}
		Dao<T, ?> dao = getDataBaseHelper().getDao(className);
		dao.delete(list);
	}

	/**
	 * Gets a query builder for a specific entity.
	 * 
	 * @param className
	 *            the class name
	 * @param <T>
	 *            the type of the entity
	 * @return the query builder
	 */
	public <T extends AbstractFile> QueryBuilder<T, ?> getQueryBuilder(
			Class<T> className) {
		// Not synchronized, unlike the other accessors. Returns null when the DAO lookup failed.
		Dao<T, ?> dao = getDataBaseHelper().getDAO(className);
		return (dao != null) ? dao.queryBuilder() : null;
	}
}
