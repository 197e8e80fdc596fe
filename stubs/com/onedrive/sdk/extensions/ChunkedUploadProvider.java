/*
 * Stand-in for the OneDrive SDK's ChunkedUploadProvider (OneDrive SDK for Android, not served by any registry).
 * upload() reads the stream's declared size in 5 MiB chunks into the session's item, reporting progress
 * after each chunk, then success with the created item, or failure (a ClientException: signed out,
 * missing folder, name conflict, quota exceeded, stream too short). Runs on the caller's thread, like
 * the SDK's blocking upload. The option "@name.conflictBehavior" (replace, rename, fail; default
 * replace) says what happens to an item of the same name. The caller's stream is left open.
 */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.options.Option;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class ChunkedUploadProvider<T> {
    private static final int CHUNK_SIZE = 5 * 1024 * 1024;

    private final String itemId;
    private final IOneDriveClient client;
    private final InputStream stream;
    private final int size;
    private final Class<T> uploadType;

    ChunkedUploadProvider(String itemId, IOneDriveClient client, InputStream stream, int size, Class<T> uploadType) {
        this.itemId = itemId;
        this.client = client;
        this.stream = stream;
        this.size = size;
        this.uploadType = uploadType;
    }

    public void upload(List<Option> options, IProgressCallback<T> callback) {
        String conflict = LocalDrive.CONFLICT_REPLACE;
        if (options != null) {
            for (Option option : options) {
                if (option != null && ("@name.conflictBehavior".equals(option.getName())
                        || "@microsoft.graph.conflictBehavior".equals(option.getName()))) {
                    conflict = option.getValue();
                }
            }
        }

        T result;
        try {
            if (!LocalDrive.CONFLICT_REPLACE.equals(conflict) && !LocalDrive.CONFLICT_RENAME.equals(conflict)
                    && !LocalDrive.CONFLICT_FAIL.equals(conflict)) {
                throw new ClientException("invalidRequest: unknown conflict behaviour " + conflict, null);
            }
            if (!uploadType.isAssignableFrom(Item.class)) {
                throw new ClientException("invalidRequest: an upload yields an Item, not " + uploadType.getName(), null);
            }
            LocalDrive.begin(client, "PUT " + size + " bytes to " + itemId);
            result = uploadType.cast(write(conflict, callback));
        } catch (ClientException e) {
            callback.failure(e);
            return;
        }
        callback.success(result);
    }

    private Item write(String conflict, IProgressCallback<T> callback) {
        File temp = LocalDrive.beginUpload(itemId, size, conflict);
        boolean done = false;
        try {
            byte[] chunk = new byte[(int) Math.min(CHUNK_SIZE, Math.max(1, size))];
            long written = 0;
            try (OutputStream out = new FileOutputStream(temp)) {
                while (written < size) {
                    int want = (int) Math.min(chunk.length, size - written);
                    int filled = 0;
                    while (filled < want) {
                        int n = stream.read(chunk, filled, want - filled);
                        if (n < 0) {
                            break;
                        }
                        filled += n;
                    }
                    if (filled == 0) {
                        throw new ClientException("uploadIncomplete: the stream ended after " + written
                                + " of " + size + " bytes", null);
                    }
                    out.write(chunk, 0, filled);
                    written += filled;
                    callback.progress(written, size);
                }
            } catch (IOException e) {
                throw new ClientException("uploadIncomplete: " + e.getMessage(), e);
            }
            Item item = LocalDrive.finishUpload(itemId, temp, conflict);
            done = true;
            return item;
        } finally {
            if (!done) {
                temp.delete();
            }
        }
    }
}
