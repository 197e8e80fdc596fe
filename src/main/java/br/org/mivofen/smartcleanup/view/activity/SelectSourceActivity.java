/*
 * Lets the user pick internal or external storage as the backup source, then opens
 * ComputerBackupActivity with that choice. When StorageHelper finds no SD card, or no secondary
 * storage root URI is saved, onCreate skips this screen and goes straight to
 * ComputerBackupActivity. Otherwise each storage card shows its used and total size and a usage
 * bar. Tapping a card stores 0 (internal) or 1 (external) in source and highlights that card. The
 * create button checks the chosen storage for free space first. The exit confirmation and the
 * blocked-operation dialog share mAlertDialog, and each dismisses the previous dialog before
 * replacing it.
 */
package br.org.mivofen.smartcleanup.view.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.view.component.util.GenericDialog;
import br.org.mivofen.smartcleanup.view.utils.StorageHelper;

public class SelectSourceActivity extends AppCompatActivity {

	private static final int GREY_SCALE_SATURATION = 0;

	/**
	 * Opacity of the tapped source card; the other card is faded to ALPHA_VALUE_UNSELECTED.
	 */
	public static final float ALPHA_VALUE_SELECTED = 1;

	public static final float ALPHA_VALUE_UNSELECTED = 0.35f;

	/**
	 * The progress bar max is set to this so the bar is scaled in percent, matching the value from
	 * Utils.percentTotalUsed.
	 */
	private static final int COMPLETE_BAR = 100;

	private Button buttonCreateBackupFolder;

	private RelativeLayout internalSourceLayout;

	private RelativeLayout externalSourceLayout;

	/**
	 * 0 means internal and 1 means external storage; as an int field it starts at 0 until a card
	 * is tapped.
	 */
	private int source;

	/**
	 * The one dialog this activity keeps a reference to; both show methods dismiss it before
	 * assigning a new one.
	 */
	private AlertDialog mAlertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Either condition alone is enough to bypass the source choice: no SD card, or no stored
		// SECONDARY_STORAGE_ROOT_URI preference.
		if (!StorageHelper.prepare().isThereAnySd(SelectSourceActivity.this) || Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI") == null) {
			Intent computerBackupActivityIntent = new Intent(SelectSourceActivity.this, ComputerBackupActivity.class);
			// Only the presence of the extra is checked; ComputerBackupActivity receives the fixed
			// files_returned_successfully text, not the value that came in.
			if(getIntent().hasExtra("SNAP_BAR_MESSAGE")) {
				computerBackupActivityIntent.putExtra("SNAP_BAR_MESSAGE", this.getString(R.string.files_returned_successfully));
			}
			startActivity(computerBackupActivityIntent);
			this.finish();
			// The return skips layout inflation and listener setup for an activity that is already
			// finishing.
			return;
		}

		setContentView(R.layout.activity_select_source);

