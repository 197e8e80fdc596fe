/*
 * Lays out sectioned file lists as a grid inside a list: each section has a header row followed by
 * rows of numberOfColumns thumbnails, and a tap toggles a file's selection. getCount does more
 * than count. It rebuilds the header positions and each section's row range, which
 * isHeaderPosition, getFileTypeAtPosition and getItem then read, so those give correct answers
 * only after getCount has run. Selected files are kept by path and drained one at a time through
 * hasNextToDelete and getNextToDelete. The IUpdatableHeader host, which must also be a Context, is
 * told of each selection change.
 */
package br.org.mivofen.smartcleanup.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.model.AbstractFile;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.helper.ImageLocalHelper;
import br.org.mivofen.smartcleanup.view.listener.IUpdatableHeader;

import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CleanupProcessAdapter extends ArrayAdapter<Map<String, List<Object>>> {

	/**
	 * Extra row for a section whose size leaves a partial last row.
	 */
	private static final int ADD_MORE_ONE = 1;
	private IUpdatableHeader updatableHeader;
	private List<Map<String, List<Object>>> sectionList;
	private List<Map<String, List<Object>>> sectionMapList = new ArrayList<Map<String, List<Object>>>();
	private boolean mAllChecked = false;
	private List<String> header = new ArrayList<String>();
	/**
	 * Maps each section key to "start,end" list positions, with the header at start. It is filled
	 * by getCount and scanned in insertion order.
	 */
	private Map<String, String> headerLocation = new LinkedHashMap<String, String>();
	/**
	 * Maps each section key to the list position of its header, which getItem subtracts to find a
	 * row within the section.
	 */
	private Map<String, Integer> numberOfRowsPerPositionOnList = new LinkedHashMap<String, Integer>();
	/**
	 * Selected files are keyed by path, so selecting the same path twice keeps one entry.
	 * Iteration order decides what getNextToDelete returns.
	 */
	private Map<String, LocalFile> mSelectedFiles = new LinkedHashMap<String, LocalFile>();
	private LayoutInflater layoutInflater;
	private int numberOfColumns;
	private View.OnClickListener mItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Taps are ignored while the host reports a removal in progress. The row and column
			// come from the tags set in getView.
			if (!updatableHeader.isRemoving()) {
				int position = (Integer) v.getTag(R.id.cleanup_process_grid_row);
				int col = (Integer) v.getTag(R.id.cleanup_process_grid_column);
				Map<String, List<Object>> map = getItem(position);

				String selectedSection = getFileTypeAtPosition(position);
				List<Object> list = map.get(selectedSection);

				LocalFile file = (LocalFile) list.get(col);

				// The check area's visibility is the current state: visible means selected, so
				// this tap deselects the file.
				if (v.findViewById(R.id.cleanup_process_check_area).getVisibility() == View.VISIBLE) {
					mSelectedFiles.remove(file.getPath());
					v.findViewById(R.id.cleanup_process_check_area).setVisibility(View.GONE);
				} else {
					mSelectedFiles.put(file.getPath(), file);
					v.findViewById(R.id.cleanup_process_check_area).setVisibility(View.VISIBLE);
				}

				updatableHeader.fillSelection();

			}

		}

	};

	/**
	 * updatableHeader is cast to Context, so it must be one. numberOfCols must be above zero, or
	 * the modulo and division in getCount fail.
	 */
	public CleanupProcessAdapter(IUpdatableHeader updatableHeader, int textViewResourceId, List<Map<String, List<Object>>> items, int numberOfCols) {
		super((Context) updatableHeader, textViewResourceId, items);
		this.updatableHeader = updatableHeader;
		sectionMapList = items;
		headerLocation.clear();
		this.numberOfColumns = numberOfCols;
		layoutInflater = (LayoutInflater) ((Context) updatableHeader).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View row;

		if (isHeaderPosition(position)) {
			row = layoutInflater.inflate(R.layout.cleanup_process_grid_header_view, null);
			TextView headerText = (TextView) row.findViewById(R.id.cleanup_process_header_text);
			String section = getFileTypeAtPosition(position);
			headerText.setText(section);
		} else {
			row = layoutInflater.inflate(R.layout.cleanup_process_row_item, null);

			if (getItem(position) != null) {
				Map<String, List<Object>> map = getItem(position);
				List<Object> list = map.get(getFileTypeAtPosition(position));

				for (int i = 0; i < numberOfColumns; i++) {
					RelativeLayout item = (RelativeLayout) layoutInflater.inflate(R.layout.cleanup_process_grid_item, ((LinearLayout) row), false);
					if (item != null) {
						if (i < list.size()) {
							LocalFile localFile = (LocalFile) list.get(i);

							ImageView imageView = (ImageView) item.findViewWithTag(row.getContext().getString(R.string.cleanup_process_adapter_image_tag));
							RelativeLayout checkArea = (RelativeLayout) item.findViewWithTag(row.getContext().getString(R.string.cleanup_process_adapter_check_area_tag));
							
							checkArea.setVisibility(mAllChecked ? View.VISIBLE : View.GONE);

							ImageView cloudIcon = (ImageView) item.findViewWithTag(row.getContext().getString(R.string.cleanup_process_item_cloud));
							cloudIcon.setBackgroundResource(localFile.getFolder().getCloudType().getImageTypeCloud().getFileCloudIcon());

							ImageView videoIcon = (ImageView) item.findViewWithTag(row.getContext().getString(R.string.cleanup_process_item_video));
							videoIcon.setVisibility(localFile.isVideo() ? View.VISIBLE : View.GONE);
							
							RelativeLayout fileSizeContainer = (RelativeLayout) item.findViewById(R.id.file_size_container);
							TextView fileSizeTextView = (TextView) item.findViewById(R.id.file_size);
							fileSizeContainer.setVisibility(View.VISIBLE);
							fileSizeTextView.setText(Utils.getBytesAsString((long) localFile.getFileSize(), row.getResources().getString(R.string.loading)));
							
							loadFromFile(localFile, imageView, null, null);

							// Position and column are stored so the shared click listener can find
							// this file again through getItem.
							item.setTag(R.id.cleanup_process_grid_row, position);
							item.setTag(R.id.cleanup_process_grid_column, i);
							item.setOnClickListener(mItemClickListener);

							// The check mark shown follows the selection map.
							if (isSelected(localFile)) {
								item.findViewById(R.id.cleanup_process_check_area).setVisibility(View.VISIBLE);
							} else {
								item.findViewById(R.id.cleanup_process_check_area).setVisibility(View.INVISIBLE);
							}
						} else {
							// A short last row still gets numberOfColumns cells. The unused cells
							// are hidden but keep their space and take no clicks, so the cells
							// stay aligned with full rows.
							item.setVisibility(View.INVISIBLE);
							item.setOnClickListener(null);
						}
					}

					((LinearLayout) row).addView(item);
				}
			}

		}

		return row;

	}

	/**
	 * Matches by file id, not by the path used as the key, and scans every selected file.
	 */
	private boolean isSelected(LocalFile localFile) {

		Map<String, LocalFile> files = getSelectedFileList();
		Set<String> keys = files.keySet();

		for (String fileKey : keys) {
			LocalFile candidate = files.get(fileKey);
			if (candidate.getId() == localFile.getId()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public int getCount() {
		// Example with 3 columns: section A of 7 files takes 7/3+1 = 3 rows, giving a header at 0,
		// range "0,3" and rows 1 to 3. Section B of 3 files takes 1 row, giving a header at 4 and
		// range "4,5". The count returned is 6. A section with no files gets no header.
		int totalOfRows = 0;

		for (Map<String, List<Object>> sectionMap : getSectionList()) {

			if (isThereAnySection()) {
				Set<String> keySet = sectionMap.keySet();
				for (String key : keySet) {
					List<Object> fileList = sectionMap.get(key);
					int rows = 0;

					if (isFileSizeDivisible(fileList.size())) {
						rows = getNumberOfRow(fileList.size(), 0);
					} else {
						rows = getNumberOfRow(fileList.size(), ADD_MORE_ONE);
					}

					if (rows > 0) {
						addToHeaderPosition(String.valueOf(totalOfRows));
						saveNumberOfRows(key, totalOfRows);
						addToHeaderLocation(key, totalOfRows + "," + (totalOfRows + rows));
						totalOfRows = calcTotalRows(totalOfRows, rows);
					}
				}

			}

		}
		return totalOfRows;
	}

	public boolean isThereAnySection() {
		return sectionMapList != null && !sectionMapList.isEmpty();
	}

	public boolean isFileSizeDivisible(int size) {
		return (size % numberOfColumns) == 0;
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
		return ((totalOfRows + 1) + (rows));
	}

	/**
	 * Adds a header position only once. If the position one higher is already listed, that entry
	 * is replaced (a stored "5" becomes "4") instead of a second one being added.
	 */
	private void addToHeaderPosition(String value) {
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

	private int getNumberOfRow(int size, int inc) {
		return (size / numberOfColumns) + inc;
	}

	@Override
	public Map<String, List<Object>> getItem(int position) {

		if (!isHeaderPosition(position)) {

			String fileType = getFileTypeAtPosition(position);
			List<Object> fileList = null;
			for (Map<String, List<Object>> sectionMap : sectionMapList) {
				if (sectionMap.containsKey(fileType)) {
					fileList = sectionMap.get(fileType);
					break;
				}
			}

			if (fileList != null) {
				// The row index within the section is the position minus the header position,
				// minus one for the header itself. With the header at 0 and 3 columns, position 2
				// gives row 1, which is files 3 to 5. Position 3 gives row 2, which is the slice
				// from 6 to 7, because the end is capped at the list size.
				int numberOfFiles = (position - getNumberOfFilesPerSection(fileType));
				--numberOfFiles;
				int low = numberOfFiles * numberOfColumns;
				List<Object> subList = fileList.subList(low, (numberOfColumns + low) < fileList.size() ? (low + numberOfColumns) : fileList.size());
				Map<String, List<Object>> map = new HashMap<String, List<Object>>();
				map.put(fileType, subList);
				return map;
			}
		}
		// Header positions, and positions whose type has no list, give null. getView checks for
		// this.
		return null;
	}

	public int getNumberOfFilesPerSection(String itemType) {
		// Unboxing throws NullPointerException for a type that getCount has not recorded.
		return numberOfRowsPerPositionOnList.get(itemType);
	}

	public boolean isHeaderPosition(int position) {
		return header.contains(String.valueOf(position));
	}

	public void loadFromFile(AbstractFile media, ImageView imageView, ProgressBar progress, Callback picassoCallBack) {
		ImageLocalHelper.update(media, imageView, null, progress, picassoCallBack);
	}

	/**
	 * mAllChecked sets the starting check area of cells built later. The selection map is then
	 * filled with every file by path, or emptied.
	 */
	public void checkAll(boolean allChecked) {

		mAllChecked = allChecked;

		if (!allChecked) {
			mSelectedFiles.clear();
		} else {
			for (Map<String, List<Object>> section : sectionMapList) {
				Set<String> keys = section.keySet();
				for (String key : keys) {
					List<Object> list = section.get(key);

					for (Object localFile : list) {
						mSelectedFiles.put(((LocalFile) localFile).getPath(), (LocalFile) localFile);
					}
				}

			}

		}

	}

	/**
	 * Range ends are inclusive, so a header position maps to its own section. Returns an empty
	 * string when no range holds the position.
	 */
	public String getFileTypeAtPosition(int position) {
		String itemType = "";
		Set<String> keySet = headerLocation.keySet();
		for (String key : keySet) {
			String[] dimensios = headerLocation.get(key).split(",");
			int startDimension = Integer.valueOf(dimensios[0]);
			int endDimension = Integer.valueOf(dimensios[1]);

			if (position >= startDimension && position <= endDimension) {
				itemType = key;
				break;
			}
		}
		return itemType;
	}

	public Map<String, LocalFile> getSelectedFileList() {
		return mSelectedFiles;
	}

	/**
	 * Replaces the map itself, so later selection changes go into the caller's map.
	 */
	public void setSelectedFileList(Map<String, LocalFile> selectedFileList) {
		this.mSelectedFiles = selectedFileList;
	}

	public void setSectionList(List<Map<String, List<Object>>> sectionList) {
		sectionMapList = sectionList;
	}

	public List<Map<String, List<Object>>> getSectionList() {
		return sectionMapList;
	}

	/**
	 * Takes the first entry in the map's iteration order and removes it, so repeated calls drain
	 * the selection. Returns null when the selection is empty.
	 */
	public LocalFile getNextToDelete() {

		LocalFile localFile = null;
		String keyDeleted = null;
		Set<String> keys = mSelectedFiles.keySet();

		for (String fileKey : keys) {
			keyDeleted = fileKey;
			localFile = mSelectedFiles.get(fileKey);
			break;
		}

		if (keyDeleted != null) {
			mSelectedFiles.remove(keyDeleted);
		}

		return localFile;
	}

	public boolean hasNextToDelete() {
		return !mSelectedFiles.isEmpty();
	}

	/**
	 * Per-section header positions are not cleared here. getCount overwrites them for each key it
	 * meets.
	 */
	public void clearHeader() {
		header.clear();
		headerLocation.clear();
	}

}
