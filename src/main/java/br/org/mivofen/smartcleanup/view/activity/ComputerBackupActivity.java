/*
 * Runs a four-page wizard that walks the user through copying files to a computer: pick files,
 * connect the device, find the folder, confirm the copy. A local broadcast receiver follows device
 * connection and transfer results and turns the Next and Done buttons on or off. Each page change
 * updates the step labels, the dot-and-bar indicator, the help dialog content and a MediaPlayer
 * animation drawn on a SurfaceView. Leaving early either reverts moved files through
 * DataRevertHelper or opens the warning screen. Finishing passes the moved-file map to
 * DeleteTransferredFileActivity through an AsyncTask, and intent extras read in onCreate decide
 * which of these exits apply.
 */
package br.org.mivofen.smartcleanup.view.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.receiver.DeviceReadyToBackup;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.helper.DataRevertHelper;
import br.org.mivofen.smartcleanup.utils.helper.DataTransferCallback;
import br.org.mivofen.smartcleanup.utils.helper.DataTransferHelper;
import br.org.mivofen.smartcleanup.utils.helper.LocalHelper;
import br.org.mivofen.smartcleanup.utils.helper.StoragePlusProgressDialog;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.CustomViewPager;
import br.org.mivofen.smartcleanup.view.adapter.WizardCloudSetupAdapter;
import br.org.mivofen.smartcleanup.view.component.util.GenericDialog;
import br.org.mivofen.smartcleanup.view.component.util.StepByStepEnum;
import br.org.mivofen.smartcleanup.view.fragment.ComputerBackupFragmentFour;
import br.org.mivofen.smartcleanup.view.fragment.ComputerBackupFragmentOne;
import br.org.mivofen.smartcleanup.view.fragment.ComputerBackupFragmentThree;
import br.org.mivofen.smartcleanup.view.fragment.ComputerBackupFragmentTwo;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Acts as the pager's page listener, as the DataTransferCallback for revert results, and as the
 * surface callback that starts the animation once the video surface exists.
 */
public class ComputerBackupActivity extends BaseActivity implements ViewPager.OnPageChangeListener, DataTransferCallback, SurfaceHolder.Callback {

    /**
     * Fallback for mSource when the SOURCE extra is absent; 0 selects the phone wording on page
     * three.
     */
    private static final int EXTRA_DEFAULT_VALUE = 0;
    private static final String FROM_GENERAL_SETTINGS = "general_settings";
    public static final String PENDING_TRANSFER = "pendingTransfer";
    /**
     * Page indexes follow the order in which fillFragmentList adds the fragments.
     */
    private static final int INDEX_PAGE_TWO = 1;
    private static final int INDEX_PAGE_THREE = 2;
    private static final int INDEX_PAGE_FOUR = 3;
    private static final String MOVED_FILES = "MOVED_FILES";
    private static final int INDEX_PAGE_ONE = 0;
    private static final String SOURCE = "SOURCE";

    /**
     * Request code for the file-picking gallery; any result other than RESULT_OK closes the wizard
     * in onActivityResult.
     */
    public static final int LOAD_FILES_REQUEST = 1;

    private ImageView[] mIndicators;
    private ImageView[] mBars;
    private CustomViewPager mViewPager;
    private LinearLayout mIndicatorsContainer;
    private Button mNextButton;
    private Button mDoneButton;
    private IntentFilter filter;
    /**
     * Set in onCreate only when the launch intent has extras, and then it refers to the same map
     * as DataTransferHelper.mMovedFiles. It stays null otherwise, which makes Done do nothing and
     * the close dialog skip the revert.
     */
    private Map<File, Boolean> folderItems;
    /**
     * Page count taken from the adapter; it sizes both indicator arrays.
     */
    private int mCountDots;
    private AlertDialog mAlertDialog;
    private StoragePlusProgressDialog mLoadingFilesProgressDialog;
    private boolean hasPendingTransfer = false;
    /**
     * Becomes true whenever the general_settings extra is present, whatever its boolean value.
     */
    private boolean fromSettings;
    /**
     * 0 picks the phone wording on page three and any other value the card wording; also forwarded
     * to fragment three, the gallery, the revert helper and the delete screen.
     */
    private int mSource;
    private boolean isDeviceConnected = false;
    private TextView mStepIndicatorSelect;
    private TextView mStepIndicatorConnect;
    private TextView mStepIndicatorFind;
    private TextView mStepIndicatorCopy;
    /**
     * Handed to the help dialog on each help tap, and replaced with the current page's entry by
     * onPageSelected.
     */
    private StepByStepEnum dialogInfo = StepByStepEnum.FRAG_ONE_INFORMATION;
    /**
     * One player is reused for every page: reset between clips and released only in onDestroy.
     */
    private MediaPlayer mMediaPlayer;
    private SurfaceHolder mSurfaceHolder;
    private SurfaceView mSurfaceView;

