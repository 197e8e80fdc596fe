/*
 * Stand-in for the phone's media store (com.android.providers.media.MediaProvider, authority
 * "media"), which Robolectric does not have. Registered by the device helper with
 * Robolectric.setupContentProvider(MediaProvider.class, "media").
 *
 * One table in Android's own SQLite holds a row per file and folder of the phone's storage
 * volumes: the emulated external storage (Environment.getExternalStorageDirectory()) and each
 * card in the phone (/storage/<volume>, from the app's Context.getExternalFilesDirs); the callers'
 * projections, selections and sort orders run on it as SQL. As on a phone since Android 11, where
 * file access goes through the media store, the table follows the disk: every query first
 * re-syncs it (rows of missing files or of a card taken out removed, new or changed files added),
 * and so does a scan request
 * (ACTION_MEDIA_SCANNER_SCAN_FILE, or scan()). Deleting a file's row deletes the file, as the
 * media store does. MIME types come from MimeTypeMap. Changes are announced with notifyChange on
 * the collection URIs.
 *
 * Served: content://media/<volume>/file[/id], .../images/media[/id], .../video/media[/id] for the
 * volumes external and external_primary; the internal volume has no rows.
 */
package com.android.providers.media;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rows live in an in-memory database made in onCreate, so nothing outlasts the provider instance
 * as it would on a phone, and scan() reaches only the instance created last.
 */
public class MediaProvider extends ContentProvider {

    private static final int TYPE_NONE = 0;
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_VIDEO = 3;
    /** MTP format code of a folder ("association"), as the media store marks folder rows. */
    private static final int FORMAT_FOLDER = 0x3001;

    private static final Uri FILES = Uri.parse("content://media/external/file");
    private static final Uri IMAGES = Uri.parse("content://media/external/images/media");
    private static final Uri VIDEO = Uri.parse("content://media/external/video/media");

