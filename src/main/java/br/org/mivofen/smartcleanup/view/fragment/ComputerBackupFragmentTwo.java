package br.org.mivofen.smartcleanup.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.org.mivofen.smartcleanup.R;

/**
 * Page two of the computer backup wizard: connect the phone to the computer by USB.
 */
public class ComputerBackupFragmentTwo extends Fragment {

    public ComputerBackupFragmentTwo() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.computer_backup_fragment_two, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.screens_backup_pc_two_title);
        return view;
    }
}
