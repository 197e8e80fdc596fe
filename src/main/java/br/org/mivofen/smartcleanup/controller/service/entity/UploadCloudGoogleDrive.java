/*
 * Connects the app to a Google Drive account and uploads local files to it. A GoogleApiClient
 * carries the sign-in and Drive APIs, and the sign-in intent and resolution results come back
 * through onActivityOnResultLogin. The login flag, user name, email and quota figures are kept in
 * shared preferences, so state survives new instances. startUploadCloud must run on a worker
 * thread: it connects the client and blocks on a latch handed to the upload listener. It then
 * copies the file into new Drive contents, finds or creates a root folder and a subfolder, and
 * creates the file there unless one with that name exists. Afterwards a REST Drive client built
 * from a GoogleAccountCredential reads the storage quota, and that decides success or a full
 * quota; a static main-looper handler debounces quota refreshes by three seconds.
 */
package br.org.mivofen.smartcleanup.controller.service.entity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.controller.service.factory.UploadCloudFactory;
import br.org.mivofen.smartcleanup.controller.service.listener.AbsUploadCloud;
import br.org.mivofen.smartcleanup.controller.service.listener.GoogleDriveLoginListener;
import br.org.mivofen.smartcleanup.controller.service.listener.GoogleDriveLoginUploadListener;
import br.org.mivofen.smartcleanup.controller.thread.UploadTaskRunnable;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.listener.IAnimBar;
import br.org.mivofen.smartcleanup.view.listener.IInternetConnection;
import br.org.mivofen.smartcleanup.view.listener.ISettingsFragment;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Several fields inherited from AbsUploadCloud (login flag, user name, quota totals) are mirrored
 * here, but most getters read the shared preferences rather than the fields, so the preference
 * values are what other code actually sees; setters update both.
 */
public class UploadCloudGoogleDrive extends AbsUploadCloud implements IUploadCloud, IUploadCloudGoogleDrive {

    /**
     * Shared by every instance because it is static; start() cancels the pending run before
     * posting a new one, so quota checks requested within the delay window collapse into a single
     * load that uses the parameters of the last call.
     */
    protected static final transient RunnableQuotaManager quotaManager = new RunnableQuotaManager();
    /**
     * A root-level Drive folder whose trimmed title equals any of these three constants is reused
     * as the app folder instead of a new one being created during upload.
     */
    private static final String MAIS_ESPACO_PASTA = "MaisEspaço";
    private static final String MAS_ESPACIO_CARPETA = "MasEspacio";
    private static final String PLUS_STORAGE_FOLDER = "PlusStorage";
    /**
     * Request code handed to getErrorDialog so the Play services resolution dialog reports back to
     * the activity under this code.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    protected static final List<String> SCOPES = Arrays.asList("https://www.googleapis.com/auth/plus.profile.emails.read.login", "https://www.googleapis.com/auth/drive");
    /**
     * Request code for the sign-in intent started in logIn; onActivityOnResultLogin only reads a
     * sign-in account from the result when the request code matches this value.
     */
    public static final int LOGIN_RESULT = 9001;
    /**
     * Field mask for the Drive about().get() call, limiting the response to storage quota numbers
     * and the display name; checkQuotaFull reads only limit and usageInDrive from it.
     */
    private static final String FIELDS_ABOUT_DATA_LIMIT = "storageQuota(limit,usage,usageInDrive,usageInDriveTrash),user(displayName)";
    /**
     * Created lazily on the first upload and reused afterwards; each upload hands it a fresh latch
     * before connecting.
     */
    private GoogleDriveLoginUploadListener uploadListener;
    /**
     * Transport and JSON factory for the REST Drive client that credentialName builds; both are
     * created once per instance.
     */
    private final HttpTransport m_transport = AndroidHttp.newCompatibleTransport();
    private final JsonFactory m_jsonFactory = GsonFactory.getDefaultInstance();
    /**
     * The credential and driveClient are created together in credentialName, and the client keeps
     * this same credential object, so later account-name changes on the credential apply to the
     * existing client.
     */
    private GoogleAccountCredential credential;
    private Drive driveClient;
    /**
     * Set from the sign-in result; loginResult treats a non-null value as a signed-in user. logOut
     * clears it only when the client is connected at that moment.
     */
    private GoogleSignInAccount mCurrentUser;
    /**
     * Built once by buildGoogleClient and then reused; stays null until initClient or logIn runs,
     * and startUploadCloud fails the upload when it is still null.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Activity used to start the sign-in intent, resolution intents and the Play services error
     * dialog; logIn falls back to the application context cast to Activity when it was never set.
     */
    private Activity mainActivity;
    /**
     * True while a sign-in or resolution attempt is in progress; onConnectionFailed only starts a
     * resolution while it is true, and googlePlusStart does nothing while it is true.
     */
    private boolean signedInUser;
    private String userCloudEmail;
    /**
     * Fragment from the latest logIn call; failure paths in onConnectionFailed hide its blocking
     * overlay and then drop the reference so it is not touched twice.
     */
    private transient ISettingsFragment iSettingsFragment;
    private GoogleDriveLoginListener loginListener;

    /**
     * Loads the login flag and user name from the same preference keys the setters write, so a new
     * instance reflects the last session; the quota fields start at zero but the quota getters
     * read preferences anyway.
     */
    public UploadCloudGoogleDrive() {
        super(TypeCloudServiceEnum.GOOGLEDRIVE);
        this.totalBytesCloud = 0L;
        this.totalBytesUsedCloud = 0L;
        this.isCloudLoggedIn = Utils.getBooleanSharedPreferences("GOOGLEDRIVE_USER_LOGIN");
        this.userCloudName = Utils.getStringSharedPreferences("GOOGLEDRIVE_USER_NAME");
    }

