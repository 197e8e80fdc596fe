/*
 * Lets the user pick which local folders to keep in a selected list, assign a cloud service to a
 * folder, and save that selection. onCreate and the folder fetch started in onResume both fill the
 * grid through updateListAdapterFolder, which hands the adapter the shared listSelectedFolders.
 * Checks and unchecks come back through the ISelectFoldersFragment callbacks and end in
 * selectedFolder, which edits listSelectedFolders and records unchecked persisted folders in
 * removedFolders. Confirming runs the AsyncTask once; it starts a SaveFilesThread, and
 * finishedSave then starts the services and closes the screen. isActiveDialog and positionSelected
 * are shared by every dialog, and isActiveDialog survives recreation through the saved instance
 * state.
 */
package br.org.mivofen.smartcleanup.view.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SelectBO;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.controller.service.factory.UploadCloudFactory;
import br.org.mivofen.smartcleanup.controller.thread.ISaveFilesThreadListener;
import br.org.mivofen.smartcleanup.controller.thread.SaveFilesThread;
import br.org.mivofen.smartcleanup.controller.thread.ThreadPoolManager;
import br.org.mivofen.smartcleanup.model.LocalFolder;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.utils.AnimatorUtils;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.helper.StoragePlusProgressDialog;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.adapter.DialogSelectCloudAdapter;
import br.org.mivofen.smartcleanup.view.adapter.SelectFoldersAdapter;
import br.org.mivofen.smartcleanup.view.component.util.GenericDialog;
import br.org.mivofen.smartcleanup.view.fragment.WarningDialog;
import br.org.mivofen.smartcleanup.view.listener.ICheckButtonActionBar;
import br.org.mivofen.smartcleanup.view.listener.IItemClicked;
import br.org.mivofen.smartcleanup.view.listener.ISelectFoldersFragment;
import br.org.mivofen.smartcleanup.view.utils.DisplayUtil;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

public class SelectFoldersActivity extends BaseActivity implements ISelectFoldersFragment, IItemClicked, ICheckButtonActionBar, ISaveFilesThreadListener {
	/**
	 * Milliseconds (3 × 1000 = 3000) that updateListAdapterFolder waits before closing the loading
	 * dialog.
	 */
	private static final long DELAY_TO_CLOSE = 3 * 1000;

	/**
	 * Bundle key under which onSaveInstanceState stores isActiveDialog and onCreate reads it back.
	 */
	private static final String IS_ACTIVE_DIALOG = "isActiveDialog";
	private static final String DIALOG = "dialog";

	/**
	 * Intent extra key; when the extra is absent, getBooleanExtra falls back to true, so the up
	 * arrow is shown.
	 */
	private String FROM_WIZARD = "FROM_WIZARD";

	protected SelectFoldersAdapter mAdapter;
	private DialogSelectCloudAdapter adapterDialogSelectCloud;

	private GridView folderGridFolders;

	private transient Activity activity;

	private Dialog dialogSelectCloud;
	private Dialog dialogAlert;

	/**
	 * Index of the chosen option in the cloud dialog's list; written by itemClicked, resetScreen,
	 * the warning's OK button and dialog setup, and read by the cloud dialog's confirm button.
	 */
	private int positionSelected;

	private TextView quantitySelectedFolders;

	private ProgressBar progress;
	private StoragePlusProgressDialog loadingProgressDialog;
	private TextView emptyFolder;
	/**
	 * Working list of selected folders, seeded from the persisted folders; the grid adapter and
	 * SaveFilesThread both receive this same instance.
	 */
	protected List<LocalFolder> listSelectedFolders;
	/**
	 * True while one of this screen's dialogs is showing; saved across recreation.
	 */
	private boolean isActiveDialog;
	private View viewDialog;
	private Handler handler;
	private WarningDialog warning;
	private boolean onCreate;
	private boolean hasChanges = false;
	/**
	 * Set while the "upload in progress" prompt is open, so a second removal request cannot stack
	 * another prompt.
	 */
	private boolean dialogOpened = false;
	/**
	 * Folder whose removal waits on the prompt's answer; the remove button looks its index up
	 * again when clicked.
	 */
	private LocalFolder localFolderAsked;

