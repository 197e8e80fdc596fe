package br.org.mivofen.smartcleanup.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.utils.Utils;

public class ComputerBackupFragmentThree extends Fragment {

    private int mSource;

    /**
     * Used when the system recreates the fragment; the source comes back from the arguments.
     */
    public ComputerBackupFragmentThree() {
    }

    /**
     * The source is also kept in the fragment arguments, so a recreated fragment keeps it.
     */
    public ComputerBackupFragmentThree(int source) {
        mSource = source;
        Bundle arguments = new Bundle();
        arguments.putInt("SOURCE", source);
        setArguments(arguments);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View view = inflater.inflate(R.layout.computer_backup_fragment_three, null);
		TextView title = (TextView)view.findViewById(R.id.title);
		mSource = getArguments().getInt("SOURCE");
		
		// 0 = memoria interna
		if(mSource == Utils.INTERNAL_MEMORY){
			title.setText(R.string.wizard_backup_pc_fourth_page_title_text_internal_memory);
		}else{
			// Every source other than 0 gets this general title, not just one specific value.
			title.setText(R.string.wizard_backup_pc_fourth_page_title_text);
		}
		
		return view;
	}

	
}
