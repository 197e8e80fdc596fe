/*
 * Builds the about screen: a toolbar with an up arrow and a title, a version line read from the
 * package manager, and two rows that start TermsActivity and LicenseActivity. The up arrow simply
 * finishes the activity.
 */
package br.org.mivofen.smartcleanup.view.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;

/**
 * About screen: app name, installed version and rows opening the terms and the licences.
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.set_toolbar_about);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar installed by the previous call, so
        // setSupportActionBar must come first.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.screens_about_title);

        try {
            // Flag 0 asks for no extra package details; a null versionName is shown as an empty
            // string instead of the word null.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText(
                    getString(R.string.screens_about_version, versionName == null ? "" : versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // On failure only a log entry is written, and the version view keeps whatever text the
            // layout gave it.
            WrapperLog.error("AboutActivity", "Package not found: " + e.getMessage());
        }

        findViewById(R.id.about_terms).setOnClickListener(this);
        findViewById(R.id.about_license).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.about_terms:
                startActivity(new Intent(this, TermsActivity.class));
                break;
            case R.id.about_license:
                startActivity(new Intent(this, LicenseActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's up arrow. It finishes the activity rather than
        // navigating to a parent, and all other items fall through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
