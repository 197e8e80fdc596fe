/*
 * Builds the first page of the computer backup wizard and picks its title from the storage that is
 * currently available.
 */
package br.org.mivofen.smartcleanup.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.view.utils.StorageHelper;

public class ComputerBackupFragmentOne extends Fragment {

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View view = inflater.inflate(R.layout.computer_backup_fragment_one, null);
		TextView title = (TextView)view.findViewById(R.id.title);
		
		// The multiple-source title needs both a detected SD card and a saved secondary storage
		// root URI. If either is missing, the single-source title is shown.
		if(StorageHelper.prepare().isThereAnySd(getActivity()) && Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI") != null){
			title.setText(R.string.wizard_backup_pc_one_page_title_text_multilple_source);			
		}else{
			title.setText(R.string.wizard_backup_pc_one_page_title_text);
		}
		
		return view;
	}	
}
