/*
 * Shows the media files found at the location reported by Utils.detectComputerBackupInconsistency
 * and offers to continue the transfer, revert or delete them. onCreate starts a background search
 * that fills mTempFiles, then flags whether any file is too big to revert and writes a
 * plural-aware count into the text. The public View handlers either resume through
 * ComputerBackupActivity, run DataRevertHelper with this activity as its DataTransferCallback, or
 * delete the files in a second task that picks internal or external deletion by location. Actions
 * that read mTempFiles rely on the search having finished.
 */
package br.org.mivofen.smartcleanup.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.helper.DataRevertHelper;
import br.org.mivofen.smartcleanup.utils.helper.DataTransferCallback;
import br.org.mivofen.smartcleanup.utils.helper.LocalHelper;
import br.org.mivofen.smartcleanup.utils.helper.StoragePlusProgressDialog;
import br.org.mivofen.smartcleanup.view.component.util.GenericDialog;

import java.io.File;
import java.util.Map;

public class InconsistencyActivity extends BaseActivity implements DataTransferCallback {


    /**
     * 0 means internal storage and any other value external; passed on to ComputerBackupActivity
     * and DataRevertHelper.
     */
    private int mSource;
    private StoragePlusProgressDialog mLoadingFilesProgressDialog;
    /**
     * Set by the search task's onPostExecute and null until then; maps each found file to a
     * Boolean.
     */
    private Map<File, Boolean> mTempFiles;
    private TextView mInconsistencyText;
    private String strSource;
    /**
     * True when some file is at least as large as its partition's free space; it greys the
     * start-new-transfer button and makes revert show an explanation instead of reverting.
     */
    private boolean mBigFileFound = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inconsistency_screen);

        // The search starts before SOURCE is read, which works because onPostExecute, the only
        // reader of strSource, is posted to the main thread and runs after onCreate returns.
        buildInconsistentFiles();

        // Without a SOURCE extra, mSource stays 0 and strSource stays null.
        if (getIntent().hasExtra("SOURCE")) {
            mSource = getIntent().getIntExtra("SOURCE", 0);
            strSource = (mSource == 0) ? getString(R.string.source_title_internal_text) : getString(R.string.source_title_external);
        }


        final Button btnClose = (Button) findViewById(R.id.icon_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        final Button btnHelpFinishTransfer = (Button) findViewById(R.id.icon_help_finish_transfer);
        btnHelpFinishTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GenericDialog dialog = new GenericDialog(getLayoutInflater());
                dialog.showStepByStepDialog(InconsistencyActivity.this,
                        R.string.finish_transfer_text, R.string.help_finish_transfer_text);
            }
        });
        final Button btnHelpStartNewTransfer = (Button) findViewById(R.id.icon_help_start_new_transfer);
        btnHelpStartNewTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GenericDialog dialog = new GenericDialog(getLayoutInflater());
                dialog.showStepByStepDialog(InconsistencyActivity.this, R.string.start_new_transfer_text,
                        R.string.help_start_new_transfer_text);
            }
        });
        final Button btnStartNewTransfer = (Button) findViewById(R.id.btn_start_new_transfer);
        // The flag is normally set later by flagBigFileFound when the search completes, which
        // applies the same disabled background.
        if (mBigFileFound) {
            btnStartNewTransfer.setBackgroundResource(R.drawable.wizard_button_button_selector_disabled);
        }
        final Button btnHelpDeleteTemporaryFolder = (Button) findViewById(R.id.icon_help_delete_temporary_folder);
        btnHelpDeleteTemporaryFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GenericDialog dialog = new GenericDialog(getLayoutInflater());
                dialog.showStepByStepDialog(InconsistencyActivity.this,
                        R.string.delete_temporary_folder_text, R.string.help_delete_temporary_folder_text);
            }
        });
    }

    /**
     * Hands over to ComputerBackupActivity with the same SOURCE and a pendingTransfer marker, then
     * closes this screen.
     */
    public void continueTransfer(View view) {
        Intent computerBackupIntent = new Intent(this, ComputerBackupActivity.class);

        computerBackupIntent.putExtra("SOURCE", mSource);
        computerBackupIntent.putExtra("RETURN_TO_GALLERY", 1);
        computerBackupIntent.putExtra("pendingTransfer", "pendingTransfer");
        startActivity(computerBackupIntent);
        finish();
    }

    /**
     * Build inconsistent files
     */
    private void buildInconsistentFiles() {
        // This progress dialog is dismissed in the search task's onPostExecute.
        mLoadingFilesProgressDialog = new StoragePlusProgressDialog(this, getString(R.string.loading));
        mLoadingFilesProgressDialog.showProgressDialog();

        new InconsistencyActivity.SearchInconsistentFilesAsyncTask().execute();
    }

    /**
     * A file counts as big when it is non-empty and its length is at least the usable space on its
     * partition. For example, a 3 GB file with 2 GB free sets the flag. Needs mTempFiles to be set
     * and stops at the first match, which also shows the start-new-transfer button disabled.
     */
    private void flagBigFileFound() {

        for (Map.Entry<File, Boolean> file : mTempFiles.entrySet()) {
            if (file.getKey().length() > 0 && file.getKey().length() >= file.getKey().getUsableSpace()) {
                mBigFileFound = true;
                findViewById(R.id.btn_start_new_transfer).setBackgroundResource(R.drawable.wizard_button_button_selector_disabled);
                break;
            }
        }
    }

    /**
     * Asks for confirmation first; Yes runs the delete task and No only dismisses.
     */
    public void showDeleteDialog(View view) {

        GenericDialog dialog = new GenericDialog(getLayoutInflater());

        DialogInterface.OnClickListener positiveButtonAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new InconsistencyActivity.DeleteInconsistentFilesAsyncTask().execute();
            }
        };
        DialogInterface.OnClickListener negativeButtonAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        dialog.showGenericDialog(this, R.string.delete_temporary_folder_text,
                R.string.description_delete_files, R.string.yes, positiveButtonAction,
                R.string.no, negativeButtonAction);
    }

    public void revertIfPossible(View view) {

        GenericDialog dialog = new GenericDialog(getLayoutInflater());
        // With a big file flagged, revert only shows the no-space explanation and starts nothing.
        if (mBigFileFound) {
            dialog.showStepByStepDialog(this, R.string.start_new_transfer_text, R.string.no_space_to_revert_text);
        } else {
            DialogInterface.OnClickListener positiveButtonAction = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The activity is passed as both context and callback, so the outcome arrives
                    // in onSuccess or onError below.
                    new DataRevertHelper(InconsistencyActivity.this, InconsistencyActivity.this, mSource).execute(mTempFiles);
                }
            };
            DialogInterface.OnClickListener negativeButtonAction = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            dialog.showGenericDialog(this, R.string.start_new_transfer_text, R.string.return_files_text, R.string.yes, positiveButtonAction,
                    R.string.no, negativeButtonAction);
        }
    }

    @Override
    public void onError() {
    }

    @Override
    public void onSuccess() {
        // After a successful revert, opens SelectSourceActivity with a snackbar message and closes
        // this screen.
        Intent selectSourceIntent = new Intent(this, SelectSourceActivity.class);
        selectSourceIntent.putExtra("SNAP_BAR_MESSAGE", getString(R.string.files_returned_successfully));
        startActivity(selectSourceIntent);
        finish();
    }

    public class SearchInconsistentFilesAsyncTask extends AsyncTask<Void, Void, Map<File, Boolean>> {
        @Override
        protected Map<File, Boolean> doInBackground(Void... params) {

            // Runs off the main thread; the same detection is repeated by the delete task.
            File inconsistencyFile = Utils.detectComputerBackupInconsistency();
            return LocalHelper.getAllMediaFiles(inconsistencyFile);
        }

        @Override
        protected void onPostExecute(Map<File, Boolean> tempFiles) {
            // The isDestroyed guard skips all view work if the activity was destroyed while the
            // search ran.
            if (!isDestroyed()) {
                mTempFiles = tempFiles;
                flagBigFileFound();
                mInconsistencyText = ((TextView) findViewById(R.id.inconsistency_text));
                // The plural form is chosen by file count, then formatted with the source name and
                // the count and parsed as HTML.
                String strInconsistency = getResources().getQuantityString(R.plurals.inconsistency_text, mTempFiles.size());
                mInconsistencyText.setText(Html.fromHtml(String.format(strInconsistency, strSource, mTempFiles.size())));

                mLoadingFilesProgressDialog.dismissProgressDialog();
            }
        }
    }


    public class DeleteInconsistentFilesAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Replaces the shared progress dialog field so onPostExecute dismisses this one.
            mLoadingFilesProgressDialog = new StoragePlusProgressDialog(InconsistencyActivity.this, getString(R.string.loading));
            mLoadingFilesProgressDialog.showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            File inconsistencyFile = Utils.detectComputerBackupInconsistency();
            if (inconsistencyFile == null) {
                finish();
            } else if (Utils.getInternalBackupPath().equals(inconsistencyFile.getPath() + File.separator)) {
                for (Map.Entry<File, Boolean> file : mTempFiles.entrySet()) {
                    Utils.deleteInternalMemoryFile(file.getKey());
                }
            } else {
                for (Map.Entry<File, Boolean> file : mTempFiles.entrySet()) {
                    Utils.deleteExternalMemoryFile(file.getKey());
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            if (!isDestroyed()) {
                mLoadingFilesProgressDialog.dismissProgressDialog();
                Intent mainActivityIntent = new Intent(InconsistencyActivity.this, MainScreenActivity.class);
                // NEW_TASK with CLEAR_TASK starts the main screen as a fresh task and clears the
                // back stack.
                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mainActivityIntent.putExtra("SNAP_BAR_MESSAGE", getString(R.string.files_deleted_successfully));
                startActivity(mainActivityIntent);
                finish();
            }
        }
    }
}
