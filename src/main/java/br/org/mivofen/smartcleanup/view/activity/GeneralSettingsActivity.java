/*
 * Shows a settings screen where the user picks a storage-usage threshold and, when an SD card is
 * present, sees a row about SD-card access. Tapping the memory item inflates a radio dialog
 * preselected from the "internal_storage" preference. Confirming a different value builds and
 * starts an alarm through CustomAlarmManager, then saves the radio button's hint and refreshes the
 * subtitle. onResume redraws the subtitle and decides whether the permission row is shown, and on
 * older API levels a local broadcast receiver toggles that row when media is mounted or removed.
 * Several dialogs share mAlertDialog, so dismissAlertDialog closes whichever one was built last.
 */
package br.org.mivofen.smartcleanup.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.alarm.CustomAlarmManager;
import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.view.component.util.GenericDialog;
import br.org.mivofen.smartcleanup.view.utils.StorageHelper;

public class GeneralSettingsActivity extends AppCompatActivity {

    /**
     * Preference key for the chosen threshold; the stored value is the confirmed radio button's
     * hint text, later compared against "75" and "85".
     */
    private static final String KEY = "internal_storage";
    private static final String VALUE_75 = "75";
    private static final String VALUE_85 = "85";
    private static final String VALUE_75_PERC = "75%";
    private static final String VALUE_85_PERC = "85%";
    private static final String VALUE_95_PERC = "95%";
    public static final String SPACE = "";

    private TextView textView;
    /**
     * The three threshold buttons are rebound each time showDialog inflates a fresh dialog view;
     * radioButton holds the button found when OK was last pressed.
     */
    private RadioButton btnRadio75, btnRadio85, btnRadio95, radioButton;
    private View viewLine;
    private RadioGroup radioGroup;
    private AlertDialog mAlertDialog;
    private DialogInterface.OnClickListener mAllowButton;
    private DialogInterface.OnClickListener mCancelButton;
    private LinearLayout grantPermission;
    private TextView textSubtitle;

