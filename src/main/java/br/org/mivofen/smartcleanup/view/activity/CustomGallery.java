/*
 * Lets the user pick folders, and then files inside one folder, from a chosen storage source and
 * hands the choice to a background DataTransferHelper. The activity hosts two fragments in one
 * container: a folder grid with a long-press multi-select action mode, and a file list grouped
 * into sections by date, type or size, opened by tapping a folder. The source index arrives in the
 * "SOURCE" extra and lives in a static field that both static nested fragments read, together with
 * static views (select-all checkboxes, confirm button, header) that the options menu and action
 * mode assign. The fragments write back into the activity's totalSelected, availableMemory,
 * cleanList and dataTransferHelper. onResume puts a fresh folder grid in the container only while
 * no transfer task is running.
 */
package br.org.mivofen.smartcleanup.view.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.abstracts.IFilterCallback;
import br.org.mivofen.smartcleanup.abstracts.IItemsSelectedListener;
import br.org.mivofen.smartcleanup.abstracts.IListFilesCallback;
import br.org.mivofen.smartcleanup.abstracts.IListFoldersCallback;
import br.org.mivofen.smartcleanup.abstracts.OnMenuItemSelected;
import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.controller.receiver.DeviceReadyToBackup;
import br.org.mivofen.smartcleanup.model.FolderItems;
import br.org.mivofen.smartcleanup.model.domain.enumeration.SortType;
import br.org.mivofen.smartcleanup.utils.FilesKeeperSortSubSection;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.helper.DataTransferHelper;
import br.org.mivofen.smartcleanup.utils.helper.ListFilesAsync;
import br.org.mivofen.smartcleanup.utils.helper.ListFoldersAsync;
import br.org.mivofen.smartcleanup.utils.helper.StoragePlusProgressDialog;
import br.org.mivofen.smartcleanup.view.adapter.ListFilesAdapter;
import br.org.mivofen.smartcleanup.view.adapter.ListFoldersAdapter;
import br.org.mivofen.smartcleanup.view.component.FolderItemsByDates;
import br.org.mivofen.smartcleanup.view.listener.IUpdatableHeader;
import br.org.mivofen.smartcleanup.view.utils.StorageHelper;

