/*
 * Holds a OneDrive item's name and id; the id is fixed at construction while the name can be
 * replaced through its setter.
 */
package br.org.mivofen.smartcleanup.utils;

/**
 * Name and id of a OneDrive item.
 */
public class OneDriveFile {

    private String fileName;
    private final String fileId;

    public OneDriveFile(String fileName, String fileId) {
        this.fileName = fileName;
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileId() {
        return fileId;
    }
}
