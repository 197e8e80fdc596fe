package br.org.mivofen.smartcleanup.view.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.helper.DataTransferHelper;
import br.org.mivofen.smartcleanup.utils.helper.StoragePlusProgressDialog;

/**
 * Last decision of the computer backup: once the user confirms the backup folder was copied to
 * the computer, the transferred files ("MOVED_FILES") are deleted from the source ("SOURCE":
 * 0 internal, 1 SD card) and the completed step opens. "Not yet" (or Back) just closes; the
 * files stay in the backup folder, where the next "Move to PC" finds them (InconsistencyActivity).
 */
public class DeleteTransferredFileActivity extends BaseActivity {

    private static final String MOVED_FILES = "MOVED_FILES";
    private static final String SOURCE = "SOURCE";

    private Map<File, Boolean> mMovedFiles = new HashMap<>();
    private int mSource;
    private StoragePlusProgressDialog mProgressDialog;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_transferred_files);

        Serializable movedFiles = getIntent().getSerializableExtra(MOVED_FILES);
        if (movedFiles instanceof Map) {
            // A copy: the extra may be DataTransferHelper.mMovedFiles itself, which is cleared later.
            mMovedFiles = new HashMap<>((Map<File, Boolean>) movedFiles);
        }
        mSource = getIntent().getIntExtra(SOURCE, 0);

        ((TextView) findViewById(R.id.delete_transferred_text)).setText(
                getString(R.string.screens_delete_transferred_text, getString(R.string.storage_plus_folder)));

        findViewById(R.id.button_confirm_delete_transferred).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DeleteTransferredFilesAsyncTask().execute();
            }
        });
        findViewById(R.id.button_cancel_delete_transferred).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public class DeleteTransferredFilesAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            mProgressDialog = new StoragePlusProgressDialog(DeleteTransferredFileActivity.this,
                    getString(R.string.screens_deleting_files));
            mProgressDialog.showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (File file : mMovedFiles.keySet()) {
                if (mSource == 0) {
                    Utils.deleteInternalMemoryFile(file);
                } else {
                    Utils.deleteExternalMemoryFile(file);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            DataTransferHelper.mMovedFiles.clear();
            mProgressDialog.dismissProgressDialog();
            if (!isDestroyed()) {
                startActivity(new Intent(DeleteTransferredFileActivity.this,
                        WizardComputerBackupTransferCompletedActivity.class));
                finish();
            }
        }
    }
}