import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CustomGallery extends BaseActivity {

    /**
     * Tag under which ListFileFragment is added, so the confirm button, the sort popup and back
     * handling can find the file list again.
     */
    private static final String LIST_FILES_FRAGMENT_TAG = "LIST_FILES_FRAGMENT_TAG";
    /**
     * Action views are static so the static nested fragments can reach them; they are only
     * assigned once onCreateOptionsMenu or onCreateActionMode has run.
     */
    private static View mMenuCheckAll;
    private static View mConfirmSelection;
    private static CheckBox checkBox;
    /**
     * Storage source index from the "SOURCE" extra; 0 selects internal memory, and
     * validateFullMemory treats 1 as external. Being static and set only when the extra exists, it
     * keeps its earlier value, or 0, when the extra is absent.
     */
    private static int source;
    /**
     * Header that the fragments show when a non-internal source holds files or folders that cannot
     * be backed up.
     */
    private static LinearLayout cleanUpProcessHeader;
    private static ImageView mImgDoneItem;
    /**
     * Select-all checkbox of the folder action mode, reassigned each time a new action mode is
     * created.
     */
    private static CheckBox folderCheckBox;

    /**Object for interaction*/
    public OnMenuItemSelected onMenuItemSelected;

    /**
     * Free space left on the source after subtracting totalSelected; the fragments reset it to the
     * full free space when they build their views.
     */
    private long availableMemory;
    /**
     * Running sum of the sizes of selected SD-card folders. It changes only through
     * increaseTotalSelected and decreaseTotalSelected and is zeroed when a fragment view is
     * created or an action mode ends.
     */
    public long totalSelected;

    private TextView cantBackupText;
    private MenuItem mConfirSelectionItem;
    private MenuItem mMenuCheckAllItem;
    private View mMenuFilter;
    private MenuItem mMenuFilterItem;
    /**
     * Decides whether ending the folder action mode clears foldersToBeMoved. It is set true when a
     * menu or action mode is created, and false just before a transfer starts so the handed-over
     * selection is not emptied.
     */
    private boolean cleanList;
    private AlertDialog mAlertDialog;
    /**
     * Latest transfer task; isTransferRunning reads its status to decide whether onResume may
     * rebuild the folder grid.
     */
    private DataTransferHelper dataTransferHelper;

    /**
     * Only media removal acts: it opens MainScreenActivity, and the mounted and scanner cases do
     * nothing. Because it is registered through LocalBroadcastManager, it only receives intents
     * sent through that local manager.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_MEDIA_MOUNTED:
                    break;
                case Intent.ACTION_MEDIA_SCANNER_FINISHED:
                    break;
                case Intent.ACTION_MEDIA_REMOVED:
                    startActivity(new Intent(context, MainScreenActivity.class));
                    break;
            }
        }
    };
    //Sets the listener of the select-all checkbox
    public void setCheckListener(CompoundButton.OnCheckedChangeListener listener) {
        // checkBox is assigned only in onCreateOptionsMenu, so this needs the options menu to
        // exist first.
        checkBox.setOnCheckedChangeListener(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_gallery);
        TextView tvCantBackupHeaderAvailableSpace = (TextView) findViewById(R.id.available_transfer_area);
        TextView cantBackupHeaderSourceMemory = (TextView) findViewById(R.id.source_card_backup_title);
        cantBackupText = (TextView) findViewById(R.id.cant_backup_text);

        // When the battery check fails, finish() only schedules closing; the rest of onCreate
        // still runs and fills the header.
        boolean hasBatteryLevelEnough = new DeviceReadyToBackup().hasBatteryLevelEnough(this);

        if (!hasBatteryLevelEnough) {
            Toast.makeText(this, getString(R.string.message_dialog_main_screen), Toast.LENGTH_LONG).show();
            finish();
        }

        // Kept in a static field so both fragments can toggle its visibility without holding the
        // activity's views.
        CustomGallery.cleanUpProcessHeader = (LinearLayout) findViewById(R.id.clean_up_process_header);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_select_folders);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setElevation(0);
        }

        // The source changes only when the extra is present; otherwise the static value is reused.
        if (getIntent().hasExtra("SOURCE")) {
            source = getIntent().getIntExtra("SOURCE", 0);
        }

        // Free space of the selected source, shown in the header as a readable size from
        // Utils.getBytesAsString.
        this.availableMemory = Utils.getFreeSpace(source);
        tvCantBackupHeaderAvailableSpace.setText(String.format(getResources().getString(R.string.available_transfer_area), Utils.getBytesAsString(availableMemory)));

        // Source 0 is labelled internal memory; every other value is labelled SD card.
        if (source == 0) {
            cantBackupHeaderSourceMemory.setText(String.format(getResources().getString(R.string.internal_memory_description)));
        } else {
            cantBackupHeaderSourceMemory.setText(String.format(getResources().getString(R.string.sdcard_memory_description)));
        }

        // Shows a blocking dialog at once when the source has no free space left.
        validateFullMemory(source);
    }

    /**
     * Source 0 checks internal free space and source 1 checks external free space; a value of 0 or
     * less opens a non-cancelable dialog whose button closes the activity. Any other source value
     * passes without a check.
     */
    private void validateFullMemory(long srcMemory) {

        if (0 == srcMemory && Utils.getFreeInternalSpace() <= 0) {
            operationBlockedDialog(getString(R.string.text_close_button_upper), getString(R.string.no_memory_available_text), getString(R.string.no_memory_available_text));
        } else if (1 == srcMemory && Utils.getFreeExternalSpace() <= 0) {
            operationBlockedDialog(getString(R.string.text_close_button_upper), getString(R.string.no_memory_available_text), getString(R.string.no_memory_available_text));
        }
    }

    /**
     * Dismisses any dialog already showing, so mAlertDialog refers to one dialog at a time. The
     * button colour is set in the show listener because an AlertDialog's buttons exist only after
     * it is shown.
     */
    public void operationBlockedDialog(String labelButton, String titleDialog, String messageDialog) {

        dismissAlertDialog();
        mAlertDialog = buildAlertDialog(labelButton, titleDialog, messageDialog);
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(CustomGallery.this, R.color.text_button_color));
            }
        });
        mAlertDialog.show();
    }

    /**
     * Only titleDialog reaches the layout. The single positive button dismisses the dialog and
     * finishes the activity, and setCancelable(false) stops back from closing the dialog without
     * leaving.
     */
    private AlertDialog buildAlertDialog(String labelButton, String titleDialog, String messageDialog) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppDialogTheme));
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.activity_dialog_not_enough_space, null);
        TextView title = (TextView) dialogView.findViewById(R.id.dialog_message_block_title);
        title.setText(titleDialog);
        dialogBuilder.setView(dialogView);
        return dialogBuilder.setPositiveButton(labelButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismissAlertDialog();
                finish();
            }
        }).setCancelable(false).create();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume and unregistered in onPause, so registrations stay paired.
        if (null != mBroadcastReceiver) {

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
        }

        // While no transfer runs, each resume replaces the container with a new folder grid and
        // discards any selection in progress. commitAllowingStateLoss lets the commit go through
        // even after state has been saved.
        if (!isTransferRunning()) {
            Fragment listFolderFragment = new ListFolderFragment();
            (getFragmentManager().beginTransaction()).replace(R.id.gallery_container, listFolderFragment).commitAllowingStateLoss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        // An empty back stack means the folder grid is showing: the normal back finishes the
        // activity, and goToPreviousScreen may then open the source picker.
        if(getFragmentManager().getBackStackEntryCount() == 0) {

            super.onBackPressed();
            getFragmentManager().popBackStack();
            goToPreviousScreen();
        }else {

            // changeCheckedItem sets the title to the prompt only when nothing is selected. With
            // no files selected, back pops to the folder grid; with files selected, back clears
            // them and stays. Example: title "3" means the first back unchecks all and restores
            // the prompt, and the second back pops.
            if (getSupportActionBar().getTitle().equals(getResources().getString(R.string.select_files_to_transfer))) {
                getFragmentManager().popBackStack();
            } else {
                ListFileFragment listFileFragment = (ListFileFragment) getFragmentManager().findFragmentByTag(LIST_FILES_FRAGMENT_TAG);
                listFileFragment.checkAllFiles(false);
            }
        }
    }

    /**
     * Opens SelectSourceActivity only when an SD card exists and a secondary storage root URI is
     * stored; the activity finishes in every case.
     */
    private void goToPreviousScreen() {
        boolean hasSecondaryStorage = Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI") != null;
        if (Utils.hasSdCard() && hasSecondaryStorage)
            startActivity(new Intent(this, SelectSourceActivity.class));
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // A new menu counts as a fresh selection, so ending an action mode would clear the folder
        // set.
        cleanList = true;
        inflater.inflate(R.menu.gallery_files_fragment_menu, menu);
        mMenuCheckAll = menu.findItem(R.id.gallery_files_fragmen_check_all).getActionView();
        // Tapping anywhere on the action view forwards to the checkbox, so the listener
        // ListFileFragment attached through setCheckListener runs.
        mMenuCheckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.performClick();
            }
        });
        mMenuCheckAllItem = menu.findItem(R.id.gallery_files_fragmen_check_all);
        mConfirSelectionItem = menu.findItem(R.id.gallery_confirm_selection_files);
        mConfirmSelection = menu.findItem(R.id.gallery_confirm_selection_files).getActionView();
        mImgDoneItem = (ImageView) mConfirmSelection.findViewById(R.id.img_done_item);
        // Confirm starts disabled; the file fragment enables it once filesToBeMoved is non-empty.
        mImgDoneItem.setEnabled(false);
        mConfirmSelection.setEnabled(false);
        mConfirmSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lookup returns null while the folder grid is showing, and then the tap does
                // nothing. cleanList is cleared before the transfer starts.
                onMenuItemSelected = (OnMenuItemSelected) getFragmentManager().findFragmentByTag(LIST_FILES_FRAGMENT_TAG);
                if (onMenuItemSelected != null) {
                    cleanList = false;
                    onMenuItemSelected.onInitDataTranfer();
                }
            }
        });
        checkBox = (CheckBox) mMenuCheckAll.findViewById(R.id.chkbox_select_all);
        mMenuFilterItem = menu.findItem(R.id.gallery_files_fragmen_filter);
        mMenuFilter = menu.findItem(R.id.gallery_files_fragmen_filter).getActionView();
        mMenuFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showSubMenu(view);
            }
        });
        return true;
    }

    /**
     * The popup offers date and size sorting; the chosen SortType goes to the file fragment's
     * onItemClicked, which regroups the files. Every click is reported as handled, including
     * unknown items.
     */
    public void showSubMenu(View view) {

        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.gallery_sort_submenu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                onMenuItemSelected = (OnMenuItemSelected) getFragmentManager().findFragmentByTag(LIST_FILES_FRAGMENT_TAG);
                switch (menuItem.getItemId()) {
                    case R.id.gallery_files_fragmen_filter_by_date:
                        if (onMenuItemSelected != null) {
                            onMenuItemSelected.onItemClicked(SortType.SORT_BY_DATE);
                        }
                        break;
                    case R.id.gallery_files_fragmen_by_filter_size:
                        if (onMenuItemSelected != null) {
                            onMenuItemSelected.onItemClicked(SortType.SORT_BY_SIZE);
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like back while a file list is stacked; otherwise it leaves for the
                // previous screen. super still receives the item afterwards.
                if (getFragmentManager().getBackStackEntryCount() != 0) {
                    onBackPressed();
                }else {
                    goToPreviousScreen();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A positive count replaces the title with the number of selected files, and zero restores the
     * prompt. onBackPressed compares the title with that prompt, so the two must stay in step.
     */
    public void changeCheckedItem(int selected) {
        if(selected > 0) {

            getSupportActionBar().setTitle(String.valueOf(selected));
        }else {
            getSupportActionBar().setTitle(getResources().getString(R.string.select_files_to_transfer));
        }
    }

    /**
     * Does nothing until the options menu exists. The folder grid passes false to hide check-all,
     * sort and confirm, and the file list passes true; either way select-all is unchecked first.
     */
    private void changeMenuButtonsVisibility(boolean isVisible) {

        if (null != mMenuCheckAll && null != checkBox && null != mMenuFilter) {
            checkBox.setChecked(false);
            mMenuCheckAllItem.setVisible(isVisible);
            mMenuFilterItem.setVisible(isVisible);
            mConfirSelectionItem.setVisible(isVisible);
        }
    }

    /**
     * Two-button variant used by the folder confirm flow; the negative button only dismisses,
     * leaving the activity open.
     */
    private AlertDialog buildAlertDialog(String title,String labelPositive, DialogInterface.OnClickListener positiveClickListener, String labelNegative)  {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppDialogTheme));
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.activity_dialog_not_enough_space_file_folder, null);
        TextView textNoMemoryTitle = (TextView) dialogView.findViewById(R.id.dialog_message_block_title);
        textNoMemoryTitle.setText(title);
        dialogBuilder.setView(dialogView);
        return dialogBuilder.setPositiveButton(labelPositive, positiveClickListener).
                setNegativeButton(labelNegative, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dismissAlertDialog();
            }
        }).setCancelable(false).create();
    }

    /**
     * Replaces any dialog already showing and colours both buttons once they exist, in the show
     * listener.
     */
    public void showAlertDialog(String title, String labelPositive,DialogInterface.OnClickListener positiveClickListener, String labelNegative) {
        dismissAlertDialog();
        mAlertDialog = buildAlertDialog(title, labelPositive, positiveClickListener, labelNegative);
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(CustomGallery.this, R.color.text_button_color));
                mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(CustomGallery.this, R.color.text_button_color));
            }
        });
        mAlertDialog.show();
    }

    /**
     * Does nothing when no dialog was built or it is already hidden.
     */
    public void dismissAlertDialog() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * No bounds are applied; callers recompute availableMemory from the new total.
     */
    private void increaseTotalSelected(long size) {
        totalSelected += size;
    }

    private void decreaseTotalSelected(long size) {
        totalSelected -= size;
    }

    /**
     * Only the RUNNING status counts; a pending or finished task, or none at all, lets onResume
     * rebuild the folder grid.
     */
    private boolean isTransferRunning() {
        return dataTransferHelper != null && dataTransferHelper.getStatus() == AsyncTask.Status.RUNNING;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is NoFilesActivity, started from the folder fragment when no folders were
        // found; any result closes this screen as cancelled.
        if (requestCode == 1) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Groups the loaded files on a background thread, then rebuilds the list on the main thread
     * through onFilterFinish. The start flag is passed through unchanged.
     */
    public static class SearchDataAsyncTask extends AsyncTask<Void, Void, Void> {

        private final ListFileFragment callback;
        private final boolean start;

        public SearchDataAsyncTask(ListFileFragment callback, boolean start) {
            this.callback = callback;
            this.start = start;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread; it reads resources and fills the grouping sets that
            // updateListView later reads.
            this.callback.searchDataFromSelectedFolders();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            callback.onFilterFinish(start);
        }
    }

    /**
     * Shows the files of one folder as titled sections of a ListView. ListFilesAsync loads the
     * files, SearchDataAsyncTask groups them, and updateListView renders them through
     * ListFilesAdapter. Selections land in filesToBeMoved, which onInitDataTranfer hands to
     * DataTransferHelper with the file flag set.
     */
    public static class ListFileFragment extends Fragment implements IListFilesCallback, IFilterCallback, IUpdatableHeader, IItemsSelectedListener, OnMenuItemSelected {

        /**
         * True when folderPath lies under a non-empty SD-card path; it changes what unchecking
         * does in the two-argument onItemSelected.
         */
        private boolean isSdCard = false;
        /**
         * Select-all listener; onItemSelected detaches it while setting the checkbox from code, so
         * that change does not re-run checkAllFiles and undo the user's single pick.
         */
        private final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                checkAllFiles(checked);
            }
        };
        private Locale current;
        private ListFilesAsync listFilesAsync;
        private StoragePlusProgressDialog storagePlusProgressDialog;
        private ListView filesListView;
        /**
         * Raw files from ListFilesAsync; while it holds files, onCreateView does not start another
         * listing.
         */
        private List<FolderItems> listFile;
        private SortType sortType = SortType.SORT_BY_DATE;
        /**
         * Insertion-ordered set behind a synchronized wrapper; only the path constructor creates
         * it, so a fragment built with the no-arg constructor has none.
         */
        private Set<FolderItems> filesToBeMoved;
        private ListFilesAdapter mListFilesAdapter;
        /**
         * One group per section title, ordered by the comparator chosen in
         * searchDataFromSelectedFolders.
         */
        private TreeSet<FolderItemsByDates> listFolderItemsByDates;
        /**
         * Maps each section title to a FilesKeeperSortSubSection holding that section's size; it
         * is created on the first search.
         */
        private LinkedHashMap<String, FilesKeeperSortSubSection> listsPositions;
        /**
         * Ordered list of single-key maps (title to items). The adapter receives this same list
         * object, so initListItems refills it in place.
         */
        private List<Map<String, List<Object>>> sectionList = new ArrayList<>();
        private List<String> sectionTitles = new ArrayList<>();
        private boolean allItemsSelected;
        private String folderPath;
        /**
         * Ids of the files currently checked.
         */
        private List<Integer> selectedFoldersList;
        private int total;

        /**
         * No-arg constructor leaves folderPath null, so onCreateView goes straight back.
         */
        public ListFileFragment(){

        }

        /**
         * Rejects a missing folder and sets up the selection set.
         */
        public ListFileFragment(String folderPath) {
            if (folderPath == null || folderPath.isEmpty())
                throw new IllegalArgumentException("Ensure that folderPath is not null or empty");

            filesToBeMoved = Collections.synchronizedSet(new LinkedHashSet<FolderItems>());
            this.folderPath = folderPath;
        }

        /**
         * Toggles every file in the adapter, then mirrors the result in filesToBeMoved: all
         * adapter items are added when all are checked, otherwise the set is cleared. Confirm, the
         * title count and select-all follow. Select-all stays checked when selected files plus
         * files unable to back up equal the total; for example, total 10 with 2 unable and 8
         * selected gives 2 + 8 == 10.
         */
        private void checkAllFiles(boolean checked) {

            if (null != mListFilesAdapter) {
                mListFilesAdapter.checkAll(checked);
                mListFilesAdapter.notifyDataSetChanged();
                fillSelection();
            }

            if (mListFilesAdapter != null && mListFilesAdapter.isAllChecked()) {
                filesToBeMoved.addAll(mListFilesAdapter.getListFolderItems());
            } else if (mListFilesAdapter != null && !mListFilesAdapter.isAllChecked()) {
                filesToBeMoved.clear();
            }

            if (filesToBeMoved == null) {
                return;
            }

            if (!filesToBeMoved.isEmpty()) {

                mImgDoneItem.setEnabled(true);
                mConfirmSelection.setEnabled(true);
                if (getActivity() != null) {
                    ((CustomGallery) getActivity()).changeCheckedItem(filesToBeMoved.size());
                }

                checkBox.setChecked(mListFilesAdapter.getNumberOfFilesUnableToBackup() + filesToBeMoved.size() == mListFilesAdapter.getTotal());
            } else {

                mImgDoneItem.setEnabled(false);
                mConfirmSelection.setEnabled(false);
                ((CustomGallery) getActivity()).changeCheckedItem(filesToBeMoved.size());
                checkBox.setChecked(false);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.files_gallery_fragment, container, false);

            // On API levels above 21, without read permission, the bare layout is returned and no
            // list, dialog or loading is set up.
            if (Build.VERSION.SDK_INT > 21 && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return rootView;
            }

            // An empty SD path is contained in every string, so the isEmpty check keeps internal
            // folders from being marked as SD card.
            if (folderPath != null) {
                if(folderPath.contains(StorageHelper.prepare().getSdCardPath(getActivity())) && !(StorageHelper.prepare().getSdCardPath(getActivity()).isEmpty())){
                    isSdCard = true;
                }
            } else {
               ((CustomGallery) getActivity()).onBackPressed();
               return rootView;
            }

            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.select_files_to_transfer);

            filesListView = (ListView) rootView.findViewById(R.id.files_gallery_gridview);

            filesListView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    // Requests tagged TAG_PICASSO resume when the list is idle or under the
                    // finger, and pause during a fling.
                    Picasso picasso = Picasso.with(getActivity());
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                            || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                        picasso.resumeTag(TAG_PICASSO);
                    } else {
                        picasso.pauseTag(TAG_PICASSO);
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });


            storagePlusProgressDialog = new StoragePlusProgressDialog(getActivity(), SmartCleanUpApplication.getContext().getString(R.string.loading_files_gallery));
            // The progress dialog is shown only when a new listing starts; onFilterFinish
            // dismisses it later.
            if (listFile == null || listFile.isEmpty()) {
                listFilesAsync = new ListFilesAsync(this, folderPath, getActivity());
                storagePlusProgressDialog.showProgressDialog();
                listFilesAsync.execute();
            }

            if (listFolderItemsByDates != null) {
                listFolderItemsByDates.clear();
            }

            // Starts with an empty title-ordered set, which searchDataFromSelectedFolders replaces
            // anyway.
            listFolderItemsByDates = new TreeSet<>(new SortByTitle());

            ((CustomGallery) getActivity()).changeMenuButtonsVisibility(true);
            ((CustomGallery) getActivity()).totalSelected = 0;
            ((CustomGallery) getActivity()).availableMemory = Utils.getFreeSpace(source);
            ((CustomGallery) getActivity()).cantBackupText.setText(R.string.cant_backup_legend_text_file);
            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        /**
         * A null result leaves the screen unchanged. Otherwise select-all is wired now that there
         * are files, and grouping starts.
         */
        @Override
        public void onFilesProcessFinish(List<FolderItems> listFiles) {
            listFile = listFiles;

            if (null != listFiles) {
                ((CustomGallery) getActivity()).setCheckListener(listener);
                SearchDataAsyncTask async = new SearchDataAsyncTask(this, true);
                async.execute();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            // Stopping discards the selection, unchecks select-all and cancels a running listing.
            // Without the storage permission onCreateView made no dialog.
            if (storagePlusProgressDialog != null)
                storagePlusProgressDialog.dismissProgressDialog();
            if (filesToBeMoved != null)
                filesToBeMoved.clear();
            checkBox.setChecked(false);
            // Only a listing still running is cancelled.
            killAsyncTask();
        }

        @Override
        public void onDestroy() {
            // A later updateListView builds a fresh adapter without carried-over selection.
            mListFilesAdapter = null;
            selectedFoldersList = null;
            super.onDestroy();
        }

        /**
         * Cancels only a RUNNING task and clears the reference only then; pending or finished
         * tasks stay referenced.
         */
        private void killAsyncTask(){
            if (listFilesAsync != null && listFilesAsync.getStatus().equals(AsyncTask.Status.RUNNING)) {
                listFilesAsync.cancel(true);
                listFilesAsync = null;
            }
        }

        @Override
        public void fillHeader() {
            if (null != mListFilesAdapter) {
                final Map<String, FolderItems> files = mListFilesAdapter.getSelectedFileList();
                for (String fileKey : files.keySet()) {
                    FolderItems files1 = files.get(fileKey);
                }
            }
        }

        @Override
        public void fillSelection() {
        }

        /**
         * Rebuilds sectionTitles and sectionList in the order of listFolderItemsByDates, skipping
         * empty groups. Under size sorting there is one section, titled size_header. Each of its
         * items is flagged setOrderBySize(true) before Collections.sort, which then relies on
         * FolderItems' own ordering.
         */
        private void initListItems() {
            sectionTitles.clear();
            sectionList.clear();

            for (FolderItemsByDates folderItemsByDate : listFolderItemsByDates) {
                if (folderItemsByDate.getList() != null && folderItemsByDate.getList().size() > 0) {
                    for (FolderItems item : folderItemsByDate.getList()) {
                        populateLists(folderItemsByDate.getTitle(), item);
                    }
                }
            }

            // With no file placed there is no section to sort.
            if (sortType.equals(SortType.SORT_BY_SIZE) && !sectionList.isEmpty()) {
                // The section lists are typed as Object, hence the cast through List<?> to read
                // them as FolderItems.
                ArrayList<FolderItems> items = (ArrayList<FolderItems>) (List<?>) sectionList.get(0).get(getResources().getString(R.string.size_header));
                for (FolderItems item : items) {
                    item.setOrderBySize(true);
                }
                Collections.sort((ArrayList) sectionList.get(0).get(getResources().getString(R.string.size_header)));
            }
        }

        /**
         * Adapter callback for one file toggle. A check adds the item and re-evaluates select-all,
         * for example 4 selected plus 1 unable == 5 total checks it; an uncheck removes the item
         * and clears select-all. Both set the checkbox with its listener detached, then update the
         * title count and enable confirm only while something is selected.
         */
        @Override
        public void onItemSelected(FolderItems item, boolean checked, int selecteds) {

            if (null == selectedFoldersList) {
                selectedFoldersList = new ArrayList<>();
            }

            if (mListFilesAdapter != null && filesToBeMoved != null) {
                if (checked) {
                    filesToBeMoved.add(item);
                    mImgDoneItem.setEnabled(true);
                    mConfirmSelection.setEnabled(true);
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(filesToBeMoved.size() + mListFilesAdapter.getNumberOfFilesUnableToBackup() == mListFilesAdapter.getTotal());
                    checkBox.setOnCheckedChangeListener(listener);
                    if (!selectedFoldersList.contains(item.getId())) {
                        selectedFoldersList.add(item.getId());
                    }
                } else {
                    filesToBeMoved.remove(item);
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(false);
                    checkBox.setOnCheckedChangeListener(listener);
                    // The index lookup removes the id by position, not the id value as a list
                    // index.
                    if (selectedFoldersList.contains(item.getId())) {
                        selectedFoldersList.remove(selectedFoldersList.indexOf(item.getId()));
                    }
                }

                ((CustomGallery) getActivity()).changeCheckedItem(filesToBeMoved.size());

                if (!filesToBeMoved.isEmpty()) {
                    mImgDoneItem.setEnabled(true);
                    mConfirmSelection.setEnabled(true);
                } else {
                    mImgDoneItem.setEnabled(false);
                    mConfirmSelection.setEnabled(false);
                }
            }
        }

        /**
         * A check records the id. An uncheck changes state only for SD-card folders, where it
         * resets the activity totals and drops every recorded id, not just this one.
         */
        @Override
        public void onItemSelected(FolderItems item, boolean checked) {
            if (null == selectedFoldersList) {
                selectedFoldersList = new ArrayList<>();
            }
            if (checked) {
                selectedFoldersList.add(item.getId());
            } else {
                if(isSdCard) {
                    resetSelectValues();
                    selectedFoldersList.clear();
                }
            }
        }

        /**
         * Zeroes the selected total and restores availableMemory to the full free space of the
         * source.
         */
        @Override
        public void resetSelectValues() {
            ((CustomGallery) getActivity()).totalSelected = 0;
            ((CustomGallery) getActivity()).availableMemory = Utils.getFreeSpace(source);
        }

        /**
         * A title seen for the first time gets a new single-key map appended; the file is then
         * added to whichever map holds that title. Example: titles A, A, B give two maps, A with
         * two files and B with one. sectionTitles and sectionList grow together, so each title has
         * exactly one map.
         */
        private void populateLists(String sectionName, FolderItems localFile) {
            final Map<String, List<Object>> map = new HashMap<>();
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
        /**
         * A new adapter is built on every refresh; an existing one passes its selected-file map
         * on, so a sort change keeps the selection. initListItems fills sectionList after the
         * adapter already holds it, and notifyDataSetChanged then shows the result.
         */
        private void updateListView() {
            if (null == mListFilesAdapter) {
                mListFilesAdapter = new ListFilesAdapter(getActivity(), sectionList, TOTAL_COLUMNS, this, sortType, source);
            } else {
                final Map<String, FolderItems> selectedFileList = mListFilesAdapter.getSelectedFileList();
                mListFilesAdapter = new ListFilesAdapter(getActivity(), sectionList, TOTAL_COLUMNS, this, sortType, source);
                mListFilesAdapter.setSelectedFileList(selectedFileList);
            }

            mListFilesAdapter.setSectionList(sectionList);
            filesListView.setAdapter(mListFilesAdapter);

            initListItems();
            mListFilesAdapter.notifyDataSetChanged();

            // The warning header appears only for a non-internal source with at least one file
            // larger than the current free space.
            if (returnTotalOfFilesWithSizeOverLimit() > 0 && source != 0) {
                cleanUpProcessHeader.setVisibility(View.VISIBLE);
            } else {
                cleanUpProcessHeader.setVisibility(View.GONE);
            }
        }

        /**
         * Counts files bigger than the source's free space, read once. Example: free 100 MB with
         * files of 50, 150 and 200 MB gives 2.
         */
        private int returnTotalOfFilesWithSizeOverLimit() {
            int totalOfFilesOverLimit = 0;
            long freeSpace = Utils.getFreeSpace(source);
            for (Map<String, List<Object>> sectionMap : sectionList) {
                Set<String> keySet = sectionMap.keySet();
                for (String key : keySet) {
                    List<Object> fileList = sectionMap.get(key);
                    for (Object item : fileList) {
                        if (((FolderItems) item).getSize() > freeSpace) {
                            totalOfFilesOverLimit++;
                        }
                    }
                }
            }
            return totalOfFilesOverLimit;
        }

        /**
         * Clears all grouping state and regroups under the new sort on a background task, with
         * start false. listsPositions must already exist from the first search. onFilterFinish
         * dismisses the dialog created here.
         */
        @Override
        public void onItemClicked(SortType sortType) {
            this.sortType = sortType;
            sectionList.clear();
            sectionTitles.clear();
            listFolderItemsByDates.clear();
            listsPositions.clear();
            storagePlusProgressDialog = new StoragePlusProgressDialog(getActivity(), SmartCleanUpApplication.getContext().getString(R.string.loading_files_gallery));
            storagePlusProgressDialog.showProgressDialog();
            SearchDataAsyncTask async = new SearchDataAsyncTask(this, false);
            async.execute();
        }

        /**
         * With the task stored on the activity, isTransferRunning sees it and onResume leaves the
         * fragments in place while it runs.
         */
        @Override
        public void onInitDataTranfer() {
            if (null != filesToBeMoved) {
                ((CustomGallery) getActivity()).dataTransferHelper = new DataTransferHelper(getActivity(), filesToBeMoved, true, source);
                ((CustomGallery) getActivity()).dataTransferHelper.execute();
            }
        }

        /**
         * Runs on the main thread after grouping; it dismisses whichever progress dialog was
         * created last.
         */
        @Override
        public void onFilterFinish(boolean start) {
            updateListView();
            storagePlusProgressDialog.dismissProgressDialog();
        }

        private void searchDataFromSelectedFolders() {
            // The default locale is set to the resource locale, and getTitle formats dates with
            // it.
            current = getResources().getConfiguration().locale;
            Locale.setDefault(current);
            listFolderItemsByDates = new TreeSet<FolderItemsByDates>(new SortByTitle());

            if (null == listsPositions) {
                listsPositions = new LinkedHashMap<>();
            } else {
                listsPositions.clear();
            }

            // First pass: one group per distinct title. The title-ordered set drops later
            // duplicates, so under date sorting a group keeps the offset of the first file that
            // produced its title.
            for(FolderItems items : listFile){
                String title = getTitle(items);
                FolderItemsByDates filesToday = new FolderItemsByDates(title);
                if (sortType.equals(SortType.SORT_BY_DATE)) {
                    filesToday.setDateOffset(items.getLastModified().getTime());
                }
                listFolderItemsByDates.add(filesToday);
            }

            // Under date sorting, groups are sorted by their natural order, then reinserted into a
            // set ordered by dateOffset, newest first. Groups with equal offsets count as one
            // there.
            if(sortType.equals(SortType.SORT_BY_DATE)){
                ArrayList<FolderItemsByDates> ordering = new ArrayList<FolderItemsByDates>();
                for(FolderItemsByDates dates : listFolderItemsByDates){
                    ordering.add(dates);
                }
                Collections.sort(ordering);
                listFolderItemsByDates = new TreeSet<FolderItemsByDates>(new SortByTitleNumber());
                for(FolderItemsByDates dates : ordering){
                    listFolderItemsByDates.add(dates);
                }
            }

            // Second pass: each file with a date joins the first group whose title matches. Files
            // off internal storage are dropped while the SD card is unavailable. listsPositions
            // records the running size of each title's group.
            for (FolderItems items : listFile) {
                Date dateFile = items.getLastModified();
                String title = getTitle(items);
                for (FolderItemsByDates localfileByDate : listFolderItemsByDates) {
                    if (dateFile != null && title.equals(localfileByDate.getTitle())) {

                        if (!Utils.isInternalStorage(items.getPath())) {
                            if (!SmartCleanUpBO.getInstance().isAvailableSDCard()) {
                                break;
                            }
                        }

                        if (!listsPositions.containsKey(title)) {
                            listsPositions.put(title, new FilesKeeperSortSubSection(localfileByDate.getTitle(), items.getLastModified(), TOTAL_COLUMNS));
                        }
                        localfileByDate.addList(items);
                        listsPositions.get(localfileByDate.getTitle()).setSize(localfileByDate.getList().size());
                        break;
                    }
                }
            }
        }

        /**
         * Type sorting splits videos from photos, and size sorting puts every file under one size
         * header. Otherwise the long date in the current locale is used, so files from the same
         * day share a section. current must already be set by searchDataFromSelectedFolders.
         */
        private String getTitle(FolderItems folderItems){
            String title;
            switch (sortType) {
                case SORT_BY_TYPE:
                    if (folderItems.isVideo()) {
                        title = getResources().getString(R.string.sort_files_videos);
                    } else {
                        title = getResources().getString(R.string.sort_files_photos);
                    }
                    break;
                case SORT_BY_SIZE:
                    title = getResources().getString(R.string.size_header);
                    break;
                default:
                    title = DateFormat.getDateInstance(DateFormat.LONG,current).format(folderItems.getLastModified());
                    break;
            }
            return title;
        }

        /**
         * Orders groups by title string, and groups with equal titles count as one element.
         */
        private static class SortByTitle implements Comparator<FolderItemsByDates>, Serializable {
            private static final long serialVersionUID = 3003931373656477203L;
            @Override
            public int compare(FolderItemsByDates n1, FolderItemsByDates n2) {
                return n1.getTitle().compareTo(n2.getTitle());
            }
        }
        /**
         * Orders groups by dateOffset descending, putting the newest day first.
         */
        private static class SortByTitleNumber implements Comparator<FolderItemsByDates>, Serializable {
            private static final long serialVersionUID = 3003931373656477203L;
            @Override
            public int compare(FolderItemsByDates n1, FolderItemsByDates n2) {
                return n2.getDateOffset().compareTo(n1.getDateOffset());
            }
        }

        /**
         * Column count given to the adapter and to each FilesKeeperSortSubSection.
         */
        private static final int TOTAL_COLUMNS = 3;
        /**
         * Tag whose Picasso requests the scroll listener pauses and resumes.
         */
        private static final String TAG_PICASSO = "picasso";
    }

    /**
     * Folder grid in multi-choice modal mode: a long press starts the action mode for selecting
     * folders, and a plain tap opens that folder's files. Selected folders go to foldersToBeMoved
     * and their ids to selectedFoldersList, which each new action mode creates afresh. Confirm
     * starts DataTransferHelper with the file flag off. A preference listener removes monitored
     * folders from the selection once an upload starts.
     */
    public static class ListFolderFragment extends Fragment implements IListFoldersCallback,  AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener {

        private GridView mFoldersGridView;
        private Set<FolderItems> foldersToBeMoved;
        private ListFoldersAsync listFoldersAsync;
        private ListFoldersAdapter mListFoldersAdapter;
        private ActionMode mode;
        private View mSelectAllFolders;
        private List<Integer> selectedFoldersList;
        private StoragePlusProgressDialog storagePlusProgressDialog;
        private CoordinatorLayout coordinatorLayout;
        /**
         * Result of the last select-all comparison: true when every folder that can be selected
         * already is.
         */
        private boolean isAllItemChecked = false;
        private View mConfirmFolderSelection;
        private Snackbar snackBar;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.folders_gallery_fragment, container, false);

            // On API levels above 21, without read permission, the bare layout is returned with no
            // grid set up.
            if (Build.VERSION.SDK_INT > 21 && ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return rootView;
            }

            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.select_folders_to_transfer);
            mFoldersGridView = (GridView) rootView.findViewById(R.id.folders_gallery_gridview);
            mFoldersGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            mFoldersGridView.setDrawSelectorOnTop(false);
            // The file-list menu items are hidden, and the totals reset to an empty selection.
            foldersToBeMoved = Collections.synchronizedSet(new LinkedHashSet<FolderItems>());
            mFoldersGridView.setMultiChoiceModeListener(this);
            ((CustomGallery) getActivity()).changeMenuButtonsVisibility(false);
            ((CustomGallery) getActivity()).totalSelected = 0;
            ((CustomGallery) getActivity()).availableMemory = Utils.getFreeSpace(source);

            storagePlusProgressDialog = new StoragePlusProgressDialog(getActivity(), SmartCleanUpApplication.getContext().getString(R.string.loading_folders_gallery));
            // The listing is skipped while a transfer runs, leaving the grid empty.
            if (!((CustomGallery) getActivity()).isTransferRunning()) {
                listFoldersAsync = new ListFoldersAsync(this);
                storagePlusProgressDialog.showProgressDialog();
                listFoldersAsync.execute(source);
            }
            ((CustomGallery) getActivity()).cantBackupText.setText(R.string.cant_backup_legend_text);

            coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.coordinatorLayout);
            return rootView;
        }

        /**
         * Dismisses the progress dialog. An empty or null result opens NoFilesActivity with
         * request code 1, and the activity then closes on its result. Otherwise the grid is
         * filled, and the header is shown for a non-internal source if any folder has files that
         * cannot be backed up; the loop stops at the first such folder.
         */
        @Override
        public void onFoldersProcessFinish(List<FolderItems> listFolders) {

            storagePlusProgressDialog.dismissProgressDialog();
            if (listFolders == null || listFolders.isEmpty()) {
                Intent intent = new Intent(getActivity(), NoFilesActivity.class);
                getActivity().startActivityForResult(intent, 1);
            } else {
                mListFoldersAdapter = new ListFoldersAdapter(getActivity(), listFolders, source);
                mFoldersGridView.setAdapter(mListFoldersAdapter);
                CustomGallery.cleanUpProcessHeader.setVisibility(View.GONE);
                for (FolderItems folder : listFolders) {
                    if (folder.getQtdFilesUnableToBackup() > 0 && source != 0) {
                        CustomGallery.cleanUpProcessHeader.setVisibility(View.VISIBLE);
                        return;
                    }
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Without the storage permission onCreateView made no grid.
            if (mFoldersGridView != null)
                mFoldersGridView.setOnItemClickListener(this);
            // Registration is paired with the unregister in onPause.
            SharedPreferences sharedPref = SmartCleanUpApplication.getInstance().getSettings();
            sharedPref.registerOnSharedPreferenceChangeListener(listener);

            // An action mode remembered from before the pause is finished, ending that selection.
            if (mode != null) {
                mode.finish();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            SharedPreferences sharedPref = SmartCleanUpApplication.getInstance().getSettings();
            sharedPref.unregisterOnSharedPreferenceChangeListener(listener);
        }

        /**
         * Reacts only to the upload-started key, and only with an adapter and an open action mode.
         * When an upload starts, monitored folders are unselected and the title shows the
         * remaining count, or the mode ends. When it stops while select-all is checked, the same
         * all-or-none toggle as the select-all button runs.
         */
        private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                if(key.equals(Utils.UPLOAD_STARTED)) {
                    if (mListFoldersAdapter != null) {
                        mListFoldersAdapter.notifyDataSetChanged();
                        if (mode != null) {
                            if (Utils.getBooleanSharedPreferences(Utils.UPLOAD_STARTED)) {
                                for (int i = 0; i < mListFoldersAdapter.getCount(); i++) {
                                    FolderItems item = mListFoldersAdapter.getItem(i);
                                    if (item.isMonitored() && selectedFoldersList != null && selectedFoldersList.contains(item.getId())) {
                                        foldersToBeMoved.remove(item);
                                        // Boxing removes the id by value; a plain int would be
                                        // taken as a list index.
                                        selectedFoldersList.remove(new Integer(item.getId()));
                                        // The id is already gone, so the unchecked callback
                                        // triggered here finds no id and does not subtract the
                                        // size again.
                                        mFoldersGridView.setItemChecked(i, false);

                                        if (item.getPath().contains(StorageHelper.prepare().getSdCardPath(getActivity())) && !(StorageHelper.prepare().getSdCardPath(getActivity()).isEmpty())) {
                                            ((CustomGallery) getActivity()).decreaseTotalSelected(item.getSize());
                                            // Example: free 1000 with totalSelected 300 after
                                            // subtracting a 200 folder: 300 - 200 <= 1000, so
                                            // availableMemory becomes 700.
                                            if (((CustomGallery) getActivity()).totalSelected - item.getSize() <= Utils.getFreeSpace(source)) {
                                                ((CustomGallery) getActivity()).availableMemory = Utils.getFreeSpace(source) - ((CustomGallery) getActivity()).totalSelected;
                                            }
                                        }
                                    }
                                }

                                final int selectCount = mFoldersGridView.getCheckedItemCount();
                                if (selectCount > 0) {
                                    mode.setTitle(String.valueOf(selectCount));
                                } else {
                                    mode.finish();
                                }
                            } else {

                                if (CustomGallery.folderCheckBox.isChecked()) {

                                    isAllItemChecked = foldersToBeMoved.size() + mListFoldersAdapter.getNumberOfFilesUnableToBackup() == mListFoldersAdapter.getCount();

                                    for (int i = 0; i < mListFoldersAdapter.getCount(); i++) {
                                        mFoldersGridView.setItemChecked(i, !isAllItemChecked);
                                    }
                                    if (isAllItemChecked) {
                                        foldersToBeMoved.clear();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };

        /**
         * Long snackbar on the fragment's coordinator layout, shown when a monitored or locked
         * folder is picked.
         */
        private void showSnackbar() {
            snackBar = Snackbar.make(coordinatorLayout, getString(R.string.cloud_upload_alert_snackbar_message), Snackbar.LENGTH_LONG);
            snackBar.show();
        }

        @Override
        public void onItemCheckedStateChanged(final ActionMode mode, int position, long id, boolean checked) {

            // The mode is kept for the preference listener and onResume. selectedFoldersList
            // exists here because onCreateActionMode runs before the first check callback.
            this.mode = mode;
            if (mListFoldersAdapter != null && foldersToBeMoved != null) {
                if (checked) {
                    FolderItems item = mListFoldersAdapter.getItem(position);
                    // A monitored folder is unchecked at once, which re-enters this method with
                    // checked false, and never joins the selection.
                    if(item.isMonitored()){
                        mFoldersGridView.setItemChecked(position,false);
                        showSnackbar();
                    } else {
                        foldersToBeMoved.add(item);
                        if (!selectedFoldersList.contains(item.getId())) {
                            selectedFoldersList.add(item.getId());

                            // When the device reports an SD path, the size is added and
                            // availableMemory shrinks. Example: free 1000 with folders of 300 and
                            // 200 gives totalSelected 500 and availableMemory 500.
                            if (!(StorageHelper.prepare().getSdCardPath(getActivity()).isEmpty())) {
                                ((CustomGallery) getActivity()).increaseTotalSelected(item.getSize());
                                ((CustomGallery) getActivity()).availableMemory = Utils.getFreeSpace(source) - ((CustomGallery) getActivity()).totalSelected;
                            }
                        }
                    }
                } else {
                    FolderItems item = mListFoldersAdapter.getItem(position);
                    foldersToBeMoved.remove(item);
                    if (selectedFoldersList.contains(item.getId())) {
                        selectedFoldersList.remove(selectedFoldersList.indexOf(item.getId()));

                        // Sizes are subtracted only for folders under a non-empty SD path.
                        if (item.getPath().contains(StorageHelper.prepare().getSdCardPath(getActivity())) && !(StorageHelper.prepare().getSdCardPath(getActivity()).isEmpty())) {
                            ((CustomGallery) getActivity()).decreaseTotalSelected(item.getSize());
                            if (((CustomGallery) getActivity()).totalSelected - item.getSize() <= Utils.getFreeSpace(source)) {
                                ((CustomGallery) getActivity()).availableMemory = Utils.getFreeSpace(source) - ((CustomGallery) getActivity()).totalSelected;
                            }
                        }
                    }
                }

                // Select-all is checked when selected folders plus the adapter's count of those
                // unable to back up equal the folder count.
                folderCheckBox.setChecked(foldersToBeMoved.size() + mListFoldersAdapter.getNumberOfFilesUnableToBackup() == mListFoldersAdapter.getCount());
            }
            final int selectCount = mFoldersGridView.getCheckedItemCount();
            if (selectCount > 0) {
                // The title shows the size of the selection set, not the grid's checked count.
                mode.setTitle(String.valueOf(foldersToBeMoved.size()));
            }
        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
            ((CustomGallery) getActivity()).cleanList = true;
            final ActionMode finalMode = mode;
            mode.getMenuInflater().inflate(R.menu.gallery_menu, menu);
            folderCheckBox = (CheckBox) menu.findItem(R.id.gallery_select_all_folders).getActionView().findViewById(R.id.chkbox_select_all);
            // The checkbox found in this menu gets a newly generated view id.
            folderCheckBox.setId(View.generateViewId());
            selectedFoldersList = new ArrayList<>();
            mConfirmFolderSelection = menu.findItem(R.id.gallery_confirm_selection).getActionView();
            mConfirmFolderSelection.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Sums backup-able and non-backup-able file counts over all selected folders.
                    long filesAbleToBackup = 0;
                    long filesUnableToBackup = 0;
                    for (FolderItems folder : foldersToBeMoved) {
                        filesAbleToBackup += folder.getQtdFilesAbleToBackup();
                        filesUnableToBackup += folder.getQtdFilesUnableToBackup();
                    }

                    // For non-internal sources: when no file can be backed up, a dialog with only
                    // a dismiss button is shown. When some can't, a confirm dialog shows able
                    // against total, for example 8 able and 2 unable gives the values 8 and 10,
                    // and OK runs partialBackup. Otherwise, and always for source 0, the transfer
                    // starts directly.
                    if (filesAbleToBackup == 0 && source != 0) {

                        ((CustomGallery) getActivity()).showAlertDialog(getString(R.string.no_files_able_to_backup), null, null, getString(R.string.ok_button));

                    } else if (filesUnableToBackup > 0 && source != 0) {

                        DialogInterface.OnClickListener positiveOnClickListener = new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                partialBackup(finalMode);
                                dialog.dismiss();
                            }
                        };

                        ((CustomGallery) getActivity()).showAlertDialog(String.format(getString(R.string.not_enough_space_folders), filesAbleToBackup, filesAbleToBackup + filesUnableToBackup),
                                getString(R.string.ok_button), positiveOnClickListener, getString(R.string.cancel_button));

                    } else {
                        if (!foldersToBeMoved.isEmpty()) {
                            boolean isFile = false;
                            ((CustomGallery) getActivity()).dataTransferHelper = new DataTransferHelper(getActivity(), foldersToBeMoved, isFile, source);
                            ((CustomGallery) getActivity()).dataTransferHelper.execute();
                            ((CustomGallery) getActivity()).cleanList = false;
                            finalMode.finish();
                        }
                    }
                }
            });

            mSelectAllFolders = menu.findItem(R.id.gallery_select_all_folders).getActionView();
            mSelectAllFolders.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean uploadRunning = Utils.getBooleanSharedPreferences(Utils.UPLOAD_STARTED);

                    // If everything selectable is already selected, every folder is unchecked and
                    // the set cleared; otherwise every folder is checked. Monitored folders are
                    // toggled only while no upload runs. Example: 6 folders, 1 unable, 5 selected
                    // gives 5 + 1 == 6, so all are unchecked.
                    isAllItemChecked = foldersToBeMoved.size() + mListFoldersAdapter.getNumberOfFilesUnableToBackup() == mListFoldersAdapter.getCount();

                    for (int i = 0; i < mListFoldersAdapter.getCount(); i++) {

                        if(!mListFoldersAdapter.getItem(i).isMonitored()) {
                            mFoldersGridView.setItemChecked(i, !isAllItemChecked);
                        } else if(mListFoldersAdapter.getItem(i).isMonitored() && !uploadRunning) {
                            mFoldersGridView.setItemChecked(i, !isAllItemChecked);
                        }
                    }

                    if (isAllItemChecked) {
                        foldersToBeMoved.clear();
                    }
                }
            });

            return true;
        }
        /**
         * Starts the transfer with the whole current selection and ends the mode, with clearing
         * switched off first so the set is kept.
         */
        private void partialBackup(ActionMode actionMode) {
            if (null != foldersToBeMoved && !foldersToBeMoved.isEmpty()) {

                boolean isFile = false;
                if (foldersToBeMoved.size() > 0) {

                    ((CustomGallery) getActivity()).dataTransferHelper = new DataTransferHelper(getActivity(), foldersToBeMoved, isFile, source);
                    ((CustomGallery) getActivity()).dataTransferHelper.execute();
                    ((CustomGallery) getActivity()).cleanList = false;
                    actionMode.finish();
                }
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // No menu change is needed after creation, so false is returned.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The menu's action views handle their own clicks, so item clicks are not consumed
            // here.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets the activity totals when the activity still exists, then drops the ids. The
            // selection set is cleared only when no transfer was just started from it.
            if (getActivity() != null) {
                ((CustomGallery) getActivity()).totalSelected = 0;
                ((CustomGallery) getActivity()).availableMemory = Utils.getFreeSpace(source);
            }

            selectedFoldersList = null;
            isAllItemChecked = false;
            if (((CustomGallery) getActivity()).cleanList) {
                foldersToBeMoved.clear();
            }
            mode.finish();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Locked folders only show the snackbar. Others open a file list on the back stack, so
            // back returns to this grid.
            if(mListFoldersAdapter.getItem(position).isLocked()) {
                showSnackbar();
            } else {
                Fragment listFileFragment = new ListFileFragment(mListFoldersAdapter.getItem(position).getPath());
                (getFragmentManager().beginTransaction()).replace(R.id.gallery_container, listFileFragment, LIST_FILES_FRAGMENT_TAG)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            }
        }

        /**
         * Cancels only a RUNNING listing and clears the reference only then.
         */
        private void killAsyncTask(){
            if (listFoldersAsync != null && listFoldersAsync.getStatus().equals(AsyncTask.Status.RUNNING)) {
                listFoldersAsync.cancel(true);
                listFoldersAsync = null;
            }
        }
        @Override
        public void onStop() {
            super.onStop();
            killAsyncTask();
            // Stops the folder listing and closes its progress dialog when the fragment leaves the
            // screen.
            if (storagePlusProgressDialog != null)
                storagePlusProgressDialog.dismissProgressDialog();
        }

        @Override
        public void onDestroy() {
            mListFoldersAdapter = null;
            super.onDestroy();
        }
    }

    /**
     * Screen shown when no folders were found. Home and back both report RESULT_CANCELED, which
     * makes the caller finish, and then move on by the same SD-card rule as the gallery.
     */
    public static class NoFilesActivity extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.no_files_gallery);

            final Toolbar toolbar = (Toolbar) findViewById(R.id.set_toolbar_no_file);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(getString(R.string.select_folders_to_backup));
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case android.R.id.home:
                    // The cancelled result is set before leaving, and the caller closes on
                    // receiving request code 1.
                    setResult(RESULT_CANCELED);
                    goToPreviousScreen();
                    break;
                default:
                    break;
            }
            return super.onOptionsItemSelected(menuItem);
        }

        @Override
        public void onBackPressed() {
            super.onBackPressed();
            setResult(RESULT_CANCELED);
            goToPreviousScreen();
        }

        /**
         * Opens SelectSourceActivity only when an SD card exists and a secondary storage root URI
         * is stored; this screen finishes in every case.
         */
        private void goToPreviousScreen() {
            boolean hasSecondaryStorage = Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI") != null;
            if (Utils.hasSdCard() && hasSecondaryStorage)
                startActivity(new Intent(this, SelectSourceActivity.class));
            finish();
        }
    }

}
