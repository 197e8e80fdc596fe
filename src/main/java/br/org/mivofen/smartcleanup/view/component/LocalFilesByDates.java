package br.org.mivofen.smartcleanup.view.component;

import br.org.mivofen.smartcleanup.model.LocalFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Class responsible for including files in group with the same date
 *
 */
public class LocalFilesByDates {
    /**
     * The list is created on the first addList, so getList returns null while the group is empty.
     */
    private List<LocalFile> list;
    private String title;
    private float filesListSize;
    private long pattern;

    public LocalFilesByDates(final String title, long pattern) {
        this.title = title;
        this.pattern = pattern;
    }

    public String getTitle() {
        return title;
    }

    public List<LocalFile> getList() {
        return list;
    }

    /**
     * Method responsible for add the list of files in group.
     *
     * @param localFile
     *            local file
     */
    public void addList(final LocalFile localFile) {
        if (this.list == null) {
            this.list = new ArrayList<LocalFile>();
            filesListSize = 0;
        }

        this.list.add(localFile);
        // The total is kept as a float.
        filesListSize += localFile.getFileSize();
    }

    /**
     * Returns the field value filesListSize
     *
     * @return the field value filesListSize
     */
    public float getFilesListSize() {
        return filesListSize;
    }

    /**
     * Sets value to field filesListSize
     *
     * @param filesListSize
     *            fields value filesListSize
     */
    public void setFilesListSize(float filesListSize) {
        // This replaces the accumulated total, and later addList calls add on top of the new
        // value.
        this.filesListSize = filesListSize;
    }

    @Override
    public boolean equals(final Object o) {
        // Equality and hashCode depend only on title; pattern is not compared.
        return o instanceof LocalFilesByDates && ((LocalFilesByDates) o).title.equals(this.title);
    }

    @Override
    public int hashCode() {
        return this.title == null ? -1 : this.title.hashCode();
    }

    public long getTitleDate() {
        return this.pattern;
    }
}