    /**
     * Request codes checked in onActivityResult: a grant result leads on to the SD-card wizard,
     * and a remove result clears the stored root URI.
     */
    private static final int REQUEST_GRANT_PERMISSION = 22;
    private static final int REQUEST_REMOVE_PERMISSION = 23;
    /**
     * Extra key set to true when the cloud setup wizard is opened from this screen.
     */
    private static final String FROM_GENERAL_SETTINGS = "general_settings";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.set_toolbar_general_settings);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.general_settings_title);

        textSubtitle = (TextView) findViewById(R.id.grant_subtitle);
        grantPermission = (LinearLayout) findViewById(R.id.grant_permission);
        viewLine = findViewById(R.id.grant_permission_line);

        textView = (TextView) findViewById(R.id.folders_cleanup_subtitle);

        // Next action of the SD-card access dialog built in onResume; it opens
        // WizardGrantPermissionSDActivity.
        mAllowButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(GeneralSettingsActivity.this, WizardGrantPermissionSDActivity.class);
                startActivity(intent);
            }
        };

        mCancelButton = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        findViewById(R.id.layout_how_to_use_cloud_transfer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GeneralSettingsActivity.this, WizardCloudSetupActivity.class);
                intent.putExtra(FROM_GENERAL_SETTINGS, true);
                startActivity(intent);
            }
        });

        findViewById(R.id.layout_memory_free).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });

        // mBroadcastReceiver is a field initializer, so it is already set when onCreate runs even
        // though it is declared at the end of the class; this registration is paired with the
        // unregister in onDestroy.
        if (mBroadcastReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
        }
    }

    /**
     * Build AlertDialog
     */
    private AlertDialog buildAlertDialog(final View dialogView) {

        // Wrapping the activity in a ContextThemeWrapper applies AppDialogTheme to the dialog.
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppDialogTheme));

        dialogBuilder.setView(dialogView);

        return dialogBuilder
                .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // radioGroup comes from the same dialog view, set in showDialog; with
                        // nothing checked the id is -1, the lookup returns null and nothing is
                        // saved.
                        int selectedId = radioGroup.getCheckedRadioButtonId();
                        radioButton = (RadioButton) dialogView.findViewById(selectedId);
                        if (radioButton != null) {
                            // The alarm is started when the hint differs from the stored value,
                            // e.g. stored "75" and hint "85", and also when nothing is stored yet;
                            // confirming the same choice only saves it again.
                            if (!radioButton.getHint().equals(Utils.getStringSharedPreferences(KEY))) {
                                CustomAlarmManager.init(getApplicationContext())
                                        .buildAlarmManager()
                                        .withPendingIntent()
                                        .start();
                            }
                            // The hint is stored rather than the label, because showDialog sets
                            // different label texts depending on SD card state.
                            Utils.putStringSharedPreferences(KEY, String.valueOf(radioButton.getHint()));
                            showSelectedRadiobutton();
                        }
                    }
                })

                .setCancelable(false)
                .create();
    }

    /**
     * Checks the button matching the stored threshold; any value other than "75" or "85" checks
     * the 95 button, and a null preference leaves all unchecked. It needs the btnRadio fields
     * bound first, as showDialog does.
     */
    private void fillSelected() {
        final String value = Utils.getStringSharedPreferences(KEY);
        if (value != null) {
            if (value.equals(VALUE_75)) {
                btnRadio75.setChecked(true);
            } else if (value.equals(VALUE_85)) {
                btnRadio85.setChecked(true);
            } else {
                btnRadio95.setChecked(true);
            }
        }
    }

    private void showDialog() {
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_notify_general_settings, null);
        // SD-card labels are used only when a card is detected and a secondary storage root URI
        // has been stored.
        boolean hasSdCard = StorageHelper.prepare().isThereAnySd(SmartCleanUpApplication.getContext())
                && Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI") != null;
        btnRadio75 = (RadioButton) dialogView.findViewById(R.id.radio_storage_75);
        btnRadio85 = (RadioButton) dialogView.findViewById(R.id.radio_storage_85);
        btnRadio95 = (RadioButton) dialogView.findViewById(R.id.radio_storage_95);

        if (hasSdCard) {
            btnRadio75.setText(R.string.storage_text_75_SdCard);
            btnRadio85.setText(R.string.storage_text_85_SdCard);
            btnRadio95.setText(R.string.storage_text_95_SdCard);
        } else {
            btnRadio75.setText(R.string.storage_text_75_noSdCard);
            btnRadio85.setText(R.string.storage_text_85_noSdCard);
            btnRadio95.setText(R.string.storage_text_95_noSdCard);
        }

        // radioGroup must be assigned before the dialog is built, since the OK handler reads it.
        radioGroup = (RadioGroup) dialogView.findViewById(R.id.radio_storage);

        fillSelected();

        mAlertDialog = buildAlertDialog(dialogView);
        // The positive button only exists once the dialog is shown, so its color is changed in
        // onShow.
        mAlertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Change color's button after showing dialog
                mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(GeneralSettingsActivity.this, R.color.text_button_color));
            }
        });
        mAlertDialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_GRANT_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                Intent intent = new Intent(GeneralSettingsActivity.this, WizardGrantPermissionSDActivity.class);
                startActivity(intent);
            }
        } else if (requestCode == REQUEST_REMOVE_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                // Clearing the stored URI makes onResume show the access row again while a card is
                // present.
                Utils.putStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI", null);
            }
        }
    }
    // Show the selected threshold in the subtitle
    private void showSelectedRadiobutton() {
        // Any value other than "75" or "85" shows 95%, matching fillSelected; a null preference
        // leaves the subtitle unchanged.
        final String value = Utils.getStringSharedPreferences(KEY);
        if (value != null) {
            String text;

            if (value.equals(VALUE_75)) {
                text = String.format(getString(R.string.storage_text_n_used), VALUE_75_PERC);
            } else if (value.equals(VALUE_85)) {
                text = String.format(getString(R.string.storage_text_n_used), VALUE_85_PERC);
            } else {
                text = String.format(getString(R.string.storage_text_n_used), VALUE_95_PERC);
            }
            textView.setText(text);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        showSelectedRadiobutton();
        // Up to KITKAT_WATCH (API 20) the row depends only on card presence and explains that the
        // SD card is not supported; on later levels it offers access only while no root URI is
        // stored.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {

            if (StorageHelper.prepare().isThereAnySd(GeneralSettingsActivity.this)) {
                showPermissionItem();
            } else {
                hidePermissionItem();
            }
        } else {

            if (StorageHelper.prepare().isThereAnySd(GeneralSettingsActivity.this)) {
                if (Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI") == null) {

                    grantPermission.setVisibility(View.VISIBLE);
                    viewLine.setVisibility(View.VISIBLE);
                    textSubtitle.setText(getString(R.string.memory_permission_description));

                    // The listener is attached again on each resume; it opens a dialog whose Next
                    // button runs mAllowButton and whose Cancel just dismisses.
                    grantPermission.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GenericDialog dialog = new GenericDialog(getLayoutInflater());
                            dialog.showGenericDialog(GeneralSettingsActivity.this, R.string.grant_permission_title_notification,
                                    R.string.grant_permission_text, R.string.next_button_cloud_settings, mAllowButton,
                                    R.string.cancel_button, mCancelButton);
                        }
                    });
                } else {
                    hidePermissionItem();
                }
            } else {
                hidePermissionItem();
            }
        }
    }

    private void showPermissionItem() {

        grantPermission.setVisibility(View.VISIBLE);
        viewLine.setVisibility(View.VISIBLE);
        textSubtitle.setText(R.string.sdcard_not_supported_text);

        grantPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final View dialogView = getLayoutInflater().inflate(R.layout.dialog_not_supported_sdcard, null);
                mAlertDialog = buildNotSupportedDialog(dialogView);
                mAlertDialog.show();
            }
        });
    }

    private void hidePermissionItem() {

        grantPermission.setVisibility(View.GONE);
        viewLine.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back opens MainScreenActivity with CLEAR_TOP instead of the default finish, so an
        // existing main screen is brought forward and activities above it are cleared.
        Intent setIntent = new Intent(this, MainScreenActivity.class);
        setIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(setIntent);
    }

    /**
     * Build AlertDialog Not Supported SdCard Permission's
     */
    private AlertDialog buildNotSupportedDialog(final View dialogView) {

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppDialogTheme));
        dialogBuilder.setView(dialogView);

        return dialogBuilder
                .setNegativeButton(getResources().getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses through mAlertDialog, which the row's click in
                        // showPermissionItem set to this dialog.
                        dismissAlertDialog();
                    }
                })
                .setCancelable(false)
                .create();
    }

    /**
     * The null and isShowing checks make this a no-op when no dialog was built or it is already
     * closed.
     */
    public void dismissAlertDialog() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * Unregister Broadcast
     */
    @Override
    protected void onDestroy() {
        // Same non-null check as the registration in onCreate, so the two stay paired.
        if (mBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        }
        super.onDestroy();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on API 20 and below, matching the onResume branch where the row depends
            // only on card presence; other actions change nothing.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {

                switch (intent.getAction()) {
                    case (Intent.ACTION_MEDIA_REMOVED):
                        hidePermissionItem();
                        break;

                    case (Intent.ACTION_MEDIA_MOUNTED):
                        showPermissionItem();
                        break;
                    case (Intent.ACTION_MEDIA_SCANNER_FINISHED):
                        break;
                }
            }
        }
    };

}
