/*
 * Inflates the fourth computer backup page without attaching it to the container. It then fills
 * the title from a format string that has the backup folder's name inserted, so the folder name
 * shown comes from a single string resource.
 */
package br.org.mivofen.smartcleanup.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.org.mivofen.smartcleanup.R;

/**
 * Page four of the computer backup wizard: copy the backup folder to the computer.
 */
public class ComputerBackupFragmentFour extends Fragment {

    public ComputerBackupFragmentFour() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.computer_backup_fragment_four, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(
                getString(R.string.screens_backup_pc_four_title, getString(R.string.storage_plus_folder)));
        return view;
    }
}
