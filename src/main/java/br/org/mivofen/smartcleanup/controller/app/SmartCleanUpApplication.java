/*
 * Application subclass that, on creation, publishes itself as a static singleton and context,
 * opens the private preferences file, records the installed versionName against the saved one, and
 * starts the database session. isUpgrade reads the old version saved here to detect a move from
 * before 4.1 to 4.1 or later. A static flag tracks activity visibility through activityResumed and
 * activityPaused, and the instance holds the current Activity and two provider ids that use -1 for
 * unset.
 */
package br.org.mivofen.smartcleanup.controller.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.model.persistence.DataBaseManager;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmartCleanUpApplication extends Application
{

	/**
	 * Together these mark version 4.1, the boundary that isUpgrade tests.
	 */
	public static final int MAJOR_UPGRADE_DROPBOX = 4;
	public static final int MINOR_UPGRADE_DROPBOX = 1;

	public static final String APP_OLD_VERSION = "APP_OLD_VERSION";

	public static final String APP_VERSION = "APP_VERSION";


	private static final String SMART_CLEAN_PREFS = "SMART_PREFS";

	/**
	 * Null until onCreate runs.
	 */
	private static Context appContext;

	private transient Activity activity;

	/**
	 * Changed only by activityResumed and activityPaused, which this class never calls itself.
	 */
	private static boolean activityVisible;

	private SharedPreferences settings;

	private static SmartCleanUpApplication singleton;

	private int maxFilesToUpload;

	private String smartCleanFolder;

	/**
	 * -1 means unset; the isIdAppProvider methods test against it.
	 */
	private int idAppProviderSmall = -1;
	private int idAppProviderLarge = -1;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Loaded first because the version check below reads and writes it.
		this.settings = this.getSharedPreferences(SMART_CLEAN_PREFS,Activity.MODE_PRIVATE);

		SmartCleanUpApplication.initialize(this);

		SmartCleanUpApplication.setContext(this);

		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			// Empty on first install, which makes the second branch store the new version with an
			// empty old version.
			String savedVersion = this.settings.getString(APP_VERSION, "");
			// A changed version whose saved value starts with "1" wipes every preference before
			// the versions are written, so "1.3" to "4.1" clears everything; an unchanged version
			// runs neither branch.
			if (!savedVersion.equals(version) && savedVersion.startsWith("1"))
			{
				SharedPreferences.Editor editor = this.settings.edit();
				editor.clear();
				editor.putString(APP_VERSION, version);
				editor.putString(APP_OLD_VERSION, savedVersion);
				editor.commit();
			}
			else if (!version.equals(savedVersion))
			{
				SharedPreferences.Editor editor = this.settings.edit();
				editor.putString(APP_VERSION, version);
				editor.putString(APP_OLD_VERSION, savedVersion);
				editor.commit();
			}

		}
		catch (PackageManager.NameNotFoundException e1)
		{
			// On failure the preferences are left as they were.
			WrapperLog.error("NameNotFoundException = " + e1.getMessage());
		}

		setSmartCleanFolder(getResources().getString(R.string.storage_plus_folder));
		
		try
		{
			// An IOException is only logged, so startup continues without a database session.
			DataBaseManager.startSession(this);
		}
		catch (IOException e)
		{
			WrapperLog.error(e.getMessage());
		}

	}

	// Essa função testa se é um major_upgrade
	public boolean isUpgrade()
	{


		// True only when the installed version is 4.x with minor 1 or more and the saved old
		// version is below 4.1.
		String version;
		String oldVersion;

		int majorCurrent;
		int minorCurrent;
		int majorCheck;
		int minorCheck;

		try
		{
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
			oldVersion = this.settings.getString(APP_OLD_VERSION, "");

			// Captures the leading major and minor numbers, so "4.1.2" yields 4 and 1 and an empty
			// string does not match.
			Pattern pCurrent = Pattern.compile("^([0-9]+)\\.([0-9]+).*");
			Matcher mCurrent = pCurrent.matcher(version);
			Pattern pCheck = Pattern.compile("^([0-9]+)\\.([0-9]+).*");
			Matcher mCheck = pCurrent.matcher(oldVersion);

			// Values stay -1 when a version does not match, and the positive-major test below then
			// returns false, so a first install never counts as an upgrade.
			majorCurrent = -1;
			minorCurrent = -1;
			majorCheck = -1;
			minorCheck = -1;

			// verifica se é uma alteraçãoo de versão do app em que a versão anterior seja anterior a atualização para dropbox
			if (mCheck.find())
			{

				majorCheck = Integer.parseInt(mCheck.group(1));
				minorCheck = Integer.parseInt(mCheck.group(2));
			}
			
			if (mCurrent.find())
			{
				majorCurrent = Integer.parseInt(mCurrent.group(1));
				minorCurrent = Integer.parseInt(mCurrent.group(2));
			}

			if (majorCurrent > 0 && majorCheck > 0)
			{
				if (majorCurrent == MAJOR_UPGRADE_DROPBOX && minorCurrent >= MINOR_UPGRADE_DROPBOX)
				{
					// && binds tighter than ||, so this reads as (old major is 4 and old minor
					// below 1) or old major below 4; for example 3.9 to 4.2 gives true, 4.1 to 4.1
					// false, and any current major other than 4 false.
					if (majorCheck == MAJOR_UPGRADE_DROPBOX && minorCheck < MINOR_UPGRADE_DROPBOX || majorCheck < MAJOR_UPGRADE_DROPBOX)
					{
						return true;
					}
				}

			}

		}
		catch (PackageManager.NameNotFoundException e1)
		{
			WrapperLog.error("NameNotFoundException = " + e1.getMessage());
		}

		return false;
	}

	public void removePreviousCloudLogonInformation()
	{

		// Drops the stored cloud login, user name and upload-running keys from this application's
		// preferences.
		Utils.removeKeySharedPreferences("DROPBOX_USER_LOGIN", this.settings);
		Utils.removeKeySharedPreferences("DROPBOX_USER_NAME", this.settings);
		Utils.removeKeySharedPreferences("UPLOAD_RUNNING", this.settings);
	}

	public static SmartCleanUpApplication getInstance()
	{
		return singleton;
	}

	private static void initialize(SmartCleanUpApplication instance)
	{
		SmartCleanUpApplication.singleton = instance;
	}

	public SharedPreferences getSettings()
	{
		return this.settings;
	}

	public static Context getContext()
	{
		return appContext;
	}

	private static void setContext(Context context)
	{
		appContext = context;
	}

	public String getSmartCleanFolder()
	{
		// Reads the string resource on every call.
		return this.getResources().getString(R.string.storage_plus_folder);
	}

	public void setSmartCleanFolder(String smartCleanFolder)
	{
		this.smartCleanFolder = smartCleanFolder;
	}

	public int getIdAppProviderSmall()
	{
		return idAppProviderSmall;
	}

	public void setIdAppProviderSmall(int idAppProviderSmall)
	{
		this.idAppProviderSmall = idAppProviderSmall;
	}

	public int getIdAppProviderLarge()
	{
		return idAppProviderLarge;
	}

	public static boolean isActivityVisible() {
		return activityVisible;
	}
	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}


	public void setIdAppProviderLarge(int idAppProviderLarge)
	{
		this.idAppProviderLarge = idAppProviderLarge;
	}

	public boolean isIdAppProviderLarge()
	{
		// True once a provider id other than -1 has been set.
		return idAppProviderLarge != -1;
	}

	public boolean isIdAppProviderSmall()
	{
		return idAppProviderSmall != -1;
	}

	public Activity getActivity()
	{
		return activity;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * Finishes the held Activity and clears the reference; does nothing when none is held.
	 */
	public void removeActivity()
	{
		if (this.activity != null)
		{
			this.activity.finish();
			this.activity = null;
		}
	}

	public void setMaxFilesToUpload(int maxFilesTo)
	{
		this.maxFilesToUpload = maxFilesTo;
	}

	public int getMaxFilesToUpload()
	{
		return this.maxFilesToUpload;
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		// Installed here so secondary dex files are loaded before onCreate runs.
		MultiDex.install(this);
	}

	public boolean alreadyAdvised()
	{
		// Flag read through Utils under the "UPGRADE_ADVISE" key.
		return Utils.getBooleanSharedPreferences("UPGRADE_ADVISE");
	}

	public boolean isFirstUseKitkat()
	{
		return Utils.getBooleanSharedPreferences("FIRST_USE_KITKAT");
	}


}
