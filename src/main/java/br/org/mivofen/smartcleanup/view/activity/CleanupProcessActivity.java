/*
 * Shows the user's already uploaded photos and videos in sections so some can be picked and then
 * deleted from the device one by one. onCreate starts a background load through the business
 * object, and a second later buildContent groups the loaded files into a TreeSet by title and
 * doOnResume builds the list adapter from those groups. The sort picked in the filter popup is a
 * static field shared with the comparator, and a static task regroups the files off the main
 * thread. Turning the floating button on rebuilds the list from the selection, and a handler
 * runnable deletes one file every DELAY ms, updating the progress until none is left and then
 * opening the done screen.
 */
package br.org.mivofen.smartcleanup.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.domain.enumeration.EnumImageVideo;
import br.org.mivofen.smartcleanup.model.domain.enumeration.SortType;
import br.org.mivofen.smartcleanup.utils.FilesKeeperSortSubSection;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.helper.StoragePlusProgressDialog;
import br.org.mivofen.smartcleanup.view.adapter.CleanupProcessAdapter;
import br.org.mivofen.smartcleanup.view.component.LocalFilesByDates;
import br.org.mivofen.smartcleanup.view.component.util.GenericDialog;
import br.org.mivofen.smartcleanup.view.listener.IFilesKeeperFragment;
import br.org.mivofen.smartcleanup.view.listener.IUpdatableHeader;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Keeps all grouping, selection and deletion state in instance fields; apart from the two task
 * backgrounds, everything here runs on the main thread.
 */
