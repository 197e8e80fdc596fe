/*
 * Runs the app's home screen. It shows charts of internal and SD card storage, each split into
 * photos-and-videos and other files, a cloud upload status panel, and buttons that start the
 * move-to-PC and cloud cleanup flows. onCreate migrates stored settings, registers a local media
 * receiver that lives until onDestroy, starts the upload services when a cloud is selected and
 * nothing is inconsistent, and wires the buttons. onResume registers the upload, pause, date and
 * media receivers that onPause removes, picks a status layout, and recomputes storage on a worker
 * thread through dataCheck, posting results back through the shared handler. Receiver callbacks
 * swap the status layout and record it in layout_status, which updateDays reads, while shared
 * preferences carry state such as the SD card root URI and the upload flags.
 */
package br.org.mivofen.smartcleanup.view.activity;

import android.Manifest;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.alarm.CustomAlarmManager;
import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.controller.listener.IUpdateDaysOnActivityListener;
import br.org.mivofen.smartcleanup.controller.listener.IUpdateFileListener;
import br.org.mivofen.smartcleanup.controller.listener.IUploadPaused;
import br.org.mivofen.smartcleanup.controller.listener.SDCardListener;
import br.org.mivofen.smartcleanup.controller.receiver.DeviceReadyToBackup;
import br.org.mivofen.smartcleanup.controller.receiver.ImageUploadReceiver;
import br.org.mivofen.smartcleanup.controller.receiver.RefreshActivityDateChangedReceiver;
import br.org.mivofen.smartcleanup.controller.receiver.RemoveMediaReceiver;
import br.org.mivofen.smartcleanup.controller.receiver.UploadPausedReceiver;
import br.org.mivofen.smartcleanup.controller.service.entity.IUploadCloud;
import br.org.mivofen.smartcleanup.controller.service.factory.UploadCloudFactory;
import br.org.mivofen.smartcleanup.controller.thread.ThreadPoolManager;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.domain.enumeration.ConnectionSettingEnum;
import br.org.mivofen.smartcleanup.model.domain.enumeration.FrequencySettingEnum;
import br.org.mivofen.smartcleanup.model.domain.enumeration.NotificationSettingEnum;
import br.org.mivofen.smartcleanup.model.domain.enumeration.SettingsEnum;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.helper.DataTransferHelper;
import br.org.mivofen.smartcleanup.utils.helper.StoragePlusProgressDialog;
import br.org.mivofen.smartcleanup.view.component.BlockMultTouchHolder;
import br.org.mivofen.smartcleanup.view.component.CircularGraphComponent;
import br.org.mivofen.smartcleanup.view.component.CustomProgressBar;
import br.org.mivofen.smartcleanup.view.component.util.GenericDialog;
import br.org.mivofen.smartcleanup.view.component.util.GraphItem;
import br.org.mivofen.smartcleanup.view.component.util.LoadChangedScreen;
import br.org.mivofen.smartcleanup.view.component.util.LoadDataChangedScreen;
import br.org.mivofen.smartcleanup.view.utils.StorageHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Activity that holds the main screen of the SmartCleanUp app. Shows the charts
 * with storage usage (phone and SD card if it exists), split into the size of
 * photos and videos and the size of the other files, and the state of the
 * cloud upload. The sizes are calculated by the method dataCheck(), which runs
 * on a background thread and then updates the charts on the UI thread. At this
 * Activity there is an action bar, that has an overflow menu with the settings
 * option and the about option. The method checkPermissionSDCard() requests the
 * permission to read and write external storage.
 */
public class MainScreenActivity extends BaseActivity implements IUpdateFileListener, IUploadPaused, IUpdateDaysOnActivityListener, SDCardListener {

