package br.org.mivofen.smartcleanup.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.service.entity.IUploadCloud;
import br.org.mivofen.smartcleanup.controller.service.factory.UploadCloudFactory;
import br.org.mivofen.smartcleanup.model.LocalFolder;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.listener.IAnimBar;
import br.org.mivofen.smartcleanup.view.listener.IAnimationEvent;
import br.org.mivofen.smartcleanup.view.listener.IItemClicked;
import br.org.mivofen.smartcleanup.view.listener.IOnClickListener;
import br.org.mivofen.smartcleanup.view.listener.IUpdateAdapter;
import br.org.mivofen.smartcleanup.view.listener.OnClickListenerAdapter;
import br.org.mivofen.smartcleanup.view.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter para montar o dialog com a visualização das clouds.
 */
public class DialogSelectCloudAdapter extends BaseAdapter implements IOnClickListener, IUpdateAdapter, IAnimBar, IAnimationEvent {

	private static final int DEFAULT_RETURN = 0;
	private List<TypeCloudServiceEnum> listClouds = UploadCloudFactory.getInstance().getSelectedCloudList();
	private ViewHolder holder;
	private LayoutInflater inflater;
	private RadioButton radioSelected;
	private IItemClicked iItemClicked;
	private List<RadioButton> allRadioButton;
	private List<ViewHolder> eachViewHolder;
	private TypeCloudServiceEnum selectedCloud;