public class CleanupProcessActivity extends BaseActivity implements
        IFilesKeeperFragment, IUpdatableHeader {

    /**
     * Separator passed between the removed size and the total size in the header text that
     * fillHeader builds.
     */
    private static final String SLASH = "/";

    /**
     * Columns per row, handed to every adapter built here and to each FilesKeeperSortSubSection.
     */
    private final int TOTAL_COLUMNS = 3;
    /**
     * The delay in milliseconds to dismiss dialog.
     */
    private final static long TIME_TO_DISMISS_DIALOG = 1000;

    /**
     * Static, so it is shared with SortByTitle and kept across instances of this activity; the
     * filter popup changes it, and getTitle and the comparator read it.
     */
    private static SortType sortType = SortType.SORT_BY_DATE;

    /**
     * Locale read from the configuration in searchDataFromSelectedFolders and used by getTitle for
     * date titles.
     */
    private Locale current;

    /**
     * True until buildContent finds files; it picks the menu in onCreateOptionsMenu and keeps
     * doOnResume from building an adapter.
     */
    private boolean noFile;

    private CleanupProcessAdapter fileListAdapter;

    /**
     * Titles of the sections in sectionList, in the same order; populateLists uses it to spot a
     * new section.
     */
    private List<String> sectionTitles = new ArrayList<String>();

    /**
     * Each map holds one key, a section title, mapped to that section's files; this same list
     * object is handed to the adapter, so it is changed on the main thread.
     */
    private List<Map<String, List<Object>>> sectionList = new ArrayList<Map<String, List<Object>>>();

    private CheckBox checkBox;

    private ViewGroup checkBoxParent;

    /**
     * Created while the activity is constructed on the main thread, so the deletion runnable
     * posted to it runs there as well.
     */
    private Handler handler = new Handler();

    /**
     * Set by pauseProcess; while it is true the runnable neither deletes nor reschedules.
     */
    private boolean paused = false;

    private ListView filesListView;

    private ProgressBar mProgressBar;

    private StoragePlusProgressDialog storagePlusProgressDialog;

    /**
     * Deletions done so far. It drives the progress bar, and while it is 0 startProcess sets the
     * bar's maximum.
     */
    private int mDeletionProgress = 0;

    private static final int PAUSE_PROCESS = 15;

    private static final int RESUME_PROCESS = 30;

    /**
     * Set by the pause dialog buttons so the next doOnResume skips building an adapter; doOnResume
     * then resets it.
     */
    private boolean fromActivityResult = false;

    private static final String AMOUNT_IMAGE = "amountImageDeleted";

    private static final String AMOUNT_VIDEO = "amountVideoDeleted";

    /**
     * Extra keys on the intent that opens CleanupDone.
     */
    private static final String TOTAL_CLEANED = "totalCleaned";

    private static final String TOTAL_FILES = "totalFiles";

    /**
     * Gap in milliseconds between two deletions by the runnable.
     */
    private static final long DELAY = 1200;

    /**
     * Deleted images and deleted other files, counted separately and summed for the pause dialog
     * text.
     */
    private int amountImageDeleted = 0;

    private int amountVideoDeleted = 0;

    /**
     * Bytes deleted so far, shown on the left side of the header.
     */
    private long totalRemoved = 0;

    /**
     * Bytes of the selection. fillHeader computes it once while it is 0 and keeps it, and it is
     * sent as TOTAL_CLEANED.
     */
    private long totalUploaded = 0;

    /**
     * Counts of the current selection, written by fillSelection and summed for TOTAL_FILES.
     */
    private int totalVideo = 0;

    private int totalPhoto = 0;

    /**
     * Set by startProcess and never cleared in this class; onResume uses it to restart deletion.
     */
    private boolean removing = false;

    private MenuItem mMenuFilter;

    private MenuItem mMenuSettings;

    private MenuItem mMenuCheckAll;

    private int amountOfFiles;

    /**
     * Copy of the uploaded files, taken from the business object by isThereAnyFileToCleanUp.
     */
    private transient List<LocalFile> listFile;

    private StoragePlusProgressDialog loadingProgress;

    /**
     * One entry per section title, ordered by SortByTitle; each entry holds the files of its
     * section.
     */
    private TreeSet<LocalFilesByDates> listLocalFilesByDates;

    /**
     * Subsection info per title, in first-seen title order, with each size kept equal to its
     * group's file count.
     */
    private LinkedHashMap<String, FilesKeeperSortSubSection> listsPositions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resets the selection counts that TOTAL_FILES is built from.
        totalPhoto = 0;
        totalVideo = 0;
        loadingProgress = new StoragePlusProgressDialog(this, SmartCleanUpApplication
                .getContext()
                .getString(R.string.text_loading));
        loadingProgress.showProgressDialog();
        setContentView(R.layout.activity_cleanup_process);
        // noFile stays true until buildContent runs, so the first onResume builds no adapter while
        // data is still loading.
        noFile = true;
        // Loads in the background; its onPostExecute calls buildContent and doOnResume a second
        // later and dismisses loadingProgress.
        new LoadingDataAsync().execute();
        doHeader();
    }

    private void doHeader() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.clean_up_process_toolbar);
        setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setElevation(0);
            bar.setTitle(getString(R.string.cloud_backup_text));
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs on the main thread after loading. When there are files, it sets the list layout again,
     * shows the total size of all uploaded files, wires the floating button and groups the files;
     * otherwise it shows the no-file layout.
     */
    private void buildContent() {
        if (isThereAnyFileToCleanUp()) {
            noFile = false;
            // The layout is set again, so every view has to be looked up after this line.
            setContentView(R.layout.activity_cleanup_process);
            fillTotalToDelete();

            findViewById(R.id.activity_cleanup_process_floating_buttom)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button's activated state is the toggle: activated means deleting,
                        // and not activated means paused.
                        v.setActivated(!v.isActivated());
                        if (v.isActivated()) {
                            if (fileListAdapter != null
                                    && !fileListAdapter.getSelectedFileList().isEmpty()) {
                                startProcess();
                            } else {
                                // With nothing selected the toggle is flipped back, so the button
                                // stays inactive.
                                v.setActivated(!v.isActivated());
                                Toast
                                    .makeText(CleanupProcessActivity.this,
                                        R.string.no_selected_files, Toast.LENGTH_LONG)
                                    .show();
                            }
                        } else {
                            pauseProcess();
                        }
                    }
                });

            mProgressBar = (ProgressBar)findViewById(R.id.cleanup_process_deletion_progress_bar);

            Toolbar toolbar = (Toolbar)findViewById(R.id.clean_up_process_toolbar);
            setSupportActionBar(toolbar);
            ActionBar bar = getSupportActionBar();
            bar.setElevation(0);
            bar.setTitle(getString(R.string.cloud_backup_text));
            bar.setDisplayHomeAsUpEnabled(true);

            filesListView = (ListView)findViewById(R.id.activity_cleanup_process_listview);
            if (listLocalFilesByDates != null) {
                listLocalFilesByDates.clear();
            }
            // A fresh set with the SortByTitle comparator receives the groups built by
            // searchDataFromSelectedFolders.
            listLocalFilesByDates = new TreeSet<LocalFilesByDates>(new SortByTitle());
            searchDataFromSelectedFolders(false);
        } else {
            noFile = true;
            setContentView(R.layout.no_file_clean);
            Toolbar toolbar = (Toolbar)findViewById(R.id.set_toolbar_no_file);
            setSupportActionBar(toolbar);
            ActionBar bar = getSupportActionBar();
            bar.setTitle(getResources().getString(R.string.cloud_backup_text));
            bar.setElevation(0);
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Counts the selected images and other files, writes them as plural phrases into the subtitle
     * and syncs the check-all box. Example: 2 images and 1 video give both phrases joined by "& ",
     * while 0 images give an empty photo phrase and no joiner.
     */
    @Override
    public void fillSelection() {
        Map<String, LocalFile> files = fileListAdapter.getSelectedFileList();
        int totalPhoto = 0;
        int totalVideo = 0;
        for (String fileKey : files.keySet()) {
            LocalFile localFile = files.get(fileKey);

            if (localFile.getTypeImageVideo().equals(EnumImageVideo.IMAGE)) {
                totalPhoto++;
            } else {
                totalVideo++;
            }
        }
        String textPhoto = "";
        if (totalPhoto > 0) {
            textPhoto = getResources().getQuantityString(R.plurals.text_photo, totalPhoto,
                    totalPhoto);
        }
        String textVideo = "";
        if (totalVideo > 0) {
            textVideo = getResources().getQuantityString(R.plurals.text_video, totalVideo,
                    totalVideo);
        }

        String complement = "";

        if (totalPhoto > 0 && totalVideo > 0)
            complement = "& ";

        ((TextView)findViewById(R.id.text_about_file_total_size)).setText(String.format(
                getString(R.string.text_about_file_selection), textPhoto, complement, textVideo));

        // The listener is detached while the box is set, so setChecked does not call checkAll and
        // loop back here; the box shows checked once the selection count reaches the size of
        // listFile.
        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(totalPhoto + totalVideo >= listFile.size());
            checkBox.setOnCheckedChangeListener(checkedChangeListener);
        }
        this.totalPhoto = totalPhoto;
        this.totalVideo = totalVideo;
    }

    /**
     * True once deletion has started.
     */
    @Override
    public boolean isRemoving() {
        return removing;
    }

    /**
     * Sums the sizes of every uploaded file, not only the selected ones, into a local that shadows
     * the field, shows the total in the header title and clears the subtitle.
     */
    public void fillTotalToDelete() {
        long totalUploaded = 0;
        for (LocalFile localFile : listFile) {
            totalUploaded += localFile.getFileSize();
        }
        ((TextView)findViewById(R.id.text_header_title)).setText(String.format(
                getString(R.string.total_to_delete), Utils.getShortBytesAsString(totalUploaded)));
        ((TextView)findViewById(R.id.text_about_file_total_size)).setText("");
    }

    /**
     * Shows the removed bytes against the selection's total. The total is summed only while the
     * field is 0, so after the first call it stays fixed as files are deleted. Example: with 2 MB
     * and 3 MB selected and 2 MB removed, the format gets the 2 MB text, SLASH and the 5 MB text.
     */
    @Override
    public void fillHeader() {
        if (fileListAdapter != null && totalUploaded == 0) {
            Map<String, LocalFile> files = fileListAdapter.getSelectedFileList();
            for (String fileKey : files.keySet()) {
                LocalFile localFile = files.get(fileKey);
                totalUploaded += localFile.getFileSize();
            }
        }
        ((TextView)findViewById(R.id.text_about_file_total_size)).setText(String.format(
                getString(R.string.text_about_file_total_size),
                Utils.getShortBytesAsString(totalRemoved),
                SLASH,
                Utils.getShortBytesAsString(totalUploaded)));
    }

    /**
     * Stops deletion: the flag halts a tick that is already running, removeCallbacks drops the
     * pending one, and the button is turned off before the dialog asks whether to resume or quit.
     */
    private void pauseProcess() {
        paused = true;
        mProgressBar.setVisibility(View.GONE);
        handler.removeCallbacks(runnable);
        findViewById(R.id.activity_cleanup_process_floating_buttom).setActivated(false);
        showPauseDialog();
    }

    /**
     * Starts or resumes deletion. It hides the menu actions, rebuilds the sections from the
     * selection alone so the list shows only the files to delete, and then posts the runnable at
     * once.
     */
    private void startProcess() {
        removing = true;
        changeMenuButtonsVisibility(!removing);
        ((TextView)findViewById(R.id.text_header_title)).setText(R.string.txt_about_advise_user);
        mProgressBar.setVisibility(View.VISIBLE);
        // Only the first start sets the maximum; a resume keeps it, so the progress goes on from
        // mDeletionProgress.
        if (0 == mDeletionProgress) {
            mProgressBar.setMax(fileListAdapter.getSelectedFileList().size());
        }
        sectionList.clear();
        sectionTitles.clear();
        for (String key : fileListAdapter.getSelectedFileList().keySet()) {
            LocalFile localFile = fileListAdapter.getSelectedFileList().get(key);
            populateLists(getTitle(localFile), localFile);
        }
        // The selection map is taken before the adapter gets the new sections and a cleared
        // header, and it is set back afterwards.
        Map<String, LocalFile> selectedFileList = fileListAdapter.getSelectedFileList();
        fileListAdapter.setSectionList(sectionList);
        fileListAdapter.clearHeader();
        fileListAdapter.getCount();
        fileListAdapter.setSelectedFileList(selectedFileList);
        fileListAdapter.notifyDataSetChanged();

        // paused is cleared before posting; otherwise the first tick would do nothing.
        paused = false;
        fillHeader();
        handler.post(runnable);
    }

    /**
     * Called after each deletion. It rebuilds the sections from the current selection the same way
     * startProcess does, refreshes the header and moves the progress bar on by one.
     */
    private void continueProcess() {
        sectionList.clear();
        sectionTitles.clear();
        for (String key : fileListAdapter.getSelectedFileList().keySet()) {
            LocalFile localFile = fileListAdapter.getSelectedFileList().get(key);
            populateLists(getTitle(localFile), localFile);
        }
        Map<String, LocalFile> selectedFileList = fileListAdapter.getSelectedFileList();
        fileListAdapter.setSectionList(sectionList);
        fileListAdapter.clearHeader();
        fileListAdapter.getCount();
        fileListAdapter.setSelectedFileList(selectedFileList);
        fileListAdapter.notifyDataSetChanged();
        fillHeader();
        paused = false;
        mDeletionProgress++;
        mProgressBar.setProgress(mDeletionProgress);
    }

    /**
     * Tells how many files were deleted so far, using a plural string filled with that count, and
     * offers quit or resume.
     */
    private void showPauseDialog() {

        int totalFiles = amountVideoDeleted + amountImageDeleted;

        String dialogDescription = getResources().getQuantityString(R.plurals.cleanup_summarize,
                totalFiles);
        dialogDescription = String.format(dialogDescription, totalFiles);

        DialogInterface.OnClickListener resumeButton = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Resume turns the button back on and calls startProcess, which keeps the progress
                // maximum once a file has been deleted.
                fromActivityResult = true;
                findViewById(R.id.activity_cleanup_process_floating_buttom).setActivated(true);
                startProcess();

            }
        };

        DialogInterface.OnClickListener quitButton = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Quit only closes the dialog, so deletion stays paused and the button stays off.
                fromActivityResult = true;
                dialog.dismiss();
            }
        };
        GenericDialog dialog = new GenericDialog(getLayoutInflater());
        dialog.showGenericDialog(CleanupProcessActivity.this,
                R.string.cleanup_files_stopped_dialog_title, dialogDescription,
                R.string.quit_button, quitButton, R.string.resume_button, resumeButton);
    }

    /**
     * Runs on the main-thread handler and deletes one file per tick, rescheduling itself every
     * DELAY ms. It stops rescheduling only when paused or when the adapter returns no next file;
     * onPause drops its pending tick and onResume posts it again.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!paused) {
                LocalFile localFile = fileListAdapter.getNextToDelete();
                if (localFile != null) {
                    // The file is removed through the business object, and its size and type are
                    // counted right after.
                    SmartCleanUpBO.getInstance().deleteAbstractFile(localFile);
                    totalRemoved += localFile.getFileSize();
                    if (localFile.getTypeImageVideo().equals(EnumImageVideo.IMAGE)) {
                        amountImageDeleted++;
                    } else {
                        amountVideoDeleted++;
                    }
                    // The handler runs on the main thread, so runOnUiThread runs continueProcess
                    // at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            continueProcess();// NAO TIRAR
                        }
                    });
                    // After the last file, the done screen gets the selection count and the total
                    // bytes, and this activity finishes; onPause then drops the tick posted below.
                    if (!fileListAdapter.hasNextToDelete()) {
                        Intent intent = new Intent(CleanupProcessActivity.this,
                                CleanupDone.class);
                        intent.putExtra(TOTAL_FILES, totalPhoto + totalVideo);
                        intent.putExtra(TOTAL_CLEANED, totalUploaded);
                        startActivity(intent);
                        finish();
                    }
                    // Example: with three files selected, deletions happen at about 0, 1200 and
                    // 2400 ms; a null next file ends the chain without rescheduling.
                    handler.postDelayed(this, DELAY);
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        doHeader();
        // doOnResume builds the adapter only when files are loaded and no adapter exists yet.
        doOnResume();
        // A deletion that onPause held goes on with the next file.
        if (removing && !paused) {
            handler.post(runnable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No file is deleted while the screen is away or closing.
        handler.removeCallbacks(runnable);
    }

    /**
     * Builds the adapter once, from the grouped files, after loading. It is reached from onResume
     * and from LoadingDataAsync, and the flag makes it skip once after the pause dialog.
     */
    private void doOnResume() {

        /* GERENCIANDO O RESUME PARA NÃO-criar uma nova Adapter ao retornar do Settings */
        if (!fromActivityResult && !noFile && fileListAdapter == null) {
            // Sections are filled before the adapter is created over sectionList.
            initListItems();
            fileListAdapter = new CleanupProcessAdapter(this,
                    R.layout.cleanup_process_list_item,
                    sectionList,
                    TOTAL_COLUMNS);
            filesListView.setAdapter(fileListAdapter);
            fileListAdapter.notifyDataSetChanged();
        }

        fromActivityResult = false;
    }

    /**
     * The menu depends on noFile at the moment it is built; the full menu with the check-all,
     * filter and settings action views appears only once files exist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        if (!noFile) {
            inflater.inflate(R.menu.cleanup_process_menu, menu);

            mMenuCheckAll = menu.findItem(R.id.cleanup_process_check_all);
            // Check-all is a custom action view; a click on its parent is forwarded to the
            // checkbox so that the listener fires.
            checkBoxParent = (ViewGroup)mMenuCheckAll.getActionView();
            checkBox = (CheckBox)checkBoxParent.findViewById(R.id.checkbox);
            checkBox.setOnCheckedChangeListener(checkedChangeListener);
            checkBoxParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.performClick();
                }
            });

            mMenuFilter = menu.findItem(R.id.cleanup_process_filter);
            mMenuFilter.getActionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSubMenu(view);
                }
            });

            mMenuSettings = menu.findItem(R.id.cleanup_process_settings);
            mMenuSettings.getActionView().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View item) {
                    // Settings opens only when Utils.wifiChecker(false) returns true; otherwise a
                    // toast is shown.
                    if (Utils.wifiChecker(false)) {
                        Intent settings = new Intent(CleanupProcessActivity.this,
                                CloudBackupSettingsActivity.class);
                        startActivity(settings);
                    } else {
                        Toast.makeText(
                                CleanupProcessActivity.this,
                                CleanupProcessActivity.this.getString(R.string.settings_disconnect),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            inflater.inflate(R.menu.cleanup_no_file, menu);
        }

        return true;
    }

    /**
     * Opens a popup with the three sorts. Each choice sets the static sortType, shows a progress
     * dialog and regroups the files in SearchDataAsyncTask, which dismisses that dialog.
     */
    public void showSubMenu(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.cleanup_submenu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.cleanup_process_filter_by_folders: {
                        sortType = SortType.SORT_BY_FOLDER;
                        showProgress();
                        new SearchDataAsyncTask(CleanupProcessActivity.this).execute();
                        break;
                    }
                    case R.id.cleanup_process_filter_by_date: {
                        sortType = SortType.SORT_BY_DATE;
                        showProgress();
                        new SearchDataAsyncTask(CleanupProcessActivity.this).execute();
                        break;
                    }
                    case R.id.cleanup_process_filter_by_type: {
                        sortType = SortType.SORT_BY_TYPE;
                        showProgress();
                        new SearchDataAsyncTask(CleanupProcessActivity.this).execute();
                        break;
                    }
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = false;

        // Home finishes the activity; the settings item runs the same Wi-Fi check as the action
        // view.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            case R.id.cleanup_process_settings:
                if (Utils.wifiChecker(false)) {
                    Intent settings = new Intent(CleanupProcessActivity.this,
                            CloudBackupSettingsActivity.class);
                    startActivity(settings);
                } else {
                    Toast.makeText(
                            CleanupProcessActivity.this,
                            CleanupProcessActivity.this.getString(R.string.settings_disconnect),
                            Toast.LENGTH_LONG).show();
                }
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    /**
     * Selects or clears every file in the adapter, then recounts the selection.
     */
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            fileListAdapter.checkAll(isChecked);
            fileListAdapter.notifyDataSetChanged();
            fillSelection();
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Shows or hides the three action items. mMenuCheckAll is null until the full menu is built,
     * and once it exists the other two are set as well.
     */
    private void changeMenuButtonsVisibility(boolean isVisible) {
        if (mMenuCheckAll != null) {
            mMenuCheckAll.setVisible(isVisible);
            mMenuFilter.setVisible(isVisible);
            mMenuSettings.setVisible(isVisible);
        }
    }

    /**
     * Does nothing in this activity.
     */
    @Override
    public void updateListAdapterFiles(List<LocalFile> listFiles) {

    }

    @Override
    public void endPersisted() {

    }

    /**
     * Groups listFile into listLocalFilesByDates in two passes. The first adds one entry per file,
     * which the TreeSet drops when it compares equal to an entry already there; the second puts
     * each file into the first entry, in set order, whose title matches. It also runs off the main
     * thread from SearchDataAsyncTask.
     */
    private void searchDataFromSelectedFolders(boolean fillAgain) {
        current = getResources().getConfiguration().locale;
        // Makes the configuration locale the process default as well.
        Locale.setDefault(current);
        if (listsPositions == null)
            listsPositions = new LinkedHashMap<String, FilesKeeperSortSubSection>();
        else
            listsPositions.clear();

        // PREENCHENDO LISTAS PARCIALMENTE
        for (LocalFile localfile : listFile) {

            // Files without a modification date get no group.
            if (localfile.getLastModified() == null) {
                continue;
            }
            String title = getTitle(localfile);

            LocalFilesByDates filesToday = new LocalFilesByDates(title,
                    localfile.getLastModified().getTime());

            // In date sort, entries compare by getTitleDate, and otherwise by title, so extra
            // entries can share a title. They stay empty because the second pass stops at the
            // first match, and initListItems skips empty entries.
            listLocalFilesByDates.add(filesToday);
        }

        // PREENCHENDO LISTAS RESTANTES
        for (LocalFile localfile : listFile) {

            Date dateFile = localfile.getLastModified();
            // Undated files get no title and pass through the inner loop without being placed.
            String title = dateFile == null ? null : getTitle(localfile);
            for (LocalFilesByDates localfileByDate : listLocalFilesByDates) {

                if (dateFile != null) {
                    if (title.equals(localfileByDate.getTitle())) {

                        // Files outside internal storage are left out while the SD card is
                        // unavailable.
                        if (!Utils.isInternalStorage(localfile.getPath())
                                && !SmartCleanUpBO.getInstance().isAvailableSDCard()) {
                            break;
                        }

                        // NUMERO DE FILETAS DIAS
                        if (!listsPositions.containsKey(title)) {
                            // Each title's subsection is created from the first file placed under
                            // it, using that file's date.
                            listsPositions.put(title, new FilesKeeperSortSubSection(localfileByDate
                                    .getTitle(), localfile.getLastModified(),
                                    TOTAL_COLUMNS));
                        }

                        // IMAGENS POR DIAS (LINHAS)
                        localfileByDate.addList(localfile);

                        listsPositions.get(localfileByDate.getTitle())
                            .setSize(localfileByDate.getList().size());
                        break;
                    }

                }
            }
        }

    }

    /**
     * Refills sectionList from the groups in set order, so sections run newest date first in date
     * sort and by title otherwise; empty groups add nothing.
     */
    private void initListItems() {
        sectionTitles.clear();
        sectionList.clear();
        for (LocalFilesByDates localfileByDate : listLocalFilesByDates) {
            if (localfileByDate.getList() != null && localfileByDate.getList().size() > 0) {
                for (LocalFile localFile : localfileByDate.getList()) {
                    populateLists(localfileByDate.getTitle(), localFile);
                }
            }
        }
    }

    /**
     * Appends a one-key section map for a title not seen before, then adds the file to the map
     * that holds its title. Example: (A,f1), (B,f2), (A,f3) give [{A:[f1,f3]}, {B:[f2]}] and
     * titles [A, B].
     */
    private void populateLists(String sectionName, LocalFile localFile) {
        Map<String, List<Object>> map = new HashMap<String, List<Object>>();

        if (!sectionTitles.contains(sectionName)) {
            sectionTitles.add(sectionName);
            map.put(sectionName, new ArrayList<Object>());
            sectionList.add(map);
        }
        for (Map<String, List<Object>> sectionMap : sectionList) {
            if (sectionMap.containsKey(sectionName)) {
                sectionMap.get(sectionName).add(localFile);
            }
        }
    }

    private String getTitle(LocalFile localfile) {

        String title;
        switch (sortType) {
            case SORT_BY_FOLDER:
                // Drops the first character of the cloud path, so "/DCIM/Camera" gives
                // "DCIM/Camera"; the path must not be empty.
                title = localfile.getCloudPath().substring(1);
                break;
            case SORT_BY_TYPE:
                // Any file that is not an image counts as a video.
                if (localfile.getTypeImageVideo() == EnumImageVideo.IMAGE) {
                    title = getResources().getString(R.string.sort_files_photos);
                } else {
                    title = getResources().getString(R.string.sort_files_videos);
                }
                break;
            // SORT_BY_STATUS is not offered in the popup but is handled here.
            case SORT_BY_STATUS:
                if (localfile.isUploaded()) {
                    title = getResources().getString(R.string.sort_files_uploaded);
                } else {
                    title = getResources().getString(R.string.sort_files_uploading);
                }
                break;
            default:
                // Date sort, and any other value, uses the long date format of current, which must
                // already be set; the date must not be null.
                title = DateFormat.getDateInstance(DateFormat.LONG, current)
                    .format(localfile.getLastModified());
        }

        return title;
    }

    /**
     * Builds a new adapter on every call and carries over the old adapter's selection map. It then
     * attaches the adapter and refills sectionList, which the adapter shares, before notifying.
     */
    private void updateListView(boolean fillAgain) {
        if (fileListAdapter == null) {
            fileListAdapter = new CleanupProcessAdapter(this,
                    R.layout.cleanup_process_list_item,
                    sectionList,
                    TOTAL_COLUMNS);
        } else {
            Map<String, LocalFile> selectedFileList = fileListAdapter.getSelectedFileList();
            fileListAdapter = new CleanupProcessAdapter(this,
                    R.layout.cleanup_process_list_item,
                    sectionList,
                    TOTAL_COLUMNS);
            fileListAdapter.setSelectedFileList(selectedFileList);
        }
        fileListAdapter.setSectionList(sectionList);
        filesListView.setAdapter(fileListAdapter);
        initListItems();
        fileListAdapter.notifyDataSetChanged();
    }

    /**
     * Kept in a field so that SearchDataAsyncTask can dismiss it.
     */
    private void showProgress() {
        storagePlusProgressDialog = new StoragePlusProgressDialog(this,
                SmartCleanUpApplication.getContext().getString(
                        R.string.loading_files_gallery));
        storagePlusProgressDialog.showProgressDialog();
    }

    /**
     * Static task holding the activity. It clears the group set and positions before regrouping,
     * which the comparator requires after sortType changes. The sections, the list and the dialog
     * are updated in onPostExecute on the main thread.
     */
    public static class SearchDataAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Strong reference to the activity, where all the state this task touches lives.
         */
        CleanupProcessActivity activity;

        public SearchDataAsyncTask(CleanupProcessActivity activity) {
            this.activity = activity;
        }

        @Override
        protected Void doInBackground(Void... params) {
            activity.listLocalFilesByDates.clear();
            activity.listsPositions.clear();
            activity.searchDataFromSelectedFolders(false);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The sections are the adapter's list, so they change on the main thread only.
            activity.sectionList.clear();
            activity.sectionTitles.clear();
            activity.updateListView(false);
            activity.storagePlusProgressDialog.dismissProgressDialog();
        }
    }

    /**
     * Replaces listFile with a fresh copy of the business object's uploaded list and reports
     * whether it holds any file.
     */
    public boolean isThereAnyFileToCleanUp() {
        listFile = new ArrayList<LocalFile>();
        listFile.addAll(SmartCleanUpBO.getInstance().getListLocalFileUploaded());
        amountOfFiles = listFile.size();
        return listFile != null && !listFile.isEmpty();
    }

    /**
     * Inner task, so it reaches the activity's fields directly.
     */
    public class LoadingDataAsync extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Fills the business object's file list from its DAO; isThereAnyFileToCleanUp later
            // reads the uploaded part.
            SmartCleanUpBO.getInstance().setListLocalFileFromDAO();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The Handler is created in onPostExecute on the main thread, so the delayed work runs
            // there after TIME_TO_DISMISS_DIALOG.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips building views if the activity was destroyed during the wait.
                    if (!isDestroyed()) {
                        buildContent();
                        // onResume ran with noFile true before loading finished, so the adapter is
                        // built here.
                        doOnResume();
                        loadingProgress.dismissProgressDialog();
                    }
                }

            }, TIME_TO_DISMISS_DIALOG);
        }
    }

    /**
     * Orders groups by descending getTitleDate in date sort and by natural title order otherwise;
     * a result of 0 makes the TreeSet treat two groups as one. Example: dates 200 and 100 give -1,
     * so 200 comes first.
     */
    private static class SortByTitle implements Comparator<LocalFilesByDates>, Serializable {

        private static final long serialVersionUID = 3003931373656477203L;

        @Override
        public int compare(LocalFilesByDates n1, LocalFilesByDates n2) {

            int compareReturn;
            // Reads the static sortType at each comparison, so a set built under one sort is out
            // of order under another.
            if (sortType == SortType.SORT_BY_DATE) {
                if (n1.getTitleDate() > n2.getTitleDate()) {
                    compareReturn = -1;
                } else if (n1.getTitleDate() < n2.getTitleDate()) {
                    compareReturn = 1;
                } else {
                    compareReturn = 0;
                }
            } else {
                compareReturn = n1.getTitle().compareTo(n2.getTitle());
            }

            return compareReturn;
        }
    }
}