    public static final long BACKPRESSED_TIMEOUT = 4000L;
    public static final int MAGNIFIER_ANIMATION_DURATION = 300000;
    public static final int PROGRESS_BAR_ANIMATION_DURATION = 4000;
    /**
     * Request code sent with the read and write storage permission request in
     * checkPermissionSDCard.
     */
    public static final int REQUEST_CODE_SD_CARD = 171;
    public static final int SD_CARD_DELAY = 300;
    /**
     * Action of the local broadcasts that the ImageUploadReceiver registered in onResume listens
     * for; that receiver gets this activity as its IUpdateFileListener.
     */
    public static final String UPDATE_FILE = "br.org.mivofen.smartcleanup.UPDATE_FILE";
    public static final String UPLOAD_FILE_SERVICE = "br.org.mivofen.smartcleanup.controller.service.UploadFileService";
    /**
     * Values of layout_status, assigned by the assemble methods and listed again at that field.
     */
    private static final int NO_CLOUD = 0;
    private static final int NO_FOLDER = 1;
    private static final int NO_UPLOAD = 2;
    private static final int IN_PROGRESS = 3;
    private static final int PAUSED = 4;
    private static final int RUNNING = 5;
    private static final String IS_ACTIVE_DIALOG = "isActiveDialog";
    private static final int MAJOR_VERSION_UPGRADE_DROPBOX = 4;
    private static final int MAJOR_VERSION_UPGRADE_ONEDRIVE = 4;
    private static final int MINOR_VERSION_UPGRADE_DROPBOX = 1;
    private static final int MINOR_VERSION_UPGRADE_ONEDRIVE = 2;
    private static final String MAX_VALUE = "MAX_VALUES";
    private static final String ONLY_CHARGING = "only_when_charging";
    private static final String TERMS_USE_ACCEPTED_KEY = "terms_of_use_accepted";
    /**
     * Local broadcast action that quotaFull sends and that the UploadPausedReceiver registered in
     * onResume receives, so a quota report raised here reaches the receiver that has this activity
     * as its IUploadPaused.
     */
    private static final String UPLOAD_PAUSED = "br.org.mivofen.smartcleanup.PAUSE_UPLOAD";
    /**
     * Legacy battery-setting values that setInitialValues maps onto the current stored forms "30",
     * "15" and "never".
     */
    private static final String VALUE_15 = "15";
    private static final String VALUE_15_STRING = "fifteen_percentage";
    private static final String VALUE_30 = "30";
    private static final String VALUE_30_STRING = "thirty_percentage";
    private static final String VALUE_NEVER_PAUSE_STRING = "never_pause";
    private final String KEY_FIRST_WIZARD_USE = "first_wizard_use";
    /**
     * Built with the no-argument constructor when the activity is constructed, so it is bound to
     * the main looper; Runnables that the dataCheck worker posts here run where views may be
     * touched.
     */
    private final Handler handler = new Handler();
    /**
     * Preference key of the backup connection choice. setInitialValues fills it once from the
     * connection setting, and AssembleLayoutAsync compares it with VALUE_WIFI when choosing the
     * waiting-for-data pause.
     */
    private final String KEY = "backupConnection";
    private final String VALUE_WIFI_ONLY = "wifiOnly";
    private final String VALUE_WIFI = "wifi";
    private final String FOLDER_DASH = " / ";
    private final String PERCENTAGE_SIMBOL = "%";
    //Attributes
    protected boolean heigthCalculated;
    protected transient ImageView lupa;
    protected transient float translate = 0;
    private float toTranslate = 840.0F;
    private int refreshCounterA;
    private int refreshCounterB;
    /**
     * Byte counts written by the worker thread in dataCheck; the chart update posted to the
     * handler reads the final local copies made there, not these fields.
     */
    private long otherFilesValueSdCard;
    private long sizeImageVideoSdCard;
    private long otherFilesValueInternal;
    private long sizeImageVideoInternal;
    private long totalSize;
    private long sizeUsed;
    private long sizeFree;
    private TextView txtAllFileBackupStatus;
    private ImageView statusIcon;
    private TextView txtUploadStatus;
    private LinearLayout layout_uploading_progress;
    private ImageView cloud_icon;
    private TextView txtAmountFiles;
    private ProgressBar progressBar;
    /**
     * The counts and total size below are read once from SmartCleanUpBO in onCreate; nothing else
     * in this class refreshes them.
     */
    private int imageAndVideoInt;
    private int imageInt = 0;
    private int videoInt = 0;
    private long sizeFilesTotal = 0L;
    private TextView textGraphicValue;
    private TextView textSizeFiles;
    private TextView txtPercentGraphicValue;
    private TextView cleanUpDayCounting;
    private TextView txtPauseInfo;
    /**
     * Set in onCreate from SmartCleanUpBO. While true, onCreate does not start the upload services
     * and instead runs CleanInconsistencyAsync behind the progress dialog.
     */
    private boolean inconsistency;
    //0 - no cloud
    //1 - no folder
    //2 - no upload in progress
    //3 - upload in progress
    //4 - upload paused
    //5 - loading
    private int layout_status;
    private GraphItem internalStorage;
    private GraphItem photoAndVideo;
    private GraphItem otherFiles;
    private RelativeLayout noFolderContainer;
    private RelativeLayout loadingContainer;
    /**
     * Upload services for each provider, fetched from UploadCloudFactory in onCreate by
     * TypeCloudServiceEnum.
     */
    private IUploadCloud dropBoxCloud;
    private IUploadCloud oneDriveCloud;
    private IUploadCloud googleDriveCloud;
    private LinearLayout moveToPcAlert;
    private ImageView mIconAlert;
    private ImageView mIconComputer;
    private RefreshActivityDateChangedReceiver refreshActivityDateChangedReceiver;
    private int recreateCount = 0;
    /**
     * Set true at the end of a normal onResume and false in an onPause that is not part of a
     * recreate; the recreate branch of onResume leaves it as it was.
     */
    private boolean resumed = false;
    private Resources resources;
    private AlertDialog mAlertDialog;
    private RemoveMediaReceiver removeReceiver;
    private RelativeLayout mSDCardContainer;
    private RelativeLayout permissionSDCard;
    /**
     * Set by the local ACTION_MEDIA_REMOVED broadcast so updateSdCardContainer hides the SD chart
     * even while StorageHelper still reports a card. updateSdCardContainer clears it after hiding
     * once, and ACTION_MEDIA_MOUNTED clears it as well.
     */
    private boolean mSdCardRemovedByUser;
    /**
     * Set just before recreate() in onResume. That onResume registers no receivers, so the onPause
     * that follows skips unregistering and only resets this flag to false.
     */
    private boolean recreated = false;
    private Animation animBlink;
    private CustomProgressBar freeGauge;
    //Components
    private Button btnSelectFiles;
    private UploadPausedReceiver uploadPausedReceiver;
    private volatile LoadChangedScreen runner;
    private AnimatorSet animSet;
    private long backPressed;
    private LoadDataChangedScreen loadDataRunner;
    private FrameLayout transluced;
    private FrameLayout frameClickable;
    // Cloud accounts screens elements
    private RelativeLayout accountsContainer;
    private RelativeLayout detailsAccounts;
    private RelativeLayout detailsAccountsLoad;
    private Animation animFadeIn;
    private TextView graphicLoading;
    private AnimatorSet animSetLupa;
    private RelativeLayout layoutCloudAccounts;
    private TextView textAllCloudsPercent;
    private TextView textAllCloudsSize;
    private TextView textAllCloudsSizeTotal;
    private BlockMultTouchHolder listenerClick;
    private RelativeLayout actionButtonsContainer;
    /**
     * Written into the saved instance state under IS_ACTIVE_DIALOG by onSaveInstanceState.
     */
    private boolean isActiveDialog;
    /**
     * Files not yet uploaded, keyed by name and rebuilt by prepareProgressBar. Two files with the
     * same name keep only the one put last.
     */
    private HashMap<String, LocalFile> fileItens;
    /**
     * Non-null only when onCreate found an upgrade that was not yet advised. onResume either shows
     * it once, guarded by showing, or drops it before recreate().
     */
    private AlertDialog.Builder dialogBuilder = null;
    /**
     * Becomes true the first time onResume shows the upgrade dialog and is never reset in this
     * class, so that dialog shows at most once per activity instance.
     */
    private boolean showing = false;
    private StoragePlusProgressDialog storagePlusProgressDialog;
    private TextView totalAmountFiles;
    private TextView totalFiles;
    private TextView titleStore;
    private TextView titleNoCloudService;
    private TextView textNoCloudService;
    private TextView waitLocalPhotos;
    private TextView waitLocalVideos;
    private int countAllImagesAndVideos;
    private int maxFiles;
    private ImageUploadReceiver imageUploadReceiver;
    private transient View rootView;
    private CircularGraphComponent mainGraphic;
    private CircularGraphComponent sdcardGraphic;
    /**
     * Created as a field initializer and never reassigned, so the null checks in onCreate and
     * onDestroy always pass. Registration goes through LocalBroadcastManager with the filter built
     * in onCreate.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            updatePcTransferIcon();
            // ACTION_MEDIA_MOUNTED, ACTION_MEDIA_REMOVED and ACTION_MEDIA_SCANNER_FINISHED are in
            // the filter passed at registration. Because registration goes through
            // LocalBroadcastManager, only intents sent through it inside this process reach this
            // receiver. The PC transfer icon is refreshed for every delivered intent.
            switch (intent.getAction()) {
                case Intent.ACTION_MEDIA_MOUNTED:
                    mSdCardRemovedByUser = false;
                    showSdCardContainer();
                    break;
                case Intent.ACTION_MEDIA_REMOVED:
                    // Forgets the stored SD card tree URI and the answered flag. On API levels
                    // above KITKAT_WATCH the next mount then takes the grant-permission branch of
                    // showSdCardContainer and can show its dialog again.
                    mSdCardRemovedByUser = true;
                    hideSdCardContainer();
                    Utils.putStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI", null);
                    Utils.putBooleanSharedPreferences(false, "ALREADY_ANSWERED");
                    break;
                case Intent.ACTION_MEDIA_SCANNER_FINISHED:
                    // A finished media scan can change the counted media sizes, so both charts are
                    // recomputed on the worker thread.
                    dataCheck();
                    break;
            }

        }
    };
    private TextView textCheckMyDevice;
    private TextView textCloudServiceLoading;
    private CustomProgressBar gaugePhotos;
    private CustomProgressBar gaugeVideos;
    private TextView amountPhotos;
    private TextView amountVideos;
    private int colorMedia;
    private int colorOtherFiles;
    private int innerCircleGraphcolor;
    private int outCircleGraphcolor;

    public MainScreenActivity() {
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView. The request is asynchronous, so the rest of onCreate
        // continues without waiting for the user's answer.
        checkPermissionSDCard();
        //Setting initial information
        setInitialValues();
        setContentView(R.layout.activity_clean_up);
        // Registered once per instance and unregistered in onDestroy, unlike the receivers that
        // onResume registers and onPause removes.
        if (mBroadcastReceiver != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);
        }
        // On the first launch after an upgrade that was not yet advised, the advise flag is
        // stored, previous cloud login data is removed, and the re-login dialog is built here.
        // onResume shows it.
        if (SmartCleanUpApplication.getInstance().isUpgrade() && !SmartCleanUpApplication.getInstance().alreadyAdvised()) {
            Utils.putBooleanSharedPreferences(true, "UPGRADE_ADVISE");
            SmartCleanUpApplication.getInstance().removePreviousCloudLogonInformation();
            dialogBuilder = createCloudDialog();
        }
        // API 20 and below get no SD card support. showWarningDialog warns once if a card is
        // present.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
            showWarningDialog();
        }
        storagePlusProgressDialog = new StoragePlusProgressDialog(this, SmartCleanUpApplication.getContext().getString(R.string.cleaning_inconsistency));
        // Restores the stored SD card root into SmartCleanUpBO before the rest of onCreate calls
        // into it.
        if (Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI") != null) {
            SmartCleanUpBO.getInstance().setSdCardRootUri(Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI"));
        }
        inconsistency = SmartCleanUpBO.getInstance().isThereAnyInconsistency();
        // Both services start only when at least one cloud is selected and no inconsistency is
        // pending. With an inconsistency, the cleanup task below runs instead.
        if (connectedToAnyCloud() && !inconsistency) {
            SmartCleanUpBO.getInstance().startUploadFileService();
            SmartCleanUpBO.getInstance().startUploadObserverService();
        }

        // The progress dialog is shown before the task starts; CleanInconsistencyAsync dismisses
        // it in onPostExecute unless the activity has been destroyed.
        if (inconsistency) {
            storagePlusProgressDialog.showProgressDialog();
            new CleanInconsistencyAsync().execute();
        }

        dropBoxCloud = UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.DROPBOX);
        oneDriveCloud = UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.ONEDRIVE);
        googleDriveCloud = UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.GOOGLEDRIVE);
        LinearLayout moveToPc = findViewById(R.id.clean_up_button_move_to_pc);
        moveToPc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With neither storage permission granted, the tap only disables the button.
                // Either permission alone is enough to continue.
                if (writeAndReadPermissionsGranted()) {
                    File initialTest = new File(Utils.getInternalBackupPath());
                    // mkdirs returns true only when it created the backup path just now. Both
                    // branches check the battery with DeviceReadyToBackup and show the blocked
                    // dialog when the level is too low. Only the false branch, where the path
                    // already existed or could not be made, clears DataTransferHelper.mMovedFiles
                    // before starting.
                    if (initialTest.mkdirs()) {
                        boolean hasBatteryLevelEnough = new DeviceReadyToBackup().hasBatteryLevelEnough(MainScreenActivity.this);
                        if (hasBatteryLevelEnough) {
                            // File.delete removes a directory only when it is empty, so an
                            // existing backup folder with content stays in place.
                            initialTest.delete();
                            startComputerBackup();
                        } else {
                            operationBlockedDialog(getString(R.string.text_close_button_upper), getString(R.string.low_battery_levels_title_dialog), getString(R.string.message_dialog_main_screen));
                        }
                        return;
                    } else {
                        boolean hasBatteryLevelEnough = new DeviceReadyToBackup().hasBatteryLevelEnough(MainScreenActivity.this);
                        if (hasBatteryLevelEnough) {
                            initialTest.delete();
                            DataTransferHelper.mMovedFiles.clear();
                            startComputerBackup();
                        } else {
                            initialTest.delete();
                            operationBlockedDialog(getString(R.string.text_close_button_upper), getString(R.string.low_battery_levels_title_dialog), getString(R.string.message_dialog_main_screen));
                        }
                    }

                } else {
                    moveToPcEnabled(false);
                }
            }

            // An inconsistency reported by Utils.detectComputerBackupInconsistency opens
            // InconsistencyActivity and returns, so SelectSourceActivity is only reached when none
            // is found.
            private void startComputerBackup() {
                File inconsistentFile = Utils.detectComputerBackupInconsistency();
                if (inconsistentFile != null) {
                    Intent inconsistencyScreenIntent = new Intent(MainScreenActivity.this, InconsistencyActivity.class);
                    // 0 - inconsistency in the internal backup path, 1 - anywhere else
                    inconsistencyScreenIntent.putExtra("SOURCE", (inconsistentFile.getPath().concat(File.separator).equals(Utils.getInternalBackupPath())) ? 0 : 1);
                    MainScreenActivity.this.startActivity(inconsistencyScreenIntent);
                    return;
                }
                MainScreenActivity.this.startActivity(new Intent(MainScreenActivity.this, SelectSourceActivity.class));
            }
        });
        progressBar = findViewById(R.id.cloud_accounts_settings_total_storage_progress_bar);
        txtAmountFiles = findViewById(R.id.clean_up_cloud_accounts_progress_bar_amount_files_textview);
        txtPauseInfo = findViewById(R.id.txt_pause_info);
        statusIcon = findViewById(R.id.status_icon);
        txtUploadStatus = findViewById(R.id.clean_up_cloud_accounts_progress_bar_status_textview);
        txtAllFileBackupStatus = findViewById(R.id.clean_up_cloud_all_files_uploaded_textview);
        layout_uploading_progress = findViewById(R.id.layout_uploading_in_progress);
        cloud_icon = findViewById(R.id.clean_up_cloud_accounts_progress_bar_icon);
        cleanUpDayCounting = findViewById(R.id.clean_up_day_counting);
        moveToPcAlert = findViewById(R.id.move_to_pc_alert);
        mIconComputer = findViewById(R.id.icon_computer);
        mIconAlert =  findViewById(R.id.icon_alert);

        // Must exist before onResume, whose AssembleLayoutAsync clears and refills it on a worker
        // thread.
        fileItens = new HashMap<String, LocalFile>();
        // imageAndVideoInt is the plain sum of the two counts read here, for example 120 images
        // and 30 videos give 150.
        imageInt = SmartCleanUpBO.getInstance().getImageInt();
        videoInt = SmartCleanUpBO.getInstance().getVideoInt();
        imageAndVideoInt = imageInt + videoInt;
        sizeFilesTotal = SmartCleanUpBO.getInstance().getSizeFilesTotal();
        accountsContainer = findViewById(R.id.clean_up_cloud_accounts_container);
        noFolderContainer = findViewById(R.id.clean_up_no_folder_container);
        loadingContainer = findViewById(R.id.clean_loading_folder_container);
        actionButtonsContainer = findViewById(R.id.relativeLayout_actionButtons_container);
        // Set toolbar
        Toolbar toolbar = findViewById(R.id.clean_up_toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setElevation(0);
        // SD Card
        mSDCardContainer = findViewById(R.id.clean_up_sd_card_graph_container);
        //Settings buttons
        ImageButton cloud_settings = findViewById(R.id.cloud_settings);
        // The three settings buttons all run cloudBackupSettingsButtonAction, so they behave the
        // same whichever status container is visible.
        cloud_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cloudBackupSettingsButtonAction();
            }
        });
        ImageButton bkpSettings = findViewById(R.id.cloud_settings_nofolder);
        bkpSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cloudBackupSettingsButtonAction();
            }
        });
        ImageButton cloud_settings_loading = findViewById(R.id.cloud_settings_loading);
        cloud_settings_loading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cloudBackupSettingsButtonAction();
            }
        });

        mainGraphic = (CircularGraphComponent) findViewById(R.id.internal_storage_graphic);
        sdcardGraphic = (CircularGraphComponent) findViewById(R.id.sd_card_graphic);

        // Sets the cloud button's label and icon from whether any cloud is selected. onResume
        // calls it again to pick up selection changes made while away.
        toggleCloudBackupButton();
        LinearLayout goToCloudButton = (LinearLayout) findViewById(R.id.clean_up_button_cloud_backup);
        goToCloudButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean writeAndReadPermissions = writeAndReadPermissionsGranted();
                boolean phoneStatePermissionGranted = phoneStatePermissionGranted();
                boolean getAccountsPermissionGranted = getAccountsPermissionGranted();
                // Passes when any one of the three permissions is granted. The wizard opens when
                // no cloud is selected, otherwise the cleanup process screen.
                if (writeAndReadPermissions || phoneStatePermissionGranted || getAccountsPermissionGranted) {
                    Intent intent;
                    if (!connectedToAnyCloud()) {
                        intent = new Intent(MainScreenActivity.this, WizardCloudSetupActivity.class);
                    } else {
                        intent = new Intent(MainScreenActivity.this, CleanupProcessActivity.class);
                    }
                    startActivity(intent);
                } else {
                    // With none of the three permissions granted, the cloud button is disabled
                    // instead of opening a screen.
                    cloudCleanupEnabled(false);
                }
            }
        });
    }

    /**
     * Builds the non-cancelable upgrade dialog. Close also runs dismissAlertDialog, and login
     * opens the wizard when no cloud is selected or the cloud backup settings otherwise. The
     * result of create() is discarded; onResume calls show() on the returned builder, which
     * creates and shows a new dialog.
     */
    private AlertDialog.Builder createCloudDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainScreenActivity.this, R.style.AppDialogTheme));
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.activity_dialog_upgrade, null);
        TextView message = dialogView.findViewById(R.id.message_dialog_upgrade);
        // The string resource holds HTML markup, which Html.fromHtml turns into styled text for
        // the message view.
        message.setText(Html.fromHtml(getString(R.string.dialog_upgrade_text)));
        builder.setView(dialogView);
        builder.setNegativeButton(getString(R.string.text_close_button_upper), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, final int which) {
                dismissAlertDialog();
            }
        });
        builder.setPositiveButton(getString(R.string.text_login_now_button), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, final int which) {
                Intent intent;
                if (!connectedToAnyCloud()) {
                    intent = new Intent(MainScreenActivity.this, WizardCloudSetupActivity.class);
                } else {
                    intent = new Intent(MainScreenActivity.this, CloudBackupSettingsActivity.class);
                }
                startActivity(intent);
            }
        });

        builder.setCancelable(false);
        builder.create();
        return builder;
    }


    /**
     * Cloud settings open only when Utils.wifiChecker(false) returns true; otherwise a long toast
     * with the settings_disconnect text appears and no screen opens.
     */
    private void cloudBackupSettingsButtonAction() {
        if (Utils.wifiChecker(false)) {
            Intent settings = new Intent(MainScreenActivity.this, CloudBackupSettingsActivity.class);
            startActivity(settings);
        } else {
            Toast.makeText(MainScreenActivity.this,
                    MainScreenActivity.this.getString(R.string.settings_disconnect), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True when either the write or the read permission is granted, whereas checkPermissionSDCard
     * asks again unless both are granted.
     */
    private boolean writeAndReadPermissionsGranted() {

        int writePermission = ContextCompat.checkSelfPermission(MainScreenActivity.this, Manifest.permission
                .WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(MainScreenActivity.this, Manifest.permission
                .READ_EXTERNAL_STORAGE);

        return writePermission == PackageManager.PERMISSION_GRANTED || readPermission == PackageManager
                .PERMISSION_GRANTED;
    }

    private boolean phoneStatePermissionGranted() {
        int phoneStatePermission = ContextCompat.checkSelfPermission(MainScreenActivity.this,
                Manifest.permission.READ_PHONE_STATE);

        return phoneStatePermission == PackageManager.PERMISSION_GRANTED;
    }

    private boolean getAccountsPermissionGranted() {
        int getAccountPermission = ContextCompat.checkSelfPermission(MainScreenActivity.this,
                Manifest.permission.GET_ACCOUNTS);

        return getAccountPermission == PackageManager.PERMISSION_GRANTED;

    }

    public void moveToPcEnabled(boolean enabled) {
        LinearLayout moveToPcButton = (LinearLayout) findViewById(R.id.clean_up_button_move_to_pc);
        moveToPcButton.setEnabled(enabled);
    }

    public void cloudCleanupEnabled(boolean enabled) {
        LinearLayout cloudButton = findViewById(R.id.clean_up_button_cloud_backup);
        cloudButton.setEnabled(enabled);
    }

    private boolean hasEnoughSpace(long source) {
        long freeSpace = Utils.getFreeSpace(source);
        if (freeSpace > 0) {
            return true;
        }
        return false;
    }

    /**
     * Dismisses the dialog held in mAlertDialog before replacing it, so a previous blocked dialog
     * is closed before the next one shows. The button color is set in the show listener because
     * AlertDialog.getButton returns null until the dialog has been shown.
     */
    public void operationBlockedDialog(final String labelButton, final String titleDialog, final String messageDialog) {
        dismissAlertDialog();

        mAlertDialog = buildAlertDialog(labelButton, titleDialog, messageDialog);
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // Reads mAlertDialog at show time; the field already holds this dialog because it
                // is assigned before show() is called.
                mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainScreenActivity.this, R.color.text_button_color));
            }
        });

        mAlertDialog.show();
    }

    /**
     * Does nothing when no dialog has been built yet or the current one is already hidden, so it
     * may be called any number of times.
     */
    public void dismissAlertDialog() {
        if (null != mAlertDialog && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * Fills the not-enough-space layout with the given title and message. The single positive
     * button closes it through dismissAlertDialog, and setCancelable(false) blocks the back key
     * and outside taps.
     */
    private AlertDialog buildAlertDialog(String labelButton, String titleDialog, String messageDialog) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(MainScreenActivity.this, R.style.AppDialogTheme));

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.activity_dialog_not_enough_space, null);
        TextView title = dialogView.findViewById(R.id.dialog_message_block_title);
        TextView message = dialogView.findViewById(R.id.message_dialog_main_screen);

        title.setText(titleDialog);
        message.setText(messageDialog);

        dialogBuilder.setView(dialogView);

        return dialogBuilder.setPositiveButton(labelButton, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, final int which) {
                dismissAlertDialog();
            }
        }).setCancelable(false).create();
    }

    /**
     * With no cloud selected, the cloud icon is removed from layout with GONE and the
     * not-configured label is shown; otherwise the icon and the normal label come back.
     */
    private void toggleCloudBackupButton() {
        TextView cleanUpButtonCloudBackupLabel = findViewById(R.id.clean_up_button_cloud_backup_label);
        ImageView cleanUpButtonCloudBackupCloud = findViewById(R.id.clean_up_button_cloud_backup_cloud);
        if (!connectedToAnyCloud()) {
            cleanUpButtonCloudBackupCloud.setVisibility(View.GONE);

            cleanUpButtonCloudBackupLabel.setText(getResources().getText(R.string.clean_up_button_cloud_backup_text_not_configured));

        } else {
            cleanUpButtonCloudBackupCloud.setVisibility(View.VISIBLE);
            cleanUpButtonCloudBackupLabel.setText(getResources().getText(R.string.clean_up_button_cloud_backup_text));
        }
    }

    /**
     * Runs on the AsyncTask worker thread. It reloads the file list from the DAO through
     * SmartCleanUpBO, keeps the files not yet uploaded, and stores UPLOAD_RUNNING, which
     * onPostExecute reads right after. Example: three files with one uploaded leave two entries,
     * so UPLOAD_RUNNING and UPLOAD_STARTED become true.
     */
    private void prepareProgressBar() {
        fileItens.clear();
        SmartCleanUpBO.getInstance().setListLocalFileFromDAO();
        List<LocalFile> files = SmartCleanUpBO.getInstance().getListLocalFile();

        if (null != files && !files.isEmpty()) {
            for (LocalFile localFile : files) {
                if (null != localFile && !localFile.isUploaded()) {
                    fileItens.put(localFile.getName(), localFile);
                }
            }
        }

        // A null or empty list from SmartCleanUpBO, or one where every file is uploaded, leaves
        // fileItens empty and stores UPLOAD_RUNNING as false without touching UPLOAD_STARTED.
        if (fileItens.isEmpty()) {
            Utils.putBooleanSharedPreferences(false, "UPLOAD_RUNNING");
        } else {
            Utils.putBooleanSharedPreferences(true, "UPLOAD_RUNNING");
            Utils.putBooleanSharedPreferences(true, Utils.UPLOAD_STARTED);
            // When SmartCleanUpBO.verifyBatteryStatus returns false, battery_low_info is stored as
            // true. Nothing here sets it back to false.
            if (!SmartCleanUpBO.getInstance().verifyBatteryStatus()) {
                Utils.putBooleanSharedPreferences(true, "battery_low_info");
            }
        }
    }

    /**
     * Hides the folder, loading and accounts containers and the day counter. updateDays then
     * leaves the counter alone while layout_status is NO_CLOUD.
     */
    private void assembleNoCloudLayout() {
        noFolderContainer.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.GONE);
        accountsContainer.setVisibility(View.GONE);
        cleanUpDayCounting.setVisibility(View.GONE);
        layout_status = NO_CLOUD;
    }

    /**
     * Leaves loadingContainer as it is; assembleLayout, the caller in this class, hides it just
     * before.
     */
    private void assembleNoFolderLayout() {
        noFolderContainer.setVisibility(View.VISIBLE);
        accountsContainer.setVisibility(View.GONE);
        cleanUpDayCounting.setVisibility(View.GONE);
        layout_status = NO_FOLDER;
    }

    /**
     * The accounts panel in its done state: done cloud icon and all-uploaded text shown, progress
     * bar, counter, pause text, status icon and uploading row hidden.
     */
    private void assembleNoUploadInProgressLayout() {
        noFolderContainer.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.GONE);
        accountsContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        txtAmountFiles.setVisibility(View.GONE);
        txtPauseInfo.setVisibility(View.GONE);
        statusIcon.setVisibility(View.GONE);
        cloud_icon.setVisibility(View.VISIBLE);
        cloud_icon.setBackground(ContextCompat.getDrawable(this, R.drawable.home_screen_cloudstatus_cloud_icon_done));
        layout_uploading_progress.setVisibility(View.GONE);
        txtAllFileBackupStatus.setVisibility(View.VISIBLE);
        layout_status = NO_UPLOAD;
    }

    /**
     * typeCloud is used as a drawable resource id only when positive. AssembleLayoutAsync passes
     * 0, which keeps the current icon unless several clouds are connected and the generic icon is
     * set.
     */
    private void assembleUploadInProgressLayout(int typeCloud) {
        layout_uploading_progress.setVisibility(View.VISIBLE);
        txtAllFileBackupStatus.setVisibility(View.GONE);
        noFolderContainer.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.GONE);
        accountsContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.progress_bar_rounded_blue));
        // The maximum is set before updateProgress, so the "done of total" text is built from the
        // new maximum.
        progressBar.setMax(Utils.getMaxFilesToUpload(SmartCleanUpApplication.getInstance().getSettings()));
        updateProgress(typeCloud);
        txtAmountFiles.setVisibility(View.VISIBLE);
        // Clears the pause reason text but does not change the visibility of txtPauseInfo.
        txtPauseInfo.setText(null);
        cloud_icon.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the icon's space in the layout, so the row does not shift between the
        // paused and running states.
        statusIcon.setVisibility(View.INVISIBLE);
        txtUploadStatus.setText(getString(R.string.text_uploading_files));
        if (SmartCleanUpBO.getInstance().isConnectedToMultipleClouds()) {
            cloud_icon.setBackground(ContextCompat.getDrawable(this, R.drawable.home_screen_cloudstatus_cloud_icon_generic));
        } else if (typeCloud > 0) {
            cloud_icon.setBackground(ContextCompat.getDrawable(this, typeCloud));
        }

        layout_status = IN_PROGRESS;
    }

    /**
     * full picks the warning icon instead of the paused icon, and reason becomes the visible pause
     * text, for example the low-battery or waiting-for-Wi-Fi strings passed by
     * AssembleLayoutAsync.
     */
    private void assembleUploadPausedLayout(int typeCloud, String reason, boolean full) {
        noFolderContainer.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.GONE);
        accountsContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        txtAmountFiles.setVisibility(View.VISIBLE);
        progressBar.setMax(Utils.getMaxFilesToUpload(SmartCleanUpApplication.getInstance().getSettings()));
        updateProgress(typeCloud);
        // The red drawable is applied after updateProgress has set the progress and counter,
        // whereas the in-progress layout sets its blue drawable first.
        progressBar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.progress_bar_rounded_red));
        txtPauseInfo.setVisibility(View.VISIBLE);
        txtPauseInfo.setText(reason);
        if (SmartCleanUpBO.getInstance().isConnectedToMultipleClouds()) {
            cloud_icon.setBackground(ContextCompat.getDrawable(this, R.drawable.home_screen_cloudstatus_cloud_icon_generic));
        } else if (typeCloud > 0) {
            cloud_icon.setBackground(ContextCompat.getDrawable(this, typeCloud));
        }
        statusIcon.setBackground(full ? ContextCompat.getDrawable(this, R.drawable.home_screen_cloudstatus_cloud_icon_wanning) : ContextCompat.getDrawable(this, R.drawable.home_screen_cloudstatus_cloud_icon_paused));
        statusIcon.setVisibility(View.VISIBLE);
        txtUploadStatus.setText(getString(R.string.text_upload_paused));
        layout_status = PAUSED;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main_screen_menu, menu);

        return true;
    }

    /**
     * Settings and About open their own activities and report the item as handled; any other item
     * goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.submenu_settings:
                // Launch settings intent
                Intent settingsIntent = new Intent(this, GeneralSettingsActivity.class);
                startActivity(settingsIntent);
                return true;
            case R.id.submenu_about:
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Asks for both storage permissions together whenever either of them is missing. The answer
     * arrives later, tagged with REQUEST_CODE_SD_CARD.
     */
    private void checkPermissionSDCard() {
        boolean permissionGranted =
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED

                        && ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            ActivityCompat.requestPermissions(MainScreenActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission
                            .WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_SD_CARD);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate through the same LocalBroadcastManager instance.
        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        }
        super.onDestroy();
    }

    /**
     * Calculates the storage usage on a background thread and updates the charts on the UI thread.
     */
    public void dataCheck() {
        // The work is handed to ThreadPoolManager. The worker only computes values and posts a
        // Runnable to handler, so the chart views are changed on the main thread.
        ThreadPoolManager.getInstance().startThreads(new Runnable() {
            @Override
            public void run() {
                int sizeImageVideoInternalPercent = 0;
                int otherFilesPercentInternal = 0;
                totalSize = Utils.getSizeInternalMemory();
                sizeFree = Utils.getSizeAvailableInternalMemory();
                // Used space is total minus free, and other files are used minus photos and
                // videos. Example: 64 GB total, 20 GB free and 10 GB of media give 44 GB used and
                // 34 GB of other files.
                sizeUsed = totalSize - sizeFree;
                sizeImageVideoInternal = SmartCleanUpBO.getInstance().getLocalHelper().getImageAndVideoSize(true);
                otherFilesValueInternal = sizeUsed - sizeImageVideoInternal;
                // Index 0 of the result is the media percentage and index 1 the other-files
                // percentage, as they are read below and for the SD card.
                final int[] percentInternal = Utils.percentUsed(sizeImageVideoInternal, otherFilesValueInternal, sizeUsed, totalSize);
                sizeImageVideoInternalPercent = percentInternal[0];
                otherFilesPercentInternal = percentInternal[1];
                // Needs both a detected card and a stored root URI. Without the URI the SD chart
                // keeps whatever values it had before.
                final boolean hasSdCard = StorageHelper.prepare().isThereAnySd(MainScreenActivity.this) && (Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI") != null);
                int[] finalPercentSdCard = null;
                if (hasSdCard) {
                    // first is used as the card's total size and second as its free space, so used
                    // space is their difference.
                    Pair<Long, Long> SDcardSize = Utils.getSizeExternalMemorySize();
                    long sizeUsedSdCard = SDcardSize.first - SDcardSize.second;
                    sizeImageVideoSdCard = SmartCleanUpBO.getInstance().getLocalHelper().getImageAndVideoSize(false);
                    otherFilesValueSdCard = sizeUsedSdCard - sizeImageVideoSdCard;
                    finalPercentSdCard = Utils.percentUsed(sizeImageVideoSdCard, otherFilesValueSdCard, sizeUsedSdCard, SDcardSize.first);
                }

                // The values are copied into final locals so the anonymous Runnable below can
                // capture them, which Java requires.
                final int finalSizeImageVideoInternalPercent = sizeImageVideoInternalPercent;
                final int finalOtherFilesPercentInternal = otherFilesPercentInternal;


                final int[] finalPercentSdCard1 = finalPercentSdCard;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mainGraphic.setMainValuePercent(finalSizeImageVideoInternalPercent);
                        mainGraphic.setSecondaryValuePercent(finalOtherFilesPercentInternal);
                        mainGraphic.setMainValueText(String.valueOf(finalSizeImageVideoInternalPercent));
                        mainGraphic.setSecondaryValueText(String.valueOf(finalOtherFilesPercentInternal));
                        if (hasSdCard) {
                            // finalPercentSdCard1 is only null when hasSdCard is false, so the
                            // array is present inside this branch.
                            int sizeImageVideoSdCardPercent = finalPercentSdCard1[0];
                            int otherFilesValueSdCardPercent = finalPercentSdCard1[1];
                            sdcardGraphic.setMainValuePercent(sizeImageVideoSdCardPercent);
                            sdcardGraphic.setSecondaryValuePercent(otherFilesValueSdCardPercent);
                            sdcardGraphic.setMainValueText(String.valueOf(sizeImageVideoSdCardPercent));
                            sdcardGraphic.setSecondaryValueText(String.valueOf(otherFilesValueSdCardPercent));
                        }
                    }
                });


            }
        });

    }

    private void loadPercentTextAnimation(CustomProgressBar progresbar, TextView text1, TextView text2, TextView text3, long totalAllCloud, long totalAllCloudUsed) {


        String graphicSize;
        String graphicSizeTotal;
        int gaugePercent;

        if (totalAllCloudUsed > totalAllCloud) {
            totalAllCloudUsed = totalAllCloud;
        }

        progresbar.loadPercentUsedStyleTwo(totalAllCloudUsed, totalAllCloud, 1);
        graphicSize = Utils.getShortBytesAsString(totalAllCloudUsed) + FOLDER_DASH;
        text1.setText(graphicSize);

        graphicSizeTotal = Utils.getShortBytesAsString(totalAllCloud);
        text2.setText(graphicSizeTotal);

        if (totalAllCloud != 0) {
            gaugePercent = Utils.percentTotalUsed(totalAllCloudUsed, totalAllCloud);
            graphicSizeTotal = gaugePercent + PERCENTAGE_SIMBOL;
            text3.setText(graphicSizeTotal);
            if (gaugePercent >= 100) {
                text1.setTextColor(ContextCompat.getColor(MainScreenActivity.this, R.color.space_usage_bar_red));
            } else if (gaugePercent >= 80) {
                text1.setTextColor(ContextCompat.getColor(MainScreenActivity.this, R.color.space_usage_bar_yellow));
            } else {
                text1.setTextColor(ContextCompat.getColor(MainScreenActivity.this, R.color.gray_text_submenu_animation));
            }
        } else {
            text1.setText(R.string.loading_text);
            text2.setText("");
            text3.setText("");
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before recreate() so the new instance takes the normal branch
        // instead of recreating again. The pending upgrade dialog is dropped and UPGRADE_ADVISE
        // stored as false first.
        if ((Utils.getStringSharedPreferences("cardalreadyset")) != null) {
            Utils.putStringSharedPreferences("cardalreadyset", null);
            recreated = true;
            if (dialogBuilder != null) {
                Utils.putBooleanSharedPreferences(false, "UPGRADE_ADVISE");
                dialogBuilder = null;
            }
            recreate();
        } else {
            //Sets the visibility of the SD card chart when the app comes to the foreground
            updateSdCardContainer();

            // The two upload receivers and the date-change and remove-media receivers are
            // registered on every resume and unregistered in onPause. The local media receiver
            // (mBroadcastReceiver) instead lives from onCreate to onDestroy.
            refreshActivityDateChangedReceiver = new RefreshActivityDateChangedReceiver();
            refreshActivityDateChangedReceiver.setiUpdateDaysOnActivityListener(this);
            IntentFilter dateFilter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
            dateFilter.addAction(Intent.ACTION_TIME_CHANGED);
            dateFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            registerReceiver(refreshActivityDateChangedReceiver, dateFilter);

            removeReceiver = new RemoveMediaReceiver();
            removeReceiver.setUpdateFileListener(this);
            IntentFilter mediaFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
            mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            mediaFilter.addDataScheme("file");
            registerReceiver(removeReceiver, mediaFilter);

            imageUploadReceiver = new ImageUploadReceiver();
            imageUploadReceiver.setUpdateFileListener(this);
            LocalBroadcastManager.getInstance(this).registerReceiver(imageUploadReceiver, new IntentFilter(UPDATE_FILE));

            uploadPausedReceiver = new UploadPausedReceiver();
            uploadPausedReceiver.setUploadPaused(this);
            LocalBroadcastManager.getInstance(this).registerReceiver(uploadPausedReceiver, new IntentFilter(UPLOAD_PAUSED));
            assembleLayout();
            // Runs after assembleLayout because it reads layout_status. RUNNING is set
            // synchronously there, so the day counter updates before the background layout choice
            // finishes.
            updateDays();

            // Recomputes the storage charts on each normal resume, after the status layout has
            // been started.
            dataCheck();
            toggleCloudBackupButton();
            resumed = true;
            updatePcTransferIcon();
        }

        // Runs in both branches. Removing the extra stops the same snackbar from showing again
        // when this intent is resumed later.
        if (getIntent().hasExtra("SNAP_BAR_MESSAGE")) {
            showSnackbarFeedback(getIntent().getStringExtra("SNAP_BAR_MESSAGE"));
            getIntent().removeExtra("SNAP_BAR_MESSAGE");
        }
        // Whenever the OneDrive service reports being logged in, logIn is called again with this
        // activity on every resume, including the recreate path.
        IUploadCloud iCloud = UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.ONEDRIVE);
        boolean isOneDriveLogged = iCloud.isCloudLoggedIn();
        if (isOneDriveLogged) {
            iCloud.logIn(null, MainScreenActivity.this);
        }

        // Reached in both branches, but the recreate branch sets dialogBuilder to null first, so
        // the upgrade dialog only shows from a normal resume.
        if (dialogBuilder != null && !showing) {
            showing = true;
            if (dialogBuilder.getContext() != null)
                dialogBuilder.show();
        }
    }

    @Override
    public void updateDays() {
        // NO_FOLDER and NO_CLOUD already hide the counter, so only the accounts layouts and
        // RUNNING update it. Example: 3 days gives the plural string filled with 3; 0 or less
        // makes it INVISIBLE, which keeps its space.
        if (layout_status != NO_FOLDER && layout_status != NO_CLOUD) {
            // The long from Utils is narrowed to int for the plural lookup and the format
            // argument.
            int daysToServiceRun = (int) Utils.getDaysToServiceRun();
            if (daysToServiceRun > 0) {
                cleanUpDayCounting.setVisibility(View.VISIBLE);
                cleanUpDayCounting.setText(getResources().getQuantityString(R.plurals.clean_up_day_counting_text, daysToServiceRun, daysToServiceRun));
            } else {
                cleanUpDayCounting.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void changeSDCARD() {
        // Recomputes the charts in the background and sets the SD chart visibility right away on
        // the calling thread.
        dataCheck();
        updateSdCardContainer();
    }

    private void updateSdCardContainer() {
        // A removal reported by the user hides the chart once and then clears the flag, so the
        // next call follows StorageHelper.isThereAnySd again.
        if (StorageHelper.prepare().isThereAnySd(this) && !mSdCardRemovedByUser) {
            showSdCardContainer();
        } else {
            hideSdCardContainer();
            mSdCardRemovedByUser = false;
        }
    }

    private void updatePcTransferIcon() {
        // A detected inconsistency swaps the computer icon for the alert icon and shows the alert
        // row; otherwise the plain computer icon is shown.
        if (null != Utils.detectComputerBackupInconsistency()) {
            moveToPcAlert.setVisibility(View.VISIBLE);
            mIconAlert.setVisibility(View.VISIBLE);
            mIconComputer.setVisibility(View.GONE);
        } else {
            moveToPcAlert.setVisibility(View.GONE);
            mIconAlert.setVisibility(View.GONE);
            mIconComputer.setVisibility(View.VISIBLE);
        }
    }

    private void showSdCardContainer() {
        // Three cases: on API 20 or lower the chart is hidden and showWarningDialog runs; without
        // a stored tree URI the chart is hidden and the grant dialog may be offered; with a stored
        // URI it is handed to SmartCleanUpBO and the chart shown when StorageHelper.hasSdCard
        // agrees.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            if (Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI") == null) {
                hideSdCardContainer();
                DialogInterface.OnClickListener allowButton = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MainScreenActivity.this, WizardGrantPermissionSDActivity.class);
                        startActivity(intent);
                    }
                };
                DialogInterface.OnClickListener cancelButton = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                GenericDialog dialogGrantPermission = new GenericDialog(getLayoutInflater());
                // ALREADY_ANSWERED is stored before the dialog shows, so Next, Cancel and any
                // other dismissal all count as answered. Only the local media-removed broadcast
                // clears it again.
                if (!Utils.getBooleanSharedPreferences("ALREADY_ANSWERED")) {
                    Utils.putBooleanSharedPreferences(true, "ALREADY_ANSWERED");
                    dialogGrantPermission.showGenericDialog(this, R.string.grant_permission_title_notification, R.string.grant_permission_text, R.string.next_button_cloud_settings, allowButton, R.string.cancel_button, cancelButton);
                }

            } else {
                SmartCleanUpBO.getInstance().setSdCardRootUri(Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI"));
                // After a reboot, SD access is confirmed while the stored tree is still granted.
                for (UriPermission granted : getContentResolver().getPersistedUriPermissions()) {
                    // Compares the string form of each persisted grant with the stored root.
                    // REBOOT_DEVICE is cleared only on an exact match.
                    if (granted.getUri().toString().equals(Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI"))) {
                        Utils.putBooleanSharedPreferences(false, "REBOOT_DEVICE");
                    }
                }
                if (mSDCardContainer != null) {
                    // The chart becomes visible only when hasSdCard also agrees; otherwise its
                    // visibility is left unchanged here.
                    if (StorageHelper.prepare().hasSdCard(MainScreenActivity.this)) {
                        mSDCardContainer.setVisibility(View.VISIBLE);
                    }

                }
            }

        } else {
            hideSdCardContainer();
            showWarningDialog();
        }
    }

    @SuppressLint("RestrictedApi")
    private void showWarningDialog() {
        // Needs a detected card and isFirstUseKitkat returning false. FIRST_USE_KITKAT is stored
        // as true before the dialog is shown through operationBlockedDialog.
        if (StorageHelper.prepare().isThereAnySd(this) && !SmartCleanUpApplication.getInstance().isFirstUseKitkat()) {
            Utils.putBooleanSharedPreferences(true, "FIRST_USE_KITKAT");
            operationBlockedDialog(getString(R.string.ok_button), getString(R.string.not_supported_sdcard_title), getString(R.string.not_supported_sdcard_description));
        }
    }

    private void hideSdCardContainer() {
        if (mSDCardContainer != null) {
            mSDCardContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The battery steps run in order on one key. A missing value first becomes "30", so the later
     * equals calls never see null. Then legacy values are mapped, for example "thirty_percentage"
     * to "30", "fifteen_percentage" to "15", and "only_when_charging" or "never_pause" to "never".
     */
    private void setInitialValues() {
        //Migrating old options to new options
        if (Utils.getStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString()) == null) {
            Utils.putStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString(), "30");
        }

        if ((Utils.getStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString())).equals(ONLY_CHARGING)) {
            Utils.putStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString(), "never");
        }

        if ((Utils.getStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString())).equals(VALUE_30_STRING) || (Utils.getStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString())).equals(VALUE_30)) {
            Utils.putStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString(), "30");
        }

        if ((Utils.getStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString())).equals(VALUE_15_STRING) || (Utils.getStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString())).equals(VALUE_15)) {
            Utils.putStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString(), "15");
        }

        if ((Utils.getStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString())).equals(VALUE_NEVER_PAUSE_STRING)) {
            Utils.putStringSharedPreferences(SettingsEnum.BATTERY_SETTINGS.getString(), "never");
        }

        // Only when internal_storage has never been stored is it set to "75" and the
        // CustomAlarmManager alarm built and started, so later launches do not schedule it again
        // here.
        if (Utils.getStringSharedPreferences("internal_storage") == null) {
            Utils.putStringSharedPreferences("internal_storage", "75");
            CustomAlarmManager.init(getApplicationContext()).buildAlarmManager().withPendingIntent().start();
        }
        if (Utils.getStringSharedPreferences(SettingsEnum.FREQUENCY_SETTINGS.getString()) == null) {
            Utils.putStringSharedPreferences(SettingsEnum.FREQUENCY_SETTINGS.getString(), FrequencySettingEnum.SEVEN_DAYS.getString());
        }
        // A notification setting that already exists is reset to JUST_DO only when the frequency
        // is NEVER. The frequency default written above makes that equals call safe from null.
        if (Utils.getStringSharedPreferences(SettingsEnum.NOTIFICATION_SETTINGS.getString()) == null) {
            Utils.putStringSharedPreferences(SettingsEnum.NOTIFICATION_SETTINGS.getString(), NotificationSettingEnum.JUST_DO.getString());
        } else if (Utils.getStringSharedPreferences(SettingsEnum.FREQUENCY_SETTINGS.getString()).equals(FrequencySettingEnum.NEVER.getString())) {
            Utils.putStringSharedPreferences(SettingsEnum.NOTIFICATION_SETTINGS.getString(), NotificationSettingEnum.JUST_DO.getString());
        }

        // Derive the backup connection setting from the connection setting when it is not set yet
        if (Utils.getStringSharedPreferences(KEY) == null) {
            String connectionSettings = Utils.getStringSharedPreferences(SettingsEnum.CONNECTION_SETTINGS.getString());

            // A null value, WIFI_ONLY and any unknown value all map to wifiOnly; only WIFI_DATA
            // maps to wifi.
            if (connectionSettings == null || connectionSettings.equals(ConnectionSettingEnum.WIFI_ONLY.getString())) {
                Utils.putStringSharedPreferences(KEY, VALUE_WIFI_ONLY);
            } else if (connectionSettings.equals(ConnectionSettingEnum.WIFI_DATA.getString())) {
                Utils.putStringSharedPreferences(KEY, VALUE_WIFI);
            } else {
                Utils.putStringSharedPreferences(KEY, VALUE_WIFI_ONLY);
            }
        }

        // Removes the device_with_low_storage_space key on every start where it is present.
        if (Utils.containsKey("device_with_low_storage_space")) {
            Utils.removeKeySharedPreferences("device_with_low_storage_space");
        }
        // Only a first date is set here; afterwards the schedule (runs, settings, clock) moves it.
        if (Utils.getLongSharedPreferences(Utils.NEXT_DATE_CLEAN_UP, SmartCleanUpApplication.getInstance().getSettings()) == 0) {
            Utils.setDaysToServiceRun();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {

    }

    /**
     * Each receiver is unregistered and set to null, so a second onPause without an onResume in
     * between does nothing for it. The two upload receivers go through LocalBroadcastManager,
     * matching how onResume registered them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (!recreated) {
            if (null != imageUploadReceiver) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(imageUploadReceiver);
                imageUploadReceiver = null;
            }

            if (null != uploadPausedReceiver) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadPausedReceiver);
                uploadPausedReceiver = null;
            }

            if (null != refreshActivityDateChangedReceiver) {
                unregisterReceiver(refreshActivityDateChangedReceiver);
                refreshActivityDateChangedReceiver = null;
            }

            if (null != removeReceiver) {
                unregisterReceiver(removeReceiver);
                removeReceiver = null;
            }

            resumed = false;

        } else {
            // The recreate branch of onResume registered nothing, so this pause only resets the
            // flag for the new cycle.
            recreated = false;
        }
    }

    /**
     * The null checks let this run while the wait views are not bound.
     */
    public void visibleLoadQuantityCloudMemory() {
        if (waitLocalPhotos != null) {
            waitLocalPhotos.setVisibility(View.VISIBLE);
        }
        if (waitLocalVideos != null) {
            waitLocalVideos.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Stores isActiveDialog before the superclass saves the rest of the state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(IS_ACTIVE_DIALOG, isActiveDialog);
        super.onSaveInstanceState(outState);
    }

    /**
     * Turns a quota report into the same local UPLOAD_PAUSED broadcast, which the
     * UploadPausedReceiver registered in onResume receives while the activity is resumed.
     * ACCOUNT_LOGOUT is always false here.
     */
    @Override
    public void quotaFull(int typeCloud) {
        Intent pauseIntent = new Intent(UPLOAD_PAUSED);
        pauseIntent.putExtra("BATTERY_LOW", SmartCleanUpBO.getInstance().verifyBatteryStatus());
        pauseIntent.putExtra("UPLOAD_FILE_QUOTA_FULL", true);
        // typeCloud is used as an index into TypeCloudServiceEnum.values(); a value outside that
        // range throws ArrayIndexOutOfBoundsException before anything is sent.
        pauseIntent.putExtra("UPLOAD_TYPE_CLOUD", TypeCloudServiceEnum.values()[typeCloud].name());
        pauseIntent.putExtra("UPLOAD_TYPE_ICON", TypeCloudServiceEnum.values()[typeCloud].getImageTypeCloud().getIconNormal());
        pauseIntent.putExtra("CLOUD_ID", TypeCloudServiceEnum.values()[typeCloud].getId());
        pauseIntent.putExtra("ACCOUNT_LOGOUT", false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(pauseIntent);
    }

    /**
     * With a cloud still selected, the progress is refreshed and the in-progress layout rebuilt,
     * which calls updateProgress a second time. Otherwise the no-cloud layout replaces the panel.
     */
    @Override
    public void update(String fileName, int typeCloud) {
        if (connectedToAnyCloud()) {
            updateProgress(typeCloud);
            assembleUploadInProgressLayout(typeCloud);
        } else {
            assembleNoCloudLayout();
        }
    }

    /**
     * Progress comes from the stored uploaded count. ProgressBar clamps it to the range 0 to max,
     * and the text reads both values back from the bar. Example: 12 uploaded with max 50 fills
     * text_amount_files with 12 and 50.
     */
    private void updateProgress(int typeCloud) {
        progressBar.setProgress(Utils.getValueUploaded(SmartCleanUpApplication.getInstance().getSettings()));
        // The format arguments go straight to getString, so the outer String.format only receives
        // the finished text.
        txtAmountFiles.setText(String.format(getString(R.string.text_amount_files, progressBar.getProgress(), progressBar.getMax())));
        if (SmartCleanUpBO.getInstance().isConnectedToMultipleClouds()) {
            cloud_icon.setBackground(ContextCompat.getDrawable(this, R.drawable.home_screen_cloudstatus_cloud_icon_generic));
        } else if (typeCloud > 0) {
            cloud_icon.setBackground(ContextCompat.getDrawable(this, typeCloud));
        }
    }

    @Override
    public void uploadEnded() {
        assembleNoUploadInProgressLayout();
        // UPLOAD_RUNNING is not changed here; prepareProgressBar stores it on the next layout
        // pass.
        Utils.putBooleanSharedPreferences(false, Utils.UPLOAD_STARTED);
    }

    private boolean connectedToAnyCloud() {
        return !UploadCloudFactory.getInstance().getSelectedCloudList().isEmpty();
    }

    private boolean folderSelected() {
        // True when the stored count of selected folders is positive; a missing value counts as
        // not selected only if Utils returns zero or less for it.
        return (Utils.getIntSharedPreferences("NUMBER_OF_SELECTED_FOLDERS", SmartCleanUpApplication.getInstance().getSettings()) > 0);
    }

    /**
     * Without a cloud or folder the layout is chosen right away. Otherwise the loading container
     * shows, layout_status becomes RUNNING, and AssembleLayoutAsync picks the final layout.
     */
    private void assembleLayout() {
        loadingContainer.setVisibility(View.GONE);
        if (connectedToAnyCloud()) {
            if (folderSelected()) {
                layout_status = RUNNING;
                assembleLoading();
                // A new task is started on each call, so repeated resumes can run several of these
                // one after another.
                new AssembleLayoutAsync().execute();
            } else {
                assembleNoFolderLayout();
            }
        } else {
            assembleNoCloudLayout();
        }
    }

    private void assembleLoading() {
        loadingContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void pause(int typeCloud, String reason, boolean full, boolean logout) {
        if (!logout) {
            assembleUploadPausedLayout(typeCloud, reason, full);
        } else {
            if (connectedToAnyCloud()) {
                loadingContainer.setVisibility(View.VISIBLE);
                // Everything is stopped and only the upload file service is started again here,
                // while onCreate also starts the upload observer service.
                SmartCleanUpBO.getInstance().stopAllObserversAndServices();
                SmartCleanUpBO.getInstance().startUploadFileService();
                new AssembleLayoutAsync().execute();
            } else {
                assembleNoCloudLayout();
            }
        }
    }

    private void showSnackbarFeedback(String message) {
        Snackbar snackbar = Snackbar.make((CoordinatorLayout) findViewById(R.id.coordinatorLayout), message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Cleans the inconsistencies found in onCreate on a worker thread and dismisses the progress
     * dialog afterwards.
     */
    public class CleanInconsistencyAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            SmartCleanUpBO.getInstance().cleanInconsistencies();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips the dismiss once the activity is destroyed, since its window and dialog are
            // gone by then.
            if (!isDestroyed()) {
                storagePlusProgressDialog.dismissProgressDialog();
            }
        }
    }

    /**
     * doInBackground rebuilds the upload state through prepareProgressBar, and onPostExecute
     * chooses the layout on the main thread. No running upload, or a maximum of zero, leads to
     * uploadEnded; low battery shows the paused layout; otherwise the connection decides.
     */
    public class AssembleLayoutAsync extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread; its preference writes are complete before onPostExecute
            // reads UPLOAD_RUNNING.
            prepareProgressBar();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // wifi holds the negated result of Utils.wifiChecker(true), so true here means that
            // check failed.
            boolean wifi = true;
            if (Utils.getBooleanSharedPreferences("UPLOAD_RUNNING") && Utils.getMaxFilesToUpload(SmartCleanUpApplication.getInstance().getSettings()) > 0) {
                // Checked before the battery, but only used after verifyBatteryStatus passes; on
                // low battery the paused layout wins whatever the connection state.
                wifi = !Utils.wifiChecker(true);
                if (!SmartCleanUpBO.getInstance().verifyBatteryStatus()) {
                    assembleUploadPausedLayout(0, getString(R.string.low_battery_text), false);
                } else {

                    if (!wifi) {
                        assembleUploadInProgressLayout(0);
                    } else {

                        // With the connection check failed, a disabled Wi-Fi shows the
                        // waiting-for-Wi-Fi pause. The next test can then replace that text with
                        // the waiting-for-data pause when mobile data is off and backupConnection
                        // is wifi. If neither test applies, no layout method runs and the screen
                        // keeps its previous layout.
                        if (!Utils.isWifiEnabled()) {
                            assembleUploadPausedLayout(0, getString(R.string.waiting_wifi_connection), false);
                        }
                        if (!Utils.is3GEnabled()) {
                            if (VALUE_WIFI.equals(Utils.getStringSharedPreferences(KEY))) {
                                assembleUploadPausedLayout(0, getString(R.string.waiting_data_connection), false);
                            }
                        }
                    }
                }
            } else {
                uploadEnded();
            }
        }
    }
}
