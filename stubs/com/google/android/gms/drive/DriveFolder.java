/* Stand-in for Google Play services' com.google.android.gms.drive.DriveFolder. */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.query.Query;

public interface DriveFolder {

    PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client);

    PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query);

    PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet);

    PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents);

    interface DriveFolderResult extends Result {
        DriveFolder getDriveFolder();
    }

    /**
     * Unlike Play services' DriveFileResult, this stub has no getDriveFile(); only the status
     * comes back.
     */
    interface DriveFileResult extends Result {
    }
}
