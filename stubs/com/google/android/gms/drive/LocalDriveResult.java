/*
 * Stand-in support (not a Play services class): the results of the local drive's calls, each
 * carrying a Status and what the call produced.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Status;

/**
 * One class stands for every Drive result type here, so each getter returns null for any kind the
 * result was not built with, and all three return null after failure(code) or done().
 */
final class LocalDriveResult implements DriveApi.DriveContentsResult, DriveApi.MetadataBufferResult,
        DriveFolder.DriveFolderResult, DriveFolder.DriveFileResult {

    /** Status codes used: 0 success, 8 internal (I/O) error, 10 bad request, 1502 entry gone, 1508 no room. */
    static final int SUCCESS = 0;
    static final int INTERNAL_ERROR = 8;
    static final int DEVELOPER_ERROR = 10;
    static final int RESOURCE_NOT_AVAILABLE = 1502;
    static final int CONTENTS_TOO_LARGE = 1508;

    private final Status status;
    private final DriveContents contents;
    private final MetadataBuffer buffer;
    private final DriveFolder folder;

    private LocalDriveResult(int statusCode, DriveContents contents, MetadataBuffer buffer, DriveFolder folder) {
        this.status = new Status(statusCode);
        this.contents = contents;
        this.buffer = buffer;
        this.folder = folder;
    }

    static LocalDriveResult failure(int statusCode) {
        return new LocalDriveResult(statusCode, null, null, null);
    }

    static LocalDriveResult done() {
        return new LocalDriveResult(SUCCESS, null, null, null);
    }

    static LocalDriveResult of(DriveContents contents) {
        return new LocalDriveResult(SUCCESS, contents, null, null);
    }

    static LocalDriveResult of(MetadataBuffer buffer) {
        return new LocalDriveResult(SUCCESS, null, buffer, null);
    }

    static LocalDriveResult of(DriveFolder folder) {
        return new LocalDriveResult(SUCCESS, null, null, folder);
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public DriveContents getDriveContents() {
        return contents;
    }

    @Override
    public MetadataBuffer getMetadataBuffer() {
        return buffer;
    }

    @Override
    public DriveFolder getDriveFolder() {
        return folder;
    }
}
