/*
 * Serves wizard pages straight from the list it is given. getItem indexes the list by position and
 * getCount is its size, so the list order is the page order.
 */
package br.org.mivofen.smartcleanup.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter over a fixed list of wizard pages.
 */
public class WizardCloudSetupAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    public WizardCloudSetupAdapter(List<Fragment> fragments, FragmentManager fm) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
