/*
 * Stand-in for Google Play services' com.google.android.gms.drive.Metadata: what the local drive
 * knows of an entry. The local drive keeps no trash, so nothing is trashed.
 */
package com.google.android.gms.drive;

public final class Metadata {

    private final String title;
    private final boolean folder;
    private final DriveId driveId;

    Metadata(String title, boolean folder, DriveId driveId) {
        this.title = title;
        this.folder = folder;
        this.driveId = driveId;
    }

    public String getTitle() {
        return title;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isTrashed() {
        return false;
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