		// Handle click on help button.
		findViewById(R.id.icon_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GenericDialog dialog = new GenericDialog(getLayoutInflater());
				
				dialog.showStepByStepDialog(SelectSourceActivity.this, 
						R.string.dialog_select_source_title, R.string.dialog_select_source_description);
			}
		});

		// Handle click on closeButton.
		findViewById(R.id.icon_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAlertDialog(getString(R.string.done_button_wizard_computer_dialog));
			}
		});

		buttonCreateBackupFolder = (Button) findViewById(R.id.btn_create_backup_folder);

		buttonCreateBackupFolder.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A chosen storage with zero or negative free space blocks the operation with a
				// dialog and keeps the user on this screen.
				if (source == 0 && Utils.getFreeInternalSpace() <= 0) {

					operationBlockedDialog(getString(R.string.text_close_button_upper), getString(R.string.no_internal_memory_title),
							getString(R.string.no_internal_memory_available_text));

				} else if (1 == source && Utils.getFreeExternalSpace() <= 0) {

					operationBlockedDialog(getString(R.string.text_close_button_upper), getString(R.string.no_external_memory_title),
							getString(R.string.no_external_memory_available_text));
				} else {
					Intent computerBackupIntent = new Intent(SelectSourceActivity.this, ComputerBackupActivity.class);
					// Forwards the chosen storage as 0 or 1 under the SOURCE extra, and finish()
					// removes this screen from the back stack.
					computerBackupIntent.putExtra("SOURCE", source);
					startActivity(computerBackupIntent);
					finish();					
				}
			}
		});

		internalSourceLayout = (RelativeLayout) findViewById(R.id.backup_source_internal);
		mountInternalLayout(internalSourceLayout);
		externalSourceLayout = (RelativeLayout) findViewById(R.id.backup_source_external);
		mountExternalLayout(externalSourceLayout);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(getIntent().hasExtra("SNAP_BAR_MESSAGE")) {
			showSnackbarFeedback(getIntent().getStringExtra("SNAP_BAR_MESSAGE"));
			// Removing the extra after showing it keeps a later resume of this activity from
			// showing the same snackbar again.
			getIntent().removeExtra("SNAP_BAR_MESSAGE");
		}
	}

	/**
	 * Used space is total minus free; for example, 16 GB total with 4 GB free is shown as 12 GB
	 * used of 16 GB, and the same used/total pair feeds both the percent text and the bar.
	 */
	private void mountInternalLayout(RelativeLayout layout) {
		TextView memoryUsageInMb = (TextView) layout.findViewById(R.id.memory_used_total);
		TextView memoryUsageInPercent = (TextView) layout.findViewById(R.id.memory_usage_in_percent);

		long totalSpace = Utils.getSizeInternalMemory();
		long freeSpace = Utils.getFreeSpace(0L);

		memoryUsageInMb.setText(getString(R.string.select_source_percent_used_text, 
				Utils.getBytesAsString(totalSpace - freeSpace),
				Utils.getBytesAsString(totalSpace)));
		memoryUsageInPercent.setText(getString(R.string.select_source_percent_used, Utils.percentTotalUsed(totalSpace - freeSpace, totalSpace)));

		ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.storage_progress_bar);
		progressBar.setMax(COMPLETE_BAR);
		progressBar.setProgress(Utils.percentTotalUsed(totalSpace - freeSpace, totalSpace));

		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the internal card marks it selected, shows its check mark, hides the
				// external one, and enables the create button.
				source = 0;

				externalSourceLayout.findViewById(R.id.source_selected).setVisibility(View.GONE);
				internalSourceLayout.findViewById(R.id.source_selected).setVisibility(View.VISIBLE);

				// Enables create backup button.
				buttonCreateBackupFolder.setEnabled(true);

				internalSourceLayout.setSelected(true);
				internalSourceLayout.setAlpha(ALPHA_VALUE_SELECTED);
				externalSourceLayout.setSelected(false);
				externalSourceLayout.setAlpha(ALPHA_VALUE_UNSELECTED);
			}
		});
	}

	private void mountExternalLayout(RelativeLayout layout) {
		TextView memoryUsageInMb = (TextView) layout.findViewById(R.id.memory_used_total);
		TextView memoryUsageInPercent = (TextView) layout.findViewById(R.id.memory_usage_in_percent);

		// The pair's first value is the total and its second is the free space in bytes; the call
		// is made once for each value.
		long totalSpace = Utils.getSizeExternalMemorySize().first;
		long freeSpace = Utils.getSizeExternalMemorySize().second;

		memoryUsageInMb.setText(getString(R.string.select_source_percent_used_text, 
				Utils.getBytesAsString(totalSpace - freeSpace),
				Utils.getBytesAsString(totalSpace)));
		memoryUsageInPercent.setText(getString(R.string.select_source_percent_used, Utils.percentTotalUsed(totalSpace - freeSpace, totalSpace)));

		ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.storage_progress_bar);
		progressBar.setMax(COMPLETE_BAR);
		progressBar.setProgress(Utils.percentTotalUsed(totalSpace - freeSpace, totalSpace));

		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirror of the internal handler with the roles swapped, so exactly one card ends
				// up selected and fully opaque.
				source = 1;

				internalSourceLayout.findViewById(R.id.source_selected).setVisibility(View.GONE);
				externalSourceLayout.findViewById(R.id.source_selected).setVisibility(View.VISIBLE);

				// Enables create backup button.
				buttonCreateBackupFolder.setEnabled(true);

				externalSourceLayout.setSelected(true);
				externalSourceLayout.setAlpha(ALPHA_VALUE_SELECTED);
				internalSourceLayout.setSelected(false);
				internalSourceLayout.setAlpha(ALPHA_VALUE_UNSELECTED);
			}
		});

	}

	/**
	 * Shows an alert Dialog to confirm the exit of the screen.
	 */
	private void showAlertDialog(final String message) {
		// Dismissing first means the old dialog is not left on screen once the field points to a
		// new one.
		dismissAlertDialog();
		mAlertDialog = buildAlertDialog(message);
		mAlertDialog.show();
	}

	/**
	 * Dismiss alert dialog.
	 */
	private void dismissAlertDialog() {
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
	}

	/**
	 * Create a new Alert Dialog.
	 *
	 * @param message
	 *            The specified message text.
	 * @return The Alert Dialog built.
	 */
	@SuppressLint("InflateParams")
	private AlertDialog buildAlertDialog(final String message) {
		// Yes closes the whole activity and No only closes the dialog; setCancelable(false) means
		// back or an outside tap cannot close it.
		return new AlertDialog.Builder(SelectSourceActivity.this,R.style.AppDialogTransparentTheme)
		.setMessage(message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissAlertDialog();
			}
		}).setCancelable(false).create();
	}

	/**
	 * Shows a dialog telling the user that the operation is blocked.
	 *
	 * @param labelButton
	 * @param titleDialog
	 * @param messageDialog
	 */
	private void operationBlockedDialog(final String labelButton,final String titleDialog, final String messageDialog) {

		dismissAlertDialog();

		mAlertDialog = buildAlertDialog(labelButton, titleDialog, messageDialog);

		// The positive button is colored in onShow because AlertDialog builds its buttons when it
		// is shown, and getButton has none before that.
		mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(SelectSourceActivity.this, R.color.text_button_color));
			}
		});
		mAlertDialog.show();
	}

	/**
	 * Builds the blocked-operation dialog from a custom layout holding the title and message, with
	 * one positive button labeled by labelButton that only closes it.
	 */
	private AlertDialog buildAlertDialog(String labelButton, String titleDialog, String messageDialog) {

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(SelectSourceActivity.this,R.style.AppDialogTheme));

		// The view is inflated with no parent because the dialog attaches it through setView.
		@SuppressLint("InflateParams")
		View dialogView = getLayoutInflater().inflate(R.layout.activity_dialog_not_enough_space, null);

		TextView title = (TextView) dialogView.findViewById(R.id.dialog_message_block_title);
		TextView message = (TextView) dialogView.findViewById(R.id.message_dialog_main_screen);

		title.setText(titleDialog);
		message.setText(messageDialog);

		dialogBuilder.setView(dialogView);

		dialogBuilder.setPositiveButton(labelButton, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismissAlertDialog();
			}
		});

		dialogBuilder.setCancelable(false);

		return dialogBuilder.create();
	}

	public void showSnackbarFeedback(final String message) {
		// Needs a CoordinatorLayout with id coordinatorLayout in activity_select_source, and is
		// called from onResume with the text from the SNAP_BAR_MESSAGE extra.
		Snackbar snackbar = Snackbar.make((CoordinatorLayout) findViewById(R.id.coordinatorLayout), message, Snackbar.LENGTH_LONG);
		snackbar.show();
	}
}
