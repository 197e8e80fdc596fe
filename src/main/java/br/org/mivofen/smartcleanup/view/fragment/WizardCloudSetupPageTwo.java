package br.org.mivofen.smartcleanup.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.org.mivofen.smartcleanup.R;

/**
 * Second page of the cloud setup wizard: pick a cloud account and folders.
 */
public class WizardCloudSetupPageTwo extends Fragment {

    public WizardCloudSetupPageTwo() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_cloud_setup_page_two, container, false);
    }
}
