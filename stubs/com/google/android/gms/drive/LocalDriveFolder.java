/*
 * Stand-in support (not a Play services class): a DriveFolder of the local drive, a directory
 * under <cloud.dir>/googledrive. Titles are entry names, so a folder holds one entry per title.
 * A file that would bring the bytes stored past the quota (system property cloud.quota) is refused
 * with status 1508.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.internal.LocalGoogle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class LocalDriveFolder implements DriveFolder {

    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    /** Creations check and change the drive's contents as one step. */
    private static final Object WRITE_LOCK = new Object();

    /** Path under the service folder, "" for the root. */
    private final String path;

    LocalDriveFolder(String path) {
        this.path = path;
    }

    static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    private File directory() {
        return path.isEmpty() ? LocalGoogle.driveRoot() : new File(LocalGoogle.driveRoot(), path);
    }

    private String childPath(String title) {
        return path.isEmpty() ? title : path + "/" + title;
    }

    @Override
    public PendingResult<DriveApi.MetadataBufferResult> listChildren(GoogleApiClient client) {
        checkConnected(client);
        return LocalGoogle.<DriveApi.MetadataBufferResult>done(children(null));
    }

    @Override
    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        checkConnected(client);
        return LocalGoogle.<DriveApi.MetadataBufferResult>done(children(query.getFilter()));
    }

    private LocalDriveResult children(Filter filter) {
        File[] files = directory().listFiles();
        if (files == null) {
            return LocalDriveResult.failure(LocalDriveResult.RESOURCE_NOT_AVAILABLE);
        }
        Arrays.sort(files);
        List<Metadata> found = new ArrayList<Metadata>();
        for (File file : files) {
            boolean folder = file.isDirectory();
            Metadata metadata = new Metadata(file.getName(), folder, new DriveId(childPath(file.getName()), folder));
            if (filter == null || filter.matches(metadata)) {
                found.add(metadata);
            }
        }
        return LocalDriveResult.of(new MetadataBuffer(found));
    }

    /** An existing folder of that title is the one asked for. */
    @Override
    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        checkConnected(client);
        LocalDriveResult result;
        synchronized (WRITE_LOCK) {
            File parent = directory();
            if (!validTitle(changeSet.title)) {
                result = LocalDriveResult.failure(LocalDriveResult.DEVELOPER_ERROR);
            } else if (!parent.isDirectory()) {
                result = LocalDriveResult.failure(LocalDriveResult.RESOURCE_NOT_AVAILABLE);
            } else {
                File folder = new File(parent, changeSet.title);
                if (folder.isDirectory() || folder.mkdir()) {
                    result = LocalDriveResult.of(new LocalDriveFolder(childPath(changeSet.title)));
                } else {
                    result = LocalDriveResult.failure(LocalDriveResult.INTERNAL_ERROR);
                }
            }
        }
        return LocalGoogle.<DriveFolderResult>done(result);
    }

    @Override
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        checkConnected(client);
        if (contents != null && !(contents instanceof LocalDriveContents)) {
            throw new IllegalArgumentException("Contents were not made by Drive.DriveApi.newDriveContents");
        }
        LocalDriveContents local = (LocalDriveContents) contents;
        LocalDriveResult result;
        synchronized (WRITE_LOCK) {
            result = placeFile(changeSet, local);
        }
        if (local != null && !result.getStatus().isSuccess()) {
            local.discard();
        }
        return LocalGoogle.<DriveFileResult>done(result);
    }

    private LocalDriveResult placeFile(MetadataChangeSet changeSet, LocalDriveContents contents) {
        File parent = directory();
        if (!validTitle(changeSet.title) || FOLDER_MIME_TYPE.equals(changeSet.mimeType)) {
            return LocalDriveResult.failure(LocalDriveResult.DEVELOPER_ERROR);
        }
        if (!parent.isDirectory()) {
            return LocalDriveResult.failure(LocalDriveResult.RESOURCE_NOT_AVAILABLE);
        }
        File target = new File(parent, changeSet.title);
        // A title already present in the folder is refused with an internal error, whereas Drive
        // itself keeps several files of the same title side by side.
        if (target.exists()) {
            return LocalDriveResult.failure(LocalDriveResult.INTERNAL_ERROR);
        }
        try {
            if (contents == null) {
                return target.createNewFile() ? LocalDriveResult.done() : LocalDriveResult.failure(LocalDriveResult.INTERNAL_ERROR);
            }
            File staged = contents.close();
            if (LocalGoogle.usedBytes() + staged.length() > LocalGoogle.quotaBytes()) {
                return LocalDriveResult.failure(LocalDriveResult.CONTENTS_TOO_LARGE);
            }
            Files.move(staged.toPath(), target.toPath());
            return LocalDriveResult.done();
        } catch (IOException e) {
            target.delete();
            return LocalDriveResult.failure(LocalDriveResult.INTERNAL_ERROR);
        }
    }

    private static boolean validTitle(String title) {
        return title != null && !title.isEmpty() && !title.equals(".") && !title.equals("..")
                && title.indexOf('/') < 0 && title.indexOf(File.separatorChar) < 0 && title.indexOf('\0') < 0;
    }
}
