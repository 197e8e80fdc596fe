/*
 * Maps one row of the local_file table on top of the shared AbstractFile columns. It adds the
 * file's cloud path, upload and delete flags, its size and the owning LocalFolder. Equality and
 * hashing use the path, and toString returns the path.
 */
package br.org.mivofen.smartcleanup.model;

import br.org.mivofen.smartcleanup.model.domain.enumeration.EnumImageVideo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "local_file")
public class LocalFile extends AbstractFile{

    @DatabaseField(columnName = "cloud_path")
    private String cloudPath;

    @DatabaseField(columnName = "is_uploaded")
    private boolean isUploaded;

    @DatabaseField(columnName = "ready_to_delete")
    private boolean readyToDelete;

    @DatabaseField(columnName = "size")
    private float fileSize;

    /**
     * Stored as a foreign key; with foreignAutoRefresh, ORMLite loads the folder's own fields
     * whenever a file is read.
     */
    @DatabaseField(columnName = "folder_path_id",
            foreign = true, foreignAutoRefresh = true)
    private LocalFolder folder;

    private static final long serialVersionUID = 2582610537421036208L;

    /**
     * ORMLite needs a no-argument constructor to build objects from rows.
     */
    public LocalFile() {
    }

    public LocalFile(String name) {
        setName(name);
    }

    public LocalFile(String name, String path, EnumImageVideo image) {
        setName(name);
        setPath(path);
        setTypeImageVideo(image);
    }

    public LocalFile(String name, String path) {
        setName(name);
        setPath(path);
    }

    public LocalFile(String name, String path, String cloudPath) {
        setName(name);
        setPath(path);
        setCloudPath(cloudPath);
    }

    public boolean isReadyToDelete() {
        return readyToDelete;
    }

    public void setReadyToDelete(boolean readyToDelete) {
        this.readyToDelete = readyToDelete;
    }

    public boolean isUploaded() {
        return isUploaded;
    }

    public void setUploaded(boolean isUploaded) {
        this.isUploaded = isUploaded;
    }

    public String getCloudPath() {
        return cloudPath;
    }

    public void setCloudPath(String cloudPath) {
        this.cloudPath = cloudPath;
    }

    public float getFileSize() {
        return fileSize;
    }

    public void setFileSize(float fileSize) {
        this.fileSize = fileSize;
    }

    public LocalFolder getFolder() {
        return folder;
    }

    public void setFolder(LocalFolder folder) {
        this.folder = folder;
    }

    @Override
    public boolean equals(Object o) {
        // Any LocalFile with the same path is equal, subclasses included; this object's path must
        // not be null.
        return o instanceof LocalFile && getPath().equals(((LocalFile) o).getPath()) ? true : false;
    }

    @Override
    public int hashCode() {
        // Returns -1 for a null path, so hashing does not throw.
        return getPath() == null ? -1 : getPath().hashCode();
    }

    @Override
    public String toString() {
        return getPath();
    }
}