	public DialogSelectCloudAdapter(Context context, LocalFolder localFolder, IItemClicked iItemClicked) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.iItemClicked = iItemClicked;
		allRadioButton = new ArrayList<RadioButton>();
		eachViewHolder = new ArrayList<DialogSelectCloudAdapter.ViewHolder>();
		// The first cloud starts selected, so an empty list throws here.
		selectedCloud = listClouds.get(0);
	}

	/**
	 * Drops the collected radio buttons so getView gathers them again while selectedCloud is
	 * null.
	 */
	@Override
	public void updateDialogCloud(TypeCloudServiceEnum typeCloud) {
		selectedCloud = typeCloud;
		if (allRadioButton == null) {
			allRadioButton = new ArrayList<RadioButton>();
		} else {
			allRadioButton.clear();
		}
		radioSelected = null;
		
	}

	@Override
	public int getCount() {
		return listClouds.size();
	}

	@Override
	public TypeCloudServiceEnum getItem(int position) {
		return listClouds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return DEFAULT_RETURN;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		TypeCloudServiceEnum currentCloud = getItem(position);

		if (view == null) {
			view = inflater.inflate(R.layout.item_select_cloud, parent, false);

			DisplayUtil.setLayoutParams((ViewGroup) view);
			// holder is a shared field and always points at the view handled last.
			holder = new ViewHolder();

			holder.rlItemCloud = (RelativeLayout) view.findViewById(R.id.rel_item_cloud);
			holder.radioCloud = (RadioButton) view.findViewById(R.id.rb_cloud);
			holder.nameCloud = (TextView) view.findViewById(R.id.tv_name_cloud);
			holder.usageStorage = (TextView) view.findViewById(R.id.tv_storage_size);
			// Holders are kept by list position, each the one last bound there, since execute
			// looks a cloud's row up by its position and the list may inflate extra or
			// out-of-order views. Kept before the quota request, which may answer at once.
			setAtPosition(eachViewHolder, position, holder);
			// Quota is requested only when a row view is first created, and only for a logged-in
			// cloud.
			barInformation(currentCloud, position);
			view.setTag(holder);

		} else {
			holder = (ViewHolder) view.getTag();
			setAtPosition(eachViewHolder, position, holder);

		}

		OnClickListenerAdapter listener = new OnClickListenerAdapter(this, position);

		holder.nameCloud.setText(listClouds.get(position).getName());

		
		if (selectedCloud != null) {
			if (selectedCloud.getId() != currentCloud.getId()) {
				holder.radioCloud.setChecked(false);
			} else {
				holder.radioCloud.setChecked(true);
				radioSelected = holder.radioCloud;
			}
		} else {
			// With no selection, buttons are kept by position, each the one last bound there, for
			// selectOption to index.
			setAtPosition(allRadioButton, position, holder.radioCloud);
			holder.radioCloud.setChecked(false);
		}

		holder.rlItemCloud.setOnClickListener(listener);
		holder.radioCloud.setOnClickListener(listener);

		return view;
	}

	@Override
	public void onClick(View view, int position) {

		// The click is reported first. The button is then unchecked, because its checked state
		// comes from selectedCloud on the next getView.
		iItemClicked.itemClicked(position);

		if (view.getId() == R.id.rb_cloud) {
			if (view instanceof RadioButton) {
				((RadioButton) view).setChecked(false);
			}

		} else if (view.getId() == R.id.rel_item_cloud) {
			((RadioButton) view.findViewById(R.id.rb_cloud)).setChecked(false);
		}
	}

	/**
	 * With a known checked button, clearing it and refreshing lets getView check the new one.
	 * Otherwise allRadioButton must already hold a button for this position.
	 */
	public void selectOption(final int position) {

		selectedCloud = getItem(position);
		if (radioSelected != null) {
			radioSelected.setChecked(false);
			notifyDataSetChanged();

		} else {
			allRadioButton.get(position).setChecked(true);
			radioSelected = allRadioButton.get(position);
			notifyDataSetChanged();
		}
	}

	/**
	 * Puts item at position, growing the list as needed, so a row bound again replaces its own
	 * entry instead of adding one.
	 */
	private static <T> void setAtPosition(List<T> list, int position, T item) {
		while (list.size() <= position) {
			list.add(null);
		}
		list.set(position, item);
	}

	// Método de requisição das informações da Cloud
	private void barInformation(TypeCloudServiceEnum typeCloud, int position) {

		WrapperLog.error("Logs", "======>barInformation");
		if (UploadCloudFactory.getInstance().getUploadCloudService(typeCloud).isCloudLoggedIn()) {
			IUploadCloud iCloud = UploadCloudFactory.getInstance().getUploadCloudService(typeCloud);
			iCloud.checkQuotaCloud(this);
		}
	}

	protected static class ViewHolder {

		TextView nameCloud;

		// Botão de seleção da cloud desta linha
		RadioButton radioCloud;

		RelativeLayout rlItemCloud;

		// Textview da informação do armazenamento :
		// xGB / yGB
		TextView usageStorage;
	}

	@Override
	public void animationBar(View view, TypeCloudServiceEnum typeCloud, boolean isProgressBar) {

		// Only a non-progress-bar event updates the storage text.
		if (!isProgressBar) {

			execute(typeCloud);

		}
	}

	@Override
	public void execute(TypeCloudServiceEnum typeCloud) {

		IUploadCloud iCloud = UploadCloudFactory.getInstance().getUploadCloudService(typeCloud);
		long totalAllCloud = iCloud.getTotalBytesCloud();
		long totalAllCloudUsed = iCloud.getTotalBytesUsedCloud();

		// Used is capped at the total, so 12 GB used of 10 GB is shown as 10 GB used.
		if (totalAllCloudUsed > totalAllCloud) {
			totalAllCloudUsed = totalAllCloud;
		}

		eachViewHolder.get(getPosition(typeCloud)).usageStorage.setText(Utils.getBytesAsString(totalAllCloudUsed) + " / " + Utils.getBytesAsString(totalAllCloud));
		notifyDataSetChanged();

	}

	/**
	 * Returns 0 for a cloud not in the list, so its text lands on the first row.
	 */
	public int getPosition(TypeCloudServiceEnum typeCloud) {

		for (int i = 0; i < listClouds.size(); i++) {

			if (typeCloud == listClouds.get(i)) {
				return i;
			}
		}
		return 0;
	}
	
	
	public int geSelectedPosition(){
		return 0;
	}

}
