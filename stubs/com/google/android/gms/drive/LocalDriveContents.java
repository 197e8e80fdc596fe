/*
 * Stand-in support (not a Play services class): DriveContents written to a staging file, which
 * createFile moves into the local drive. Contents can be committed once.
 */
package com.google.android.gms.drive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class LocalDriveContents implements DriveContents {

    private final File staged;
    private OutputStream out;
    private boolean closed;

    LocalDriveContents(File staged) {
        this.staged = staged;
    }

    @Override
    public synchronized OutputStream getOutputStream() {
        if (closed) {
            throw new IllegalStateException("DriveContents already closed.");
        }
        if (out == null) {
            try {
                out = new FileOutputStream(staged);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException("Cannot open the contents for writing: " + e.getMessage(), e);
            }
        }
        return out;
    }

    /** Closes the contents and gives the staged file with what was written. */
    synchronized File close() throws IOException {
        if (closed) {
            throw new IllegalStateException("DriveContents already closed.");
        }
        closed = true;
        if (out != null) {
            out.close();
        }
        return staged;
    }

    /** Drops what was written, if the contents were not placed. */
    void discard() {
        staged.delete();
    }
}