    private static volatile MediaProvider current;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // The table has only these columns, so a projection, selection or insert naming another
        // media store column, such as width, height or is_pending, fails in SQL where the media
        // store would accept it.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, title TEXT, _size INTEGER, mime_type TEXT, media_type INTEGER DEFAULT 0,"
                + " format INTEGER, parent INTEGER DEFAULT 0, bucket_id INTEGER, bucket_display_name TEXT,"
                + " relative_path TEXT, volume_name TEXT DEFAULT 'external_primary', date_added INTEGER,"
                + " date_modified INTEGER, datetaken INTEGER, orientation INTEGER DEFAULT 0)");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sync();
            }
        }, filter, Context.RECEIVER_EXPORTED);
        current = this;
        sync();
        return true;
    }

    /** Re-syncs the media store of the running app with the files on the emulated storage. */
    public static void scan() {
        MediaProvider provider = current;
        if (provider != null) {
            provider.sync();
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                     String sortOrder) {
        sync();
        // No notification URI is set on the returned cursor, unlike the media store's cursors, so
        // only observers registered on the collection URIs hear of changes.
        Cursor cursor = db.query("files", projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        cursor.getCount(); // filled here, while the table cannot change
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // The values are stored as given: no _data path is built from relative_path and
        // _display_name, as the media store does since Android 10.
        ContentValues row = new ContentValues(values);
        int type = mediaType(uri);
        if (type != TYPE_NONE) {
            row.put("media_type", type);
        }
        if (!row.containsKey("date_added")) {
            row.put("date_added", System.currentTimeMillis() / 1000L);
        }
        long id = db.insert("files", null, row);
        if (id < 0) {
            return null;
        }
        notifyFor(row.getAsInteger("media_type"));
        return Uri.withAppendedPath(collection(uri), String.valueOf(id));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        List<String> paths = new ArrayList<>();
        boolean images = false;
        boolean videos = false;
        Cursor c = db.query("files", new String[]{"_data", "media_type"}, where, selectionArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                if (c.getString(0) != null && new File(c.getString(0)).isFile()) {
                    paths.add(c.getString(0));
                }
                images |= c.getInt(1) == TYPE_IMAGE;
                videos |= c.getInt(1) == TYPE_VIDEO;
            }
        } finally {
            c.close();
        }
        int count = db.delete("files", where, selectionArgs);
        for (String path : paths) {
            new File(path).delete();
        }
        if (count > 0) {
            notifyChanges(images, videos);
        }
        return count;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // An update changes only the row and never moves or renames the file on disk, unlike the
        // media store on Android 11 and later, where a new _display_name or relative_path moves
        // the file.
        int count = db.update("files", values, where(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChanges(mediaType(uri) != TYPE_VIDEO, mediaType(uri) != TYPE_IMAGE);
        }
        return count;
    }

    @Override
    public synchronized String getType(Uri uri) {
        if (isItem(uri)) {
            Cursor c = db.query("files", new String[]{"mime_type"}, where(uri, null), null, null, null, null);
            try {
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        }
        switch (mediaType(uri)) {
            case TYPE_IMAGE:
                return "vnd.android.cursor.dir/image";
            case TYPE_VIDEO:
                return "vnd.android.cursor.dir/video";
            default:
                return "vnd.android.cursor.dir/file";
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        if (isItem(uri)) {
            synchronized (this) {
                Cursor c = db.query("files", new String[]{"_data"}, where(uri, null), null, null, null, null);
                try {
                    path = c.moveToFirst() ? c.getString(0) : null;
                } finally {
                    c.close();
                }
            }
        }
        if (path == null) {
            throw new FileNotFoundException("No item at " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** The SQL condition for a URI: its volume, its media type and, for an item, its id. */
    private static String where(Uri uri, String selection) {
        List<String> seg = uri.getPathSegments();
        String volume = seg.isEmpty() ? "" : seg.get(0);
        StringBuilder w = new StringBuilder();
        // Card files' rows are served under external and external_primary alike, and a card's own
        // volume name gets no rows, unlike the media store, where each card is its own volume and
        // external_primary holds only the emulated storage.
        if (!"external".equals(volume) && !"external_primary".equals(volume)) {
            w.append("0");
        } else if (mediaType(uri) != TYPE_NONE) {
            w.append("media_type = ").append(mediaType(uri));
        } else {
            w.append("1");
        }
        if (isItem(uri)) {
            w.append(" AND _id = ").append(Long.parseLong(uri.getLastPathSegment()));
        }
        if (selection != null && !selection.trim().isEmpty()) {
            w.append(" AND (").append(selection).append(")");
        }
        return w.toString();
    }

    private static int mediaType(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() >= 3 && "media".equals(seg.get(2))) {
            if ("images".equals(seg.get(1))) {
                return TYPE_IMAGE;
            }
            if ("video".equals(seg.get(1))) {
                return TYPE_VIDEO;
            }
        }
        return TYPE_NONE;
    }

    private static boolean isItem(Uri uri) {
        List<String> seg = uri.getPathSegments();
        int expected = mediaType(uri) == TYPE_NONE ? 3 : 4;
        return seg.size() == expected && seg.get(expected - 1).matches("\\d+");
    }

    private static Uri collection(Uri uri) {
        return isItem(uri) ? Uri.parse(uri.toString().substring(0, uri.toString().lastIndexOf('/'))) : uri;
    }

    /** The volumes' roots: the emulated storage first, then each card (/storage/<volume>). */
    private List<File> roots() {
        List<File> roots = new ArrayList<>();
        roots.add(Environment.getExternalStorageDirectory());
        File[] dirs = getContext().getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) { // the first is the emulated storage's
            if (dirs[i] != null && dirs[i].getPath().contains("/Android/data/")) {
                roots.add(new File(dirs[i].getPath().substring(0, dirs[i].getPath().indexOf("/Android/data/"))));
            }
        }
        return roots;
    }

    /** Brings the table in line with the files on the storage volumes. */
    private synchronized void sync() {
        List<File> roots = roots();
        Map<String, long[]> rows = new HashMap<>(); // path -> {id, size, date_modified, media_type}
        Cursor c = db.query("files", new String[]{"_data", "_id", "_size", "date_modified", "media_type"},
                "_data IS NOT NULL", null, null, null, null);
        try {
            while (c.moveToNext()) {
                rows.put(c.getString(0), new long[]{c.getLong(1), c.getLong(2), c.getLong(3), c.getLong(4)});
            }
        } finally {
            c.close();
        }
        boolean[] changed = new boolean[4]; // indexed by media type: files, images, -, videos
        List<String> gone = new ArrayList<>(rows.keySet());
        Collections.sort(gone);
        Collections.reverse(gone); // children before their folders
        for (String path : gone) {
            if (!new File(path).exists() || !onVolume(path, roots)) {
                db.delete("files", "_data = ?", new String[]{path});
                changed[0] = true;
                changed[(int) rows.get(path)[3]] = true;
            }
        }
        for (File root : roots) {
            if (root != null && root.isDirectory()) {
                walk(root, root, 0L, false, rows, changed);
            }
        }
        if (changed[0]) {
            notifyChanges(changed[TYPE_IMAGE], changed[TYPE_VIDEO]);
        }
    }

    private static boolean onVolume(String path, List<File> roots) {
        for (File root : roots) {
            if (root != null && path.startsWith(root.getPath() + "/")) {
                return true;
            }
        }
        return false;
    }

    private void walk(File root, File dir, long parentId, boolean hidden, Map<String, long[]> rows, boolean[] changed) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        boolean noMedia = hidden || new File(dir, ".nomedia").exists();
        for (File f : children) {
            String rel = f.getPath().substring(root.getPath().length() + 1);
            if (rel.equals("Android/data") || rel.equals("Android/obb")) {
                continue; // apps' private folders are not indexed
            }
            boolean isDir = f.isDirectory();
            boolean fileHidden = noMedia || f.getName().startsWith(".");
            String mime = isDir ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension(f.getName()));
            int type = TYPE_NONE;
            if (!fileHidden && mime != null) {
                type = mime.startsWith("image/") ? TYPE_IMAGE : mime.startsWith("video/") ? TYPE_VIDEO : TYPE_NONE;
            }
            long size = isDir ? 0L : f.length();
            long modified = f.lastModified() / 1000L;
            long[] row = rows.get(f.getPath());
            long id;
            if (row == null || row[1] != size || row[2] != modified || row[3] != type) {
                ContentValues v = new ContentValues();
                v.put("_data", f.getPath());
                v.put("_display_name", f.getName());
                int dot = f.getName().lastIndexOf('.');
                v.put("title", isDir || dot <= 0 ? f.getName() : f.getName().substring(0, dot));
                v.put("_size", size);
                v.put("mime_type", mime);
                v.put("media_type", type);
                v.put("format", isDir ? FORMAT_FOLDER : 0);
                v.put("parent", parentId);
                String parentPath = f.getParentFile().getPath();
                v.put("bucket_id", parentPath.toLowerCase(Locale.ROOT).hashCode());
                v.put("bucket_display_name", f.getParentFile().getName());
                String relParent = parentPath.length() > root.getPath().length()
                        ? parentPath.substring(root.getPath().length() + 1) + "/" : "";
                v.put("relative_path", relParent);
                v.put("date_modified", modified);
                // Orientation is never read from the photo's EXIF and keeps its default 0, unlike
                // the media scanner, which stores the EXIF rotation.
                v.put("datetaken", type == TYPE_IMAGE ? exifDate(f) : null);
                if (row == null) {
                    v.put("date_added", System.currentTimeMillis() / 1000L);
                    id = db.insert("files", null, v);
                } else {
                    id = row[0];
                    db.update("files", v, "_id = " + id, null);
                    changed[(int) row[3]] = true;
                }
                changed[0] = true;
                changed[type] = true;
            } else {
                id = row[0];
            }
            if (isDir) {
                walk(root, f, id, fileHidden, rows, changed);
            }
        }
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** The EXIF original date of a photo in milliseconds, or null when it has none. */
    private static Long exifDate(File f) {
        try {
            String d = new ExifInterface(f.getPath()).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (d == null) {
                return null;
            }
            return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(d).getTime();
        } catch (java.io.IOException | ParseException | RuntimeException e) {
            return null;
        }
    }

    private void notifyFor(Integer type) {
        notifyChanges(type != null && type == TYPE_IMAGE, type != null && type == TYPE_VIDEO);
    }

    private void notifyChanges(boolean images, boolean videos) {
        getContext().getContentResolver().notifyChange(FILES, null);
        if (images) {
            getContext().getContentResolver().notifyChange(IMAGES, null);
        }
        if (videos) {
            getContext().getContentResolver().notifyChange(VIDEO, null);
        }
    }
}
