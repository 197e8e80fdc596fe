package br.org.mivofen.smartcleanup.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.org.mivofen.smartcleanup.R;

/**
 * First page of the cloud setup wizard: what cloud backup does. The activity provides buttons and dots.
 */
public class WizardCloudSetupPageOne extends Fragment {

    public WizardCloudSetupPageOne() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_cloud_setup_page_one, container, false);
    }
}