    /**
     * Cancels any quota load still waiting in the shared handler; static because the handler is
     * shared by all instances.
     */
    public static void removeCallbacks() {
        quotaManager.removeCallbacks();
    }

    @Override
    public void initClient() {
        WrapperLog.error("Logs", "Google Drive initClient()");
        buildGoogleClient();
    }

    /**
     * Idempotent: only the first call builds the client, and later calls keep the existing one
     * with its registered listeners. The options request email, profile, a plus.login scope and
     * the Drive file and app-folder scopes; connection listeners are registered later by logIn,
     * connectQuotaGoogle and startUploadCloud.
     */
    public void buildGoogleClient() {
        if (this.mGoogleApiClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestScopes(new Scope(
                            "https://www.googleapis.com/auth/plus.login"))
                    .requestScopes(com.google.android.gms.drive.Drive.SCOPE_FILE).requestScopes(com.google.android.gms.drive.Drive.SCOPE_APPFOLDER).requestProfile().build();

            this.mGoogleApiClient = new GoogleApiClient.Builder(SmartCleanUpApplication.getContext()).addApi(com.google.android.gms.drive.Drive.API).addApi(
                    Auth.GOOGLE_SIGN_IN_API, gso).build();

        }
    }

    /**
     * Runs when the client connects. The attempt is over, so signedInUser is reset first. With a
     * cached account, loginResult stores the account and updates the screen; without one, the
     * login flag is cleared.
     */
    public void onConnected(ISettingsFragment fragment) {
        WrapperLog.error("Logs", "===============>GoogleDrive onConnection");
        this.signedInUser = false;
        WrapperLog.error("Logs", "==========>getUserCloudEmail(): " + getUserCloudEmail());
        if (mCurrentUser != null) {
            WrapperLog.error("Logs", "===============>GoogleDrive onConnection (currentPerson != null)");
            this.loginResult(fragment);
        } else {
            WrapperLog.error("Logs", "===============>GoogleDrive onConnection (currentPerson == null)");
            setCloudLoggedIn(false);
            setUserCloudName(null);
        }
    }

    /**
     * Three outcomes: with a resolution and an active sign-in attempt, the resolution intent is
     * started; with a resolution but no active attempt, only the overlay is hidden; without a
     * resolution, an authentication toast is shown and the overlay hidden. Hiding the overlay also
     * drops the fragment reference.
     */
    public void onConnectionFailed(ConnectionResult result) {
        WrapperLog.error("Logs", "===============>GoogleDrive onConnectionFailed");
        if (result.hasResolution()) {
            WrapperLog.error("Logs", "=============>onConnectionFailed hasResolution true");
            if (this.signedInUser) {
                WrapperLog.error("Logs", "===============>GoogleDrive onConnectionFailed hasResolution if");
                try {
                    // The resolution result returns through onActivityOnResultLogin under
                    // REQUEST_CODE_RESOLUTION, which sets signedInUser from the result code and
                    // reconnects.
                    result.startResolutionForResult(mainActivity, Utils.REQUEST_CODE_RESOLUTION);
                } catch (Exception e) {
                    WrapperLog.error("Logs", "=============>GoogleDrive SendIntentException " + e.getMessage());
                    Utils.toastMakeText(SmartCleanUpApplication.getContext(), R.string.exception_authentication, Toast.LENGTH_SHORT);
                    if (this.iSettingsFragment != null) {
                        this.iSettingsFragment.unvisiblyNoClickRelative();
                        this.iSettingsFragment = null;
                    }
                }
            } else {
                if (this.iSettingsFragment != null) {
                    this.iSettingsFragment.unvisiblyNoClickRelative();
                    this.iSettingsFragment = null;
                }
                WrapperLog.error("Logs", "===============>GoogleDrive onConnectionFailed hasResolution else");
            }
        } else {
            WrapperLog.error("Logs", "===============>GoogleDrive onConnectionFailed hasResolution false");
            Utils.toastMakeText(SmartCleanUpApplication.getContext(), R.string.exception_authentication, Toast.LENGTH_SHORT);
            if (this.iSettingsFragment != null) {
                this.iSettingsFragment.unvisiblyNoClickRelative();
                this.iSettingsFragment = null;
            }
        }
    }

    @Override
    public void credentialName(String accountName) {
        WrapperLog.error("Logs", "credentialName");
        if (this.credential == null) {
            WrapperLog.error("Logs", "credentialName null");
            this.credential = GoogleAccountCredential.usingOAuth2(SmartCleanUpApplication.getContext(), Collections.singleton(
                    "https://www.googleapis.com/auth/drive.appdata"));
            this.credential.setSelectedAccountName(accountName);
            this.driveClient = new Drive.Builder(m_transport, m_jsonFactory, this.credential).setApplicationName(
                    SmartCleanUpApplication.getContext().getResources().getString(R.string.app_name)).build();
        } else {
            this.credential.setSelectedAccountName(accountName);
            WrapperLog.error("Logs", "credentialName not null");
        }

    }

    /**
     * Connects only when a client exists and Utils.wifiChecker(false) passes; otherwise the call
     * does nothing and no connection callback follows.
     */
    public void connectLogin() {
        if (mGoogleApiClient != null && Utils.wifiChecker(false))
            mGoogleApiClient.connect(2);
    }

