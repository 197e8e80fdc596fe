/*
 * Holds the columns shared by ORMLite-mapped file and folder records: a generated id, name, path,
 * modification date and an image/video type code. Identity rests on the path alone, so equals and
 * hashCode agree. The date is copied on the way in and out, so callers cannot change it in place.
 * The type is stored as an int id and turned back into an enum value on read.
 */
package br.org.mivofen.smartcleanup.model;

import br.org.mivofen.smartcleanup.model.domain.enumeration.EnumImageVideo;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AbstractFile implements Serializable {

    /**
     * ORMLite assigns this on insert, so a new object holds 0 until it is saved.
     */
    @DatabaseField(columnName = "id",
            generatedId = true)
    private int id;

    @DatabaseField(columnName = "name",
            canBeNull = true)
    private String name;

    @DatabaseField(columnName = "path")
    private String path;

    @DatabaseField(columnName = "last_modified")
    private Date lastModified;

    /**
     * Holds an EnumImageVideo id rather than the enum, so the column stays an integer.
     */
    @DatabaseField(columnName = "type")
    private int typeImageVideo;

    private static final long serialVersionUID = -3865442086130377120L;

    @Override
    public boolean equals(final Object o) {
        // Both objects must be of the exact same class and both paths non-null, otherwise the
        // result is false; two objects whose paths are both null are not equal.
        boolean result = false;
        if (o != null && this.getClass().equals(o.getClass())) {
            final AbstractFile other = (AbstractFile) o;
            if (this.path != null && other.getPath() != null) {
                result = this.path.equals(other.getPath());
            }
        }
        return (result);
    }

    @Override
    public int hashCode() {
        return (this.path != null ? this.path.hashCode() : 0);
    }

    @Override
    public String toString() {
        return (this.name + " : " + this.path);
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public Date getLastModified() {
        return this.lastModified == null ? null : new Date(this.lastModified.getTime());
    }

    public void setTypeImageVideo(final EnumImageVideo typeImageVideo) {
        // Anything but IMAGE, including null or FOLDER, is stored as the VIDEO id, so a folder
        // reads back as VIDEO and isVideo returns true for it.
        if (typeImageVideo == EnumImageVideo.IMAGE) {
            this.typeImageVideo = EnumImageVideo.IMAGE.getId();
        } else {
            this.typeImageVideo = EnumImageVideo.VIDEO.getId();
        }
    }

    public EnumImageVideo getTypeImageVideo() {
        return typeImageVideo == EnumImageVideo.IMAGE.getId() ? EnumImageVideo.IMAGE : EnumImageVideo.VIDEO;
    }

    public boolean isVideo() {
        return typeImageVideo == EnumImageVideo.IMAGE.getId() ? false : true;
    }

    public void setLastModified(final Date modified) {
        if (modified != null) {
            this.lastModified = new Date(modified.getTime());
        } else {
            this.lastModified = null;
        }
    }

    /**
     * Parses with the first locale the JVM reports as available; on a ParseException the error is
     * logged and the previous date is kept.
     */
    public void setLastModified(final String modified, final String mask) {
        try {
            final SimpleDateFormat formater = new SimpleDateFormat(mask, SimpleDateFormat.getAvailableLocales()[0]);
            this.lastModified = formater.parse(modified);
        } catch (final ParseException e) {
            WrapperLog.error("Error formating date: " + e.getMessage());
        }
    }
}
