/*
 * Shows the about_terms layout with its toolbar installed as the support action bar, titled with
 * terms_title and showing the up arrow.
 */
package br.org.mivofen.smartcleanup.view.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import br.org.mivofen.smartcleanup.R;

public class TermsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.about_terms);

		Toolbar toolbar = (Toolbar) findViewById(R.id.set_toolbar_about_terms);
		setSupportActionBar(toolbar);
		// Not null here because setSupportActionBar has just installed the toolbar.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);		
		actionBar.setTitle(R.string.terms_title);
	}

}
