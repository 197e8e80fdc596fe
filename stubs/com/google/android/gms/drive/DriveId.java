/*
 * Stand-in for Google Play services' com.google.android.gms.drive.DriveId: names a file or folder
 * of the local drive by its path under the service folder.
 */
package com.google.android.gms.drive;

public final class DriveId {

    private final String path;
    private final boolean folder;

    DriveId(String path, boolean folder) {
        this.path = path;
        this.folder = folder;
    }

    public DriveFolder asDriveFolder() {
        if (!folder) {
            throw new IllegalStateException("Method asDriveFolder() can only be called on a folder: " + path);
        }
        return new LocalDriveFolder(path);
    }

    @Override
    public String toString() {
        return "DriveId:" + path;
    }
}
