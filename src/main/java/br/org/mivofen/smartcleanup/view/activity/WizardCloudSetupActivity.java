/*
 * Runs a two-page cloud setup wizard in a ViewPager, with dot indicators and Next, Back and Done
 * buttons. Skipping stores a preference, and later normal opens then redirect to
 * CloudBackupSettingsActivity. Opening with the general_settings extra always shows the wizard,
 * hides Skip, and resyncs the buttons through toggle on every page change. Without that extra,
 * toggle runs only after Back or Next clicks, so the first button visibility comes from the
 * layout. Done brings GeneralSettingsActivity back to the front.
 */
package br.org.mivofen.smartcleanup.view.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.view.adapter.WizardCloudSetupAdapter;
import br.org.mivofen.smartcleanup.view.fragment.WizardCloudSetupPageOne;
import br.org.mivofen.smartcleanup.view.fragment.WizardCloudSetupPageTwo;

import java.util.ArrayList;
import java.util.List;

public class WizardCloudSetupActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

	private Button mNextButton;
	private Button mBackButton;
	private Button mDoneButton;
	private ViewPager mViewPager;
	private ImageView[] mIndicators;
	private LinearLayout mIndicatorsContainer;
	/**
	 * Number of indicator dots, taken from the adapter's page count.
	 */
	private int mCountDots;
	
	private static final String WIZARD_CLOUD_SKIPPED = "wizard_cloud_skipped";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean wizardSkipped = defaultSharedPreferences.getBoolean(WIZARD_CLOUD_SKIPPED, false);		
		
		// Once the user has skipped the wizard, later opens go straight to CloudBackupSettingsActivity.
		// Opening from general settings (the general_settings extra) always shows the wizard.
		if(wizardSkipped && !getIntent().getBooleanExtra("general_settings", false)) {
			// finish() inside onCreate makes the system skip onResume, so the button fields, never
			// assigned on this path, are not used.
			Intent intent = new Intent(this, CloudBackupSettingsActivity.class);
			startActivity(intent);
			finish();
		} else {			
			setContentView(R.layout.wizard_cloud_setup);
			List<Fragment> fragmentList = fillFragmentList();		
			mViewPager = (ViewPager) findViewById(R.id.view_pager_container);
			PagerAdapter pagerAdapter = new WizardCloudSetupAdapter(fragmentList, getSupportFragmentManager());
			mViewPager.setAdapter(pagerAdapter);
			mViewPager.addOnPageChangeListener(this);
	
			mNextButton = (Button)findViewById(R.id.button_next_wizard_cloud);
			mBackButton = (Button)findViewById(R.id.button_back_wizard_cloud);
			mDoneButton = (Button)findViewById(R.id.button_done_wizard_cloud);
			
			mIndicatorsContainer = (LinearLayout) findViewById(R.id.page_indicator_container_clound);
			// With the two fragments from fillFragmentList this is 2, and onPageSelected relies on
			// both indicators existing.
			mCountDots = pagerAdapter.getCount(); 
			createPageIndicator();
			
			// Only a normal open offers Skip, which saves the skipped flag and hands over to
			// CloudBackupSettingsActivity.
			if(!getIntent().getBooleanExtra("general_settings", false)) {
				findViewById(R.id.button_skip).setVisibility(View.VISIBLE);
				
				findViewById(R.id.button_skip).setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {						
						SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			            SharedPreferences.Editor editor = defaultSharedPreferences.edit();
			            editor.putBoolean(WIZARD_CLOUD_SKIPPED, true);
			            editor.apply();
						Intent intent = new Intent(WizardCloudSetupActivity.this, CloudBackupSettingsActivity.class);
						startActivity(intent);
						finish();
						
						mNextButton.setVisibility(View.GONE);
						mBackButton.setVisibility(View.GONE);
						mDoneButton.setVisibility(View.GONE);
					}
				});
				
			} else {
				findViewById(R.id.button_skip).setVisibility(View.GONE);
				// Sets the buttons for page 0 at once, so Back and Done start hidden and Next is
				// shown.
				toggle();
			}
		}		
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Back, Next and Done all route to onClick(View), which tells them apart by view id.
		mNextButton.setOnClickListener(this);
		mBackButton.setOnClickListener(this);
		mDoneButton.setOnClickListener(this);
	}

	private List<Fragment> fillFragmentList() {
		List<Fragment> fragments = new ArrayList<>();

		fragments.add(new WizardCloudSetupPageOne());
		fragments.add(new WizardCloudSetupPageTwo());

		return fragments;
	}

	private void createPageIndicator() {
		mIndicators = new ImageView[mCountDots];

		for (int i = 0; i < mCountDots; i++) {
			mIndicators[i] = new ImageView(getApplicationContext());
			mIndicators[i].setBackgroundResource(R.drawable.wizard_cloud_page_indicator);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    	layoutParams.gravity = Gravity.CENTER_VERTICAL;
	    	
	    	// Every dot after the first gets a left margin equal to one dot diameter; the first
	    	// dot has no margin.
	    	if(i > 0) {
	    		layoutParams.setMargins(getResources().getDimensionPixelSize(R.dimen.wizard_cloud_page_indicator_diameter), 0, 0, 0);
	    	} else {
	    		layoutParams.setMargins(0, 0, 0, 0);
	    	}
	    	
			mIndicatorsContainer.addView(mIndicators[i], layoutParams);
		}

		// The first dot starts active to match the pager's first page; this needs at least one
		// page.
		mIndicators[0].setActivated(true);
	}
	
	@Override
	public void onBackPressed() {
		// The back key steps back one page and leaves the activity only from the first page.
		if(mViewPager.getCurrentItem() == 0) {
			super.onBackPressed();
		} else {
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Do nothing.
	}

	@Override
	public void onPageSelected(int position) {
		// Written for two dots: position 1 activates the second dot, and any other position
		// activates the first.
		if(position == 1) {
			mIndicators[0].setActivated(false);
			mIndicators[1].setActivated(true);
		} else {
			mIndicators[0].setActivated(true);
			mIndicators[1].setActivated(false);
		}
		
		if(getIntent().getBooleanExtra("general_settings", false)) {
			toggle();
	    }
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Do nothing.
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_back_wizard_cloud: 

			// Stays on page 0 when already there, then updates the button visibility.
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() > 0 ? mViewPager.getCurrentItem() - 1 : mViewPager.getCurrentItem());

			toggle();

			break;

		case R.id.button_next_wizard_cloud: 

			// Moves one page ahead, then toggle hides Next and shows Done when the last page is
			// reached.
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() < mViewPager.getAdapter().getCount() ? mViewPager.getCurrentItem() + 1 : mViewPager.getCurrentItem());

			toggle();

			break;

		case R.id.button_done_wizard_cloud: 
		    Intent intent = new Intent(this, GeneralSettingsActivity.class);
		    // REORDER_TO_FRONT brings an existing GeneralSettingsActivity task entry forward
		    // instead of stacking a new one.
		    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    startActivity(intent);
		    finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Button visibility depends only on the current page; with two pages, page 0 shows only Next,
	 * and page 1 shows Back and Done.
	 */
	private void toggle() {

		// Tests if it is the last page to turn off or not the Next switch.
		mNextButton.setVisibility(mViewPager.getCurrentItem() == (mViewPager.getAdapter().getCount() - 1) ? View.GONE : View.VISIBLE);

		// Tests if it is the first page to disable or not the back switch.
		mBackButton.setVisibility(mViewPager.getCurrentItem() == 0 ? View.GONE : View.VISIBLE);

		// Tests if it is the last page to turn on or not the Done switch.
		mDoneButton.setVisibility(mViewPager.getCurrentItem() == (mViewPager.getAdapter().getCount() - 1) ? View.VISIBLE : View.GONE);
					
	}
}
