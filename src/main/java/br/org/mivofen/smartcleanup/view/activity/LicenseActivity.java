/*
 * Shows the license layout, using its toolbar as the action bar with up navigation and the license
 * title.
 */
package br.org.mivofen.smartcleanup.view.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import br.org.mivofen.smartcleanup.R;

public class LicenseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_license);

        Toolbar toolbar = (Toolbar) findViewById(R.id.set_toolbar_about_license);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.license);
    }

}
