/*
 * Runs the cloud backup settings screen. It shows each cloud account's login state and storage
 * quota, a combined usage gauge, and four preference rows (folders, connection type, battery
 * limit, cleanup frequency) stored in SharedPreferences. Login and logout buttons record the click
 * in logClicked, cloudType and isAllowedToLogin, show a loading dialog and run a connectivity
 * check on a pool thread. The two-argument isInternetConnected then acts on a connectivity status
 * by calling logIn or logOut on the IUploadCloud from UploadCloudFactory. Account changes reach
 * the UI through setLoggedIn and updateButtonChooseCloud, which redraw one card, and through
 * execute, which redraws that cloud's gauge and the combined one. onResume rebuilds everything
 * from the shared service objects and preferences, so state left behind by login flows is picked
 * up there.
 */
package br.org.mivofen.smartcleanup.view.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.activity.IBackPressListener;
import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.controller.service.entity.IUploadCloud;
import br.org.mivofen.smartcleanup.controller.service.entity.UploadCloudDropbox;
import br.org.mivofen.smartcleanup.controller.service.entity.UploadCloudGoogleDrive;
import br.org.mivofen.smartcleanup.controller.service.entity.UploadCloudOneDrive;
import br.org.mivofen.smartcleanup.controller.service.factory.UploadCloudFactory;
import br.org.mivofen.smartcleanup.controller.thread.ThreadPoolManager;
import br.org.mivofen.smartcleanup.model.LocalFolder;
import br.org.mivofen.smartcleanup.model.domain.enumeration.FrequencySettingEnum;
import br.org.mivofen.smartcleanup.model.domain.enumeration.NotificationSettingEnum;
import br.org.mivofen.smartcleanup.model.domain.enumeration.SettingsEnum;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.utils.AnimatorUtils;
import br.org.mivofen.smartcleanup.utils.ComparatorNameAbstractFile;
import br.org.mivofen.smartcleanup.utils.DboxClientFactory;
import br.org.mivofen.smartcleanup.utils.LoadingAccountTask;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.helper.StoragePlusProgressDialog;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.component.BlockMultTouchHolder;
import br.org.mivofen.smartcleanup.view.component.CustomProgressBar;
import br.org.mivofen.smartcleanup.view.component.util.GenericDialog;
import br.org.mivofen.smartcleanup.view.listener.IAnimBar;
import br.org.mivofen.smartcleanup.view.listener.IAnimationEvent;
import br.org.mivofen.smartcleanup.view.listener.IInternetConnection;
import br.org.mivofen.smartcleanup.view.listener.ISettingsFragment;
import br.org.mivofen.smartcleanup.view.utils.DisplayUtil;

