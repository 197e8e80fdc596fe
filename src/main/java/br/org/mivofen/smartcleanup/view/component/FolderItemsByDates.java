package br.org.mivofen.smartcleanup.view.component;

import br.org.mivofen.smartcleanup.model.FolderItems;

import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible for including files in group with the same date
 *
 */
public class FolderItemsByDates implements Comparable<FolderItemsByDates> {
    /**
     * The list is created on the first addList, so getList returns null until a file has been
     * added.
     */
    private transient List<FolderItems> list;
    private transient String title;
    private transient float filesListSize;
    private transient Long dateOffset;

    public FolderItemsByDates(final String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public List<FolderItems> getList() {
        return list;
    }

    /**
     * Method responsible for add the list of files in group.
     *
     * @param file
     *            Object of the file
     */
    public void addList(final FolderItems file) {
        if (this.list == null) {
            this.list = new ArrayList<FolderItems>();
            filesListSize = 0;
        }

        this.list.add(file);
        // The total is kept as a float.
        filesListSize += file.getSize();
    }

    @Override
    public boolean equals(final Object o) {
        // Equality and hashCode depend only on title, so two groups with the same title count as
        // the same group whatever their files or offset.
        return o instanceof FolderItemsByDates && ((FolderItemsByDates) o).title.equals(title);
    }

    @Override
    public int hashCode() {
        return title == null ? -1 : title.hashCode();
    }

    public Long getDateOffset() {
        return dateOffset;
    }

    public void setDateOffset(Long dateOffset) {
        this.dateOffset = dateOffset;
    }

    /**
     * Method that compares two groups of files by their date offset
     *
     * @param another
     *            other group of files
     * @return result of comparing the date offsets
     */
    @Override
    public int compareTo(FolderItemsByDates another) {
        // Both groups need a dateOffset before sorting; comparing with an unset offset throws
        // NullPointerException.
        return this.dateOffset.compareTo(another.dateOffset);
    }
}
