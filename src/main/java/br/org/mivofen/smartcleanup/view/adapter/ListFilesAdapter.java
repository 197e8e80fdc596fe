/*
 * Shows groups of files in a grid built from list rows: each non-empty group gets a header row
 * followed by rows of up to numberOfColumns files, and files can be selected one by one or all at
 * once. getCount turns the section maps into position tables: header positions, each type's
 * header-to-last-row range and each type's header position. isHeaderPosition,
 * getFileTypeAtPosition and getItem read those tables, so they are only right after getCount has
 * rebuilt them for the current data. getView fills one row's cells and tags each cell with its row
 * and column. The click listener uses those tags to find the file, then updates mSelectedFiles
 * (keyed by path) and mItemsToBeMoved together and reports each change to the listener.
 */
package br.org.mivofen.smartcleanup.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.abstracts.IItemsSelectedListener;
import br.org.mivofen.smartcleanup.model.FolderItems;
import br.org.mivofen.smartcleanup.model.domain.enumeration.SortType;
import br.org.mivofen.smartcleanup.utils.Utils;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListFilesAdapter extends BaseAdapter {
    private static final int ADD_MORE_ONE = 1;
    private final Context mContext;
    /**
     * numberOfColumns is the divisor for every row count and row slice. mSource is compared with
     * Utils.INTERNAL_MEMORY and Utils.EXTERNAL_MEMORY to decide the free-space check and each
     * item's sdCard flag.
     */
    private int numberOfColumns, mSource;
    /**
     * Each map holds file-type keys mapped to their files. getCount and checkAll read every key of
     * every map, while getTotal reads only the first list of each map.
     */
    private List<Map<String, List<Object>>> sectionMapList = new ArrayList<>();
    private SortType sortType;
    private LayoutInflater mLayoutInflater;
    /**
     * Reassigned for each cell inside getView and meaningful only during that call.
     */
    private ItemViewHolder itemHolder;
    /**
     * Set by checkAll. getView writes it to each selector, but the cell's own selection state
     * overwrites it right after.
     */
    private boolean mAllChecked = false;

    /**
     * Header row positions are kept as decimal strings, so lookups compare
     * String.valueOf(position).
     */
    private List<String> header = new ArrayList<>();
    /**
     * Maps a type key to "start,end", where start is the header row and end is the last file row
     * of that section, inclusive. Insertion order is the search order used by
     * getFileTypeAtPosition.
     */
    private Map<String, String> headerLocation = new LinkedHashMap<>();
    /**
     * Holds the header row position of each type, which is what getItem subtracts, not a row
     * count.
     */
    private Map<String, Integer> numberOfRowsPerPositionOnList = new LinkedHashMap<>();
    /**
     * Selected files keyed by path, while isSelected matches entries by id.
     */
    private Map<String, FolderItems> mSelectedFiles = new LinkedHashMap<>();
    private IItemsSelectedListener iItemsSelectedListener;
    /**
     * Holds the same selected files as mSelectedFiles, as a set of items, and is returned live by
     * getListFolderItems.
     */
    private Set<FolderItems> mItemsToBeMoved;
    private static final String TAG_PICASSO = "picasso";
    /**
     * Number of files that checkAll(true) skipped on its last run because they did not fit in free
     * space.
     */
    private int mNumberOfFilesUnableToBackup = 0;


    /**
     * The layout tables start empty and are only filled by the first getCount.
     */
    public ListFilesAdapter(Context context, List<Map<String, List<Object>>> items, int columnsNumber, IItemsSelectedListener iItemSelectedListener, SortType sortType, int source) {

        this.sectionMapList = items;
        headerLocation.clear();
        this.numberOfColumns = columnsNumber;
        this.mContext = context;
        this.iItemsSelectedListener = iItemSelectedListener;
        this.mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemsToBeMoved = Collections.synchronizedSet(new LinkedHashSet<FolderItems>());
        this.sortType = sortType;
        this.mSource = source;


    }

    @Override
    public View getView(int rowNumber, View convertView, ViewGroup parent) {
        // Set if need to the header or the items
        if (isHeaderPosition(rowNumber)) {
            // A recycled view is reused only if it is the same kind. Header views are recognised
            // by containing the header text view, so a row view recycled into a header position,
            // or the reverse, is inflated anew.
            if (convertView == null || convertView.findViewById(R.id.cleanup_process_header_text) == null) {
                convertView = mLayoutInflater.inflate(R.layout.grid_header_view, parent, false);
            }
        } else {
            if (convertView == null || convertView.findViewById(R.id.cleanup_process_header_text) != null) {
                convertView = mLayoutInflater.inflate(R.layout.row_item, parent, false);
            }
        }

        // Configure the header section
        if (isHeaderPosition(rowNumber)) {
            TextView headerText = (TextView) convertView.findViewById(R.id.cleanup_process_header_text);
            String section = getFileTypeAtPosition(rowNumber);
            headerText.setText(section);

            // Configure the rows section
        } else {
            // getItem returns a one-entry map from the type to this row's slice. For example, with
            // 3 columns and 7 photos whose header is at 0, row 3 gets the single file at index 6.
            Map<String, List<Object>> map = this.getItem(rowNumber);
            List<Object> list = map.get(getFileTypeAtPosition(rowNumber));
            // Free space is read once per row, and every cell of the row compares its size with
            // this value.
            long freeSpace = Utils.getFreeSpace(mSource);
            // Fill each column of the row, hiding the cells without a file.

            for (int i = 0; i < numberOfColumns; i++) {
                itemHolder = null;

                // The last row of a section can hold fewer files than there are columns. Cells
                // created for an earlier, fuller row stay as children and are hidden. getChildAt
                // returns null for a cell that was never created.
                if (i >= list.size()) {
                    ViewGroup item = (ViewGroup) convertView;
                    RelativeLayout it = (RelativeLayout) ((ViewGroup) convertView).getChildAt(i);
                    if (it != null) {
                        it.setVisibility(View.GONE);
                    }

                } else {
                    FolderItems item = (FolderItems) list.get(i);
                    // This flag is written onto the model item every time it is drawn.
                    item.setSdCard(mSource == Utils.EXTERNAL_MEMORY ? true : false);

                    RelativeLayout it = (RelativeLayout) ((ViewGroup) convertView).getChildAt(i);

                    // Cells are created lazily and inserted at index i, with their holder stored
                    // under R.id.key. A reused cell is made visible again because a shorter row
                    // may have hidden it.
                    if (it == null) {
                        it = (RelativeLayout) mLayoutInflater.inflate(R.layout.gallery_files_item, (ViewGroup) convertView, false);
                        itemHolder = new ItemViewHolder(it);
                        it.setTag(R.id.key, itemHolder);
                        ((ViewGroup) convertView).addView(it, i);
                    } else {
                        it.setVisibility(View.VISIBLE);
                        itemHolder = (ItemViewHolder) it.getTag(R.id.key);
                        // From here on, it refers to the holder's R.id.item view inside the cell,
                        // so the tags and the click listener are attached to that inner view.
                        it = (RelativeLayout) itemHolder.item;
                    }

                    // A file larger than the free space blocks the cell only when the source is
                    // not internal memory. A blocked cell shows the can't-backup icon and gets no
                    // click listener.
                    boolean isLargerThanFreeSpace = item.getSize() > freeSpace && mSource != Utils.INTERNAL_MEMORY;

                    itemHolder.selectorView.setActivated(mAllChecked);
                    itemHolder.videoIcon.setVisibility(item.isVideo() ? View.VISIBLE : View.GONE);
                    itemHolder.cantBackupIcon.setVisibility(isLargerThanFreeSpace ? View.VISIBLE : View.GONE);
                    itemHolder.fileSizeContainer.setVisibility(View.VISIBLE);
                    itemHolder.fileSizeTextView.setText(Utils.getBytesAsString(item.getSize(), convertView.getResources().getString(R.string.loading)));
                    // All thumbnail requests of this adapter share one Picasso tag so they can be
                    // handled as a group.
                    Picasso.with(mContext).load(item.getUri()).tag(TAG_PICASSO).fit().centerCrop().into(itemHolder.thumbnailImage, null);

                    //Tags de controle de posição(row) e posição(column) usadas no clique do item
                    it.setTag(R.id.cleanup_process_grid_row, Integer.valueOf(rowNumber));
                    it.setTag(R.id.cleanup_process_grid_column, Integer.valueOf(i));

                    if (!isLargerThanFreeSpace) {
                        it.setOnClickListener(mItemClickListener);
                    } else {
                        // Clearing the listener removes the one left from the previous file bound
                        // to this recycled cell.
                        it.setOnClickListener(null);
                    }

                    // The final selector state comes from mSelectedFiles, so a recycled cell does
                    // not keep the previous file's mark.
                    if (isSelected(item)) {
                        itemHolder.selectorView.setActivated(true);
                    } else {
                        itemHolder.selectorView.setActivated(false);
                    }
                }
            }
        }
        return convertView;
    }

    /**
     * Scans every selected value and compares getId() with ==. The path key is not used here.
     */
    private boolean isSelected(FolderItems item) {
        Map<String, FolderItems> files = mSelectedFiles;

        for (String fileKey : files.keySet()) {
            FolderItems folderItems = files.get(fileKey);

            if (folderItems.getId() == item.getId()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Reads the row and column tags set in getView and resolves the file again through getItem, so
     * the position tables must still match the shown layout. The toggle depends on the clicked
     * view's select_area state, not on mSelectedFiles. Both collections change together, and the
     * listener receives the new selected count.
     */
    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int row = (int) v.getTag(R.id.cleanup_process_grid_row);
            int column = (int) v.getTag(R.id.cleanup_process_grid_column);

            Map<String, List<Object>> map = ListFilesAdapter.this.getItem(row);

            String selectedSection = ListFilesAdapter.this.getFileTypeAtPosition(row);

            List<Object> list = map.get(selectedSection);

            FolderItems file = ((FolderItems) list.get(column));


            View select = v.findViewById(R.id.select_area);

            if (select.isActivated()) {
                mSelectedFiles.remove(file.getPath());
                mItemsToBeMoved.remove(file);
                select.setActivated(false);
                iItemsSelectedListener.onItemSelected(file, false, mSelectedFiles.size());

            } else {
                mSelectedFiles.put(file.getPath(), file);
                mItemsToBeMoved.add(file);
                select.setActivated(true);
                iItemsSelectedListener.onItemSelected(file, true, mSelectedFiles.size());

            }
        }
    };


    public boolean isAllChecked() {
        return mAllChecked;
    }

    @Override
    public int getCount() {
        // Each non-empty section adds one header row plus ceil(size/numberOfColumns) rows. Example
        // with 3 columns, 7 photos and 3 videos: photos get 3 rows, header 0, range "0,3" and a
        // running total of 4; videos get 1 row, header 4, range "4,5"; the count is 6.
        int totalOfRows = 0;
        // Header rows and ranges of an earlier layout would otherwise stay, at positions that may
        // now be item rows or of a file type no longer listed.
        header.clear();
        headerLocation.clear();

        // Compute the header positions and the number of rows of each section.
        for (Map<String, List<Object>> section : sectionMapList) {
            if (isThereAnySection()) {
                Set<String> keySet = section.keySet();
                for (String key : keySet) {
                    int rows;
                    List<Object> fileList = section.get(key);
                    // When the size divides evenly it fills whole rows, otherwise one more row
                    // holds the remainder.
                    if (isFileSizeDivisible(fileList.size())) {
                        rows = getNumberOfRow(fileList.size(), 0);
                    } else {
                        rows = getNumberOfRow(fileList.size(), ADD_MORE_ONE);
                    }

                    // An empty list gives 0 rows, so that type gets no header and no range.
                    if (rows > 0) {
                        addToHeaderPosition(String.valueOf(totalOfRows));
                        saveNumberOfRows(key, totalOfRows);
                        addToHeaderLocation(key, (totalOfRows) + "," + (totalOfRows + rows));
                        totalOfRows = calcTotalRows(totalOfRows, rows);
                    }
                }
            }
        }
        return totalOfRows;
    }

    /**
     * Adds the size of only the first list in each map. An empty map makes next() throw
     * NoSuchElementException.
     */
    public int getTotal() {
        int fileList = 0;
        for (Map<String, List<Object>> section : sectionMapList) {
            fileList += section.values().iterator().next().size();
        }
        return fileList;
    }


    public boolean isThereAnySection() {
        return sectionMapList != null && !sectionMapList.isEmpty();
    }

    /**
     * A numberOfColumns of 0 throws ArithmeticException here and in getNumberOfRow.
     */
    public boolean isFileSizeDivisible(int value) {
        return value % numberOfColumns == 0;
    }

    private void saveNumberOfRows(String key, int totalOfRows) {
        if (numberOfRowsPerPositionOnList != null) {
            numberOfRowsPerPositionOnList.put(key, totalOfRows);
        }
    }

    private void addToHeaderLocation(String key, String value) {
        if (headerLocation != null) {
            headerLocation.put(key, value);
        }
    }

    private int calcTotalRows(int totalOfRows, int rows) {
        // The extra 1 is the section's header row.
        return totalOfRows + 1 + rows;
    }

    // Method to add all the header section to status its position on the list.
    private void addToHeaderPosition(String value) {
        // getCount clears header before each layout. A position already listed is kept, an entry
        // exactly one higher is replaced by this one, and anything else is appended.
        int checkValue = Integer.parseInt(value);
        String aux = String.valueOf(checkValue + 1);
        int position = header.indexOf(aux);

        if (!header.contains(value)) {

            if (header.contains(aux)) {
                header.set(position, value);

            } else {
                header.add(value);
            }
        }
    }

    /**
     * Returns the live set, so the caller sees later selection changes.
     */
    public Set<FolderItems> getListFolderItems() {
        return mItemsToBeMoved;
    }

    private int getNumberOfRow(int size, int inc) {
        // Integer division gives the full rows, and inc adds the partial row: 7 files in 3 columns
        // gives 2 + 1 = 3.
        return (size / numberOfColumns) + inc;
    }

    @Override
    public Map<String, List<Object>> getItem(int position) {
        // Header positions return null.
        if (!isHeaderPosition(position)) {
            List<Object> fileList = null;
            String fileType = getFileTypeAtPosition(position);

            for (Map<String, List<Object>> section : sectionMapList) {
                if (section.containsKey(fileType)) {
                    fileList = section.get(fileType);
                    break;
                }
            }

            if (fileList != null) {
                int index = 0;
                int fixedPosition;
                // Subtracting the header position and then one more gives the row's offset inside
                // its section. For video row 5 in the example above: 5 - 4 - 1 = 0, so the slice
                // runs from index 0 up to min(3, 3).
                fixedPosition = position - getNumberOfFilesPerSection(fileType);
                fixedPosition--;//remove the header position
                index = numberOfColumns * (fixedPosition);

                // endIndex is capped at the list size so the last row gets the remainder. subList
                // is a view backed by the section's list.
                int endIndex = index + numberOfColumns < fileList.size() ? (index + numberOfColumns) : fileList.size();
                List<Object> subList = fileList.subList(index, endIndex);
                Map<String, List<Object>> map = new HashMap<>();
                map.put(fileType, subList);
                return map;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    public int getNumberOfFilesPerSection(String itemType) {
        // Returns the header position that getCount stored. A type with no entry, such as "",
        // yields null, and its unboxing throws NullPointerException.
        return numberOfRowsPerPositionOnList.get(itemType);
    }

    public boolean isHeaderPosition(int position) {
        String comp = String.valueOf(position);
        return header.contains(comp);
    }

    /**
     * With false, both collections are cleared and the listener is called once with a null item.
     * With true, every file that fits in free space, or every file when the source is internal
     * memory, is added and reported one by one; the rest are counted.
     */
    public void checkAll(boolean allChecked) {
        mNumberOfFilesUnableToBackup = 0;
        this.mAllChecked = allChecked;
        long freeSpace = Utils.getFreeSpace(mSource);
        if (!allChecked) {
            this.mSelectedFiles.clear();
            mItemsToBeMoved.clear();
            iItemsSelectedListener.onItemSelected(null, allChecked);

        } else {
            // Existing selections are kept, and re-adding a path overwrites its entry. As in
            // getView, only sources other than 0 check size against free space.
            iItemsSelectedListener.resetSelectValues();
            for (Map<String, List<Object>> _map : sectionMapList) {
                for (String key : _map.keySet()) {
                    List<Object> list = _map.get(key);

                    for (Object folderItems : list) {

                        if (((FolderItems) folderItems).getSize() <= freeSpace || mSource == Utils.INTERNAL_MEMORY) {
                            mSelectedFiles.put(((FolderItems) folderItems).getPath(), (FolderItems) folderItems);
                            mItemsToBeMoved.add(((FolderItems) folderItems));
                            iItemsSelectedListener.onItemSelected(((FolderItems) folderItems), allChecked);
                        } else {
                            mNumberOfFilesUnableToBackup++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches the ranges in insertion order with inclusive bounds and returns "" when no range
     * matches. In the example above, position 4 skips "0,3" and matches "4,5", so it returns the
     * video type. Header positions match their own section because each range starts at its
     * header.
     */
    public String getFileTypeAtPosition(int position) {
        String dimensios[];
        String itemType = "";

        Set<String> keySet = headerLocation.keySet();
        for (String key : keySet) {
            dimensios = headerLocation.get(key).split(",");
            int startDimension = Integer.valueOf(dimensios[0]);
            int endDimension = Integer.valueOf(dimensios[1]);
            if (position >= startDimension && position <= endDimension) {
                itemType = key;
                break;
            }
        }
        return itemType;
    }


    /**
     * Returns the live map, not a copy.
     */
    public Map<String, FolderItems> getSelectedFileList() {
        return mSelectedFiles;
    }

    public void setSelectedFileList(Map<String, FolderItems> selectedFileList) {
        // Replaces the store, so the map passed in becomes shared with the caller.
        this.mSelectedFiles = selectedFileList;
    }

    public void setSectionList(List<Map<String, List<Object>>> sectionList) {
        // Only swaps the data. The position tables are rebuilt on the next getCount.
        this.sectionMapList = sectionList;
    }

    public int getNumberOfFilesUnableToBackup() {
        return mNumberOfFilesUnableToBackup;
    }


    /**
     * Looks up each grid cell's child views once, so a reused cell can be rebound without
     * searching again.
     */
    private static class ItemViewHolder {
        public ViewGroup item;
        public ImageView thumbnailImage;
        public ImageView videoIcon;
        public RelativeLayout cantBackupIcon;
        public View selectorView;
        public RelativeLayout fileSizeContainer;
        public TextView fileSizeTextView;

        public ItemViewHolder(View view) {
            // item is the inner R.id.item view, which getView uses as the click target and tag
            // holder.
            item = (ViewGroup) view.findViewById(R.id.item);
            thumbnailImage = (ImageView) view.findViewById(R.id.gallery_item_thumbnail);
            videoIcon = (ImageView) view.findViewById(R.id.video_icon);
            cantBackupIcon = (RelativeLayout) view.findViewById(R.id.cant_backup_icon);
            selectorView = view.findViewById(R.id.select_area);
            fileSizeContainer = (RelativeLayout) view.findViewById(R.id.file_size_container);
            fileSizeTextView = (TextView) view.findViewById(R.id.file_size);
        }
    }


}