    /**
     * Acts as a toggle when no sign-in attempt is active: an idle client is connected, while a
     * client that is already connected or connecting is disconnected.
     */
    public void googlePlusStart() {
        WrapperLog.error("Logs", "googlePlusStart(): " + (this.mGoogleApiClient != null));
        if (this.mGoogleApiClient != null && !this.signedInUser) {
            if (!this.mGoogleApiClient.isConnected() && !this.mGoogleApiClient.isConnecting()) {
                if (!this.mGoogleApiClient.isConnected() && !this.mGoogleApiClient.isConnecting()) {
                    this.connectLogin();
                }
            } else {
                this.mGoogleApiClient.disconnect();
            }
        }
    }

    /**
     * Only a fully connected client is disconnected; a client still connecting is left alone.
     */
    public void googlePlusStop() {
        if (this.mGoogleApiClient != null && this.mGoogleApiClient.isConnected()) {
            this.mGoogleApiClient.disconnect();
        }
    }

    public void reconnectGoogleApiClient() {
        this.connectLogin();
    }

    @Override
    public void logIn(ISettingsFragment iSettingsFragment, Context context) {
        WrapperLog.error("Logs", "GoogleDrive logIn");
        this.iSettingsFragment = iSettingsFragment;
        if (iSettingsFragment != null) {
            iSettingsFragment.visiblyNoClickRelative();
        }
        this.initClient();

        if (!this.isCloudLoggedIn()) {
            WrapperLog.error("Logs", "logIn true");
            if (loginListener == null)
                loginListener = new GoogleDriveLoginListener(iSettingsFragment, this);
            loginListener.setFragment(iSettingsFragment);
            // Unregistering before registering keeps one registration of the listener even when
            // logIn is called repeatedly, since the same listener object is reused.
            this.mGoogleApiClient.unregisterConnectionCallbacks(loginListener);
            this.mGoogleApiClient.unregisterConnectionFailedListener(loginListener);
            this.mGoogleApiClient.registerConnectionCallbacks(loginListener);
            this.mGoogleApiClient.registerConnectionFailedListener(loginListener);
            // Set before the Play services check and the sign-in intent so that a connection
            // failure during this attempt leads onConnectionFailed to start a resolution.
            this.signedInUser = true;
            // Only the dialog side effect matters here; the availability result is not used, and
            // sign-in continues either way.
            this.verifyGooglePlayServicesInstall();

            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);

            if (mainActivity == null)
                mainActivity = (Activity) SmartCleanUpApplication.getContext();

            // The sign-in result comes back through onActivityOnResultLogin with LOGIN_RESULT,
            // while connectLogin starts connecting the client at the same time.
            mainActivity.startActivityForResult(signInIntent, LOGIN_RESULT);
            this.connectLogin();

        } else {
            // Marks the account as logged out and ends any attempt. Unlike logOut, it doesn't call
            // signOut, stop services, delete stored file records or reset the quota values.
            WrapperLog.error("Logs", "logIn else");
            this.setCloudLoggedIn(false);
            this.setUserCloudName(null);
            this.setUserCloudEmail(null);
            this.signedInUser = false;
            if (iSettingsFragment != null) {
                iSettingsFragment.updateButtonChooseCloud(false, TypeCloudServiceEnum.GOOGLEDRIVE, false);
                iSettingsFragment.unvisiblyNoClickRelative();
            }
        }
    }

    @Override
    public void onActivityOnResultLogin(int requestCode, int resultCode, Intent resultData, ISettingsFragment activity) {
        WrapperLog.error("Logs", "====================>onActivityOnResultLogin!!!!!!!!!!!!!!!!!!");
        try {
            if (requestCode == LOGIN_RESULT && (resultCode == Activity.RESULT_OK)) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(resultData);
                // getSignInAccount returns null for an unsuccessful result; loginResult then takes
                // its logged-out branch.
                mCurrentUser = result.getSignInAccount();
                loginResult(activity);
            } else if (requestCode == LOGIN_RESULT && (resultCode == Activity.RESULT_CANCELED)) {
                signedInUser = false;
                if (activity != null)
                    activity.unvisiblyNoClickRelative();
                Toast.makeText(SmartCleanUpApplication.getContext(), R.string.account_login_failure_msg, Toast.LENGTH_LONG).show();
            } else if (requestCode == Utils.RESOLVE_CONNECTION_REQUEST_CODE) {
                this.loginResult(activity);
            } else if (requestCode == Utils.REQUEST_CODE_RESOLUTION) {
                WrapperLog.error("Logs", "onActivityOnResultLogin REQUEST REQUEST_CODE_RESOLUTION");
                if (resultCode == Activity.RESULT_OK) {
                    WrapperLog.error("Logs", "onActivityOnResultLogin responseCode == RESULT_OK");
                    this.signedInUser = true;
                }
                if (resultCode == Activity.RESULT_CANCELED) {
                    WrapperLog.error("Logs", "onActivityOnResultLogin responseCode == CANCEL");
                    this.signedInUser = false;
                }
                this.connectLogin();
            } else if (requestCode == Utils.RESOLVE_CONNECTION_QUOTA_ERROR) {
                this.connectQuotaGoogle();
            } else if (requestCode == Utils.RESOLVE_CONNECTION_AUTH_ERROR) {
                if (resultCode == Activity.RESULT_OK)
                    loginResult(activity);
                else if (resultCode == Activity.RESULT_CANCELED) {
                    // logOut receives no fragment here, so the fragment's login state, button and
                    // overlay are updated directly afterwards.
                    this.logOut(null);
                    if (activity != null) {
                        WrapperLog.error("Logs", "onActivityOnResultLogin RESULT_CANCELED if 1");
                        activity.setLoggedIn(false, TypeCloudServiceEnum.GOOGLEDRIVE);
                        activity.updateButtonChooseCloud(false, TypeCloudServiceEnum.GOOGLEDRIVE, false);
                        activity.unvisiblyNoClickRelative();
                    }
                }
            }
        } catch (IllegalStateException exception) {
            WrapperLog.error("onActivityOnResultLogin IllegalStateException: " + exception.getMessage());
        }

    }

    @Override
    public void connectQuotaGoogle() {
        WrapperLog.error("Logs", "onActivityOnResultLogin RESOLVE_CONNECTION_QUOTA_ERROR");
        if (this.loginListener == null)
            this.loginListener = new GoogleDriveLoginListener((ISettingsFragment) mainActivity, this);
        this.mGoogleApiClient.unregisterConnectionCallbacks(loginListener);
        this.mGoogleApiClient.unregisterConnectionFailedListener(loginListener);
        this.mGoogleApiClient.registerConnectionCallbacks(loginListener);
        this.mGoogleApiClient.registerConnectionFailedListener(loginListener);
        this.signedInUser = true;
        this.connectLogin();
    }

    /**
     * With an account, it records Google Drive as the connected cloud and stores the login flag,
     * email and name, then binds the credential to that email. That branch dereferences the
     * fragment without a null check. Without an account, it clears the stored state and updates
     * the screen only when the fragment exists, its Activity isn't destroyed and the app is
     * visible.
     */
    private void loginResult(ISettingsFragment activity) {

        WrapperLog.error("Logs", "onActivityOnResultLogin REQUEST RESOLVE_CONNECTION_REQUEST_CODE");
        WrapperLog.error("Logs", "onActivityOnResultLogin REQUEST CURRENT: " + (mCurrentUser != null));
        if (mCurrentUser != null) {
            WrapperLog.error("Logs", "onActivityOnResultLogin REQUEST OK");
            Utils.putConnectedCloud(TypeCloudServiceEnum.GOOGLEDRIVE.name());

            this.setCloudLoggedIn(true);
            this.setUserCloudEmail(mCurrentUser.getEmail());
            this.setUserCloudName(mCurrentUser.getDisplayName());
            // Reads back the email that setUserCloudEmail just wrote to preferences, so the
            // credential is bound to the account that signed in.
            credentialName(this.getUserCloudEmail());
            WrapperLog.error("Logs", "==========>getUserCloudEmail(): " + getUserCloudEmail());
            activity.updateButtonChooseCloud(true, TypeCloudServiceEnum.GOOGLEDRIVE, false);
            activity.unvisiblyNoClickRelative();
            Utils.putConnectedCloud(TypeCloudServiceEnum.GOOGLEDRIVE.name());

        } else {
            WrapperLog.error("Logs", "onActivityOnResultLogin REQUEST CURRENT 2");
            this.setCloudLoggedIn(false);
            this.setUserCloudName(null);
            this.setUserCloudEmail(null);

            // Casts the fragment to Activity, so this branch expects the ISettingsFragment
            // implementation to be an Activity.
            if (activity != null && !((Activity) activity).isDestroyed() && SmartCleanUpApplication.isActivityVisible()) {
                activity.updateButtonChooseCloud(false, TypeCloudServiceEnum.GOOGLEDRIVE, false);
                activity.unvisiblyNoClickRelative();
            }
        }

    }

    @Override
    public void logOut(ISettingsFragment iSettingsFragment) {
        WrapperLog.error("GoogleDrive logOut");
        if (this.isCloudLoggedIn()) {
            WrapperLog.error("GoogleDrive logOut 1");
            final Handler handler = new Handler(SmartCleanUpApplication.getContext().getMainLooper());
            SmartCleanUpBO.getInstance().stopAllObserversAndServices();
            // signOut is issued and mCurrentUser cleared only while the client is connected;
            // otherwise (or with no client built yet) the cached account is kept.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                Auth.GoogleSignInApi.signOut(mGoogleApiClient);
                this.mCurrentUser = null;
            }
            this.setCloudLoggedIn(false);
            this.setUserCloudName(null);
            this.setUserCloudEmail(null);
            this.setTotalBytesCloud(0L);
            this.setTotalBytesUsedCloud(0L);
            if (loginListener == null)
                loginListener = new GoogleDriveLoginListener(iSettingsFragment, this);


            // The listener's fragment is cleared so later connection callbacks no longer update a
            // screen after logout.
            this.loginListener.setFragment(null);
            Utils.removeConnectedCloud(TypeCloudServiceEnum.GOOGLEDRIVE.name());
            try {
                SmartCleanUpBO.getInstance().deleteAllFilesByCloudType(this.getCloudType());
            } catch (SQLException e) {
                WrapperLog.error("DeleteStopService - SQLException: " + e);
                if (iSettingsFragment != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            iSettingsFragment.unvisiblyNoClickRelative();
                        }
                    });
                }
            }

            if (iSettingsFragment != null) {
                iSettingsFragment.setLoggedIn(false, TypeCloudServiceEnum.GOOGLEDRIVE);
                iSettingsFragment.unvisiblyNoClickRelative();
            }

            Utils.toastMakeText(SmartCleanUpApplication.getContext(), R.string.settings_account_disconnect_google_drive, Toast.LENGTH_LONG);
            SmartCleanUpBO.getInstance().startUploadObserverService();

            // The name and email setters ignore null, so these keys are overwritten directly to
            // remove the stored account.
            Utils.putStringSharedPreferences("GOOGLEDRIVE_USER_NAME", null);
            Utils.putStringSharedPreferences("GOOGLEDRIVE_USER_EMAIL", null);
        }

    }

    @Override
    public void setActivity(Activity activity) {
        this.mainActivity = activity;
    }

    @Override
    public boolean isCloudLoggedIn() {
        return Utils.getBooleanSharedPreferences("GOOGLEDRIVE_USER_LOGIN");
    }

    @Override
    public void setCloudLoggedIn(boolean isCloudLoggedIn) {
        if (isCloudLoggedIn != this.isCloudLoggedIn) {
            this.isCloudLoggedIn = isCloudLoggedIn;
            Utils.putBooleanSharedPreferences(isCloudLoggedIn, "GOOGLEDRIVE_USER_LOGIN");
        }

    }

    @Override
    public String getUserCloudName() {
        return Utils.getStringSharedPreferences("GOOGLEDRIVE_USER_NAME");
    }

    @Override
    public void setUserCloudName(String userCloudName) {
        if (userCloudName != null) {
            this.userCloudName = userCloudName;
            Utils.putStringSharedPreferences("GOOGLEDRIVE_USER_NAME", userCloudName);
        }
    }

    @Override
    public String getUserCloudEmail() {
        return Utils.getStringSharedPreferences("GOOGLEDRIVE_USER_EMAIL");
    }

    /**
     * Same null rule as setUserCloudName: null leaves the stored email unchanged, and logOut
     * clears the key directly.
     */
    public void setUserCloudEmail(String userCloudEmail) {
        if (userCloudEmail != null) {
            this.userCloudEmail = userCloudEmail;
            Utils.putStringSharedPreferences("GOOGLEDRIVE_USER_EMAIL", userCloudEmail);
        }
    }

    public void setGoogleDriveToken(String token) {
        Utils.putStringSharedPreferences("GOOGLEDRIVE_TOKEN", token);
    }

    public void getGoogleDriveToken() {
        Utils.getStringSharedPreferences("GOOGLEDRIVE_TOKEN");
    }

    @Override
    public long getTotalBytesUsedCloud() {
        return Utils.getLongSharedPreferences("GOOGLEDRIVE_QUOTA_USED", SmartCleanUpApplication.getInstance().getSettings());
    }

    @Override
    public void setTotalBytesUsedCloud(long totalBytesUsedCloud) {
        this.totalBytesUsedCloud = totalBytesUsedCloud;
        Utils.putLongSharedPreferences("GOOGLEDRIVE_QUOTA_USED", totalBytesUsedCloud, SmartCleanUpApplication.getInstance().getSettings());
    }

    @Override
    public long getTotalBytesCloud() {
        return Utils.getLongSharedPreferences("GOOGLEDRIVE_QUOTA_TOTAL", SmartCleanUpApplication.getInstance().getSettings());
    }

    @Override
    public void setTotalBytesCloud(long totalBytesCloud) {
        this.totalBytesCloud = totalBytesCloud;
        Utils.putLongSharedPreferences("GOOGLEDRIVE_QUOTA_TOTAL", totalBytesCloud, SmartCleanUpApplication.getInstance().getSettings());
    }

    @Override
    public boolean isProgressBarActivated() {
        return this.progressBarActivated;
    }

    @Override
    public void setProgressBarActivated(boolean progressBarActivated) {
        this.progressBarActivated = progressBarActivated;
    }

    @Override
    public Drive getDriveClient() {
        if (this.driveClient == null && this.getUserCloudEmail() != null) {
            credentialName(getUserCloudEmail());
        }
        return driveClient;
    }

    public void setDriveClient(Drive driveClient) {
        this.driveClient = driveClient;
    }

    @Override
    public Activity getMainActivity() {
        return this.mainActivity;
    }

    public void setMainActivity(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public GoogleAccountCredential getCredential() {
        return credential;
    }

    public void setCredential(GoogleAccountCredential credential) {
        this.credential = credential;
    }

    @Override
    public void userInfoData(ISettingsFragment settingsFragment) {
        WrapperLog.error("============> userInfoData() GoogleDrive");
        new LoadInfoUser(settingsFragment, this).execute(new Void[0]);
    }

    @Override
    public boolean sessionChecker() {
        return isCloudLoggedIn;
    }

    @Override
    public void checkQuotaCloud(View view, IAnimBar iAnimationBar, boolean isProgressBar) {
        WrapperLog.error("Logs", "checkQuotaCloud");
        WrapperLog.error("Logs", "checkQuotaCloud (isCloudLoggedIn()): " + isCloudLoggedIn());
        if (this.isCloudLoggedIn()) {
            WrapperLog.error("Logs", "checkQuotaCloud if");
            quotaManager.start(view, iAnimationBar, isProgressBar, this);
        }
    }

    @Override
    public void checkQuotaCloud(IAnimBar iAnimationBar) {
        if (this.isCloudLoggedIn()) {
            WrapperLog.error("Logs", "checkQuotaCloud if");
            quotaManager.start(null, iAnimationBar, false, this);
        }

    }

    public void isInternetConnected(IInternetConnection iInternetConnection) {
        Utils.wifiChecker(SmartCleanUpApplication.getContext(), TypeCloudServiceEnum.GOOGLEDRIVE, iInternetConnection, true, true);
    }

    @Override
    public boolean resumeSettingsScreenFragment(IInternetConnection iInternetConnection, ISettingsFragment settingsFragment) {
        WrapperLog.info("resumeSettingsScreenFragment()");
        Utils.putBooleanSharedPreferences(false, "GOOGLEDRIVE_AUTH_DIALOG");
        return this.isCloudLoggedIn();
    }

    @Override
    public void resumeSelectCloudServiceFragment(ISettingsFragment iSettingsFragment) {
        WrapperLog.info("resumeSelectCloudServiceFragment()");
    }

    /**
     * Runs a blocking query, so it must not run on the main thread. It returns the buffer only
     * when the first entry has exactly this title and is not trashed, and the caller must then
     * release it. It returns null when the folder is null, the buffer is null or the first entry
     * doesn't match, and in the last case the buffer is released here.
     */
    private MetadataBuffer fileExistInFolder(DriveFolder appFolder, String file) {
        Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, file)).addFilter(Filters.eq(SearchableField
                        .TRASHED, false)).build();

        if (appFolder != null) {
            DriveApi.MetadataBufferResult result = appFolder.queryChildren(mGoogleApiClient, query).await();
            MetadataBuffer buf = result.getMetadataBuffer();
            if (buf != null && buf.getCount() > 0) {
                Metadata metadata = buf.get(0);
                if (metadata.getTitle().equals(file) && !metadata.isTrashed())
                    return buf;
            }
            if (buf != null)
                buf.release();
        }

        return null;
    }

    @Override
    public void startUploadCloud(LocalFile localFile, UploadTaskRunnable uploadTask, TypeCloudServiceEnum typeCloud) {
        WrapperLog.error("upload", "startUpload");
        boolean checkConnect = Utils.wifiChecker(true);
        WrapperLog.error("upload", "startUpload checkConnect" + checkConnect);
        // The login state is read from the service instance the factory returns for Google Drive,
        // not from this object.
        boolean _continue = UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.GOOGLEDRIVE).isCloudLoggedIn();
        _continue = _continue && Utils.isPermissionGranted(SmartCleanUpApplication.getContext(), Manifest.permission.GET_ACCOUNTS);
        if (_continue) {
            if (checkConnect) {
                WrapperLog.error("upload", "GoogleDrive startUploadCloud continue");

                // One count: the thread waits until the latch, handed to the upload listener
                // below, is counted down once.
                CountDownLatch latch = new CountDownLatch(1);

                if (uploadListener == null) {
                    WrapperLog.error("upload", "startUpload uploadListener null");
                    uploadListener = new GoogleDriveLoginUploadListener();

                }
                WrapperLog.error("upload", "startUpload mGoogleApiClient: " + (mGoogleApiClient != null));

                uploadListener.setLatch(latch);
                if (mGoogleApiClient != null) {
                    this.mGoogleApiClient.registerConnectionCallbacks(uploadListener);
                    this.mGoogleApiClient.registerConnectionFailedListener(uploadListener);
                    this.connectLogin();
                } else {
                    // With no client yet, one is built for later uploads, and this upload is
                    // reported as failed.
                    buildGoogleClient();
                    WrapperLog.error("upload", "GoogleDrive startUploadCloud failed");

                    finishUpload(localFile, false, uploadTask, typeCloud);
                    return;
                }
                try {
                    WrapperLog.error("upload", "GoogleDrive startUploadCloud try");
                    latch.await();
                } catch (InterruptedException e) {
                    WrapperLog.error("upload", "startUploadCloud InterruptedException " + e);
                    finishUpload(localFile, false, uploadTask, typeCloud);
                    return;
                }

                try {
                    // After the latch is released, only a connected client continues; a failed or
                    // skipped connection ends the upload here.
                    if (!mGoogleApiClient.isConnected()) {
                        WrapperLog.error("upload", "startUploadCloud googledrive not connected");
                        finishUpload(localFile, false, uploadTask, typeCloud);
                        return;
                    } else {
                        // create new file at drive
                        DriveApi.DriveContentsResult driveContentsResult = com.google.android.gms.drive.Drive.DriveApi
                                .newDriveContents(mGoogleApiClient).await();

                        if (!driveContentsResult.getStatus().isSuccess()) {
                            WrapperLog.error("upload", "!driveContentsResult.getStatus().isSuccess()");
                            finishUpload(localFile, false, uploadTask, typeCloud);
                            return;
                        } else {
                            String pathFile = localFile.getPath();
                            File file = new File(pathFile);
                            InputStream fis = null;
                            DriveContents originalContents = driveContentsResult.getDriveContents();
                            OutputStream os = originalContents.getOutputStream();
                            try {
                                WrapperLog.error("upload", "startUploadCloud FileInputStream");
                                fis = new FileInputStream(file);
                                // Copies the file in 1 KB chunks; read returns -1 at end of file,
                                // which ends the loop. For example, a 2,500-byte file takes three
                                // writes: 1024, 1024 and 452 bytes.
                                byte[] buf = new byte[1024];
                                int c;
                                while ((c = fis.read(buf)) > 0) {
                                    os.write(buf, 0, c);
                                }
                            } catch (IOException e) {
                                WrapperLog.error("upload", "startUpload IOException " + e);
                                finishUpload(localFile, false, uploadTask, typeCloud);
                                return;
                            } finally {
                                try {
                                    WrapperLog.error("upload", "startUploadCloud FileInputStream try");
                                    os.flush();
                                    os.close();

                                    if (fis != null)
                                        fis.close();
                                } catch (IOException e) {
                                    WrapperLog.error("upload", "IOException " + e);
                                    finishUpload(localFile, false, uploadTask, typeCloud);
                                    return;
                                }
                            }

                            // The Drive title is the local file's name, and the MIME type is
                            // derived from its path.
                            MetadataChangeSet originalMetadata = new MetadataChangeSet.Builder().setTitle(localFile.getName())
                                    .setMimeType(Utils.getMimeType(localFile.getPath())).build();
                            DriveFolder rootFolder = com.google.android.gms.drive.Drive.DriveApi.getRootFolder(mGoogleApiClient);
                            DriveApi.MetadataBufferResult metaDataResult = rootFolder.listChildren(mGoogleApiClient).await();

                            String folderName = null;
                            DriveId folderId = null;
                            try {
                                WrapperLog.error("upload", "startUploadCloud metaDataResult try");
                                if (metaDataResult.getStatus().isSuccess()) {
                                    WrapperLog.error("upload", "startUploadCloud metaDataResult if");
                                    // Uses the first non-trashed root folder whose trimmed title
                                    // matches a known folder constant. The untrimmed title is
                                    // kept, and the buffer is released in the finally block on
                                    // every path.
                                    for (Metadata metaData : metaDataResult.getMetadataBuffer()) {
                                        if (metaData.isFolder() && !metaData.isTrashed()) {
                                            WrapperLog.error("upload", "startUploadCloud metaDataResult if trashed");
                                            String title = metaData.getTitle();
                                            if (title.trim().equals(MAIS_ESPACO_PASTA) || title.trim().equals(MAS_ESPACIO_CARPETA) ||
                                                    title.trim().equals(PLUS_STORAGE_FOLDER)) {
                                                WrapperLog.error("upload", "startUploadCloud metaDataResult if trashed 2");

                                                folderName = metaData.getTitle();
                                                folderId = metaData.getDriveId();
                                                break;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                WrapperLog.error("upload", "startUploadCloud metaDataResult catch exception");
                                metaDataResult.getMetadataBuffer().release();
                                finishUpload(localFile, false, uploadTask, typeCloud);
                                return;
                            } finally {
                                if (metaDataResult != null && metaDataResult.getMetadataBuffer() != null)
                                    metaDataResult.getMetadataBuffer().release();

                            }

                            DriveFolder appFolder = null;
                            // When no known folder exists, one is created under the configured app
                            // folder name, and that name is stored first. If creation fails,
                            // appFolder stays null and the upload fails at the subfolder step.
                            if (folderName == null) {
                                WrapperLog.error("upload", "startUploadCloud if folderName null");
                                folderName = SmartCleanUpApplication.getInstance().getSmartCleanFolder();
                                Utils.putCloudFolderName(folderName);
                                MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(folderName).build();
                                DriveFolder.DriveFolderResult result = rootFolder.createFolder(mGoogleApiClient, changeSet).await();
                                if (result.getStatus().isSuccess()) {
                                    WrapperLog.error("upload", "startUploadCloud if folderName isSuccess");
                                    appFolder = result.getDriveFolder();
                                }

                            } else {
                                WrapperLog.error("upload", "startUploadCloud if folderName not null");
                                if (folderId != null) {
                                    WrapperLog.error("upload", "startUploadCloud if folderName id");
                                    appFolder = folderId.asDriveFolder();
                                }
                            }

                            // Retrieve Folder otherwise create Directory
                            DriveFolder localFolder = null;
                            // The subfolder is named after the local file's parent folder; the
                            // first match is reused, otherwise it is created inside the app
                            // folder.
                            MetadataBuffer foundedFolder = fileExistInFolder(appFolder, localFile.getFolder().getName());
                            if (foundedFolder == null) {
                                // create new folder
                                WrapperLog.error("upload", "Folder doesnt Exist");
                                MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(localFile.getFolder().getName())
                                        .build();
                                DriveFolder.DriveFolderResult result = null;
                                if (appFolder != null)
                                    result = appFolder.createFolder(mGoogleApiClient, changeSet).await();


                                if (result != null && result.getStatus().isSuccess()) {
                                    WrapperLog.error("upload", "Folder Created");
                                    localFolder = result.getDriveFolder();
                                }
                            } else {
                                WrapperLog.error("upload", "Folder Exists");
                                localFolder = foundedFolder.get(0).getDriveId().asDriveFolder();
                                foundedFolder.release();
                            }
                            if (localFolder != null) {
                                WrapperLog.error("upload", "startUploadCloud localFolder != null");
                                // The existing-file check uses the name from the java.io.File
                                // built from the path.
                                MetadataBuffer foundedFile = fileExistInFolder(localFolder, file.getName());
                                if (foundedFile == null) {
                                    WrapperLog.error("upload", "startUploadCloud foundFile == null");
                                    // file doesn't exist creating..
                                    DriveFolder.DriveFileResult fileResult = localFolder.createFile(mGoogleApiClient, originalMetadata,
                                            originalContents).await();
                                    // A created file still goes through the quota check, which
                                    // decides whether the upload is reported as successful.
                                    if (fileResult.getStatus().isSuccess()) {
                                        checkQuotaFull(localFile, uploadTask, typeCloud);
                                    } else {
                                        int error = fileResult.getStatus().getStatusCode();
                                        // status code for drive contents too large
                                        if (error == Utils.DRIVE_CONTENTS_TOO_LARGE) {
                                            WrapperLog.error("upload", "DriveStatusCodes.DRIVE_CONTENTS_TOO_LARGE");
                                            this.setQuotaFull(true, typeCloud);
                                        }
                                        finishUpload(localFile, false, uploadTask, typeCloud);
                                    }
                                } else {
                                    // file already exists with this name
                                    WrapperLog.error("upload", "File Does Exist!");
                                    // An existing file with the same name counts as already
                                    // uploaded, so only the quota check decides the result.
                                    checkQuotaFull(localFile, uploadTask, typeCloud);
                                    foundedFile.release();
                                }
                            } else {
                                finishUpload(localFile, false, uploadTask, typeCloud);
                            }
                        }
                    }
                } catch (IllegalStateException exception) {
                    // An IllegalStateException from a client call fails the upload instead of
                    // propagating to the upload task.
                    WrapperLog.error("upload", "startUploadCloud IllegalStateException: " + exception.getMessage());
                    finishUpload(localFile, false, uploadTask, typeCloud);
                }

            } else {
                WrapperLog.error("upload", "startUploadCloud connect false");
                finishUpload(localFile, false, uploadTask, typeCloud);
            }
        } else {
            finishUpload(null, false, uploadTask, typeCloud);
        }
    }

    /**
     * Makes a blocking REST call, so it must run on a worker thread. A missing permission or an
     * IOException leaves the About object null and fails the upload. A null limit becomes
     * LoadQuotaUser.S_DEFAULT_LIMIT and a null usage becomes 0. For example, limit 100 and usage
     * 100 give limit <= usage, so the quota is marked full and the upload reported failed.
     */
    private void checkQuotaFull(LocalFile localFile, UploadTaskRunnable uploadTask, TypeCloudServiceEnum typeCloud) {
        About aboutObject = null;
        if (getUserCloudEmail() != null) {
            credentialName(getUserCloudEmail());

            try {
                if (Utils.isPermissionGranted(SmartCleanUpApplication.getContext(), Manifest.permission.GET_ACCOUNTS)) {
                    aboutObject = this.getDriveClient().about().get().setFields(FIELDS_ABOUT_DATA_LIMIT).execute();
                } else {
                    WrapperLog.error("upload", "Aborting check quota as ACCOUNTS permission is no longer granted.");
                }
            } catch (IOException e) {
                WrapperLog.error("upload", "Error getting Driver fields");
            }

            if (aboutObject == null) {
                finishUpload(localFile, false, uploadTask, typeCloud);
            } else {
                Long limit = aboutObject.getStorageQuota().getLimit() == null ? LoadQuotaUser.S_DEFAULT_LIMIT : aboutObject
                        .getStorageQuota().getLimit().longValue();
                Long usage = aboutObject.getStorageQuota().getUsageInDrive() == null ? 0L : aboutObject.getStorageQuota().getUsageInDrive().longValue();
                if (limit <= usage) {
                    WrapperLog.error("upload", "DriveStatusCodes.QUOTA_FULL");
                    this.setQuotaFull(true, typeCloud);
                    finishUpload(localFile, false, uploadTask, typeCloud);
                } else {
                    WrapperLog.error("upload", "File Uploaded");
                    finishUpload(localFile, true, uploadTask, typeCloud);
                }
            }

        }
    }

    @Override
    public void startClient() {
        this.googlePlusStart();
    }

    @Override
    public boolean isSignedInUser() {
        return this.signedInUser;
    }

    /**
     * Returns true when Play services are available, and also when no activity is set, since the
     * check is skipped then. For a user-resolvable error with an activity, it shows the error
     * dialog and returns false; other errors return false without a dialog. For one specific
     * result code, dismissing the dialog finishes the activity.
     */
    protected boolean verifyGooglePlayServicesInstall() {
        boolean isAvailable = false;
        final int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(SmartCleanUpApplication.getContext());
        if (mainActivity != null && resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                final Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this.mainActivity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
                if (dialog != null) {
                    dialog.show();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (9 == resultCode) {
                                mainActivity.finish();
                            }

                        }
                    });
                }
            }
        } else {
            isAvailable = true;
        }

        return isAvailable;
    }

    @Override
    public void resumeMainScreenFragment() {}

    /**
     * Acts as both the main-looper Handler and the Runnable it posts. start stores the latest
     * parameters and reposts itself, so only the most recent request runs when the delay expires.
     * run launches LoadQuotaUser on the thread-pool executor, so it can run alongside other
     * AsyncTasks.
     */
    private static class RunnableQuotaManager extends Handler implements Runnable {
        /**
         * Delay in milliseconds between the last start call and the quota load.
         */
        private static final transient int DELAYED = 3000;
        private transient IAnimBar iAnimationBar = null;
        private transient View view = null;
        private transient boolean isProgressBar;
        private IUploadCloudGoogleDrive uploadCloudGoogleDrive;

        public RunnableQuotaManager() {
            super(Looper.getMainLooper());
        }

        @Override
        public void run() {
            WrapperLog.info("RunnableQuotaManager is running");
            new LoadQuotaUser(this.view, this.iAnimationBar, this.isProgressBar, this.uploadCloudGoogleDrive).executeOnExecutor(AsyncTask
                    .THREAD_POOL_EXECUTOR, new Void[0]);
        }

        public void start(View view, IAnimBar iAnimationBar, boolean isProgressBar, IUploadCloudGoogleDrive uploadCloudGoogleDrive) {
            this.iAnimationBar = iAnimationBar;
            this.view = view;
            this.isProgressBar = isProgressBar;
            this.uploadCloudGoogleDrive = uploadCloudGoogleDrive;
            this.removeCallbacks(this);
            this.postDelayed(this, DELAYED);
        }

        public void removeCallbacks() {
            this.removeCallbacks(this);
        }
    }

    /**
     * The constructor shows the settings overlay, so the fragment must not be null. doInBackground
     * rebinds the credential to the stored email off the main thread. onPostExecute marks the
     * Google Drive button as connected and hides the overlay.
     */
    public static class LoadInfoUser extends AsyncTask<Void, Void, Void> {
        boolean isErrorUserName = false;
        private UploadCloudGoogleDrive uploadCloudGoogleDrive;
        private final transient ISettingsFragment settingsFragment;

        public LoadInfoUser(ISettingsFragment settingsFragment, UploadCloudGoogleDrive uploadCloudGoogleDrive) {
            settingsFragment.visiblyNoClickRelative();

            this.settingsFragment = settingsFragment;
            this.uploadCloudGoogleDrive = uploadCloudGoogleDrive;
        }

        @Override
        protected Void doInBackground(Void... params) {

            uploadCloudGoogleDrive.credentialName(uploadCloudGoogleDrive.getUserCloudEmail());
            isErrorUserName = false;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isErrorUserName)
                uploadCloudGoogleDrive.setUserCloudName(null);

            settingsFragment.updateButtonChooseCloud(true, TypeCloudServiceEnum.GOOGLEDRIVE, false);
            settingsFragment.unvisiblyNoClickRelative();

        }
    }
}
