/*
 * Maps one row of the local_folder table, reusing the AbstractFile columns and adding the cloud
 * service type and cloud path. Its files come from a lazy ForeignCollection of the LocalFile rows
 * that point back to it. Adding a file both stores it and offers it as the folder cover, and the
 * cover follows the newest dated file. The cover, SD card name, valid-file count and folder size
 * are plain fields that are not persisted.
 */
package br.org.mivofen.smartcleanup.model;

import br.org.mivofen.smartcleanup.model.domain.enumeration.EnumImageVideo;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "local_folder")
public class LocalFolder extends AbstractFile implements Comparable<LocalFolder> {

    /**
     * Lazy collection: ORMLite queries the LocalFile rows only when it is iterated, and adding to
     * it inserts the row.
     */
    @ForeignCollectionField(eager = false)
    private ForeignCollection<LocalFile> nestedFiles;

    /**
     * ENUM_INTEGER stores the constant's ordinal, so reordering TypeCloudServiceEnum changes what
     * the stored rows mean.
     */
    @DatabaseField(columnName = "cloud_type",
            dataType = DataType.ENUM_INTEGER)
    private TypeCloudServiceEnum cloudType;

    @DatabaseField(columnName = "cloud_path")
    private String cloudPath;

    private String sdCardName;
    private AbstractFile cover;
    private int numberOfValidFiles;
    private long folderSize;

    private static final long serialVersionUID = -1258685457408985579L;

    /**
     * Folders set the FOLDER type, which AbstractFile stores as the VIDEO id.
     */
    public LocalFolder() {
        setTypeImageVideo(EnumImageVideo.FOLDER);
    }

    public LocalFolder(String title) {
        setName(title);
        setTypeImageVideo(EnumImageVideo.FOLDER);
    }

    public ForeignCollection<LocalFile> getNastedFiles() {
        return nestedFiles;
    }

    public void setNastedFiles(ForeignCollection<LocalFile> nastedFiles) {
        this.nestedFiles = nastedFiles;
    }

    /**
     * The file joins the collection only when one is present, but it is offered as the cover
     * either way.
     */
    public void add(LocalFile localFile) {
        if (nestedFiles != null) {
            nestedFiles.add(localFile);
        }
        setCover(localFile);
    }

    public AbstractFile getCover() {
        return cover;
    }

    public void setCover(final AbstractFile cover) {
        // The first file offered becomes the cover. A later one replaces it only when both dates
        // are set and the new date is later. Example: a cover at 1,000 ms and a candidate at 2,000
        // ms means the candidate wins; a candidate with no date is ignored.
        if (this.cover == null || (cover != null && cover.getLastModified() != null
                && this.cover.getLastModified() != null
                && this.cover.getLastModified().compareTo(cover.getLastModified()) < 0)) {
            this.cover = cover;
        }
    }

    public String getCloudPath() {
        return cloudPath;
    }

    public void setCloudPath(String cloudPath) {
        this.cloudPath = cloudPath;
    }

    @Override
    public int compareTo(LocalFolder localFolder) {
        // Every pair compares equal, so a stable sort keeps the folders in their current order.
        return 0;
    }

    public TypeCloudServiceEnum getCloudType() {
        return cloudType;
    }

    public void setCloudType(TypeCloudServiceEnum cloudType) {
        this.cloudType = cloudType;
    }

    public String getSdCardName() {
        return sdCardName;
    }

    public void setSdCardName(String sdCardName) {
        this.sdCardName = sdCardName;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof LocalFolder && getPath().equals(((LocalFolder) o).getPath()) ? true : false;
    }

    @Override
    public int hashCode() {
        return getPath() == null ? -1 : getPath().hashCode();
    }

    public int getNumberOfValidFiles() {
        return numberOfValidFiles;
    }

    public void setNumberOfValidFiles(int numberOfFiles) {
        this.numberOfValidFiles = numberOfFiles;
    }

    public void setFolderSize(long folderSize) {
        this.folderSize = folderSize;
    }

    public long getFolderSize() {
        return this.folderSize;
    }
}