    /**
     * Registered in onStart and unregistered in onStop, so broadcasts sent while the activity is
     * stopped are lost. onResume re-checks the device state to make up for that.
     */
    private BroadcastReceiver connectedOnPc = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // Mounted means the device is ready, so the flag is set and the buttons are
                // unlocked.
                case "br.org.mivofen.DEVICE_MOUNTED_TO_BACKUP":
                    isDeviceConnected = true;
                    enableWizardFunction();
                    break;
                case "br.org.mivofen.DEVICE_DISCONNECTED":
                    isDeviceConnected = false;
                    // Page one does not need the device, so its buttons stay usable; on later
                    // pages they lock until a new mount broadcast arrives.
                    if (mViewPager.getCurrentItem() > 0) {
                        disableWizardFunction();
                    }
                    break;
                case "br.org.mivofen.DEVICE_CONNECTED":
                    // A bare connection is not acted on here; the readiness check is handed to
                    // DeviceReadyToBackup together with the settings flag.
                    new DeviceReadyToBackup().verifyDeviceReadyToBackup(context, fromSettings);
                    break;
                case "br.org.mivofen.smartcleanup.TRANSFER_ERROR":
                    // A revert runs only when the activity was launched with extras and the
                    // moved-file map has entries. Without extras only the error toast is shown.
                    // The buttons are re-enabled in every case so the user can retry.
                    if (getIntent().getExtras() != null) {
                        getIntent().getExtras();

                        // Files moved so far, kept in a static field of DataTransferHelper
                        Map<File, Boolean> movedFiles = DataTransferHelper.mMovedFiles;
                        if (movedFiles != null && !movedFiles.isEmpty()) {
                            Toast.makeText(context, getResources().getString(R.string.error_copying_files), Toast.LENGTH_SHORT).show();
                            // This activity is passed as the second argument and implements
                            // DataTransferCallback, whose onSuccess opens the warning screen.
                            DataRevertHelper dataRevertHelper = new DataRevertHelper(context, ComputerBackupActivity.this, mSource);
                            dataRevertHelper.execute(movedFiles);
                        }
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.error_copying_files), Toast.LENGTH_SHORT).show();
                    }
                    enableWizardFunction();
                    break;

                case "br.org.mivofen.smartcleanup.TRANSFER_SUCCESS":
                    // Success unlocks the buttons only while the device is still marked as
                    // mounted.
                    if (isDeviceConnected)
                        enableWizardFunction();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When launched from the storage-full notification, that notification is cancelled by its
        // shared id.
        String extra = getIntent().getStringExtra("STORAGE_FULL_NOTIFICATION");
        if (extra != null && extra.equals("KILL_NOTIFICATION")) {
            NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(Utils.NOTIFICATION_ID);
        }

        // Built once here and reused by every onStart registration.
        filter = new IntentFilter();
        filter.addAction("br.org.mivofen.DEVICE_CONNECTED");
        filter.addAction("br.org.mivofen.DEVICE_DISCONNECTED");
        filter.addAction("br.org.mivofen.DEVICE_MOUNTED_TO_BACKUP");
        filter.addAction("br.org.mivofen.smartcleanup.TRANSFER_SUCCESS");
        filter.addAction("br.org.mivofen.smartcleanup.TRANSFER_ERROR");
        setContentView(R.layout.wizard_backup_pc);

        mNextButton = (Button) findViewById(R.id.button_next_wizard_backup);
        mDoneButton = (Button) findViewById(R.id.button_done_wizard_backup);

        mStepIndicatorSelect = (TextView) findViewById(R.id.step_page_indicator_select);
        mStepIndicatorConnect = (TextView) findViewById(R.id.step_page_indicator_connect);
        mStepIndicatorFind = (TextView) findViewById(R.id.step_page_indicator_find);
        mStepIndicatorCopy = (TextView) findViewById(R.id.step_page_indicator_copy);

        mSurfaceView = (SurfaceView) findViewById(R.id.videoView);
        mSurfaceHolder = mSurfaceView.getHolder();
        // Playback cannot start until the surface exists, so surfaceCreated attaches the display
        // and starts the page's clip.
        mSurfaceHolder.addCallback(this);

        mMediaPlayer = new MediaPlayer();

        if (getIntent().getExtras() != null) {

            folderItems = DataTransferHelper.mMovedFiles;

            // A true value also unlocks the buttons at once, since the settings path does not wait
            // for a mount broadcast.
            if (getIntent().hasExtra(FROM_GENERAL_SETTINGS)) {
                fromSettings = getIntent().hasExtra(FROM_GENERAL_SETTINGS);
                if (getIntent().getBooleanExtra(FROM_GENERAL_SETTINGS, false)) {
                    enableWizardFunction();
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(connectedOnPc);
                }
            }

            // Only the presence of the key matters, not its value.
            if (getIntent().hasExtra(PENDING_TRANSFER))
                hasPendingTransfer = true;

            if (getIntent().hasExtra(SOURCE)) {
                mSource = getIntent().getIntExtra(SOURCE, EXTRA_DEFAULT_VALUE);
            }
        }

        // Must run after mSource is read, because fragment three receives it in its constructor.
        List<Fragment> fragments = fillFragmentList();

        mViewPager = (CustomViewPager) findViewById(R.id.view_pager_container);
        // Swiping is off, so pages change only through setCurrentItem from the Next button or the
        // gallery return path below.
        mViewPager.enableSwiping(false);
        PagerAdapter adapter = new WizardCloudSetupAdapter(fragments, getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        mViewPager.addOnPageChangeListener(this);

        mIndicatorsContainer = (LinearLayout) findViewById(R.id.page_indicator_container);
        // With the four fragments this gives 4, so createPageIndicator builds 4 dots and 3 bars.
        mCountDots = adapter.getCount();
        createPageIndicator();

        enableWizardFunction();

        // When coming back from the gallery, jumps to page two. Because the listener is already
        // registered, onPageSelected(1) runs and updates labels and video, and the buttons then
        // stay locked until the device mounts.
        if (getIntent().getIntExtra("RETURN_TO_GALLERY", 0) != 0) {
            mViewPager.setCurrentItem(INDEX_PAGE_TWO);
            disableWizardFunction();
        }

        // Shown while MountFilesToBackupAsyncTask gathers files after Done is pressed.
        mLoadingFilesProgressDialog = new StoragePlusProgressDialog(this, getString(R.string.loading));

    }

    /**
     * Enabled and clickable are both set so the buttons ignore taps as well as looking inactive
     * when disabled.
     */
    private void enableWizardFunction() {
        mNextButton.setEnabled(true);
        mNextButton.setClickable(true);
        mDoneButton.setEnabled(true);
        mDoneButton.setClickable(true);
    }

    private void disableWizardFunction() {
        mNextButton.setEnabled(false);
        mNextButton.setClickable(false);
        mDoneButton.setEnabled(false);
        mDoneButton.setClickable(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectedOnPc, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcasts missed while stopped are made up for by re-running the readiness check on
        // every resume.
        new DeviceReadyToBackup().verifyDeviceReadyToBackup(this, fromSettings);

        restartVideo();
    }

    /**
     * Picks the clip for the current page. It is called from onResume and surfaceCreated, so the
     * animation resumes after onStop has stopped the player.
     */
    private void restartVideo() {
        switch (mViewPager.getCurrentItem()) {
            case INDEX_PAGE_ONE:
                playVideo(R.raw.plusstorage_animation_step1_30fps);
                // The snackbar message is shown once: removing the extra keeps the next resume
                // from showing it again.
                if (getIntent().hasExtra("SNAP_BAR_MESSAGE")) {
                    showSnackbarFeedback(getIntent().getStringExtra("SNAP_BAR_MESSAGE"));
                    getIntent().removeExtra("SNAP_BAR_MESSAGE");
                }
                break;
            case INDEX_PAGE_TWO:
                // API 23 and above get a different page-two clip than older versions, matching the
                // choice in onPageSelected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    playVideo(R.raw.plusstorage_animation_step2_30fps);
                } else {
                    playVideo(R.raw.plusstorage_animation_step2_1_30fps);
                }
                break;
            case INDEX_PAGE_THREE:
                playVideo(R.raw.plusstorage_animation_step3_30fps);
                break;
            case INDEX_PAGE_FOUR:
                playVideo(R.raw.plusstorage_animation_step4_30fps);
                break;
            default:
                break;
        }
    }

    /**
     * The list order defines the page indexes used throughout the activity.
     */
    private List<Fragment> fillFragmentList() {
        List<Fragment> fragments = new ArrayList<>();

        fragments.add(new ComputerBackupFragmentOne());
        fragments.add(new ComputerBackupFragmentTwo());
        fragments.add(new ComputerBackupFragmentThree(mSource));
        fragments.add(new ComputerBackupFragmentFour());

        return fragments;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Only stop and reset the player here; the player object is kept for the next onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectedOnPc);
        stopVideo();
        super.onStop();
    }

    /**
     * Lays the views out as dot, bar, dot, and so on: bar i-1 is added just before dot i. With 4
     * pages that is dot0, bar0, dot1, bar1, dot2, bar2, dot3, seven views in all. Only the first
     * dot starts activated and enabled.
     */
    private void createPageIndicator() {
        mIndicators = new ImageView[mCountDots];
        mBars = new ImageView[mCountDots - 1];

        int indicatorWidth = getResources().getDimensionPixelSize(R.dimen.wizard_pc_page_indicator_size);
        int indicatorHeight = getResources().getDimensionPixelSize(R.dimen.wizard_pc_page_indicator_size);
        int barWidth = getResources().getDimensionPixelSize(R.dimen.wizard_pc_bar_page_indicator_width);
        int barHeight = getResources().getDimensionPixelSize(R.dimen.wizard_pc_bar_page_indicator_height);

        for (int item = 0; item < mCountDots; item++) {
            mIndicators[item] = new ImageView(getApplicationContext());
            mIndicators[item].setBackgroundResource(R.drawable.page_indicator_pc_backup_selector);

            if (item == 0) {
                mIndicators[item].setActivated(true);
                mIndicators[item].setEnabled(true);
            } else {
                mIndicators[item].setActivated(false);
                mIndicators[item].setEnabled(false);
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(indicatorWidth, indicatorHeight);
            params.gravity = Gravity.CENTER_VERTICAL;

            LinearLayout.LayoutParams paramsBar = new LinearLayout.LayoutParams(barWidth, barHeight);
            paramsBar.gravity = Gravity.CENTER_VERTICAL;

            if (item > 0) {
                mBars[item - 1] = new ImageView(getApplicationContext());
                mBars[item - 1].setBackgroundResource(R.drawable.bar_pc_backup_selector);
                mIndicatorsContainer.addView(mBars[item - 1], paramsBar);
            }

            mIndicatorsContainer.addView(mIndicators[item], params);
        }
    }

    private void showSnackbarFeedback(String message) {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    @Override
    public void onBackPressed() {
        // Back button is disabled in this wizard.
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {

        // Page one has no case because the wizard never moves back to it; Next on page one opens
        // the gallery instead of paging.
        switch (position) {
            case INDEX_PAGE_TWO:
                mNextButton.setText(getString(R.string.ok_i_did_it));

                // Below API 23 the help dialog uses the first page-two text, otherwise the second.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    dialogInfo = StepByStepEnum.FRAG_TWO_INFORMATION_1;
                } else {
                    dialogInfo = StepByStepEnum.FRAG_TWO_INFORMATION_2;
                }

                mStepIndicatorSelect.setVisibility(View.GONE);
                mStepIndicatorConnect.setVisibility(View.VISIBLE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    playVideo(R.raw.plusstorage_animation_step2_30fps);
                } else {
                    playVideo(R.raw.plusstorage_animation_step2_1_30fps);
                }
                break;
            case INDEX_PAGE_THREE:
                mNextButton.setText(getString(R.string.back_button_wizard_computer_found_folder));

                dialogInfo = StepByStepEnum.FRAG_THREE_INFORMATION;

                String sourceString;

                if (mSource == 0)
                    sourceString = getString(R.string.stepbystep_dialog_source_phone);
                else
                    sourceString = getString(R.string.stepbystep_dialog_source_card);

                String destinationString = mSource == 0
                        ? getString(R.string.stepbystep_dialog_destination_source_phone)
                        : getString(R.string.stepbystep_dialog_destination_source_card);

                // The format receives the destination string first, then the source; with mSource
                // 0 both come from the phone variants. The result is stored back through
                // setDescription on the page-three entry.
                dialogInfo.setDescription(String.format(
                        getString(dialogInfo.getDescription()),
                        destinationString,
                        sourceString));

                mStepIndicatorConnect.setVisibility(View.GONE);
                mStepIndicatorFind.setVisibility(View.VISIBLE);
                playVideo(R.raw.plusstorage_animation_step3_30fps);
                break;
            case INDEX_PAGE_FOUR:
                // The last page swaps Next for Done, so only Done drives the finish path from
                // here.
                mNextButton.setVisibility(View.GONE);
                mDoneButton.setVisibility(View.VISIBLE);

                mDoneButton.setText(getString(R.string.ok_i_copied_it));

                dialogInfo = StepByStepEnum.FRAG_FOUR_INFORMATION;

                mStepIndicatorFind.setVisibility(View.GONE);
                mStepIndicatorCopy.setVisibility(View.VISIBLE);
                playVideo(R.raw.plusstorage_animation_step4_30fps);

                break;
        }

        // The current dot is activated and enabled, earlier dots enabled only, later dots neither.
        // For position 2: dot0 and dot1 enabled, dot2 activated, dot3 disabled.
        for (int item = 0; item < mCountDots; item++) {

            if (item == position) {
                mIndicators[item].setActivated(true);
                mIndicators[item].setEnabled(true);
            } else if (item > position) {
                mIndicators[item].setActivated(false);
                mIndicators[item].setEnabled(false);
            } else {
                mIndicators[item].setActivated(false);
                mIndicators[item].setEnabled(true);
            }
        }

        // Lights the bar leading into the current dot; bars are never cleared here, so passed bars
        // stay lit.
        mBars[position - 1].setActivated(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Leaving the gallery without RESULT_OK ends the whole wizard.
        if (requestCode == LOAD_FILES_REQUEST && resultCode != RESULT_OK) {
            finish();
        }
    }

    /**
     * Dispatches taps on the wizard's controls by view id.
     */
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.icon_help:
                GenericDialog genericDialog = new GenericDialog(getLayoutInflater());
                genericDialog.showStepByStepDialog(this, dialogInfo);

                break;
            case R.id.close_wizard_computer_backup:
                // Outside the settings path, closing asks for confirmation, because the dialog may
                // revert moved files.
                if (!fromSettings) {
                    showAlertDialog(getString(R.string.done_button_wizard_computer_dialog));
                } else {
                    finish();
                }
                break;

            case R.id.button_next_wizard_backup:
                // On page one, Next opens the gallery with the source so files can be chosen,
                // instead of advancing the pager.
                if (mViewPager.getCurrentItem() == INDEX_PAGE_ONE) {
                    Intent intent = new Intent(ComputerBackupActivity.this, CustomGallery.class);
                    intent.putExtra(SOURCE, mSource);
                    startActivityForResult(intent, LOAD_FILES_REQUEST);
                } else {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() < mViewPager.getAdapter().getCount() ? mViewPager.getCurrentItem() + 1 : mViewPager.getCurrentItem());
                }
                break;

            case R.id.button_done_wizard_backup:
                if (fromSettings) {
                    finish();
                } else {
                    // With no moved-file map the Done tap has no effect.
                    if (folderItems != null) {
                        mLoadingFilesProgressDialog.showProgressDialog();
                        new MountFilesToBackupAsyncTask().execute();
                    }
                }

                break;
        }
    }

    private AlertDialog buildAlertDialog(String message){

        // Not cancelable, so only its two buttons can close it.
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppDialogTransparentTheme)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // With a transfer pending, the main screen is brought back to the front
                        // instead of reverting anything.
                        if (hasPendingTransfer) {
                            Intent cancelIntent = new Intent(ComputerBackupActivity.this, MainScreenActivity.class);
                            cancelIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(cancelIntent);
                            finish();
                        } else {
                            // A revert runs only for a non-settings launch with a non-empty map;
                            // otherwise the user goes straight to the warning screen.
                            if (!fromSettings && folderItems != null && !folderItems.isEmpty()) {

                                DataRevertHelper dataRevertHelper = new DataRevertHelper(ComputerBackupActivity.this, ComputerBackupActivity.this, mSource);
                                dataRevertHelper.execute(folderItems);
                            } else {
                                sendToBackpWarningActivity();
                            }
                        }
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dismissAlertDialog();
                    }
                }).setCancelable(false)
                .create();

        // Button labels and colours are set in the show listener because AlertDialog creates its
        // buttons only when shown; they replace the yes/no labels given to the builder.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(getResources().getString(R.string.local_file_transfer_stop_button));
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(ComputerBackupActivity.this, R.color.text_button_color));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(getResources().getString(R.string.local_file_transfer_cancel_button));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(ComputerBackupActivity.this, R.color.text_button_color));
            }
        });

        return dialog;
    }

    public void showAlertDialog(String message) {

        // Dismisses any previous dialog first so two confirmations never stack.
        dismissAlertDialog();
        mAlertDialog = buildAlertDialog(message);
        mAlertDialog.show();
    }

    public void dismissAlertDialog() {

        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    @Override
    public void onError() {
        // On a failed revert only a toast is shown, and the user stays in the wizard.
        Toast.makeText(this, getResources().getString(R.string.error_copying_files), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess() {
        sendToBackpWarningActivity();
    }

    /**
     * Finishing here keeps the wizard off the back stack behind the warning screen.
     */
    private void sendToBackpWarningActivity() {
        Intent backupActivityIntent = new Intent(this, WizardComputerBackupWarningActivity.class);
        startActivity(backupActivityIntent);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The display must be attached before restartVideo prepares and starts a clip.
        mMediaPlayer.setDisplay(holder);
        restartVideo();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    public void playVideo(int video) {
        // stop and reset return the player to its idle state, which setDataSource requires,
        // whatever clip was playing before.
        mMediaPlayer.stop();
        mMediaPlayer.reset();

        try {
            // Builds an android.resource URI from the package name and the raw resource id.
            Uri mediaPlayerPath = Uri.parse("android.resource://" + this.getPackageName() + "/" + video);

            mMediaPlayer.setDataSource(this, mediaPlayerPath);
            // Synchronous prepare. Failures are only logged and start is still called.
            mMediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            WrapperLog.error("Error trying to prepare media player." + " " + e.getMessage());
        } catch (IllegalStateException e) {
            WrapperLog.error("Error trying to prepare media player." + " " + e.getMessage());
        } catch (IOException e) {
            WrapperLog.error("Error trying to prepare media player." + " " + e.getMessage());
        }

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is requested from the prepared listener.
                mp.setLooping(true);
            }
        });
        mMediaPlayer.start();
    }

    public void stopVideo() {
        // After reset the same player can load the next clip in playVideo.
        mMediaPlayer.stop();
        mMediaPlayer.reset();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the native player; no playVideo call may follow this.
        mMediaPlayer.release();
    }

    /**
     * Collects the files to hand over after Done. onClick starts it only when folderItems is
     * non-null, which the size check below relies on.
     */
    public class MountFilesToBackupAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread. The folder scan happens only when an inconsistency folder is
            // found and the map is empty, and then the scan's result replaces the map.
            File inconsistencyFolder = Utils.detectComputerBackupInconsistency();
            if (inconsistencyFolder != null) {
                if (folderItems.size() == 0) {
                    folderItems = LocalHelper.getAllMediaFiles(inconsistencyFolder);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread: passes the map and the source to the delete screen, closes
            // the progress dialog and finishes the wizard.
            Intent intent = new Intent(ComputerBackupActivity.this, DeleteTransferredFileActivity.class);
            intent.putExtra(MOVED_FILES, (Serializable) folderItems);
            intent.putExtra(SOURCE, mSource);

            startActivity(intent);
            mLoadingFilesProgressDialog.dismissProgressDialog();
            finish();
        }
    }

}
