/*
 * Reads the removed-file count and the freed-byte total from the launching intent, then shows them
 * as a plural file count and a short byte string. One button returns to the home screen. Missing
 * extras default to zero, so the screen then reports zero files and zero bytes.
 */
package br.org.mivofen.smartcleanup.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.utils.Utils;

/**
 * Summary after a manual clean-up: files removed ("totalFiles") and bytes freed ("totalCleaned"),
 * as passed by CleanupProcessActivity.
 */
public class CleanupDone extends BaseActivity {

    private static final String TOTAL_FILES = "totalFiles";
    private static final String TOTAL_CLEANED = "totalCleaned";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cleanup_done);

        // The count is passed twice to getQuantityString: once to pick the plural form and once as
        // the format argument.
        int totalFiles = getIntent().getIntExtra(TOTAL_FILES, 0);
        long totalCleaned = getIntent().getLongExtra(TOTAL_CLEANED, 0L);

        ((TextView) findViewById(R.id.cleanup_done_total_files)).setText(
                getResources().getQuantityString(R.plurals.screens_cleanup_done_files, totalFiles, totalFiles));
        ((TextView) findViewById(R.id.cleanup_done_total_cleaned)).setText(
                getString(R.string.screens_cleanup_done_freed, Utils.getShortBytesAsString(totalCleaned)));

        findViewById(R.id.button_cleanup_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainScreenActivity in the task and
                // closes the screens above it, so the clean-up screens do not stay behind; finish
                // also removes this one.
                Intent intent = new Intent(CleanupDone.this, MainScreenActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
    }
}
