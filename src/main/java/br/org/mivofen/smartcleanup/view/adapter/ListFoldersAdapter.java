/*
 * Lists folders as gallery tiles, each showing a name, size, thumbnail, storage icon, video
 * marker, can't-backup badge and lock overlay. getView binds each FolderItems and also writes its
 * sdCard and locked flags back onto the item, so those flags reflect the last time that folder was
 * drawn. getNumberOfFilesUnableToBackup recounts on every call, counting monitored folders while
 * shared preferences record an upload as started.
 */
package br.org.mivofen.smartcleanup.view.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.model.FolderItems;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.view.utils.StorageHelper;

import com.squareup.picasso.Picasso;

import java.util.List;

public class ListFoldersAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private List<FolderItems> mFolderItemses;
    /**
     * Reassigned on each getView call and valid only during it.
     */
    private ViewHolder mViewHolder;
    private Context mContext;
    private int mNumberOfFilesUnableToBackup = 0;


    public ListFoldersAdapter(Context context, List<FolderItems> items, int source) {
        this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is kept by reference; positions and the count read it directly.
        this.mFolderItemses = items;
        this.mContext = context;
        mNumberOfFilesUnableToBackup = 0;

    }

    @Override
    public int getCount() {
        return mFolderItemses.size();
    }

    @Override
    public FolderItems getItem(int position) {
        return mFolderItemses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A folder's id is simply its position in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderItems item = getItem(position);

        // The holder is created once per inflated view and kept in its tag for reuse.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.custom_gallery_item, parent, false);
            mViewHolder = new ViewHolder(convertView);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        mViewHolder.folderName.setText(item.getName());


        // The SD-card check runs only on API levels above 20; on older levels every folder is
        // treated as internal. A folder counts as SD card when its path contains the SD card path
        // and the device reports an SD card.
        if (Build.VERSION.SDK_INT > 20 ) {

            if (item.getPath().contains(StorageHelper.prepare().getSdCardPath(mContext)) && StorageHelper.prepare().hasSdCard(mContext)) {
                mViewHolder.folderSize.setText(Utils.getBytesAsString(item.getSize(), convertView.getResources().getString(R.string.loading)));
                mViewHolder.folderSmallIcon.setBackground(convertView.getResources().getDrawable(R.drawable.select_folder_label_symbol_folder_sd));
                item.setSdCard(true);
            } else {
                assembleWithoutSDCard(item, convertView);
            }
        } else {
            assembleWithoutSDCard(item, convertView);
        }


        // The thumbnail is fitted and center-cropped into the tile's background image.
        Picasso.with(mContext)
                .load(getItem(position).getThumbFolder())
                .fit()
                .centerCrop()
                .into(mViewHolder.backgroundImage, null);

        // The drawable is cleared for non-video folders so a recycled tile does not keep the play
        // icon.
        if (item.hasVideo()) {
            mViewHolder.videoBackgroudImage.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.play_file));
        } else {
            mViewHolder.videoBackgroudImage.setImageDrawable(null);

        }

        // The badge shows when the folder reports at least one file it cannot back up.
        mViewHolder.cantBackupIcon.setVisibility(item.getQtdFilesUnableToBackup() > 0 ? View.VISIBLE : View.GONE);

        // Monitored folders are marked locked, with the lock view shown in place of the selection
        // overlay.
        if (item.isMonitored()) {
            item.setLocked(true);
            mViewHolder.viewFolderOverlay.setVisibility(View.GONE);
            mViewHolder.viewLockedFolder.setVisibility(View.VISIBLE);
        } else {
            item.setLocked(false);
            mViewHolder.viewFolderOverlay.setVisibility(View.VISIBLE);
            mViewHolder.viewLockedFolder.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Sets the same size text as the SD branch, but with the plain folder icon and the sdCard flag
     * off.
     */
    private void assembleWithoutSDCard(FolderItems item, View convertView) {
        mViewHolder.folderSize.setText(Utils.getBytesAsString(item.getSize(), convertView.getResources().getString(R.string.loading)));
        mViewHolder.folderSmallIcon.setBackground(convertView.getResources().getDrawable(R.drawable.select_folder_label_symbol_folder));
        item.setSdCard(false);
    }

    public int getNumberOfFilesUnableToBackup() {
        // Starts again from zero on each call and stays 0 when the upload preference is false. It
        // counts folders, not files.
        mNumberOfFilesUnableToBackup = 0;
        boolean isUploadRunning = Utils.getBooleanSharedPreferences(Utils.UPLOAD_STARTED);

        for (FolderItems folder : mFolderItemses) {
            if(folder.isMonitored() && isUploadRunning){
                mNumberOfFilesUnableToBackup++;
            }
        }
        return mNumberOfFilesUnableToBackup;
    }

    /**
     * Caches a tile's child views so recycled tiles are rebound without searching again.
     */
    private static class ViewHolder {
        public TextView folderName;
        public TextView folderSize;
        public ImageView backgroundImage;
        public ImageView folderSmallIcon;
        private ImageView videoBackgroudImage;
        private View viewFolderOverlay;
        private View viewLockedFolder;
        private RelativeLayout cantBackupIcon;

        public ViewHolder(View view) {
            folderName = (TextView) view.findViewById(R.id.folder_name);
            folderSize = (TextView) view.findViewById(R.id.folder_size);
            folderSmallIcon = (ImageView) view.findViewById(R.id.custom_gallery_item_folder_icon);
            backgroundImage = (ImageView) view.findViewById(R.id.gallery_item_thumbnail);
            videoBackgroudImage = (ImageView) view.findViewById(R.id.video_background);
            viewFolderOverlay = view.findViewById(R.id.view_folder_selector);
            viewLockedFolder = view.findViewById(R.id.view_locked_folder);
            cantBackupIcon = (RelativeLayout) view.findViewById(R.id.cant_backup_icon);
        }
    }
}
