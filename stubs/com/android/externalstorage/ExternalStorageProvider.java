/*
 * Stand-in for the phone's external storage documents provider (authority
 * com.android.externalstorage.documents), through which the app's Storage Access Framework calls
 * (DocumentFile) reach the SD card. Registered by the device helper.
 *
 * A document id is "<volume>:<path below the volume's root>", e.g. "1234-5678:DCIM/Camera/a.jpg";
 * the volume's files are the folder /storage/<volume>. What the app's DocumentFile calls use acts
 * on those files: look-up, children, folder and file creation, writing, deletion. The framework's
 * DocumentsProvider turns the tree and document URIs into these calls.
 */
package com.android.externalstorage;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

/**
 * Every volume id, primary included, resolves to a folder /storage/<volume>, unlike the phone's
 * provider, where the primary root is the emulated shared storage; onCreate looks up no volumes.
 */
public class ExternalStorageProvider extends DocumentsProvider {

    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    @Override
    public boolean onCreate() {
        return true;
    }

    /** No roots are listed: the app reaches the card through the tree the user picked. */
    @Override
    public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(projection != null ? projection : new String[]{Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(cursor, documentId, existing(documentId));
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File[] children = existing(parentDocumentId).listFiles();
        for (File child : children == null ? new File[0] : children) {
            addRow(cursor, childId(parentDocumentId, child.getName()), child);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    /** As on the phone, a name already taken in the folder gets " (1)", " (2)", ... before its extension. */
    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File parent = existing(parentDocumentId);
        int dot = displayName.lastIndexOf('.');
        String base = dot > 0 ? displayName.substring(0, dot) : displayName;
        String extension = dot > 0 ? displayName.substring(dot) : "";
        File created = new File(parent, displayName);
        for (int n = 1; created.exists(); n++) {
            created = new File(parent, base + " (" + n + ")" + extension);
        }
        boolean made;
        try {
            made = Document.MIME_TYPE_DIR.equals(mimeType) ? created.mkdir() : created.createNewFile();
        } catch (IOException e) {
            made = false;
        }
        if (!made) {
            throw new IllegalStateException("Failed to create " + created);
        }
        return childId(parentDocumentId, created.getName());
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!delete(existing(documentId))) {
            throw new IllegalStateException("Failed to delete " + documentId);
        }
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(childId(parentDocumentId, ""));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        return file.delete();
    }

    private static String childId(String parentDocumentId, String name) {
        return parentDocumentId.endsWith(":") ? parentDocumentId + name : parentDocumentId + "/" + name;
    }

    /** /storage/&lt;volume&gt;/&lt;path&gt; of a document id. */
    private static File file(String documentId) throws FileNotFoundException {
        int colon = documentId.indexOf(':');
        if (colon <= 0) {
            throw new FileNotFoundException("No volume in " + documentId);
        }
        File root = new File("/storage", documentId.substring(0, colon));
        String path = documentId.substring(colon + 1);
        return path.isEmpty() ? root : new File(root, path);
    }

    private static File existing(String documentId) throws FileNotFoundException {
        File file = file(documentId);
        if (!file.exists()) {
            throw new FileNotFoundException("Missing file for " + documentId + " at " + file);
        }
        return file;
    }

    private static void addRow(MatrixCursor cursor, String documentId, File file) {
        // Delete, write and create flags are given whatever the file's permissions, and rename and
        // move never, unlike the phone's provider, which gives them only for a file it can write
        // and adds rename and move.
        int flags = Document.FLAG_SUPPORTS_DELETE;
        String mimeType;
        if (file.isDirectory()) {
            mimeType = Document.MIME_TYPE_DIR;
            flags |= Document.FLAG_DIR_SUPPORTS_CREATE;
        } else {
            String name = file.getName();
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            mimeType = mimeType != null ? mimeType : "application/octet-stream";
            flags |= Document.FLAG_SUPPORTS_WRITE;
        }
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(Document.COLUMN_MIME_TYPE, mimeType);
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        row.add(Document.COLUMN_FLAGS, flags);
        row.add(Document.COLUMN_SIZE, file.length());
    }
}
