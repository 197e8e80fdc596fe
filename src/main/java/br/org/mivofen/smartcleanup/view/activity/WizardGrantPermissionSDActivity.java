/*
 * Asks the user to pick the SD card's root through the storage access framework and keeps that
 * choice. While no URI is stored, each resume opens the tree picker. A suitable pick is saved to
 * shared preferences, granted lasting read/write access and handed to SmartCleanUpBO before the
 * activity closes.
 */
package br.org.mivofen.smartcleanup.view.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.utils.Utils;

public class WizardGrantPermissionSDActivity extends AppCompatActivity {

	private static final String SUFIX = "%3A";

	private static final String PRIMARY = "primary";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs after the picker returns, so a rejected pick leaves the key unset and
		// the picker opens again. Once a URI is stored, the activity just closes.
		final String rootUri = Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI");
		if (rootUri == null) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			startActivityForResult(intent, Utils.LOLLIPOP_SAF_CODE);
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if (requestCode == Utils.LOLLIPOP_SAF_CODE) {

			// A cancelled picker returns no data and ends the activity without storing anything.
			if (resultData != null && resultData.getData() != null) {
				Uri treeUri = resultData.getData();

				// A pick is accepted only when it is not on primary storage and ends in the
				// encoded colon, so it is the card's top level rather than a folder inside it.
				if (!treeUri.toString().contains(PRIMARY)) {
					if (treeUri.toString().endsWith(SUFIX)) {
						Utils.putStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI", treeUri.toString());
						getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						SmartCleanUpBO.getInstance().setSdCardRootUri(Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI"));
						Utils.putStringSharedPreferences("cardalreadyset", "yes");
						finish();
						
					} else {
						Toast.makeText(getBaseContext(), getString(R.string.errorfolder), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getBaseContext(), getString(R.string.errorfolder), Toast.LENGTH_LONG).show();
				}
			} else
				finish();
		}

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
