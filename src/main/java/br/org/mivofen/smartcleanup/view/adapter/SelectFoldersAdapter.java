/*
 * Binds a list of local folders to grid cells and turns taps on a cell into select or deselect
 * requests sent to an ISelectFoldersFragment. getView reuses cell views through a ViewHolder,
 * shows a video badge when any media entry of the folder is or has video, loads the cover image,
 * and calls updateCheckbox. updateCheckbox derives the SD or plain folder icon and the cloud badge
 * from the shared selected-folder list. onClick reads selection from that same list, flips the
 * cell's check area at once, and picks a cloud by how many are selected in UploadCloudFactory.
 * Taps are handled only while BlockMultTouch reports buttons enabled, and each handled tap
 * disables them for 300 ms.
 */
package br.org.mivofen.smartcleanup.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.service.factory.UploadCloudFactory;
import br.org.mivofen.smartcleanup.model.AbstractFile;
import br.org.mivofen.smartcleanup.model.FolderItems;
import br.org.mivofen.smartcleanup.model.LocalFolder;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.helper.ImageLocalHelper;
import br.org.mivofen.smartcleanup.utils.helper.LocalHelper;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.component.BlockMultTouch;
import br.org.mivofen.smartcleanup.view.component.BlockMultTouchHolder;
import br.org.mivofen.smartcleanup.view.listener.IOnClickListener;
import br.org.mivofen.smartcleanup.view.listener.ISelectFoldersFragment;
import br.org.mivofen.smartcleanup.view.listener.OnClickListenerAdapter;
import br.org.mivofen.smartcleanup.view.utils.DisplayUtil;
import br.org.mivofen.smartcleanup.view.utils.StorageHelper;

import java.util.List;

/**
 * The suppressed lint check concerns views given an OnTouchListener, as every grid item is in
 * getView; the adapter itself is the click target through IOnClickListener.
 */
@SuppressLint("ClickableViewAccessibility")
public class SelectFoldersAdapter extends BaseAdapter implements IOnClickListener {

    private static final transient String EMPTY_STRING = "";

    private final transient LayoutInflater inflater;
    /**
     * Folders shown, one per cell; a cell's position indexes straight into this list and also
     * serves as its item id.
     */
    private final transient List<LocalFolder> listAbstractFolder;

    private Context context;
    private ISelectFoldersFragment iFolderSelected;

    /**
     * Held by reference from the caller and only read here; selection changes are reported through
     * iFolderSelected, and cells reread this list only when getView runs for them again.
     */
    private List<LocalFolder> listSelectedFolders;


    public SelectFoldersAdapter(List<LocalFolder> allMedias, Context context, ISelectFoldersFragment iSelectFoldersFragment, List<LocalFolder> listSelectedFolders) {
        this.listAbstractFolder = allMedias;
        this.context = context;
        this.iFolderSelected = iSelectFoldersFragment;
        this.listSelectedFolders = listSelectedFolders;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return listAbstractFolder.size();
    }

