/*
 * Stand-in support (not a Play services class): Drive.DriveApi over the local drive folder.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.internal.LocalGoogle;

import java.io.File;
import java.io.IOException;

final class LocalDriveApi implements DriveApi {

    /** New contents are staged in a temporary file until createFile places them in a folder. */
    @Override
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        LocalDriveFolder.checkConnected(client);
        DriveContentsResult result;
        try {
            File staged = File.createTempFile("gdrive-contents", ".tmp");
            staged.deleteOnExit();
            result = LocalDriveResult.of(new LocalDriveContents(staged));
        } catch (IOException e) {
            result = LocalDriveResult.failure(LocalDriveResult.INTERNAL_ERROR);
        }
        return LocalGoogle.<DriveContentsResult>done(result);
    }

    @Override
    public DriveFolder getRootFolder(GoogleApiClient client) {
        LocalDriveFolder.checkConnected(client);
        return new LocalDriveFolder("");
    }
}