import com.dropbox.core.v2.users.FullAccount;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CloudBackupSettingsActivity extends CloudActivity implements IAnimBar, IAnimationEvent, IInternetConnection, ISettingsFragment, IBackPressListener, View.OnClickListener {

    /**
     * Appended by loadPercentTextAnimation as the second argument of the cloud_usage_percent
     * format.
     */
    public static final String PERCENT = "%";
    /**
     * Used to blank the size and percent texts, and as the starting content of the folder-list
     * builder.
     */
    public static final String EMPTY_STRING = "";
    public static final String SPACE = "";

    private static final String FROM_BACKUP = "fromBackup";
    /**
     * Passed to setUserCloudName when a cloud reports logged out, so that cloud's stored account
     * name becomes null.
     */
    private static final String NO_USER = null;

    private static final int REQUEST = 10;
    private static final int RESUME_PROCESS = 30;

    /**
     * Request code for the runtime GET_ACCOUNTS request made by the Google Drive login button;
     * onRequestPermissionsResult matches it.
     */
    private static final int REQUEST_ACCOUNT = 102;
    /**
     * onActivityResult forwards this code, together with the Utils resolution range, to the Google
     * Drive service.
     */
    private static final int REQUEST_GOOGLE_LOGIN = 9001;

    private transient TextView txtOneDriveSize;
    private transient TextView txtOneDrivePercent;

    private transient TextView txtDroboxSize;
    private transient TextView txtDroboxPercent;

    private transient TextView txtGoogleDriveSize;
    private transient TextView txtGooglePercent;

    private transient CustomProgressBar freeGauge;
    private transient CustomProgressBar oneDriveGauge;
    private transient CustomProgressBar dropboxGauge;
    private transient CustomProgressBar googleDriveGauge;

    private transient TextView textAllCloudsSize;
    private transient TextView textAllCloudsPercent;
    private transient TextView textAllCloudsSizeTotal;

    private View rootView;
    /**
     * Shared touch listener attached to each settings row alongside this activity's click
     * listener.
     */
    private BlockMultTouchHolder listenerClick;

    /**
     * Cloud chosen by the last login or logout button. onResume checks it together with
     * isAllowedToLogin to decide whether to run the Dropbox resume path.
     */
    protected TypeCloudServiceEnum cloudType;

    /**
     * Created in onCreate on the UI thread. The no-connection branch posts its toast through it
     * and rebuilds it on the main looper if it is null.
     */
    private transient Handler handler;
    private TextView textNotify;
    private TextView backupConnectionSubtitle;
    private TextView backupBattery;
    private TextView frequencySubtitle;
    private LinearLayout layoutFoldersCleanup;
    private LinearLayout layoutBackupConnectionSetting;
    private LinearLayout layoutBatteryLimit;
    private LinearLayout layoutFrequencySetting;
    /**
     * Subtitle of the folders row. It is refilled from getAllStringSelectedFolders in onResume and
     * after each logout.
     */
    private TextView textViewFoldersSelected;

    /**
     * Set from the checked id when the matching dialog's OK button is pressed.
     */
    private RadioButton radioButtonWifi;
    private RadioButton radioButtonBattery;
    private RadioButton radioButtonCleanup;

    /**
     * Each show method rebinds these groups and the buttons below from a newly inflated view, so
     * they always refer to the last dialog of that kind that was opened.
     */
    private RadioGroup radioGroupWifi;
    private RadioGroup radioGroupBattery;
    private RadioGroup radioGroupBackupCleanup;

    private RadioButton btnDontCleanup;
    private RadioButton btnWifi;
    private RadioButton btnWifiOnly;

    private RadioButton btnEveryDay;
    private RadioButton btnEveryDay7;
    private RadioButton btnEveryDay30;

    private RadioButton btnBattery15;
    private RadioButton btnBattery30;
    private RadioButton btnBatteryNever;

    /**
     * KEY_BACKUP_CONNECTION and KEY_CONNECTION hold the same string, and so do KEY_BACKUP_BATTERY
     * and KEY. The dialogs write with one name and the fill and show methods read with the other,
     * so each pair must stay equal.
     */
    private final String KEY_BACKUP_CONNECTION = "backupConnection";
    private final String KEY_BACKUP_BATTERY = "BATTERY_SETTINGS";
    private final String KEY_CLEANUP = "cleanup";
    /**
     * Stored connection value that means Wi-Fi plus mobile data; any other stored value is shown
     * and prefilled as Wi-Fi only.
     */
    private final String VALUE_WIFI = "wifi";
    /**
     * Battery values matched against the stored setting. Anything else, including the never hint,
     * maps to the never button and text.
     */
    private final String VALUE_30 = "30";
    private final String VALUE_15 = "15";

    private Switch switchNotify;

    /**
     * Folders returned by getAllPersistedLocalFoders. getAllStringSelectedFolders reorders this
     * list in place.
     */
    private List<LocalFolder> listAllSelected;

    /**
     * Created lazily by visiblyNoClickRelative and set back to null on dismissal, so this field
     * holds at most one dialog instance at a time.
     */
    private StoragePlusProgressDialog loadingProgressDialog;

    /**
     * Dialog last built by one of the three settings dialogs; setColorButton and
     * dismissAlertDialog act on whichever one is current.
     */
    private AlertDialog mAlertDialog;

    private final String KEY = "BATTERY_SETTINGS";
    private final String KEY_CONNECTION = "backupConnection";

    /**
     * Set by the LoadingAccountTask callbacks in loadDataToDropbox, and passed to the Dropbox
     * service when onResume takes the Dropbox path.
     */
    private boolean isDropboxAccountLogged = false;

    private final String SLASH = " /";

    /**
     * Id of the last login or logout button clicked, or -1. The two-argument isInternetConnected
     * reads it to choose between logIn and logOut. It is reset in isInternetConnectedSync,
     * setLoggedIn(false) and onResume.
     */
    private transient int logClicked = -1;

    /**
     * Set when GET_ACCOUNTS is granted. The permission dialog can pause and resume this activity,
     * and onResume resets logClicked, so this flag carries the login request and forces the login
     * branch.
     */
    private Boolean logPermissionClicked = false;

    /**
     * True only between a Dropbox login click and the next onResume, which uses it to pick the
     * Dropbox resume path and then clears it.
     */
    private boolean isAllowedToLogin = false;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // The Google Drive service gets its client and this activity before any view is built, so
        // a later login or activity result can reach it.
        UploadCloudFactory.getInstance().getUploadCloudService( TypeCloudServiceEnum.GOOGLEDRIVE ).initClient();
        UploadCloudFactory.getInstance().getUploadCloudService( TypeCloudServiceEnum.GOOGLEDRIVE ).setActivity( this );
        // Inflated with no parent and kept in rootView, which checkCloudQuotaMain and animationBar
        // pass on to other code.
        rootView  = LayoutInflater.from( this ).inflate( R.layout.activity_cloud_accounts_settings, null );
        this.listenerClick = BlockMultTouchHolder.getInstance();

        setContentView( rootView );

        textNotify = ( TextView ) rootView.findViewById( R.id.clean_up_report_title );

        Toolbar toolbar = ( Toolbar ) rootView.findViewById( R.id.cloud_accounts_settings_toolbar );
        setSupportActionBar( toolbar );
        getSupportActionBar().setElevation( 0 );

        final ActionBar bar = getSupportActionBar();
        // The up arrow enabled here is handled in onOptionsItemSelected.
        bar.setDisplayHomeAsUpEnabled( true );
        bar.setTitle( getString( R.string.cloud_accounts_title ) );

        backupConnectionSubtitle = ( TextView ) findViewById( R.id.backup_connection_subtitle );
        backupBattery = ( TextView ) findViewById( R.id.battery_subtitle );
        frequencySubtitle = ( TextView ) findViewById( R.id.frequency_subtitle );

        // Each settings row uses this activity as its click listener, so every row goes through
        // onClick's connectedToAnyCloud check; each row also gets the shared touch listener.
        layoutFoldersCleanup = (LinearLayout) findViewById( R.id.layout_folders_cleanup );
        layoutFoldersCleanup.setOnClickListener( this );
        layoutFoldersCleanup.setOnTouchListener( listenerClick );

        layoutBackupConnectionSetting = (LinearLayout) findViewById( R.id.layout_backup_connection_setting );
        layoutBackupConnectionSetting.setOnClickListener( this );
        layoutBackupConnectionSetting.setOnTouchListener( listenerClick );

        layoutBatteryLimit = ( LinearLayout ) findViewById( R.id.layout_battery_setting );
        layoutBatteryLimit.setOnClickListener( this );
        layoutBatteryLimit.setOnTouchListener( listenerClick );

        layoutFrequencySetting = ( LinearLayout ) findViewById( R.id.layout_frequency_setting );
        layoutFrequencySetting.setOnClickListener( this );
        layoutFrequencySetting.setOnTouchListener( listenerClick );

        // Built on the main thread because onCreate runs there. Toasts from the connectivity
        // callback are posted through it.
        handler = new Handler();
        // Clears every service's progress flag and refreshes Dropbox's logged-in flag from its
        // session before onResume draws the cards.
        setCloudInformation();

        txtOneDriveSize = ( TextView ) findViewById( R.id.onedrive_size );
        txtOneDrivePercent = (TextView ) findViewById( R.id.txt_percent_onedrive );

        txtDroboxSize = ( TextView ) findViewById( R.id.dropbox_size );
        txtDroboxPercent = ( TextView ) findViewById( R.id.txt_percent_dropbox );

        txtGoogleDriveSize = ( TextView ) findViewById( R.id.google_drive_size );
        txtGooglePercent = ( TextView ) findViewById( R.id.txt_percent_googledrive );

        textAllCloudsSize = ( TextView ) findViewById( R.id.cloud_accounts_settings_total_storage_progress_clouds_size );
        textAllCloudsPercent = ( TextView ) findViewById( R.id.cloud_accounts_settings_total_storage_progress_clouds_size_percent );

        // Gauge ids do not follow the cloud names: Dropbox uses other_files_gauge and OneDrive
        // uses photo_video_gauge.
        dropboxGauge = ( CustomProgressBar ) findViewById( R.id.other_files_gauge );
        oneDriveGauge = ( CustomProgressBar ) findViewById( R.id.photo_video_gauge );
        freeGauge = ( CustomProgressBar ) findViewById( R.id.cloud_accounts_settings_total_storage_progress_bar );
        googleDriveGauge = ( CustomProgressBar ) findViewById( R.id.other_files_gauge_googledrive );
        textViewFoldersSelected = ( TextView ) findViewById( R.id.folders_cleanup_subtitle );
        switchNotify = ( Switch ) findViewById( R.id.clean_up_notify );

    }

    /**
     * Builds the folders-row subtitle. It reloads the persisted folders, sorts them by name with
     * ComparatorNameAbstractFile and joins them with comma-space. With a null or empty list it
     * returns the default folders_cleanup_subtitle string.
     */
    private String getAllStringSelectedFolders() {
        StringBuilder stringSelected = new StringBuilder( CloudBackupSettingsActivity.EMPTY_STRING );
        String s;
        listAllSelected = SmartCleanUpBO.getInstance().getAllPersistedLocalFoders();
        if( null != listAllSelected && listAllSelected.size() > 0 ) {

            // The list is sorted through a copy and then written back, so listAllSelected itself
            // ends up in name order.
            ArrayList< LocalFolder > tempList = new ArrayList<>( listAllSelected );
            Collections.sort( tempList, new ComparatorNameAbstractFile() );

            listAllSelected.clear();
            listAllSelected.addAll( tempList );

            for (LocalFolder eachFolder : listAllSelected) {
                stringSelected.append( eachFolder.getName() ).append( ", " );
            }
            // The final separator is trimmed with delete before the string is returned.
            s = stringSelected.length() <= 0 ? SmartCleanUpApplication.getInstance().getResources().getString(R.string.folders_cleanup_subtitle) : stringSelected.delete(stringSelected.length() -2, stringSelected.length() - 1 ).toString();
        } else {
            s =  SmartCleanUpApplication.getInstance().getResources().getString(R.string.folders_cleanup_subtitle);
        }
        return s;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow closes the screen; the call still falls through to super.
            case android.R.id.home:
                    finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static, so it only touches the shared service objects. Dropbox's logged-in flag is
     * recomputed from sessionChecker, and all three progress flags are cleared so the all-cloud
     * count in updateButtonChooseCloud starts from zero.
     */
    private static void setCloudInformation() {
        IUploadCloud iCloud = UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.DROPBOX);

        // The instanceof checks skip a service whose factory result is of another type.
        if( iCloud instanceof UploadCloudDropbox ) {
            iCloud.setCloudLoggedIn( iCloud.sessionChecker() );
            iCloud.setProgressBarActivated( false );
        }

        iCloud = UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.ONEDRIVE);
        if( iCloud instanceof UploadCloudOneDrive ) {
            iCloud.setProgressBarActivated( false );
        }

        iCloud = UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.GOOGLEDRIVE);
        if( iCloud instanceof UploadCloudGoogleDrive ) {
            iCloud.setProgressBarActivated( false );
        }
    }

    /**
     * Shows the account's user name in the given view in the Roboto regular face, then asks the
     * service to check its quota against rootView, with this activity as the listener.
     */
    private void checkCloudQuotaMain( TypeCloudServiceEnum typeCloud, TextView view ) {
        IUploadCloud iCloud = UploadCloudFactory.getInstance().getUploadCloudService( typeCloud );
        view.setText( iCloud.getUserCloudName() );
        view.setTypeface( Utils.getRobotoRegular(), Typeface.NORMAL );
        iCloud.checkQuotaCloud( rootView, this, true );
    }

    /**
     * Sets the view's width from the main_icon_progress_height dimension, scaled by
     * DisplayUtil.calcByWidth; the height is left unchanged.
     */
    private void setLayoutParamsViewProgress( View view ) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = DisplayUtil.calcByWidth( getResources().getDimensionPixelOffset( R.dimen.main_icon_progress_height ) );
        view.setLayoutParams( params );
    }

    /**
     * Sums total and used bytes over the clouds whose isCloudLoggedIn is true, then draws the
     * combined gauge. For example, Dropbox at 2 GB total with 1 GB used plus Google Drive at 15 GB
     * with 3 GB used gives 17 GB total and 4 GB used. Logged-out clouds add nothing, so with none
     * logged in both sums stay 0.
     */
    private void executeFreeGaugeCloud() {
        long totalFreeCloud = 0L;
        long totalFreeCloudUsed = 0L;

        if( UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.DROPBOX).isCloudLoggedIn() ) {
            WrapperLog.info("TypeCloudServiceEnum.DROPBOX");
            IUploadCloud iCloud = UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.DROPBOX);
            totalFreeCloud += iCloud.getTotalBytesCloud();
            totalFreeCloudUsed += iCloud.getTotalBytesUsedCloud();
        }

        if( UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.GOOGLEDRIVE).isCloudLoggedIn() ) {
            WrapperLog.info("TypeCloudServiceEnum.GOOGLEDRIVE");
            IUploadCloud iCloud = UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.GOOGLEDRIVE);
            totalFreeCloud += iCloud.getTotalBytesCloud();
            totalFreeCloudUsed += iCloud.getTotalBytesUsedCloud();
        }

        if( UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.ONEDRIVE).isCloudLoggedIn() ) {
            WrapperLog.info("TypeCloudServiceEnum.ONEDRIVE");
            IUploadCloud iCloud = UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.ONEDRIVE);
            totalFreeCloud += iCloud.getTotalBytesCloud();
            totalFreeCloudUsed += iCloud.getTotalBytesUsedCloud();
        }
        // With both sums at 0, loadPercentTextAnimation blanks the combined texts.
        loadPercentTextAnimation( freeGauge, textAllCloudsSize, textAllCloudsPercent, totalFreeCloud, totalFreeCloudUsed );
    }

    /**
     * Draws one gauge and its two texts only when Utils.wifiChecker(false) returns true; otherwise
     * the gauge and texts keep what they already showed.
     */
    private void loadPercentTextAnimation( final CustomProgressBar progressBar,
                                          final TextView textSize, final TextView textSizePercent,
                                          long totalAllCloud, long totalAllCloudUsed ) {
        if( Utils.wifiChecker( false ) ) {
            // Used is capped at total, so 12 GB used of 10 GB becomes 10 of 10, and neither the
            // gauge nor the percent passes full.
            if ( totalAllCloudUsed > totalAllCloud ) {
                totalAllCloudUsed = totalAllCloud;
            }
            // The gauge and size text are set even when the total is zero; the else branch below
            // then blanks both texts and leaves only the gauge.
            progressBar.loadPercentUsedStyleTwo(totalAllCloudUsed, totalAllCloud, 1 );
            textSize.setText( String.format( getString( R.string.cloud_usage_data ), Utils.getShortBytesAsString( totalAllCloudUsed ), Utils.getShortBytesAsString( totalAllCloud ) ) );
            if ( totalAllCloud != 0 ) {
                // The percent comes from Utils.percentTotalUsed and is formatted with PERCENT as
                // the second argument of cloud_usage_percent.
                final int percent = Utils.percentTotalUsed( totalAllCloudUsed, totalAllCloud );
                textSizePercent.setText( String.format( getString( R.string.cloud_usage_percent ), percent, PERCENT ) );
            } else {
                textSize.setText( CloudBackupSettingsActivity.EMPTY_STRING );
                textSizePercent.setText( CloudBackupSettingsActivity.EMPTY_STRING );
            }
        }
    }

    @Override
    public void isInternetConnected( final TypeCloudServiceEnum typeCloud ) {
        visiblyNoClickRelative();
        ThreadPoolManager.getInstance().startThreads(new Runnable() {
            @Override
            public void run() {
                Utils.wifiChecker( getApplicationContext(), typeCloud, CloudBackupSettingsActivity.this, true, true );
            }
        });
    }

    /**
     * Redraws the Dropbox card from the service's logged-in flag. When logged in it shows the
     * account view, starts a quota check and wires the logout button; when logged out it shows the
     * login view with a disabled icon. Each call installs a new click listener on the visible
     * button.
     */
    private void setInfoUserAccountDropbox() {
        if( UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.DROPBOX).isCloudLoggedIn() ) {

            final View viewOut = findViewById( R.id.layout_dropbox_out );
            viewOut.setVisibility( View.GONE );

            final ImageView dropboxImage = ( ImageView ) findViewById( R.id.dropbox_drive_in_icon );
            dropboxImage.setImageResource( R.drawable.cloud_backup_settings_dropbox_icon );

            final View viewIn = findViewById( R.id.dropbox_drive_in );
            viewIn.setVisibility( View.VISIBLE );

            checkCloudQuotaMain( TypeCloudServiceEnum.DROPBOX, ( TextView ) findViewById( R.id.account_name_dropbox ) );

            final Button buttonLogout = ( Button ) findViewById( R.id.logout_dropbox );
            buttonLogout.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // Logout clears isAllowedToLogin so that onResume does not take the Dropbox
                    // login path.
                    logClicked = R.id.logout_dropbox;
                    cloudType = TypeCloudServiceEnum.DROPBOX;
                    isAllowedToLogin = false;
                    isInternetConnected( cloudType );
                }
            });
        } else {
            final View viewOut = findViewById( R.id.layout_dropbox_out );
            viewOut.setVisibility( View.VISIBLE );

            final ImageView dropboxImage = ( ImageView ) findViewById( R.id.dropbox_drive_in_icon );
            dropboxImage.setImageResource( R.drawable.cloud_backup_settings_dropbox_icon_disabled );

            final View viewIn = findViewById( R.id.dropbox_drive_in );
            viewIn.setVisibility( View.GONE );

            final Button buttonDropboxLogin = ( Button ) findViewById( R.id.button_login_dropbox );
            buttonDropboxLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v) {
                    logClicked = R.id.button_login_dropbox;
                    cloudType = TypeCloudServiceEnum.DROPBOX;
                    // Only the Dropbox login sets this flag. The Dropbox login result is handled
                    // in onResume, which checks it.
                    isAllowedToLogin = true;
                    isInternetConnected( cloudType );
                }
            });
        }
    }

    /**
     * Same layout switch as the Dropbox card, for OneDrive; its buttons leave isAllowedToLogin
     * unchanged.
     */
    private void setInfoUserAccountOneDrive() {
        if( UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.ONEDRIVE).isCloudLoggedIn() ) {
            final View viewIn = findViewById( R.id.one_drive_in );
            viewIn.setVisibility( View.VISIBLE );

            final ImageView oneDriveImage = ( ImageView ) findViewById( R.id.one_drive_in_icon );
            oneDriveImage.setImageResource( R.drawable.cloud_backup_settings_one_drive );

            final View viewOut = findViewById( R.id.layout_onedrive_out );
            viewOut.setVisibility( View.GONE );

            checkCloudQuotaMain(TypeCloudServiceEnum.ONEDRIVE, ( TextView ) findViewById( R.id.account_name_onedrive ) );

            final Button buttonLogout = ( Button ) findViewById( R.id.logout_onedrive );
            buttonLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    logClicked = R.id.logout_onedrive;
                    cloudType = TypeCloudServiceEnum.ONEDRIVE;
                    isInternetConnected( cloudType );
                }
            });
        } else {
            final View viewIn = findViewById( R.id.one_drive_in );
            viewIn.setVisibility( View.GONE );

            final ImageView oneDriveImage = ( ImageView ) findViewById( R.id.one_drive_in_icon );
            oneDriveImage.setImageResource( R.drawable.cloud_backup_settings_one_drive_disabled );

            final View viewOut = findViewById( R.id.layout_onedrive_out );
            viewOut.setVisibility( View.VISIBLE );

            final Button buttonOneDriveLogin = ( Button ) findViewById( R.id.button_login_onedrive );
            buttonOneDriveLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    logClicked = R.id.button_login_onedrive;
                    cloudType = TypeCloudServiceEnum.ONEDRIVE;
                    isInternetConnected( cloudType );
                }
            });
        }
    }

    /**
     * Same layout switch for Google Drive; its login button first makes sure GET_ACCOUNTS is held.
     */
    private void setInfoUserAccountGoogleDrive() {
        if( UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.GOOGLEDRIVE).isCloudLoggedIn() ) {

            final View viewIn = findViewById( R.id.google_drive_in );
            viewIn.setVisibility( View.VISIBLE );

            final ImageView googleDriveImage = ( ImageView ) findViewById( R.id.google_drive_in_icon );
            googleDriveImage.setImageResource( R.drawable.cloud_backup_settings_google_drive );

            final View viewOut = findViewById( R.id.layout_googledrive_out );
            viewOut.setVisibility( View.GONE );

            checkCloudQuotaMain( TypeCloudServiceEnum.GOOGLEDRIVE, ( TextView ) findViewById( R.id.account_name_google ) );

            final Button buttonLogout = ( Button ) findViewById( R.id.logout_googledrive );
            buttonLogout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    logClicked = R.id.logout_googledrive;
                    cloudType = TypeCloudServiceEnum.GOOGLEDRIVE;
                    isInternetConnected( cloudType );
                }
            });
        } else {
            final View viewIn = findViewById( R.id.google_drive_in );
            viewIn.setVisibility( View.GONE );

            final ImageView googleDriveImage = ( ImageView ) findViewById( R.id.google_drive_in_icon );
            googleDriveImage.setImageResource( R.drawable.cloud_backup_settings_google_drive_disabled );

            final View viewOut = findViewById( R.id.layout_googledrive_out );
            viewOut.setVisibility( View.VISIBLE );

            final Button buttonGoogleLogin = ( Button ) findViewById( R.id.button_login_googledrive );
            buttonGoogleLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v ) {

                    logClicked = R.id.button_login_googledrive;

                    // Runtime permissions apply above API 22. Without the grant, the request is
                    // sent and the login continues from onRequestPermissionsResult, with cloudType
                    // left as it was.
                    if( Build.VERSION.SDK_INT > 22 ) {

                        String permission = Manifest.permission.GET_ACCOUNTS;

                        if (!Utils.isPermissionGranted(CloudBackupSettingsActivity.this, permission) ) {
                            ActivityCompat.requestPermissions(CloudBackupSettingsActivity.this, new String[]{permission}, REQUEST_ACCOUNT);
                        } else {
                            cloudType = TypeCloudServiceEnum.GOOGLEDRIVE;
                            isInternetConnected( TypeCloudServiceEnum.GOOGLEDRIVE );
                        }

                    } else {
                        cloudType = TypeCloudServiceEnum.GOOGLEDRIVE;
                        isInternetConnected( TypeCloudServiceEnum.GOOGLEDRIVE );
                    }
                }
            });
        }
    }

    @Override
    public void animationBar(View view, TypeCloudServiceEnum typeCloud, boolean isProgressBar ) {
        // Hands the bar animation for this cloud to AnimatorUtils, applied over the whole
        // rootView.
        AnimatorUtils.animatorBars(rootView, typeCloud, this);
    }

    @Override
    public void execute( TypeCloudServiceEnum typeCloud ) {
        IUploadCloud iCloud = UploadCloudFactory.getInstance().getUploadCloudService( typeCloud );
        long totalAllCloud = iCloud.getTotalBytesCloud();
        long totalAllCloudUsed = iCloud.getTotalBytesUsedCloud();
        switch( typeCloud ) {
            case DROPBOX:
                WrapperLog.info("TypeCloudServiceEnum.DROPBOX");
                loadPercentTextAnimation( dropboxGauge, txtDroboxSize, txtDroboxPercent, totalAllCloud, totalAllCloudUsed );
                executeFreeGaugeCloud();
                break;
            case ONEDRIVE:
                WrapperLog.info("TypeCloudServiceEnum.ONEDRIVE");
                loadPercentTextAnimation( oneDriveGauge, txtOneDriveSize, txtOneDrivePercent, totalAllCloud, totalAllCloudUsed );
                executeFreeGaugeCloud();
                break;
            case GOOGLEDRIVE:
                WrapperLog.info("TypeCloudServiceEnum.GOOGLEDRIVE");
                loadPercentTextAnimation( googleDriveGauge, txtGoogleDriveSize, txtGooglePercent, totalAllCloud, totalAllCloudUsed );
                executeFreeGaugeCloud();
                break;
        }
    }

    /**
     * Cloud waiting for confirmation in the pending-upload dialog; the remove listener reads it
     * when the user confirms.
     */
    private TypeCloudServiceEnum typeCloudAsked;

    @Override
    public void isInternetConnected( boolean isStatus, final TypeCloudServiceEnum typeCloud ) {
        IUploadCloud iCloud = UploadCloudFactory.getInstance().getUploadCloudService( typeCloud );
        WrapperLog.debug( "isInternetConnected -> " + typeCloud + " / " + iCloud.getClass() );
        if( isStatus ) {
            // logPermissionClicked is checked here so a Google login survives the logClicked reset
            // done by onResume. It is cleared after one use.
            if( logClicked == R.id.button_login_dropbox || logClicked == R.id.button_login_googledrive || logClicked == R.id.button_login_onedrive || logPermissionClicked ) {
                iCloud.setActivity( this );
                iCloud.logIn( this, this );
                logPermissionClicked = false;
            } else if( logClicked == R.id.logout_dropbox || logClicked == R.id.logout_googledrive || logClicked == R.id.logout_onedrive ) {
                // While UPLOAD_RUNNING is set, logout waits until the user confirms in a dialog
                // that all uploads may be stopped.
                if ( Utils.getBooleanSharedPreferences( "UPLOAD_RUNNING" ) ) {
                    typeCloudAsked = typeCloud;
                    DialogInterface.OnClickListener removeButton = new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int which ) {
                            // The upload flag is cleared and all observers and services are
                            // stopped before the logout and the record deletion.
                            Utils.putBooleanSharedPreferences( false, "UPLOAD_RUNNING" );
                            SmartCleanUpBO.getInstance().stopAllObserversAndServices();
                            Toast.makeText( CloudBackupSettingsActivity.this, getString( R.string.all_upload_has_stoped ), Toast.LENGTH_LONG ).show();
                            IUploadCloud iCloud = UploadCloudFactory.getInstance().getUploadCloudService(typeCloudAsked );
                            iCloud.logOut( CloudBackupSettingsActivity.this );
                            try {
                                SmartCleanUpBO.getInstance().deleteAllFilesByCloudType( typeCloudAsked );
                            } catch( SQLException e ) {
                                WrapperLog.error("Error trying to deleteAllFilesByCloudType" + e.getMessage() );
                            } finally {
                                // The finally block refreshes the folders subtitle even when the
                                // record deletion throws SQLException.
                                textViewFoldersSelected.setText( getAllStringSelectedFolders() );
                            }
                        }
                    };
                    DialogInterface.OnClickListener cancelButton = new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int which ) {
                            dialog.dismiss();
                        }
                    };
                    GenericDialog dialog = new GenericDialog( getLayoutInflater() );
                    // The remove button runs the stop-and-logout listener above; cancel only
                    // dismisses the dialog.
                    dialog.showGenericDialog( this, R.string.pending_upload, R.string.text_sill_files_in_progress, R.string.stop_upload_progress_remove, removeButton, R.string.stop_upload_progress_cancel, cancelButton );
                } else {
                    // No upload is running, so log out at once and delete the cloud's stored file
                    // records.
                    iCloud.logOut( this );
                    try {
                        SmartCleanUpBO.getInstance().deleteAllFilesByCloudType( typeCloud );
                    } catch( SQLException e ) {
                        WrapperLog.error("Error trying to deleteAllFilesByCloudType" + e.getMessage());
                    } finally {
                        textViewFoldersSelected.setText( getAllStringSelectedFolders() );
                    }
                }
            }
        } else {
            unvisiblyNoClickRelative();
            // A grant that found no network does not turn a later logout into a login.
            logPermissionClicked = false;

            // Fallback for a null handler: one is built on the application's main looper, so the
            // toast runs on the UI thread whichever thread calls this method.
            if( handler == null ) {
                handler = new Handler( SmartCleanUpApplication.getContext().getMainLooper() );
            }

            if( handler != null ) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Utils.toastMakeText( CloudBackupSettingsActivity.this, R.string.settings_disconnect, Toast.LENGTH_SHORT);
                    }
                });
            }
        }
    }

    @Override
    public void isInternetConnectedSync() {
        logClicked = -1;
        unvisiblyNoClickRelative();
    }

    @Override
    public void updateButtonChooseCloud( boolean enabled, TypeCloudServiceEnum typeCloud, boolean isAllCloudProgress ) {
        if( isAllCloudProgress ) {
            IUploadCloud iUploadCloud = UploadCloudFactory.getInstance().getUploadCloudService( typeCloud );
            if( !iUploadCloud.isProgressBarActivated() ) {
                iUploadCloud.setProgressBarActivated( true );
            }

            if( UploadCloudFactory.getInstance().getUploadCloudService( TypeCloudServiceEnum.DROPBOX ).isProgressBarActivated()
                && UploadCloudFactory.getInstance().getUploadCloudService( TypeCloudServiceEnum.ONEDRIVE ).isProgressBarActivated()
                && UploadCloudFactory.getInstance().getUploadCloudService( TypeCloudServiceEnum.GOOGLEDRIVE ).isProgressBarActivated() ) {
                    UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.DROPBOX).setProgressBarActivated( false );
                    UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.ONEDRIVE).setProgressBarActivated( false );
                    UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.GOOGLEDRIVE).setProgressBarActivated( false );
            }
        }
        WrapperLog.debug( "Logs", "===========>updateButtonChooseCloud -> " + typeCloud );
        if( TypeCloudServiceEnum.DROPBOX.equals( typeCloud ) ) {
            setInfoUserAccountDropbox();
        } else if( TypeCloudServiceEnum.ONEDRIVE.equals( typeCloud ) ) {
            setInfoUserAccountOneDrive();
        } else if( TypeCloudServiceEnum.GOOGLEDRIVE.equals( typeCloud ) ) {
            setInfoUserAccountGoogleDrive();
        }
    }

    @Override
    public void setLoggedIn( final boolean loggedIn, TypeCloudServiceEnum typeCloud ) {
        IUploadCloud iCloud = UploadCloudFactory.getInstance().getUploadCloudService( typeCloud );
        WrapperLog.debug("setLoggedIn -> " + loggedIn + " / " + typeCloud );
        if( loggedIn ) {
            // User data is requested here; the card and gauges are not redrawn by this branch
            // itself.
            iCloud.userInfoData( this );
        } else {
            logClicked = -1;
            iCloud.setUserCloudName( NO_USER );
            updateButtonChooseCloud( false, typeCloud, false );
            execute( typeCloud );
        }
    }

    @Override
    public void unvisiblyNoClickRelative() {
        if( loadingProgressDialog != null ) {
            loadingProgressDialog.dismissProgressDialog();
            loadingProgressDialog = null;
        }
    }

    @Override
    public void visiblyNoClickRelative() {
        if( loadingProgressDialog == null ) {
            loadingProgressDialog = new StoragePlusProgressDialog( this, getString(R.string.text_loading) );
        }
        // Shown on every call, reusing the existing instance if there is one.
        loadingProgressDialog.showProgressDialog();
    }

    @Override
    public void onResume() {

        // Right after a Dropbox login click, the Dropbox service finishes its flow and the
        // parent's onResumeDropbox runs instead of super.onResume, using the permission value the
        // service holds; a logged-in result redraws the card.
        if( cloudType==TypeCloudServiceEnum.DROPBOX && isAllowedToLogin ) {
            IUploadCloud iCloud = UploadCloudFactory.getInstance().getUploadCloudService( TypeCloudServiceEnum.DROPBOX );
            ((UploadCloudDropbox)iCloud).resumeSettingsScreenFragment(isDropboxAccountLogged, this, this );

            boolean isDropBoxLogged = iCloud.isCloudLoggedIn();
            super.onResumeDropbox(((UploadCloudDropbox) iCloud).getDropboxCloudPermissionToConnect() );

            if( isDropBoxLogged ) {
                setLoggedIn( isDropBoxLogged, TypeCloudServiceEnum.DROPBOX );
                updateButtonChooseCloud( true, TypeCloudServiceEnum.DROPBOX, false );
            }
        } else {
            super.onResume();
        }

        // Cleared here so a later resume without a new Dropbox login takes the plain path.
        isAllowedToLogin = false;

        visiblyNoClickRelative();
        showSelectedRadiobuttonWifi();
        showSelectedRadiobuttonBattery();
        // The frequency refresh above can call switchNotify.setChecked(false). Once
        // setSwitchNotifyCleanUp has attached its listener, that call writes JUST_DO, and
        // setSwitchNotifyCleanUp then reads the value back, so this order keeps the switch and the
        // preference in step.
        showSelectedRadiobuttonCleanupFrequency();
        setSwitchNotifyCleanUp();

        if( null != textAllCloudsSize ) {
            // Loading text while connected clouds report their quotas; empty when no cloud is
            // connected.
            if( Utils.getAmountCloudsConnected() > 0 ) {
                textAllCloudsSize.setText(getString(R.string.loading_text));
            } else {
                textAllCloudsSize.setText( CloudBackupSettingsActivity.EMPTY_STRING );
            }
        }
        if( null != textAllCloudsSizeTotal ) {
            textAllCloudsSizeTotal.setText( CloudBackupSettingsActivity.EMPTY_STRING );
        }
        if( null != textAllCloudsPercent ) {
            textAllCloudsPercent.setText( CloudBackupSettingsActivity.EMPTY_STRING );
        }

        // Any click left over from before the pause is dropped; a granted permission held in
        // logPermissionClicked still counts.
        logClicked = -1;

        // Dropbox and Google Drive resume through their services. OneDrive has no resume call
        // here; only its logged-in flag is read.
        IUploadCloud iCloud = UploadCloudFactory.getInstance().getUploadCloudService( TypeCloudServiceEnum.DROPBOX );
        iCloud.resumeSettingsScreenFragment( this, this );

        boolean isDropBoxLogged = iCloud.isCloudLoggedIn();
        if( isDropBoxLogged )
            setLoggedIn( isDropBoxLogged, TypeCloudServiceEnum.DROPBOX );

        updateButtonChooseCloud( true, TypeCloudServiceEnum.DROPBOX, false );

        boolean isOneDriveLogged = UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.ONEDRIVE).isCloudLoggedIn();
        if( isOneDriveLogged )
            setLoggedIn(  isOneDriveLogged, TypeCloudServiceEnum.ONEDRIVE );

        updateButtonChooseCloud( true, TypeCloudServiceEnum.ONEDRIVE, false );

        iCloud = UploadCloudFactory.getInstance().getUploadCloudService( TypeCloudServiceEnum.GOOGLEDRIVE );
        iCloud.resumeSettingsScreenFragment( this, this );
        boolean isGoogleDriveLogged = iCloud.isCloudLoggedIn();
        if( isGoogleDriveLogged )
            setLoggedIn( isGoogleDriveLogged, TypeCloudServiceEnum.GOOGLEDRIVE );

        // Only this last call passes isAllCloudProgress as true, which marks Google Drive's
        // progress flag.
        updateButtonChooseCloud( true, TypeCloudServiceEnum.GOOGLEDRIVE, true );
        textViewFoldersSelected.setText( getAllStringSelectedFolders() );

        unvisiblyNoClickRelative();
    }

    @Override
    protected void loadDataToDropbox() {
        new LoadingAccountTask( DboxClientFactory.getClient(), new LoadingAccountTask.Callback() {
            @Override
            public void onComplete( FullAccount result ) {
                isDropboxAccountLogged = true;
                IUploadCloud iCloud = UploadCloudFactory.getInstance().getUploadCloudService( TypeCloudServiceEnum.DROPBOX );
                iCloud.userInfoData( CloudBackupSettingsActivity.this );
                iCloud.setCloudLoggedIn( true );
            }

            @Override
            public void onError( Exception e ) {
                isDropboxAccountLogged = false;
                WrapperLog.error("ERROR:: InvalidAccessToken DbxException: " + e.getMessage());
                Utils.toastMakeText( SmartCleanUpApplication.getContext(), R.string.exception_authentication, Toast.LENGTH_SHORT );
                setInfoUserAccountDropbox();

                IUploadCloud iCloud = UploadCloudFactory.getInstance().getUploadCloudService( TypeCloudServiceEnum.DROPBOX );
                iCloud.userInfoData( CloudBackupSettingsActivity.this );
                setInfoUserAccountDropbox();
            }
        }).execute();
    }

    /**
     * Reads the three per-cloud login flags from SharedPreferences rather than from the service
     * objects; any one of them being true enables the settings rows.
     */
    private boolean connectedToAnyCloud() {
        boolean oneDriveLogged = Utils.getBooleanSharedPreferences("ONEDRIVE_USER_LOGIN");
        boolean googleDriveLogged = Utils.getBooleanSharedPreferences("GOOGLEDRIVE_USER_LOGIN");
        boolean dropBoxLogged = Utils.getBooleanSharedPreferences("DROPBOX_USER_LOGIN");

        return oneDriveLogged || googleDriveLogged || dropBoxLogged;
    }

    /**
     * Sets the switch from the stored notification setting: checked only for BEFORE_CLEANUP, and
     * off when nothing is stored. The listener is attached after setChecked, so this initial state
     * writes nothing back; after that, each toggle stores BEFORE_CLEANUP or JUST_DO.
     */
    private void setSwitchNotifyCleanUp() {
        String settingNotification = Utils.getStringSharedPreferences(SettingsEnum.NOTIFICATION_SETTINGS.getString() );
        if( null == settingNotification )  {
            switchNotify.setChecked( false );
        } else {
            // getId is called on the lookup result without a null check, so the stored string has
            // to match a NotificationSettingEnum value.
            int id_notification = NotificationSettingEnum.getNotificationByString( settingNotification ).getId();
            switchNotify.setChecked( id_notification == NotificationSettingEnum.BEFORE_CLEANUP.getId() );
        }
        switchNotify.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                if( isChecked ) {
                    Utils.putStringSharedPreferences( SettingsEnum.NOTIFICATION_SETTINGS.getString(), NotificationSettingEnum.BEFORE_CLEANUP.getString() );
                } else {
                    Utils.putStringSharedPreferences( SettingsEnum.NOTIFICATION_SETTINGS.getString(), NotificationSettingEnum.JUST_DO.getString() );
                }
            }
        });
    }

    public void changeConnection( boolean isConnection ) {
        // Any connection change reruns onResume to redraw the whole screen; isConnection is not
        // read.
        onResume();
    }

    @Override
    public void onBackPress() {
        finish();
    }

    @Override
    public void onClick( View v) {

        // With no cloud logged in, every settings row only shows the no_cloud_selected_default
        // toast.
        if ( connectedToAnyCloud() ) {
            switch( v.getId() ){

                case R.id.layout_folders_cleanup:
                    Intent folders = new Intent( getApplicationContext(), SelectFoldersActivity.class );
                    startActivity( folders );
                    break;
                case R.id.layout_backup_connection_setting:
                    showDialogBackupConnection();
                    break;
                case R.id.layout_battery_setting:
                    showDialogBatteryLimit();
                    break;
                case R.id.layout_frequency_setting:
                    showDialogCleanupFrequency();
                    break;
            }
        } else {
            Toast.makeText( this, getString( R.string.no_cloud_selected_default ), Toast.LENGTH_LONG ).show();
        }
    }


    /**
     * Inflates a new frequency dialog, binds its buttons into fields, checks the stored choice,
     * then builds, styles and shows it. setColorButton must run before show so its OnShowListener
     * is registered in time.
     */
    private void showDialogCleanupFrequency() {
        final View dialogView = getLayoutInflater().inflate( R.layout.activity_dialog_cleanup_frenquecy, null );
        btnEveryDay7 = ( RadioButton ) dialogView.findViewById( R.id.every_7_day );
        btnEveryDay30 = ( RadioButton ) dialogView.findViewById( R.id.every_30_day );
        btnEveryDay = ( RadioButton ) dialogView.findViewById( R.id.every_day );
        btnDontCleanup = ( RadioButton ) dialogView.findViewById( R.id.dont_cleanup );


        radioGroupBackupCleanup = ( RadioGroup ) dialogView.findViewById( R.id.radio_backup_cleanup );

        fillSelectedCleanupFrequency();

        mAlertDialog = buildAlertDialogCleanupFrequency( dialogView );

        setColorButton();

        mAlertDialog.show();
    }

    /**
     * OK stores the hint of the checked radio button as the frequency. Any value other than NEVER
     * resets the cleanup alarm; NEVER stops it and sets next_date_clean_up and
     * original_date_clean_up to 0. With no radio checked, the checked id is -1 and findViewById
     * returns null, so nothing is saved. setCancelable(false) leaves the two buttons as the only
     * way to close the dialog.
     */
    private AlertDialog buildAlertDialogCleanupFrequency( final View dialogView ) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( new ContextThemeWrapper( this, R.style.AppDialogTheme ) );

        dialogBuilder.setView( dialogView );

        return  dialogBuilder.setPositiveButton( R.string.ok_button, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int whichButton ) {

                int selectedId = radioGroupBackupCleanup.getCheckedRadioButtonId();
                radioButtonCleanup = ( RadioButton ) dialogView.findViewById( selectedId );
                if( null != radioButtonCleanup ) {
                    String value = String.valueOf( radioButtonCleanup.getHint() );
                    Utils.putStringSharedPreferences( SettingsEnum.FREQUENCY_SETTINGS.getString(), value );
                    if ( !value.equals( FrequencySettingEnum.NEVER.getString() ) ) {
                        SmartCleanUpBO.getInstance().resetAlarmManagerCleanUpService();
                    } else {
                        SmartCleanUpBO.getInstance().stopAlarmManagerCleanUpService();
                        Utils.putLongSharedPreferences( "next_date_clean_up", 0L, SmartCleanUpApplication.getInstance().getSettings() );
                        Utils.putLongSharedPreferences( "original_date_clean_up", 0L, SmartCleanUpApplication.getInstance().getSettings() );
                    }
                }
                // The subtitle and notify switch are refreshed whether or not a value was saved.
                showSelectedRadiobuttonCleanupFrequency();
            }
        }).setNegativeButton( R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int whichButton ) {
                dismissAlertDialog();
            }
        }).setCancelable( false ).create();
    }

    /**
     * Null leaves every button unchecked; any stored value other than the three known periods
     * checks the no-cleanup button.
     */
    private void fillSelectedCleanupFrequency() {
        String value = Utils.getStringSharedPreferences( SettingsEnum.FREQUENCY_SETTINGS.getString() );
        if( null != value ) {
            if( value.equals( FrequencySettingEnum.SEVEN_DAYS.getString() ) ) {
                btnEveryDay7.setChecked( Boolean.TRUE );
            } else if( value.equals( FrequencySettingEnum.THIRD_DAYS.getString() ) ) {
                btnEveryDay30.setChecked( Boolean.TRUE );
            } else if( value.equals( FrequencySettingEnum.EVERY_DAY.getString() ) ) {
                btnEveryDay.setChecked( Boolean.TRUE );
            } else {
                btnDontCleanup.setChecked( Boolean.TRUE );
            }
        }
    }

    /**
     * Same build steps as the frequency dialog, for the connection setting.
     */
    private void showDialogBackupConnection() {
        final View dialogView = getLayoutInflater().inflate( R.layout.activity_dialog_backup_connection, null );
        btnWifi = ( RadioButton ) dialogView.findViewById( R.id.radio_button_wifi );
        btnWifiOnly = ( RadioButton ) dialogView.findViewById( R.id.radio_button_wifi_only );

        radioGroupWifi = ( RadioGroup ) dialogView.findViewById( R.id.radio_wifi );

        fillSelectedBackupConnection();

        mAlertDialog = buildAlertDialogBackupConnection( dialogView );

        setColorButton();

        mAlertDialog.show();
    }

    /**
     * OK stores the checked button's hint under KEY_CONNECTION and refreshes the connection
     * subtitle; nothing is stored when no button is checked.
     */
    private AlertDialog buildAlertDialogBackupConnection( final View dialogView ) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( new ContextThemeWrapper( this, R.style.AppDialogTheme ) );

        dialogBuilder.setView( dialogView );

        return  dialogBuilder.setPositiveButton( R.string.ok_button, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int whichButton ) {

                int selectedId = radioGroupWifi.getCheckedRadioButtonId();
                radioButtonWifi = ( RadioButton ) dialogView.findViewById( selectedId );
                if( null != radioButtonWifi )
                    Utils.putStringSharedPreferences( KEY_CONNECTION, String.valueOf( radioButtonWifi.getHint() ));

                showSelectedRadiobuttonWifi();
            }
        }).setNegativeButton( R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int whichButton ) {
                dismissAlertDialog();
            }
        }).setCancelable( false ).create();
    }

    /**
     * A stored wifi checks the Wi-Fi plus mobile data button; any other stored value checks Wi-Fi
     * only; null checks neither.
     */
    private void fillSelectedBackupConnection() {
        String value = Utils.getStringSharedPreferences( KEY_BACKUP_CONNECTION );
        if( null != value ) {
            if( value.equals( VALUE_WIFI ) ) {
                btnWifi.setChecked( Boolean.TRUE );
            } else {
                btnWifiOnly.setChecked( Boolean.TRUE );
            }
        }
    }

    /**
     * Same build steps again, for the battery limit.
     */
    private void showDialogBatteryLimit() {
        final View dialogView = getLayoutInflater().inflate( R.layout.activity_dialog_battery_limit, null );
        btnBattery15 = ( RadioButton ) dialogView.findViewById( R.id.battery_15 );
        btnBattery30 = ( RadioButton ) dialogView.findViewById( R.id.battery_30 );
        btnBatteryNever = ( RadioButton ) dialogView.findViewById( R.id.battery_never );

        radioGroupBattery = ( RadioGroup ) dialogView.findViewById( R.id.radio_backup_battery );

        fillSelected();

        mAlertDialog = buildAlertDialogBatteryLimit( dialogView );

        setColorButton();

        mAlertDialog.show();
    }

    /**
     * AlertDialog creates its buttons when it is shown, so their colours can only be set from this
     * OnShowListener. Because the listener is attached to mAlertDialog, this call must come after
     * the build and before show.
     */
    private void setColorButton() {
        mAlertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow( DialogInterface dialog ) {
                mAlertDialog.getButton( DialogInterface.BUTTON_POSITIVE).setTextColor( ContextCompat.getColor(CloudBackupSettingsActivity.this, R.color.text_button_color ) );
                mAlertDialog.getButton( DialogInterface.BUTTON_NEGATIVE).setTextColor( ContextCompat.getColor(CloudBackupSettingsActivity.this, R.color.text_button_color ) );
            }
        });
    }

    /**
     * OK stores the checked hint under KEY. For the never hint it also clears KEY_CANCEL_SERVICE
     * and starts the upload file and observer services; 15 or 30 only store the value. The
     * subtitle refreshes only when a button was checked.
     */
    private AlertDialog buildAlertDialogBatteryLimit( final View dialogView ) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( new ContextThemeWrapper( this, R.style.AppDialogTheme ) );

        dialogBuilder.setView( dialogView );

        return  dialogBuilder.setPositiveButton( R.string.ok_button, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int whichButton ) {

                int selectedId = radioGroupBattery.getCheckedRadioButtonId();
                radioButtonBattery = ( RadioButton ) dialogView.findViewById( selectedId );
                if( null != radioButtonBattery ) {
                    Utils.putStringSharedPreferences( KEY, String.valueOf( radioButtonBattery.getHint() ) );
                    if( String.valueOf( radioButtonBattery.getHint() ).equals( "never" ) ) {
                        Utils.putBooleanSharedPreferences( false, "KEY_CANCEL_SERVICE" );
                        SmartCleanUpBO.getInstance().startUploadFileService();
                        SmartCleanUpBO.getInstance().startUploadObserverService();
                    }
                    showSelectedRadiobuttonBattery();
                }
            }
        }).setNegativeButton( R.string.cancel_button, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int whichButton ) {
                dismissAlertDialog();
            }
        }).setCancelable( false ).create();
    }

    /**
     * Dismisses the current settings dialog only if it exists and is showing, so repeated calls do
     * nothing.
     */
    public void dismissAlertDialog() {
        if( mAlertDialog != null && mAlertDialog.isShowing()  ) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * Stored battery values 15 and 30 check their own buttons, any other stored value checks
     * never, and null checks none.
     */
    private void fillSelected() {
        String value = Utils.getStringSharedPreferences( KEY_BACKUP_BATTERY );
        if( null != value ) {
            if( value.equals( VALUE_15 ) ) {
                btnBattery15.setChecked( Boolean.TRUE );
            } else if( value.equals( VALUE_30 ) ) {
                btnBattery30.setChecked( Boolean.TRUE );
            } else {
                btnBatteryNever.setChecked( Boolean.TRUE );
            }
        }
    }

    /**
     * Maps the stored connection value to its subtitle; with no stored value, the subtitle keeps
     * its layout text.
     */
    private void showSelectedRadiobuttonWifi() {
        String value = Utils.getStringSharedPreferences( KEY_CONNECTION );
        if( null != value ) {
            String text;
            if ( value.equals( VALUE_WIFI ) ) {
                text = getString( R.string.wifi_mobile_data );
            } else {
                text = getString( R.string.wifi_only_backup );
            }
            backupConnectionSubtitle.setText( text );
        }
    }

    /**
     * Maps the stored battery value to its subtitle the same way, with never as the fallback for
     * unknown values.
     */
    private void showSelectedRadiobuttonBattery() {
        String value = Utils.getStringSharedPreferences( KEY_BACKUP_BATTERY );
        if( null != value ) {
            String text;
            if ( value.equals( VALUE_15 ) ) {
                text = getString( R.string.txt_battery_15 );
            } else if( value.equals( VALUE_30 ) ) {
                text = getString( R.string.txt_battery_30 );
            } else {
                text = getString( R.string.txt_battery_never );
            }
            backupBattery.setText( text );
        }
    }

    /**
     * Sets the frequency subtitle and enables the notify switch only for the 30-day, 7-day or
     * daily values. A null or other value shows the no-cleanup text and unchecks the switch.
     * textNotify is marked activated exactly when cleanup is off.
     */
    private void showSelectedRadiobuttonCleanupFrequency() {
        boolean active = false;
        String text;
        String value = Utils.getStringSharedPreferences( SettingsEnum.FREQUENCY_SETTINGS.getString() );
        if( null != value ) {
            if ( value.equals( FrequencySettingEnum.THIRD_DAYS.getString() ) ) {
                text = getString( R.string.every_30_day );
                active = true;
            } else if ( value.equals( FrequencySettingEnum.SEVEN_DAYS.getString() ) ) {
                text = getString( R.string.every_7_day );
                active = true;
            } else if ( value.equals( FrequencySettingEnum.EVERY_DAY.getString() ) ) {
                text = getString( R.string.every_day );
                active = true;
            } else {
                text = getString( R.string.dont_cleanup_frequency );
                switchNotify.setChecked( false );
            }
        } else {
            text = getString( R.string.dont_cleanup_frequency );
            switchNotify.setChecked( false );
        }
        textNotify.setActivated( !active );
        switchNotify.setEnabled( active );
        frequencySubtitle.setText( text );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults ) {
        switch ( requestCode ) {
            case REQUEST_ACCOUNT:
            {
                if( grantResults.length > 0 ) {

                    if( grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                        logPermissionClicked = true;
                        isInternetConnected( TypeCloudServiceEnum.GOOGLEDRIVE );
                    } else if( grantResults[ 0 ] == PackageManager.PERMISSION_DENIED ) {

                        if( !ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.GET_ACCOUNTS ) ) {
                            Utils.buildPermissionAlert( this, getLayoutInflater() ).show();
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent resultData ) {
        // The Google login result and the Google Drive service's own requests (53 to 56) are
        // handled. All other request codes are ignored.
        if ( requestCode == REQUEST_GOOGLE_LOGIN || ( requestCode >= Utils.REQUEST_CODE_RESOLUTION && requestCode <= Utils.RESOLVE_CONNECTION_AUTH_ERROR ) ) {
            callGoogleDriveService( requestCode, resultCode, resultData );
        }
    }

    /**
     * Passes the activity result to the Google Drive service, with this activity as the listener.
     */
    private void callGoogleDriveService( int requestCode, int resultCode, Intent resultData ) {
        IUploadCloud iCloud = UploadCloudFactory.getInstance().getUploadCloudService( TypeCloudServiceEnum.GOOGLEDRIVE );
        iCloud.onActivityOnResultLogin( requestCode, resultCode, resultData, this );
    }
}
