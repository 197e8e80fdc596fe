/*
 * Shows the computer backup warning screen. The done button only finishes it, returning to
 * whatever launched it. Back instead brings MainScreenActivity to the front, reusing a running
 * instance if there is one, and then finishes.
 */
package br.org.mivofen.smartcleanup.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import br.org.mivofen.smartcleanup.R;

public class WizardComputerBackupWarningActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_backup_pc_warning);
		findViewById(R.id.button_done_backup_warning).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Intent intent = new Intent(this, MainScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }
	

}
