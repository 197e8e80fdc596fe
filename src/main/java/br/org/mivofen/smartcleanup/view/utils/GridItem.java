/*
 * Holds one grid cell. A cell is either a LocalFile with its modification date, folder name and
 * image/video type copied in at construction, or a placeholder with no file. The other fields
 * (start and end row, row label, visibility, removable state, category, size) are left to the code
 * that lays out the grid. cloneObject gives a shallow copy whose layout flags can then change on
 * their own while the LocalFile reference stays shared.
 */
package br.org.mivofen.smartcleanup.view.utils;

import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.domain.enumeration.EnumImageVideo;

import java.util.Date;

/**
 * Wraps files to be added to the grids
 *
 */

public class GridItem implements Cloneable {

    private String category;
    private boolean isInStartRow;
    private String startRowLabel;
    private boolean isPlaceHolder;
    private boolean isInRemovableState;
    private LocalFile file;
    private int size;
    private boolean isVisible;
    private boolean isInEndRow;
    private Date lastModified;
    private String folderName;
    private EnumImageVideo fileType;

    /**
     * Needs a non-null file with a non-null folder, since the folder name is read at once. The
     * copied date, name and type do not follow later changes to the file unless setItemInfo is
     * called.
     */
    public GridItem(LocalFile file) {
        this.file = file;
        this.lastModified = file.getLastModified();
        this.folderName = file.getFolder().getName();
        this.fileType = file.getTypeImageVideo();
    }

    /**
     * Placeholder cells have no file: file, date, folder name, type, label and category stay null,
     * all flags start false and size is 0, so callers must check getFile for null.
     */
    public GridItem(boolean isPlaceHolder) {
        this.isPlaceHolder = isPlaceHolder;
    }

    /**
     * Refreshes the three copied fields from the given file but leaves the wrapped file as it was;
     * pair it with setFile to keep the two consistent.
     */
    public void setItemInfo (LocalFile file) {
        this.lastModified = file.getLastModified();
        this.folderName = file.getFolder().getName();
        this.fileType = file.getTypeImageVideo();
    }

    public LocalFile getFile() {
        return file;
    }

    public void setFile(LocalFile file) {
        this.file = file;
    }

    public boolean isInStartRow() {
        return isInStartRow;
    }

    public void setInStartRow(boolean inStartRow) {
        this.isInStartRow = inStartRow;
    }

    public String getStartRowLabel() {
        return startRowLabel;
    }

    public void setStartRowLabel(String startRowLabel) {
        this.startRowLabel = startRowLabel;
    }

    public boolean isPlaceHolder() {
        return isPlaceHolder;
    }

    public void setPlaceHolder(boolean placeHolder) {
        isPlaceHolder = placeHolder;
    }

    public boolean isInRemovableState() {
        return isInRemovableState;
    }

    public void setInRemovableState(boolean removableState) {
        this.isInRemovableState = removableState;
    }

    @Override
    public String toString() {
        // Guards the null file of placeholder cells so printing one does not throw.
        return "FileName: " + (getFile() != null ? getFile().getName() : null) + " isInStartRow: " + isInStartRow +
               " startRowLabel: " + startRowLabel + " isPlaceHolder: " + isPlaceHolder + "\n";
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isInEndRow() {
        return isInEndRow;
    }

    public void setInEndRow(boolean inEndRow) {
        isInEndRow = inEndRow;
    }

    public boolean isVisible() {
        return this.isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Object.clone copies each field, so the copy shares the same LocalFile and Date instances.
     * Because the class implements Cloneable the catch is not reached, and the result is not null.
     */
    public GridItem cloneObject(){
        GridItem item = null;
        try {
            item = (GridItem) clone();
        } catch (CloneNotSupportedException ignored) { }

        return item;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public EnumImageVideo getFileType() {
        return fileType;
    }

    public void setFileType(EnumImageVideo type) {
        this.fileType = type;
    }

}