	/**
	 * Guards checkClicked, because the single AsyncTask instance can be executed only once.
	 */
	private boolean alreadyClicked = false;

	/**
	 * Persisted folders (id > 0) unchecked in this session, keyed by id; a folder is taken out
	 * again when it is re-checked.
	 */
	protected HashMap<Integer, LocalFolder> removedFolders;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		alreadyClicked = false;

		setContentView(R.layout.select_folders_screen);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_select_folders);
		// On API levels above 19, a zero elevation removes the toolbar's shadow.
		if (android.os.Build.VERSION.SDK_INT > 19)
			toolbar.setElevation(0);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();

		// The up arrow is hidden only when the launching intent sets FROM_WIZARD to false.
		actionBar.setDisplayHomeAsUpEnabled(getIntent().getBooleanExtra(FROM_WIZARD, true));
		actionBar.setDefaultDisplayHomeAsUpEnabled(getIntent().getBooleanExtra(FROM_WIZARD, true));
		actionBar.setTitle(R.string.folders_cleanup_subtitle);
		// Restores whether a dialog was open; resetScreen only acts on dialog objects this
		// instance already holds.
		if (savedInstanceState != null) {
			isActiveDialog = savedInstanceState.getBoolean(IS_ACTIVE_DIALOG);
			if (isActiveDialog)
				resetScreen();
		}

		folderGridFolders = (GridView) findViewById(R.id.select_folders_grid);
		progress = (ProgressBar) findViewById(R.id.select_folders_progress);
		progress.setVisibility(View.VISIBLE);

		// Must be loaded before the adapter is built, because the adapter receives this list to
		// mark checked folders.
		listSelectedFolders = getListSelecFolders();
		removedFolders = new HashMap<>();

		emptyFolder = (TextView) findViewById(R.id.select_folders_empty_text);
		if (!onCreate) {

			// Above API 21 without read permission, this returns early, before the main-looper
			// handler at the end of onCreate is created.
			if (Build.VERSION.SDK_INT > 21 && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				return;
			} else {

				// Copies the cover of each in-memory folder onto the database folder with the same
				// path; when several paths match, the last match wins.
				List<LocalFolder> listFoldersDb = SelectBO.getInstance().getFolders();
				for (LocalFolder localFolderDb : listFoldersDb) {
					for (LocalFolder localFolderUpdate : SelectBO.getInstance().getListLocalFolder()) {
						if (localFolderDb.getPath().equals(localFolderUpdate.getPath())) {
							localFolderDb.setCover(localFolderUpdate.getCover());
						}
					}
				}
				updateListAdapterFolder(listFoldersDb);
			}
		}

		if (savedInstanceState != null) {
			isActiveDialog = savedInstanceState.getBoolean(IS_ACTIVE_DIALOG);
			if (isActiveDialog)
				resetScreen();
		}

		// Main-looper handler passed to SaveFilesThread in saveFilesFolder.
		handler = new Handler(Looper.getMainLooper());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.select_folder_menu, menu);

		return true;
	}

	/**
	 * Creates the loading dialog lazily; unvisiblyNoClickRelative nulls it, so the next call
	 * builds a fresh one.
	 */
	public void visiblyNoClickRelative() {
		if (loadingProgressDialog == null) {
			loadingProgressDialog = new StoragePlusProgressDialog(this, getString(R.string.text_loading));
		}
		loadingProgressDialog.showProgressDialog();
	}

	/**
	 * Does nothing when no loading dialog exists, so repeated or delayed calls are harmless.
	 */
	public void unvisiblyNoClickRelative() {
		if (loadingProgressDialog != null) {
			loadingProgressDialog.dismissProgressDialog();
			loadingProgressDialog = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			onBackPressed();
			return true;

		case R.id.select_folders_confirm_button:
			checkClicked();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Shows the loading dialog before the folder fetch is started through SelectBO with this
	 * activity as the callback target.
	 */
	@Override
	public void onResume() {
		super.onResume();
		visiblyNoClickRelative();
		SelectBO.getInstance().getFolderThread(this);

		 onCreate = false;
	}

	/**
	 * Return a list of folders selected by user.
	 * 
	 * @return List of LocalFolder selected.
	 */
	public List<LocalFolder> getListSelecFolders() {
		return SmartCleanUpBO.getInstance().getAllPersistedLocalFoders();
	}

	@Override
	public void updateListAdapterFolder(List<LocalFolder> listFolders) {
		if (listFolders != null && !listFolders.isEmpty()) {
			mAdapter = new SelectFoldersAdapter(listFolders, this, SelectFoldersActivity.this, listSelectedFolders);
			folderGridFolders.setAdapter(mAdapter);
			progress.setVisibility(View.GONE);
			emptyFolder.setVisibility(View.GONE);
		} else {
			progress.setVisibility(View.GONE);
			emptyFolder.setVisibility(View.VISIBLE);
		}
		
		// new Handler() binds to the calling thread's looper, so this method must run on a looper
		// thread; the loading dialog closes 3000 ms later in both branches.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				unvisiblyNoClickRelative();
			}
		}, DELAY_TO_CLOSE);

		setTextFolder();
	}

	@Override
	public void checkedFolder(LocalFolder localFolder, boolean checked) {
		WrapperLog.info("SelectFoldersFragment", "checkedFolder - " + localFolder.getName() + " checked = " + checked);
		selectedFolder(localFolder, checked);
	}

	/** {@inheritDoc} */
	@Override
	public void closeNoClickRelativeLayout() {
		unvisiblyNoClickRelative();
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
		// Dropping the inflated view makes the next cloud dialog inflate a new one.
		viewDialog = null;
	}


	@Override
	public void showDialogSelectedCloud(final LocalFolder localFolder, final boolean checked) {
		if (dialogSelectCloud == null || !dialogSelectCloud.isShowing()) {

			isActiveDialog = true;

			if (dialogSelectCloud == null) {
				dialogSelectCloud = new Dialog(this);

				// Without a view, inflates one and creates an adapter for this folder; otherwise
				// reuses the adapter and preselects the folder's cloud type, or clears the choice
				// when the type is null.
				if (viewDialog == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

					viewDialog = inflater.inflate(R.layout.dialog_select_cloud, null);
					adapterDialogSelectCloud = new DialogSelectCloudAdapter(SelectFoldersActivity.this, localFolder, this);
				} else {

					if (localFolder.getCloudType() != null) {
						adapterDialogSelectCloud.updateDialogCloud(localFolder.getCloudType());
					} else {
						adapterDialogSelectCloud.updateDialogCloud(null);
					}
					adapterDialogSelectCloud.notifyDataSetChanged();
				}

				final ListView listView = (ListView) viewDialog.findViewById(R.id.lv_select_cloud);
				listView.setAdapter(adapterDialogSelectCloud);

				// Seeds the choice from the adapter, so confirming without tapping keeps the
				// preselected cloud.
				positionSelected = adapterDialogSelectCloud.geSelectedPosition();

				TextView titleDialog = (TextView) viewDialog.findViewById(R.id.tv_name_folder_dialog_cloud);
				Button dialogCancel = (Button) viewDialog.findViewById(R.id.bt_select_cloud_dialog_cancel);
				Button dialogConfirm = (Button) viewDialog.findViewById(R.id.bt_select_cloud_dialog_confirm);

				titleDialog.setText(localFolder.getName());

				dialogSelectCloud.requestWindowFeature(Window.FEATURE_NO_TITLE);

				// Runs on an outside tap or back press; refreshing the grid redraws checkboxes
				// from listSelectedFolders, and resetScreen disposes of the dialog.
				dialogSelectCloud.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						isActiveDialog = false;
						mAdapter.notifyDataSetChanged();
						resetScreen();
					}
				});

				dialogSelectCloud.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							isActiveDialog = false;
							mAdapter.notifyDataSetChanged();
						}
						// Returning false lets the dialog handle back normally, which cancels it
						// and also runs the cancel listener.
						return false;
					}
				});

				dialogCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						isActiveDialog = false;
						mAdapter.notifyDataSetChanged();
						resetScreen();
					}
				});

				dialogConfirm.setOnClickListener(new View.OnClickListener() {

					@Override
					public synchronized void onClick(View v) {
						isActiveDialog = false;

						// Stores the cloud at positionSelected on the folder, then checkedFolder
						// adds it to the selection when it is not yet there.
						localFolder.setCloudType(adapterDialogSelectCloud.getItem(positionSelected));
						
						if (activity != null) {
						}

						checkedFolder(localFolder, true);
						resetScreen();
					}
				});

				dialogSelectCloud.setContentView(viewDialog);
				dialogSelectCloud.setCanceledOnTouchOutside(true);
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			}

			dialogSelectCloud.show();
			// Fades the view in on every show, including reshows of an already built dialog.
			AnimatorUtils.fadeInView(viewDialog, 1, 200);
		}
	}

	@Override
	public void moveScroll(int scrollY) {
		// do nothing
	}

	@Override
	public void showWarningToRemovePermanentley(LocalFolder localFolder, boolean checked) {
		WrapperLog.debug("SelectFoldersFragment", "showWarningToRemovePermanentley - " + localFolder.getName() + " checked = " + checked);
		// Position -1 makes the warning's OK button toggle the folder instead of selecting a cloud
		// option.
		showWarningDialog(-1, localFolder, checked);
	}

	/**
	 * Sets the quantity of folders selected by the user.
	 */
	private void setTextFolder() {
		if (quantitySelectedFolders != null && listSelectedFolders != null) {
			// Zero-padded count with singular or plural text: 0 gives "00" and 1 gives "01" with
			// the singular string, 12 gives "12" with the plural.
			quantitySelectedFolders.setText(String.format("%02d " + (listSelectedFolders.size() > 1 ? getResources().getString(R.string.quantity_folders_selected) : getResources().getString(R.string.quantity_folder_selected)), listSelectedFolders.size()));
		}
	}

	/**
	 * OK with position > 0 selects that option in the cloud adapter; 0 or a negative position
	 * calls checkedFolder with the given state. Cancel only refreshes the grid, undoing the visual
	 * toggle.
	 */
	public void showWarningDialog(final int position, final LocalFolder localFolder, final boolean checked) {
		WrapperLog.info("SelectFoldersFragment", "showWarningDialog - " + position + " checked = " + checked);

		warning = new WarningDialog();
		Bundle params = new Bundle();
		params.putBoolean("IS_CHECKED", false);
		params.putInt("MESSAGE", R.string.dialog_remove_folders_permanently_message);
		warning.setArguments(params);
		// Not cancelable, so only the two buttons close the warning.
		warning.setCancelable(false);
		warning.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.button_cancel:
					isActiveDialog = false;
					warning.dismiss();
					mAdapter.notifyDataSetChanged();
					break;
				case R.id.button_ok:
					isActiveDialog = false;
					warning.dismiss();
					positionSelected = position;
					if (position > 0) {
						adapterDialogSelectCloud.selectOption(position);
					} else {
						checkedFolder(localFolder, checked);
					}
					break;
				default:
					break;
				}
			}
		});
		isActiveDialog = true;
		warning.show(getSupportFragmentManager(), DIALOG);
	}

	/**
	 * Checks whether a not yet selected Camera or Screenshots folder is
	 * assigned to Dropbox, OneDrive or Google Drive.
	 */
	public boolean verifyOpenDialogAlert(LocalFolder localFolder) {
		// \b needs a word boundary, so "/DCIM/Camera" matches while "/DCIM/CameraRoll" does not.
		// True only for a non-null folder that is not already selected (by equals), whose path has
		// Camera or Screenshots, and whose cloud is Dropbox, OneDrive or Google Drive.
		return localFolder != null && !listSelectedFolders.contains(localFolder) &&
				(localFolder.getPath().matches(".*\\bCamera\\b.*") || localFolder.getPath().matches(".*\\bScreenshots\\b.*")) && 
				(localFolder.getCloudType() == TypeCloudServiceEnum.DROPBOX || localFolder.getCloudType() == TypeCloudServiceEnum.ONEDRIVE
				|| localFolder.getCloudType() == TypeCloudServiceEnum.GOOGLEDRIVE);
	}

	/**
	 * Verifies if the user tried checked a folder selected for other cloud.
	 * 
	 * @param localFolder
	 *            folder passed by user
	 * @param isChecked
	 *            flag to determine the user click state
	 */
	public void verifyCheckFolder(LocalFolder localFolder, boolean isChecked) {
		// Acts only when at least one cloud is selected and the folder is being checked; a path
		// containing both words gets the Camera title, since Camera is tested first. With no
		// conflict, nothing happens here and the folder is not selected.
		if (UploadCloudFactory.getInstance().getSelectedCloudList().size() > 0) {
			if (isChecked && localFolder.getPath().matches(".*\\bCamera\\b.*")) {
				if (localFolder.getCloudType() == TypeCloudServiceEnum.DROPBOX) {
					showDialogAlert(localFolder, isChecked, getString(R.string.camera_upload_conflict_title_Camera),
							getResources().getString(R.string.camera_upload_conflict));
				} else if (localFolder.getCloudType() == TypeCloudServiceEnum.ONEDRIVE) {
					showDialogAlert(localFolder, isChecked, getString(R.string.camera_upload_conflict_title_Camera),
							getResources().getString(R.string.camera_upload_conflict_onedrive));
				} else if (localFolder.getCloudType() == TypeCloudServiceEnum.GOOGLEDRIVE) {
					showDialogAlert(localFolder, isChecked, getString(R.string.camera_upload_conflict_title_Camera),
							getResources().getString(R.string.camera_upload_conflict_googledrive));
				}
			} else if (isChecked && localFolder.getPath().matches(".*\\bScreenshots\\b.*")) {
				if (localFolder.getCloudType() == TypeCloudServiceEnum.DROPBOX) {
					showDialogAlert(localFolder, isChecked, getString(R.string.camera_upload_conflict_title_ScreenShot),
							getResources().getString(R.string.camera_upload_conflict));
				} else if (localFolder.getCloudType() == TypeCloudServiceEnum.ONEDRIVE) {
					showDialogAlert(localFolder, isChecked, getString(R.string.camera_upload_conflict_title_ScreenShot),
							getResources().getString(R.string.camera_upload_conflict_onedrive));
				} else if (localFolder.getCloudType() == TypeCloudServiceEnum.GOOGLEDRIVE) {
					showDialogAlert(localFolder, isChecked, getString(R.string.camera_upload_conflict_title_ScreenShot),
							getResources().getString(R.string.camera_upload_conflict_googledrive));
				}
			}
		}
	}

	/**
	 * Shows a dialog warning the user of the conflict detected.
	 * 
	 * @param localFolder
	 *            monitored folder
	 * @param isChecked
	 *            checked folder
	 * @param title
	 *            dialog title
	 * @param text
	 *            dialog message, as HTML
	 */
	@SuppressLint("InflateParams")
	private void showDialogAlert(final LocalFolder localFolder, final boolean isChecked, String title, String text) {

		LayoutInflater inflater = LayoutInflater.from(SelectFoldersActivity.this);
		View view = inflater.inflate(R.layout.confirm_alert_dialog, null);
		DisplayUtil.setLayoutParams((ViewGroup) view);

		TextView dialogTitle = (TextView) view.findViewById(R.id.tv_dialog_title);
		TextView textContent = (TextView) view.findViewById(R.id.tv_dialog_message);
		Button dialogCancel = (Button) view.findViewById(R.id.bt_flurry_dialog_cancel);
		Button dialogProceed = (Button) view.findViewById(R.id.bt_flurry_dialog_proceed);

		dialogTitle.setText(title);
		// The message is parsed as HTML, so the resource strings may carry markup.
		textContent.setText(Html.fromHtml(text));

		dialogTitle.setTypeface(Utils.getRobotoBold(), Typeface.BOLD);

		dialogAlert = new Dialog(SelectFoldersActivity.this, R.style.TrasparentDialog);
		dialogAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				isActiveDialog = false;
				mAdapter.notifyDataSetChanged();
			}
		});

		dialogAlert.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					isActiveDialog = false;
					mAdapter.notifyDataSetChanged();
				}
				return false;
			}
		});

		dialogCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mAdapter.notifyDataSetChanged();
				dialogAlert.dismiss();
				resetScreen();
			}
		});
		dialogProceed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectedFolder(localFolder, isChecked);
				dialogAlert.dismiss();

				isActiveDialog = false;
			}
		});
		dialogAlert.setContentView(view);
		// Unlike the cloud dialog, an outside tap does not cancel; the back key still does.
		dialogAlert.setCanceledOnTouchOutside(false);
		isActiveDialog = true;
		dialogAlert.show();
	}

	/**
	 * Syncs positionSelected with the adapter before dropping the cloud dialog and its view; the
	 * adapter itself is kept for reuse.
	 */
	private void resetScreen() {
		if (adapterDialogSelectCloud != null) {
			positionSelected = adapterDialogSelectCloud.geSelectedPosition();
		}
		if (dialogSelectCloud != null) {
			dialogSelectCloud.dismiss();
			dialogSelectCloud = null;
			viewDialog = null;
			isActiveDialog = false;
		}

	}

	/**
	 * This method selects the folder and, if it is already in the selected
	 * list, removes it from the list.
	 * 
	 * @param localFolder
	 *            to be selected or removed by the user
	 * @param checked
	 *            determines if action is to check or uncheck
	 */
	private void selectedFolder(LocalFolder localFolder, boolean checked) {
		// A negative index means the folder is absent. Checking an absent folder adds it; any call
		// with the folder already present takes the removal branch, whatever the value of checked.
		int indexSelected = Utils.findFolderByList(listSelectedFolders, localFolder);
		if (checked && indexSelected < 0) {
			// Re-checking a persisted folder cancels its pending removal.
			if (localFolder.getId() > 0 && removedFolders.containsKey(localFolder.getId()))
				removedFolders.remove(localFolder.getId());

			listSelectedFolders.add(localFolder);
		} else if (indexSelected >= 0) {
			LocalFolder fromDb = null;
			// Looks the folder up by path to learn whether it is persisted; on SQLException fromDb
			// stays null and the folder is removed without a prompt.
			try {
				fromDb = SmartCleanUpBO.getInstance().getFolderByPath(localFolder.getPath());
			} catch (SQLException e) {
				// ignored: the folder is treated as not persisted
			}

			// While the prompt is open, further removal requests are dropped, but the flag,
			// refresh and counter below still run.
			if (!dialogOpened) {
				// During a running upload, a persisted folder is removed only if the user agrees;
				// agreeing also clears the flag, stops all observers and services, and shows a
				// toast.
				if (Utils.getBooleanSharedPreferences("UPLOAD_RUNNING") && fromDb != null) {
					dialogOpened = true;
					localFolderAsked = localFolder;

					DialogInterface.OnClickListener removeButton = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialogOpened = false;

							int indexSelected = Utils.findFolderByList(listSelectedFolders, localFolderAsked);
							LocalFolder removedFolder = listSelectedFolders.get(indexSelected);
							listSelectedFolders.remove(indexSelected);
							if (removedFolder.getId() > 0)
								removedFolders.put(removedFolder.getId(), removedFolder);

							mAdapter.notifyDataSetChanged();
							setTextFolder();

							Utils.putBooleanSharedPreferences(false, "UPLOAD_RUNNING");

							SmartCleanUpBO.getInstance().stopAllObserversAndServices();
							Toast.makeText(SelectFoldersActivity.this, getString(R.string.all_upload_has_stoped), Toast.LENGTH_LONG).show();
						}
					};

					DialogInterface.OnClickListener cancelButton = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialogOpened = false;
							dialog.dismiss();
						}
					};

					GenericDialog dialog = new GenericDialog(getLayoutInflater());
					dialog.showGenericDialog(this, R.string.pending_upload, R.string.text_sill_files_in_progress, R.string.stop_upload_progress_remove, removeButton,
							R.string.stop_upload_progress_cancel, cancelButton);
				} else {
					// Immediate removal; persisted folders go into removedFolders, which is handed
					// to SaveFilesThread on confirm.
					LocalFolder removedFolder = listSelectedFolders.get(indexSelected);
					listSelectedFolders.remove(indexSelected);
					if (removedFolder.getId() > 0)
						removedFolders.put(removedFolder.getId(), removedFolder);
				}
			}
		}
		// Set on every call, even when no branch changed the list.
		hasChanges = true;
		mAdapter.notifyDataSetChanged();
		setTextFolder();
	}

	@Override
	public void itemClicked(int position) {
		WrapperLog.info("SelectFoldersFragment", "itemClicked - " + position);
		positionSelected = position;
		// Needs the cloud dialog's adapter to exist, because the adapter's clicks arrive here.
		adapterDialogSelectCloud.selectOption(position);
	}

	@Override
	public void checkClicked() {
		// The flag is reset only in onCreate, so later confirms on this instance are ignored,
		// including after a failed save.
		if (!alreadyClicked) {
			alreadyClicked = true;
			visiblyNoClickRelative();
			clicked.execute();
		}
	}

	/**
	 * Created with the activity, so it can run once per instance; doInBackground only starts the
	 * save thread and stores the count.
	 */
	AsyncTask<String, String, String> clicked = new AsyncTask<String, String, String>() {

		@Override
		protected String doInBackground(String... params) {
			// Returns right after handing the work to ThreadPoolManager; the activity is passed as
			// the thread's listener, and finishedSave is that callback.
			saveFilesFolder(listSelectedFolders, SelectFoldersActivity.this, removedFolders);
			if (listSelectedFolders != null) {
				// The count is stored from the list as it stands, before the save thread finishes.
				Utils.putIntSharedPreferences("NUMBER_OF_SELECTED_FOLDERS", listSelectedFolders.size(),
						SmartCleanUpApplication.getInstance().getSettings());
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
		}
	};

	private void saveFilesFolder(List<LocalFolder> localFolder, ISelectFoldersFragment frag, HashMap<Integer, LocalFolder> removedItens) {
		// The activity fills both the listener and the ISelectFoldersFragment parameters of
		// SaveFilesThread.
		ThreadPoolManager.getInstance().startThreads(new SaveFilesThread(localFolder, SelectFoldersActivity.this, handler, frag, removedItens));
	}

	/** {@inheritDoc} */
	@Override
	public void finishedSave(boolean isSaved) {
		// Skips closing the loading dialog once the activity is finishing or destroyed; on a
		// failed save the screen stays open.
		if (!isDestroyed() && !isFinishing())
			unvisiblyNoClickRelative();
		if (isSaved) {
			SmartCleanUpBO.getInstance().startUploadObserverService();
			SmartCleanUpBO.getInstance().startAlarmManagerCleanUpService();
			startUploadFile();
		}
	}

	public void startUploadFile() {
		SmartCleanUpBO.getInstance().startUploadFileService();
		// Closes the screen right after starting the upload service.
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The flag is written before the superclass saves its own state.
		outState.putBoolean(IS_ACTIVE_DIALOG, isActiveDialog);
		super.onSaveInstanceState(outState);
	}

}
