package br.org.mivofen.smartcleanup.model.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.widget.Toast;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.model.AbstractFile;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/*
 * This class is a DataBaseHelper for the SmartCleanUp application database
 */
public class DataBaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * A Global variable that defines the SmartCleanUp database name.
	 */
	private static final String DATABASE_NAME = "smart_clean_up.sqlite";

	/**
	 * Database version. It's important to be updated when the data base
	 * structs changes.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * Label used on shared preferences in order to get data base version.
	 */
	private static final String DATABASE_VERSION_LABEL = "DATABASE_VERSION_LABEL";
	
	/**
	 * The context.
	 */
	private Context appContext;

	/**
	 * Default class constructor.
	 * 
	 * @param context
	 *            the context
	 * @throws IOException
	 *             on error.
	 */
	public DataBaseHelper(Context context) throws IOException {
		// The version passed here matters little: onCreate and onUpgrade do nothing, so version
		// changes are tracked in shared preferences by the checks below.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.appContext = context;
		// Existence is checked by file path before anything opens the database, because opening
		// through SQLiteOpenHelper would create an empty file and hide that the asset copy is
		// needed.
		boolean dbExists = checkdatabase();
		// If data base doesn't exist
		if (!dbExists) {
			try {
				// Create DB. Copy the data base file from assets folder to the
				// data base path.
				createDB();
				// The version label is written only after createDB returns without throwing, so a
				// failed copy leaves the label unset.
				Utils.putIntSharedPreferences(
						DATABASE_VERSION_LABEL,
						DATABASE_VERSION,
						SmartCleanUpApplication.getInstance().getSettings());
			} catch (IOException e) {
   			 // Failures are logged and rethrown, so no helper works over an empty or partly copied
   			 // file; the label stays unset, so the next construction copies the asset again.
   			 WrapperLog.error("Error trying to create DB... " + e.getMessage());
   			 throw e;
			}
		} else {// Data base already exist
		// look at shared preference the data base last version
			int oldVersion = Utils.getIntSharedPreferences(DATABASE_VERSION_LABEL,
					SmartCleanUpApplication.getInstance().getSettings());
			// check if old version is less than the actual version
			if (oldVersion < DATABASE_VERSION && DATABASE_VERSION > oldVersion) {
				// An upgrade deletes the whole file and copies the asset again, so any rows stored
				// in the old file are lost. If the delete returns false, nothing is copied and the
				// stored version stays old, so the same check runs again on the next construction.
				boolean dataBaseDropd = this.dropDataBase();
				if (dataBaseDropd) {
					try {
						// Create DB. Copy the data base file from assets folder
						// to
						// the data base path.
						createDB();
						Utils.putIntSharedPreferences(
								DATABASE_VERSION_LABEL,
								DATABASE_VERSION,
								SmartCleanUpApplication.getInstance()
										.getSettings());
					} catch (IOException e) {
	        			 WrapperLog.error("Error trying to create DB... " + e.getMessage());
	        			 throw e;
					}
				}
			}
		}
	}

	/**
	 * The schema and data come from the copied asset file, not from table creation here.
	 */
	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
		// Do nothing. The database file is pre-populated and copied from the assets folder
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		// Do nothing. Version changes are handled in the constructor
	}

	/**
	 * A method to get the data base DAO of the entity.
	 * 
	 * @param className
	 *            the class name
	 * @return the DAO entity
	 */
	@SuppressWarnings("unchecked")
	public <D extends Dao<T, ?>, T> D getDAO(Class<T> className) {
		// Returns null when the DAO lookup fails. Callers must check for null before using it.
		Dao<T, ?> dao = null;
		try {
			dao = getDao(className);
		} catch (SQLException e) {
			 WrapperLog.error(e.getMessage());
		}
		return (D) dao;
	}

	/**
	 * A method to execute the pure SQL using a a DAO Object.
	 * 
	 * @param className
	 *            the entity
	 * @param sql
	 *            the sql as string
	 * @throws SQLException
	 *             when the statement fails.
	 */
	public <T> void executeSQL(Class<? extends AbstractFile> className, String sql) throws SQLException {
		try {
			// SQL errors are logged and passed to the caller.
			getDao(className).executeRaw(sql);
		} catch (SQLException e) {
			WrapperLog.error(e.getMessage());
			throw e;
		}
	}

	/**
	 * A method to get the database version.
	 * 
	 * @return the Database Version int.
	 */
	public static int getDatabaseVersion() {
		return DATABASE_VERSION;
	}

	/**
	 * Creates a empty database on the system and rewrites it with your own
	 * database.
	 * 
	 * @throws IOException
	 */
	private void createDB() throws IOException {
		// Copies only when no file exists. getReadableDatabase first creates the databases
		// directory and an empty file, which copydatabase then overwrites; it is closed first, so
		// that no connection or journal of the empty file outlives the copy.
		boolean dbexist = checkdatabase();
		if (!dbexist) {
			getReadableDatabase().close();
			copydatabase();
		}
	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkdatabase() {
		boolean checkdb = false;
		// The database is stored in the default database directory
		String DATABASE_PATH = appContext.getApplicationInfo().dataDir
				+ "/databases/";
		try {
			// Database path
			String dbPath = DATABASE_PATH + DATABASE_NAME;
			// See if it exists
			File dbfile = new File(dbPath);
			// Only presence is tested: a partial or empty file counts as existing and is never
			// recopied.
			checkdb = dbfile.exists();
		} catch (SQLiteException e) {
			Utils.toastMakeText(appContext,
					R.string.exception_loading_database, Toast.LENGTH_LONG);
		}
		return checkdb;
	}
	
	/**
	 * We will delete current database file to create the new one on assets folder.
	 * 
	 * @return true if was deleted, false if can't delete
	 */
	private boolean dropDataBase() {
		// Path to the current database file
		String DATABASE_PATH = appContext.getApplicationInfo().dataDir
    			+ "/databases/";
		String outfilename = DATABASE_PATH + DATABASE_NAME;
		File dataBase = new File(outfilename);
		// Returns false when the file is absent or cannot be removed.
		return dataBase.delete();
	}

	/**
	 * Copies your database from your local assets-folder to the off-
	 * database folder, from where it can be accessed.
	 * 
	 * @throws IOException on error.
	 */
	private void copydatabase() throws IOException {
		// Path to the database file in the default database directory
		String DATABASE_PATH = appContext.getApplicationInfo().dataDir
				+ "/databases/";
		String outfilename = DATABASE_PATH + DATABASE_NAME;
		OutputStream myOutput = null;
		InputStream myInput = null;
		try {
			// Path to the just created empty db
			myOutput = new FileOutputStream(outfilename);
			// transfer bytes from the input file to the output file
			byte[] buffer = new byte[1024];
			int length;
			// Reads the asset "db/smart_clean_up.sqlite" in 1024-byte chunks until the end of the
			// stream.
			myInput = appContext.getAssets().open("db/" + DATABASE_NAME);
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			// Flush the output stream
			myOutput.flush();
		} finally {
			if (myOutput != null) {
				myOutput.close();
			}
			if (myInput != null) {
				myInput.close();
			}

		}
	}

}
