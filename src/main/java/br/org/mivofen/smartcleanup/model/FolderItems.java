/*
 * Carries one media folder or file entry with its name, path, size, media type and content Uri,
 * plus flags for SD card, monitoring, locking and video content, and two backup counters. Entries
 * sort either by size or by name, depending on the orderBySize flag of the object that compareTo
 * is called on. Equal entries are those with the same path. The Uri fields are transient, so they
 * come back null after Java deserialization.
 */
package br.org.mivofen.smartcleanup.model;

import android.net.Uri;

import java.io.Serializable;
import java.sql.Date;

public class FolderItems implements Comparable<FolderItems>, Serializable {


    /**
     * Multiplier from seconds to milliseconds.
     */
    private final static int UNIX_TIME_VARIATION = 1000;
    private int id;
    private boolean orderBySize;
    private Date lastModified;

    private String name;
    private String data;
    private String partialPath;
    private String path;
    private int mediaType;

    private transient Uri uri;
    private transient Uri thumbFolder;
    private long size;
    private boolean hasVideo;
    private boolean sdCard;
    private boolean monitored;
    private boolean locked;
    private long mQtdFilesUnableToBackup = 0;
    private long mQtdFilesAbleToBackup = 0;

    /**
     * Leaves lastModified null; only the next constructor sets it.
     */
    public FolderItems(int id, String name, long size, String absolutePath, int mediaType, Uri uri) {
        this.id = id;
        this.name = name;
        this.size = size;
        this.path = absolutePath;
        this.mediaType = mediaType;
        this.uri = uri;
        this.orderBySize = false;
    }

    /*
     * lastModified is given in seconds and converted to milliseconds.
     */
    public FolderItems(int id, String name, long size, String absolutePath, int mediaType, Uri uri, long lastModified) {
        this.id = id;
        this.name = name;
        this.size = size;
        this.path = absolutePath;
        this.mediaType = mediaType;
        this.uri = uri;
        // Example: 1,700 seconds becomes 1,700,000 ms before it is wrapped in a java.sql.Date.
        lastModified = lastModified * UNIX_TIME_VARIATION;
        this.lastModified = new Date(lastModified);
        this.orderBySize = false;
    }

    /**
     * This constructor and the next set no id, media type or Uri, so those stay 0 and null.
     */
    public FolderItems(String folder, long size, String absoluteFolderPath) {
        this.name = folder;
        this.size = size;
        this.path = absoluteFolderPath;
        this.orderBySize = false;
    }

    public FolderItems(String folder, String sdCardData, String absoluteFolderPath) {
        this.name = folder;
        this.data = sdCardData;
        this.path = absoluteFolderPath;
        this.orderBySize = false;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getPartialPath() {
        return partialPath;
    }

    public String getPath() {
        return path;
    }

    public void setpartialPath(String partialPath) {
        this.partialPath = partialPath;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int compareTo(FolderItems folderItems) {
        // Larger sizes come first: for sizes 500 and 200 the 500 entry gets -1. Only this object's
        // flag is read, so a list sorts by a single key only when every entry carries the same
        // flag.
        if (orderBySize) {
            if (this.size > folderItems.size)
                return -1;
            else if (this.size < folderItems.size)
                return 1;
            else
                return 0;
        } else {
            // Name order ignores case. A null name on this entry throws IllegalArgumentException,
            // and a null name on the other entry throws NullPointerException.
            if (this.name != null)
                return this.name.toLowerCase().compareTo(folderItems.getName().toLowerCase());
            else
                throw new IllegalArgumentException();
        }
    }

    public int getMediaType() {
        return mediaType;
    }

    public boolean isVideo() {
        // True only when mediaType is 3.
        return String.valueOf(mediaType).equals("3");
    }

    public long getSize() {
        return size;
    }

    public int getId() {
        return id;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public void setThumbFolder(Uri thumbFolder) {
        this.thumbFolder = thumbFolder;
    }

    public Uri getThumbFolder() {
        return thumbFolder;
    }

    @Override
    public int hashCode() {
        // Built from the path length, so entries that are equal by path share a hash; a null path
        // throws NullPointerException here.
        return this.path.length() * 8;
    }

    public void setSdCard(boolean sdCard) {
        this.sdCard = sdCard;
    }

    public boolean isSdCard() {
        return sdCard;
    }

    public boolean isOrderBySize() {
        return orderBySize;
    }

    public void setOrderBySize(boolean orderBySize) {
        this.orderBySize = orderBySize;
    }

    public void setMonitored(boolean monitored) {
        this.monitored = monitored;
    }

    public boolean isMonitored() {
        return monitored;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    @Override
    public boolean equals(Object o) {
        // Compares paths with equals, so this entry's path must be non-null.
        return o instanceof FolderItems && getPath().equals(((FolderItems) o).getPath()) ? true : false;
    }

    public long getQtdFilesUnableToBackup() {
        return mQtdFilesUnableToBackup;
    }

    public void setQtdFilesUnableToBackup(long filesWithSizeOverPhoneLimit) {
        this.mQtdFilesUnableToBackup = filesWithSizeOverPhoneLimit;
    }

    public long getQtdFilesAbleToBackup() {
        return mQtdFilesAbleToBackup;
    }

    public void setQtdFilesAbleToBackup(long qtdFilesAbleToBackup) {
        this.mQtdFilesAbleToBackup = qtdFilesAbleToBackup;
    }
}