    @Override
    public LocalFolder getItem(int position) {
        return listAbstractFolder.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id moves to another folder when the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = null;
        ViewHolder holder;
        LocalFolder folder = getItem(position);
        if (convertView == null) {
            // Inflated with no parent, so the root gets no layout params from the grid's XML
            // attributes.
            view = inflater.inflate(R.layout.select_folders_grid_item, null);
            DisplayUtil.setLayoutParams((ViewGroup) view);
            holder = new ViewHolder();

            holder.thumbImage = (ImageView) view.findViewById(R.id.select_folders_grid_item_thumbnail_image);
            holder.playVideoImage = (ImageView) view.findViewById(R.id.video_icon);
            holder.checkbox = (RelativeLayout) view.findViewById(R.id.select_folders_grid_item_check_area);
            holder.item = (RelativeLayout) view.findViewById(R.id.select_folders_grid_item);
            holder.folderIcon = (ImageView) view.findViewById(R.id.select_folders_grid_item_description_area_folder_icon);
            holder.text = (TextView) view.findViewById(R.id.txt_main_file_folder);
            holder.folderSize = (TextView) view.findViewById(R.id.txt_main_size_of_folder);
            holder.cloudIcon = (ImageView) view.findViewById(R.id.select_folders_grid_item_description_area_cloud_icon);
            // Set only for new cells, because a recycled cell keeps the typeface it already has.
            holder.text.setTypeface(Utils.getRobotoRegular(), Typeface.NORMAL);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Reset before the scan because a recycled cell may still show the badge from the folder
        // it held before; the loop stops at the first entry that is or contains video.
        holder.playVideoImage.setVisibility(View.GONE);
        // This media listing runs on every bind of the cell, including rebinds while scrolling.
        List<FolderItems> folderItemsList = LocalHelper.getAllMediaFiles(getItem(position).getPath());
        for (FolderItems folderItems : folderItemsList) {
            if (folderItems.hasVideo() || folderItems.isVideo()) {
                holder.playVideoImage.setVisibility(View.VISIBLE);
                break;
            }
        }

        holder.checkbox.setTag(Integer.valueOf(position));

        holder.cloudIcon.setVisibility(View.GONE);
        String folderString = folder.getName();
        // New listeners are made on every bind so the click always carries the position of the
        // folder now in this cell.
        holder.item.setOnTouchListener(new BlockMultTouchHolder());
        holder.item.setOnClickListener(new OnClickListenerAdapter(this, position));

        // Sets the folder icon, cloud badge and check area from listSelectedFolders, overwriting
        // whatever a recycled cell showed.
        updateCheckbox(folder, holder);

        loadFromFile(folder.getCover(), holder.thumbImage, null);
        holder.thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        long folderSize = getItem(position).getFolderSize();

        // seta o nome da pasta
        holder.text.setText(folderString);
        holder.folderSize.setText(Utils.getBytesAsString(folderSize, context.getString(R.string.loading)));

        return view;
    }

    private static class ViewHolder {
        ImageView thumbImage;
        ImageView playVideoImage;
        RelativeLayout checkbox;
        RelativeLayout item;
        ImageView folderIcon;
        TextView text;
        TextView folderSize;
        ImageView cloudIcon;
    }

    /**
     * Flips the check area: GONE becomes VISIBLE, and VISIBLE or INVISIBLE becomes GONE. A view
     * that is not a RelativeLayout, or null, fails the instanceof test and is left alone.
     */
    private void setChecked(View checkBoxFolderArea) {
        if (checkBoxFolderArea instanceof RelativeLayout) {
            if (((RelativeLayout) checkBoxFolderArea).getVisibility() == View.GONE) {
                ((RelativeLayout) checkBoxFolderArea).setVisibility(View.VISIBLE);

            } else {
                ((RelativeLayout) checkBoxFolderArea).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the Object is this adapter's ViewHolder. The SD-card icon needs API 21
     * or higher, a folder path containing the SD card path, and an SD card present; every other
     * case gets the plain folder icon. The cloud badge and check area are shown only when the
     * folder is found in listSelectedFolders and that entry has a cloud type.
     */
    public void updateCheckbox(final LocalFolder lf, final Object view) {

        if (view instanceof ViewHolder) {
            final ViewHolder holder = (ViewHolder) view;
            String sdPath = StorageHelper.prepare().getSdCardPath(context);
            String folderPath = lf.getPath();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (lf.getPath().contains(StorageHelper.prepare().getSdCardPath(context)) && StorageHelper.prepare().hasSdCard(context)) {
                    holder.folderIcon.setImageResource(R.drawable.select_folder_label_symbol_folder_sd);
                } else {
                    assembleNoSd(holder);
                }
            } else {
                assembleNoSd(holder);
            }

            int posSelected = Utils.findFolderByList(listSelectedFolders, lf);

            // The badge icon comes from the entry in the selected list, not from lf, so it shows
            // the cloud stored with that selection.
            if (posSelected >= 0 && !listSelectedFolders.isEmpty() && listSelectedFolders.get(posSelected).getCloudType() != null) {
                holder.cloudIcon.setVisibility(View.VISIBLE);
                holder.cloudIcon.setImageResource(listSelectedFolders.get(posSelected).getCloudType().getImageTypeCloud().getIconWhite());
                // The check area's visibility is changed only when it holds child views; an empty
                // one is left as it is.
                if (holder.checkbox.getChildCount() > 0) {
                    holder.checkbox.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.checkbox.getChildCount() > 0) {
                    holder.checkbox.setVisibility(View.GONE);
                }
                holder.cloudIcon.setVisibility(View.GONE);
            }
        }
    }

    private void assembleNoSd(ViewHolder holder) {
        holder.folderIcon.setImageResource(R.drawable.select_folder_label_symbol_folder);
    }

    public void loadFromFile(AbstractFile abstractFile, final ImageView imageView, ProgressBar progressBar) {
        ImageLocalHelper.update(abstractFile, imageView, null, progressBar, null);
    }

    @Override
    public void onClick(final View view, int position) {
        if (BlockMultTouch.isButtonEnabled()) {
            WrapperLog.info("SelectFoldersFragment", "adapter - position - " + position);

            // A folder already in listSelectedFolders (matched by equals) means this tap deselects
            // it; a null or empty list means every tap selects.
            boolean isCheckedFolder = true;
            if (listSelectedFolders != null && !listSelectedFolders.isEmpty() && listSelectedFolders.contains(getItem(position))) {
                isCheckedFolder = false;
            }

            // The check area flips at once on the tapped view, before the fragment hears of the
            // change, so the new state shows without a rebind.
            setChecked(((RelativeLayout) view).findViewById(R.id.select_folders_grid_item_check_area));

            //se estiver marcado
            if (isCheckedFolder) {
                /*
                 * Apenas quando houver mais de uma cloud conectada, o dialog
                 * será mostrado Caso contrário, selecionará a única
                 * existente.
                 */
                if (UploadCloudFactory.getInstance().getSelectedCloudList().size() > 1) {
                    // With two or more clouds the user picks one in a dialog; the grid is scrolled
                    // to the tapped position first.
                    iFolderSelected.moveScroll(position);
                    iFolderSelected.showDialogSelectedCloud(listAbstractFolder.get(position), isCheckedFolder);
                } else if (UploadCloudFactory.getInstance().getSelectedCloudList().size() > 0) {
                    LocalFolder localFolder = listAbstractFolder.get(position);
                    // Exactly one cloud: it is assigned to the folder object before the folder is
                    // reported as checked.
                    localFolder.setCloudType(UploadCloudFactory.getInstance().getSelectedCloudList().get(0));
                    iFolderSelected.checkedFolder(localFolder, isCheckedFolder);
                } else {
                    LocalFolder localFolder = listAbstractFolder.get(position);
                    // No cloud selected: the folder is reported as unchecked and a toast explains
                    // why.
                    iFolderSelected.checkedFolder(localFolder, false);
                    Toast.makeText(context, context.getString(R.string.no_cloud_selected_default), Toast.LENGTH_LONG).show();
                }
            }
            //se estiver desmarcado
            else {
                LocalFolder localFolder = listAbstractFolder.get(position);
                iFolderSelected.checkedFolder(localFolder, isCheckedFolder);
            }

            // Reached only by taps that passed the enabled check above; every guarded tap is then
            // ignored for 300 ms.
            BlockMultTouch.activateButtonsDelayed();
        }
    }
}
