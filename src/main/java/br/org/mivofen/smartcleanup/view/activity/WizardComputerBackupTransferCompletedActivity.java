/*
 * Shows the screen that ends the computer backup transfer wizard. Its done button opens
 * ComputerBackupActivity and finishes this activity, so going back from there does not return
 * here.
 */
package br.org.mivofen.smartcleanup.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import br.org.mivofen.smartcleanup.R;

public class WizardComputerBackupTransferCompletedActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_backup_pc_transfer_completed);
		findViewById(R.id.button_done_backup_transfer_completed).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WizardComputerBackupTransferCompletedActivity.this, ComputerBackupActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

}
