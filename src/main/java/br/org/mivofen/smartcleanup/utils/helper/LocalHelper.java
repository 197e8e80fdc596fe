/*
 * Reads Android's MediaStore to find the device's images and videos and turns the rows into the
 * app's models. The outputs are LocalFolder lists with covers and a byte total, FolderItems lists
 * per storage with size, thumbnail, video flag and backup-fit counts, per-folder file lists, and
 * lists of recently changed files; rows can also be deleted by id or path. Nearly every query
 * filters on MEDIA_TYPE with the image and video codes and on LIKE patterns over the DATA path
 * column, and most of them exclude the app's own backup folder. getAllMediaFolders first calls
 * loadFileSize to fill a map of directory sizes, then loadParentList to collect parent ids, then
 * queries those ids and runs two more queries per row. Shared state is the static card name
 * sSdCardPath, the static hasVideo flag carried from row to row, and the instance total
 * sizeImageVideo, which getFolders resets and refills.
 */
package br.org.mivofen.smartcleanup.utils.helper;

import android.Manifest;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.model.FolderItems;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.LocalFolder;
import br.org.mivofen.smartcleanup.model.domain.enumeration.EnumImageVideo;
import br.org.mivofen.smartcleanup.model.persistence.dao.impl.LocalFolderDao;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Searches for all the media files on the device.
 */
public class LocalHelper {

    /**
     * Volume name given to getContentUri, so every Files, Images and Video query here reads the
     * external (shared storage) volume.
     */
    private static final String EXTERNAL_URI = "external";

    /**
     * Byte total of every media row that getFolders accepted into a folder during its last run. It
     * is reset at the start of each scan and read back by getSizeImageVideo.
     */
    private long sizeImageVideo;

    /**
     * Static video flag for the current row in getAllMediaFolders. It is assigned only when a
     * count query returns a row, so otherwise it keeps the value from the previous row or even
     * from a previous call.
     */
    private static boolean hasVideo;

    /**
     * The percent-encoded form of ':'. The stored SD card root path is split on it, and the text
     * before the first occurrence is used as the card name.
     */
    public static final String SUFIX = "%3A";

    /**
     * Used before Android M to cut the volume segment out of an app-specific directory, e.g.
     * "/storage/card1/Android/data/pkg/files" split on "storage/" gives "card1/Android/...", and
     * the text before the next slash is "card1".
     */
    private static final String PREFIX = "storage/";

    /**
     * Length of the selection-argument arrays that hold the two media-type codes plus one path
     * pattern. Callers add 1 when a second pattern is needed, and getAllMediaFolders adds it after
     * the id placeholders.
     */
    private static final int ARRAY_BUFFER = 3;

    /**
     * Default card name, and also the substring getFolders looks for in a path to tell that the
     * path is on the card.
     */
    public static final String EXT_SD_CARD = "extSdCard";

    /**
     * Matches MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE (1), kept as a string because
     * selection arguments are strings.
     */
    public static final String MEDIA_TYPE_IMAGE = "1";

    /**
     * Matches MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO (3), in string form for selection
     * arguments.
     */
    public static final String MEDIA_TYPE_VIDEO = "3";

    private static final int INDEX_INTERNAL_PATH = 2;

    private static final int INDEX_TYPE_VIDEO = 1;

    /**
     * Converts between seconds (DATE_MODIFIED) and milliseconds (DATE_TAKEN) in both directions,
     * as getNewDate and getAllMediaFiles(String) need.
     */
    private static final long UNIX_TIMESTAMP_CONVERTER = 1000L;

    /**
     * Cached card name, starting as EXT_SD_CARD. Only the Android M and later branch of
     * getSdCardPath updates it, and getImageAndVideoSize reads it directly without refreshing it.
     */
    private static String sSdCardPath = EXT_SD_CARD;

    private static String SLASH = "/";

    /**
     * Works out the SD card's volume name. Before Android M, and only while primary storage is
     * mounted, it returns the volume segment of the first non-null app-specific directory that is
     * not under primary external storage. From M on, it takes the stored root path up to "%3A" and
     * caches it in sSdCardPath. In both cases it falls back to the cached value.
     */
    public static String getSdCardPath() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // getExternalFilesDirs returns one entry per storage volume, and an entry is null when
            // that volume is unavailable, which is why the loop checks each file for null.
            File[] files = SmartCleanUpApplication.getContext().getExternalFilesDirs(null);
            boolean isExternalStoragePresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            for (File file : files) {
                if (file != null && isExternalStoragePresent) {
                    if (!file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath())) {
                        // A directory outside the primary storage tree is taken to be on the card.
                        // Its volume segment is returned at once, without updating sSdCardPath.
                        return file.getPath().split(PREFIX)[1].split(SLASH)[0];
                    }
                }
            }
            return sSdCardPath;
        } else {
            String[] sdcardRootPath = SmartCleanUpBO.getInstance().getSdCardRootPath().split(SUFIX);
            // An empty prefix, as when the stored path begins with "%3A", leaves the cached name
            // unchanged.
            if (!sdcardRootPath[0].isEmpty()) {
                sSdCardPath = sdcardRootPath[0];
            }
            return sSdCardPath;
        }
    }

    /**
     * Gets all the media folders.
     * <p/>
     * This method searches and filters all the image and video files folders on the device through the MediaStore URI
     * which points to a central location in Android where all the media files information is stored.
     * <p/>
     * Note: It is important to know that only the folders with at least 1 media file inside it are searched for,
     * a single file being enough for the folder list to be created. So, any folder that is empty will not be part of
     * the result.
     *
     * @return A list of all the media folders
     */
    public synchronized List<LocalFolder> getFolders() {
        // Holds the folder of the previous row, so that runs of rows from the same directory skip
        // the linear search through localFolders.
        LocalFolder local = null;
        // Reset here so that the total covers only this scan; getSizeImageVideo depends on this.
        sizeImageVideo = 0L;
        List<LocalFolder> localFolders = new ArrayList<>();

        // Column order is fixed. The index constants below depend on it, and the video projection
        // uses the same order so one set of indexes works for both halves of the merged cursor.
        final String[] colunas = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.SIZE, MediaStore.Images.Media.MIME_TYPE};

        // Without READ_EXTERNAL_STORAGE no query runs: the method returns an empty list and the
        // total stays 0.
        boolean hasPermission = false;
        if (ContextCompat.checkSelfPermission(SmartCleanUpApplication.getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            hasPermission = true;
        }

        if (hasPermission) {
            //queries the images outside the backup folder
            String selectionImagem = MediaStore.Images.Media.DATA
                    + " NOT LIKE ?";
            // The pattern "%name%" rejects any path that contains the backup folder name anywhere,
            // so files already in the backup area never form folders.
            String folderPlus = SmartCleanUpApplication.getContext().getString(
                    R.string.storage_plus_folder);
            String[] porcentoEporcentoImagem = {"%".concat(folderPlus).concat("%")};
            Cursor imagem = SmartCleanUpApplication.getContext().getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, colunas, selectionImagem, porcentoEporcentoImagem,
                            MediaStore.Images.Media._ID);

            final String[] colunasVideos = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.DATE_TAKEN,
                    MediaStore.Video.Media.SIZE, MediaStore.Video.Media.MIME_TYPE};
            //queries the videos outside the backup folder
            String selectionVideo = MediaStore.Video.Media.DATA
                    + " NOT LIKE ?";
            // Same exclusion as for images, applied to the video table.
            String[] porcentoEporcentoVideo = {"%".concat(folderPlus).concat("%")};
            Cursor video = SmartCleanUpApplication.getContext().getContentResolver()
                    .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, colunasVideos, selectionVideo, porcentoEporcentoVideo,
                            MediaStore.Video.Media._ID);

            // MergeCursor puts all image rows (sorted by _ID) before all video rows, and its count
            // is the sum of both. The finally block also closes the two source cursors.
            try (MergeCursor midia = new MergeCursor(new Cursor[]{imagem, video})) {
                if (null != midia) {
                    // Positions into the shared projection. DATA_AL_IMAGE points at DATE_MODIFIED
                    // and DATE_TAKEN_IMAGE at DATE_TAKEN; getNewDate uses both.
                    final int _ID_IMAGE = 0;
                    final int DATA_IMAGE = 1;
                    final int DISPLAY_NAME_IMAGE = 2;
                    final int BUCKET_DISPLAY_NAME_IMAGE = 3;
                    final int DATA_AL_IMAGE = 4;
                    final int DATE_TAKEN_IMAGE = 5;
                    final int SIZE_IMAGE = 6;
                    final int MIME_TYPE_IMAGE = 7;

                    // Rows are visited by position. A row whose move throws IllegalStateException
                    // is logged and skipped, and the scan goes on.
                    for (int i = 0; i < midia.getCount(); i++) {
                        try {
                            midia.moveToPosition(i);
                        } catch (IllegalStateException e) {
                            WrapperLog.info("LocalHelper.getFolders.IllegalStateException: " + e.getMessage());
                            continue;
                        }

                        File newFile = getNewFile(midia.getString(DATA_IMAGE));

                        // Rows whose file no longer exists on disk are dropped, so stale
                        // MediaStore entries neither create folders nor add to the total.
                        if (newFile.exists()) {
                            // Because && binds tighter than ||, a row passes when its path lacks
                            // EXT_SD_CARD, or when the SECONDARY_STORAGE_ROOT_URI preference is
                            // set and the BO reports the card as available.
                            if (!newFile.getPath().contains(EXT_SD_CARD)
                                    || Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI") != null &&
                                    SmartCleanUpBO.getInstance().isAvailableSDCard()) {
                                //creates the LocalFolder instance
                                String parent = newFile.getParent();
                                // The list is searched only when the parent directory differs from
                                // the previous row's. Rows are sorted by _ID, not by path, so one
                                // folder may come up again later and is then found in the list.
                                if (null == local || !local.getPath().equals(parent)) {
                                    local = getLocalByPath(parent, localFolders);
                                    if (null == local) {
                                        // A new folder takes its path from the file's parent and
                                        // its name from the bucket display name of the first row
                                        // seen in it.
                                        local = getNewLocalFolder();
                                        local.setPath(parent);
                                        local.setName(midia.getString(BUCKET_DISPLAY_NAME_IMAGE));

                                        // On API 19 and 20 a folder is listed only when a probe
                                        // file "temp.avgs" can be created in it. The finally block
                                        // deletes the probe, and an IOException clears local so
                                        // that this row sets no cover.
                                        if (((Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT)
                                                || (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH))) {
                                            File temp = getNewFile(newFile.getParent(), "temp.avgs");
                                            try {
                                                if (temp.createNewFile()) {
                                                    localFolders.add(local);
                                                }
                                            } catch (IOException e) {
                                                WrapperLog.error("LocalHelper, getFolders() " + e);
                                                local = null;
                                            } finally {
                                                if (temp.exists()) {
                                                    if (temp.delete()) {
                                                        //file deleted
                                                    }
                                                }
                                            }
                                        } else if (Utils.isLollipop()) {
                                            // On the Lollipop path, internal-storage folders are
                                            // always listed. Any other folder needs a stored root
                                            // path, a present card, and a root path equal to the
                                            // root name; otherwise it is logged and left out.
                                            if (Utils.isInternalStorage(local.getPath())) {
                                                localFolders.add(local);
                                            } else {
                                                if (!(SmartCleanUpBO.getInstance().getSdCardRootPath() == null)) {
                                                    if (Utils.hasSdCard()) {
                                                        if (SmartCleanUpBO.getInstance().getSdCardRootPath().equals(SmartCleanUpBO.getInstance().getSdCardRootName())) {
                                                            localFolders.add(local);
                                                        }
                                                    } else {
                                                        WrapperLog.error("LocalHelper, getFolders() SD Card is missing");
                                                    }
                                                } else {
                                                    WrapperLog.error("LocalHelper, getFolders() permission denied for path " + local.getPath());
                                                }
                                            }
                                        } else {
                                            // All other API levels list every new folder without
                                            // checking storage.
                                            localFolders.add(local);
                                        }
                                    }
                                }
                                //adds the file as the folder cover
                                if (null != local) {
                                    // A video/* MIME type gives VIDEO; any other value,
                                    // including null, gives IMAGE.
                                    final String mime_type_linha = midia.getString(MIME_TYPE_IMAGE);
                                    final EnumImageVideo typeImageVideo;
                                    if (mime_type_linha != null && mime_type_linha.startsWith("video/")) {
                                        typeImageVideo = EnumImageVideo.VIDEO;
                                    } else {
                                        typeImageVideo = EnumImageVideo.IMAGE;
                                    }
                                    final LocalFile foto = getNewLocalFile(midia.getString(DISPLAY_NAME_IMAGE), newFile.getAbsolutePath(), typeImageVideo);
                                    foto.setLastModified(getNewDate(midia, DATA_AL_IMAGE, DATE_TAKEN_IMAGE));
                                    foto.setFileSize(midia.getLong(SIZE_IMAGE));
                                    foto.setTypeImageVideo(typeImageVideo);
                                    // The cover is overwritten on every row, so a folder ends up
                                    // with its last row in merged order, which is a video if the
                                    // folder has any video that passed the filters.
                                    local.setCover(foto);
                                    // Adds the size of every accepted row, not one per folder.
                                    // Example: a folder with files of 100 and 250 bytes adds 350.
                                    sizeImageVideo += foto.getFileSize();
                                }
                            }
                        }
                    }
                }

            } finally {
                // Closes the source cursors inside the same finally that closes the merged cursor.
                if (imagem != null) imagem.close();
                if (video != null) video.close();
            }
        }
        return localFolders;
    }


    /**
     * Verifies if a path should be added to the list of selected folders to backup
     *
     * @param listAllSelected The actual list of folders selected
     * @param path            The new path being checked if it should be added to the list or not
     * @return true if the path is inside one of the selected folders
     */
    private boolean isDuplicated(List<LocalFolder> listAllSelected, String path) {
        // Matches by substring, so a folder path found anywhere in the given path counts. For
        // example, "/a/DCIM" matches "/a/DCIM2/x.jpg".
        for (LocalFolder selectedFolder : listAllSelected) {
            if (path.contains(selectedFolder.getPath())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Search a folder on the list of found folders that contains media files
     *
     * @param path   The folder path
     * @param locais The actual list of local folders
     * @return The instance of LocalFolder found
     */
    public LocalFolder getLocalByPath(String path, List<LocalFolder> locais) {
        // Linear search by exact path string; it returns the first match, or null when none is
        // found.
        for (LocalFolder local : locais) {
            if (local.getPath().equals(path)) {
                return local;
            }
        }
        return null;
    }

    /**
     * Creates a new instance of LocalFile
     */
    private LocalFile getNewLocalFile(String name, String path, EnumImageVideo typeImageVideo) {
        return new LocalFile(name, path, typeImageVideo);
    }

    /**
     * Returns the image date taken. In case there is no date taken, the modification date is returned.
     *
     * @param cursor         The MediaStore cursor
     * @param dataAlColuna   The DateModified column index
     * @param dateTakenColun The DateTaken column index
     * @return The date when the image was taken or modified.
     */
    private Date getNewDate(Cursor cursor, int dataAlColuna, int dateTakenColun) {
        // DATE_TAKEN is in milliseconds and DATE_MODIFIED in seconds, so only the fallback is
        // scaled. Example: taken 0 and modified 1500000000 give 1500000000000 ms.
        long milis = cursor.getLong(dateTakenColun);
        if (milis == 0) {
            milis = cursor.getLong(dataAlColuna) * UNIX_TIMESTAMP_CONVERTER;
        }
        return new Date(milis);
    }

    /**
     * Creates a new media folder
     *
     * @return The new folder
     */
    private LocalFolder getNewLocalFolder() {
        return new LocalFolder();
    }

    /**
     * Gets a File object based on its path
     *
     * @param data The image absolute name
     * @return The File object
     */
    private File getNewFile(String data) {
        return new File(data);
    }

    /**
     * Gets a File object inside a directory
     *
     * @return The File object
     */
    private File getNewFile(String parent, String name) {
        return new File(parent, name);
    }

    /**
     * Reloads the folders and gets the size of all media files
     *
     * @return The total size
     */
    public synchronized long getSizeImageVideo() {
        // Runs the full scan again and then reads the field. Both methods are synchronized on this
        // instance, so another thread calling either one cannot read a total while a scan is still
        // running.
        getFolders();
        return sizeImageVideo;
    }

    /**
     * Sets the total of all files sizeImageVideo
     *
     * @param sizeImageVideo
     */
    public void setSizeImageVideo(long sizeImageVideo) {
        // The value lasts only until the next getFolders call resets and recomputes it.
        this.sizeImageVideo = sizeImageVideo;
    }

    /**
     * Sum up of all images and videos sizes
     *
     * @return The total size
     */
    public long getImageAndVideoSize(boolean internalStorage) {
        // A SUM aggregate with no GROUP BY, so the provider returns a single row whose first
        // column is the total in bytes.
        final String[] coluna = {"SUM(" + MediaStore.Files.FileColumns.SIZE + ")"};

        long sum = 0L;

        // Pattern for the backup folder. Only the SD card branch uses it; the internal branch
        // counts the backup folder too.
        String smartCleanFolderName = "%".concat(SmartCleanUpApplication.getInstance().getSmartCleanFolder()).concat("%");

        // Internal storage means any image or video whose path starts with the primary external
        // storage directory, matched with a trailing "%" as a prefix.
        if (internalStorage) {
            //with this selection, I am isolating the kind of files to be backed up (images and videos) by querying the
            // media_type and file path
            String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (?, ?)  AND "
                    + MediaStore.Files.FileColumns.DATA + " LIKE ?";

            String[] arg = new String[ARRAY_BUFFER];
            arg[0] = MEDIA_TYPE_IMAGE;
            arg[1] = MEDIA_TYPE_VIDEO;
            arg[2] = Environment.getExternalStorageDirectory().getPath() + "%";

            Cursor cursor = SmartCleanUpApplication.getContext().getContentResolver()
                    .query(MediaStore.Files.getContentUri(EXTERNAL_URI), coluna, selection, arg, null);
            if (null != cursor) {
                try {
                    // The sum is read only when a row exists; otherwise 0 is returned.
                    if (cursor.getCount() > 0) {
                        cursor.moveToPosition(0);
                        sum = cursor.getLong(0);
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        } else {
            // SD card totals need a path containing the card name and exclude paths containing the
            // backup folder name.
            String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (?, ?)  AND "
                    + MediaStore.Files.FileColumns.DATA + " LIKE ? AND " + MediaStore.Files.FileColumns.DATA + " NOT LIKE ? ";

            // Starts from the cached sSdCardPath, which this method does not refresh, so it holds
            // whatever the last getSdCardPath call stored, or EXT_SD_CARD.
            String sdCardRootPath = "%" + sSdCardPath + "%";

            // Above API 22, when the root URI preference is set, the card name is taken fresh from
            // the stored root path up to "%3A" instead of from the cache.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI") != null) {
                    String[] sdcardRootPath = SmartCleanUpBO.getInstance().getSdCardRootPath().split(SUFIX);
                    sdCardRootPath = "%" + sdcardRootPath[0] + "%";
                }
            }

            // Four arguments, for the two type codes, the card pattern and the backup-folder
            // pattern, in placeholder order.
            String[] arg = new String[ARRAY_BUFFER + 1];
            arg[0] = MEDIA_TYPE_IMAGE;
            arg[1] = MEDIA_TYPE_VIDEO;
            arg[2] = sdCardRootPath;
            arg[3] = smartCleanFolderName;

            Cursor cursor = SmartCleanUpApplication.getContext().getContentResolver()
                    .query(MediaStore.Files.getContentUri(EXTERNAL_URI), coluna, selection, arg, null);
            if (null != cursor) {
                try {
                    cursor.moveToPosition(0);
                    sum = cursor.getLong(0);
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        }
        return sum;
    }

    /**
     * This method disassembles the Files URI returning all the media files within a folder.
     * <p/>
     * This method finds all image and video files inside a folder, be them directly in the folder root level or
     * in a subfolder, by selecting them with a LIKE path expression.
     *
     * @param dir
     * @return A Map where the first parameter is a File and the second is a boolean that indicates whether the
     * file is in the actual folder root or internal to a subfolder.
     */
    public static Map<File, Boolean> getAllMediaFiles(File dir) {
        // Returns every image or video whose path starts with dir's path, mapping each file to
        // true when its direct parent is dir and to false when it sits deeper. Because the pattern
        // is only a prefix, a sibling such as "/a/bc/x.jpg" matches for dir "/a/b" and maps to
        // false. The HashMap drops the ORDER BY order.
        Map<File, Boolean> filesList = new HashMap<>();

        String path = dir.getPath().concat("%");

        final String[] queryFields = {MediaStore.Files.FileColumns.DATA};
        String innerQuerySelection = MediaStore.Files.FileColumns.MEDIA_TYPE
                + " IN (?, ?) AND "
                + MediaStore.Files.FileColumns.DATA
                + " LIKE (?) ";
        String orderBy = MediaStore.Files.FileColumns.DATA + " ASC";

        String[] arg = new String[ARRAY_BUFFER];
        arg[0] = MEDIA_TYPE_IMAGE;
        arg[1] = MEDIA_TYPE_VIDEO;
        arg[2] = path;

        boolean isItsRootFolder;

        Cursor innerCursor = SmartCleanUpApplication.getContext().getContentResolver().query(MediaStore.Files.getContentUri(EXTERNAL_URI), queryFields, innerQuerySelection, arg, orderBy);
        try {
            // A null cursor skips the loop and yields an empty map.
            while (innerCursor != null && innerCursor.moveToNext()) {
                {
                    File file = new File(innerCursor.getString(0));
                    // The flag compares the parent path with dir's path as exact strings.
                    if (file.getParent().equals(dir.getPath())) {
                        isItsRootFolder = true;
                    } else {
                        isItsRootFolder = false;
                    }
                    filesList.put(file, isItsRootFolder);
                }
            }
        } finally {
            if (innerCursor != null) {
                innerCursor.close();
            }
        }
        return filesList;
    }

    /**
     * Reports whether MediaStore still holds any image or video row whose path starts with dir's
     * path. It returns false when there are no rows or when the query returns null.
     */
    public static boolean hasInconsistencyFiles(File dir) {

        String path = dir.getPath().concat("%");

        final String[] queryFields = {MediaStore.Files.FileColumns.DATA};
        String innerQuerySelection = MediaStore.Files.FileColumns.MEDIA_TYPE
                + " IN (?, ?) AND "
                + MediaStore.Files.FileColumns.DATA
                + " LIKE (?) ";
        String orderBy = MediaStore.Files.FileColumns.DATA + " ASC";

        String[] arg = new String[ARRAY_BUFFER];
        arg[0] = MEDIA_TYPE_IMAGE;
        arg[1] = MEDIA_TYPE_VIDEO;
        arg[2] = path;

        boolean isThereAnyInconsistenceFile = false;

        Cursor innerCursor = SmartCleanUpApplication.getContext().getContentResolver().query(MediaStore.Files.getContentUri(EXTERNAL_URI), queryFields, innerQuerySelection, arg, orderBy);

        if (null != innerCursor) {
            if (innerCursor.getCount() > 0) {
                isThereAnyInconsistenceFile = true;
            } else {
                isThereAnyInconsistenceFile = false;
            }
            // The cursor is closed only on the non-null path, after its count has been read.
            innerCursor.close();
        }
        return isThereAnyInconsistenceFile;
    }

    /**
     * This method disassembles the Files URI returning the media folders of the given storage
     *
     * @return List<FolderItems>
     */
    public static List<FolderItems> getAllMediaFolders(int whichStorage) {

        // Builds the list of folders for one storage. hasOldSDCard records whether a card root URI
        // is stored and is forced off on API 20 and below. loadFileSize sums sizes per directory
        // into parentSum, and loadParentList collects the distinct PARENT ids of matching media. A
        // final query then returns those parent rows plus top-level media rows, and each row
        // becomes a FolderItems with size, video flag, thumbnail, backup-fit counts and, for
        // directories, a monitored flag.
        String smartCleanFolderName = "%".concat(SmartCleanUpApplication.getInstance().getSmartCleanFolder()).concat("%");

        Map<String, Long> parentSum = new HashMap<>();
        Set<Integer> subQuery = new HashSet<>();
        List<FolderItems> result = new ArrayList<>();

        String innerQuerySelection = null;

        boolean hasOldSDCard = false;
        if (Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI") != null) {
            hasOldSDCard = true;
        }

        // The SD card is not taken into account up to KitKat Watch
        if (!(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)) {
            hasOldSDCard = false;
        }

        // Indexes into loadFileSize's projection, which is DATA followed by SIZE.
        final int SIZE_COLUMN = 1;
        final int DATA_SIZE_COLUMN = 0;
        // Must run before the row loop below, because sizes are looked up in parentSum by
        // directory path. Its returned selection is passed on to loadParentList.
        innerQuerySelection = loadFileSize(whichStorage, SIZE_COLUMN, DATA_SIZE_COLUMN, smartCleanFolderName, parentSum, hasOldSDCard, innerQuerySelection);

        final int PARENT_COLUMN = 0;
        // The returned cursor is already closed; only the filled subQuery set matters, and
        // innerCursor is replaced before it is read.
        Cursor innerCursor = loadParentList(whichStorage, PARENT_COLUMN, smartCleanFolderName, subQuery, hasOldSDCard, innerQuerySelection);

        // When no parent ids were found, the method returns an empty list.
        if (!subQuery.isEmpty()) {
            final String[] queryFields = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
                    MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.PARENT};
            //queries the cursor by passing the instructions accordingly the whichStorage parameter
            String selection2 = null;
            // Since AND binds tighter than OR, this reads as "_ID in the parent ids, or (PARENT =
            // 0 and image/video and path not containing the primary storage path)". The path
            // filter therefore applies only to the PARENT = 0 media rows.
            if ((whichStorage == Utils.EXTERNAL_MEMORY) && hasOldSDCard) {
                selection2 = "(" + MediaStore.Files.FileColumns._ID + " IN ( "
                        + size(subQuery.size())
                        + ")) OR " + "(" + MediaStore.Files.FileColumns.PARENT
                        + " = 0" + " AND "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE
                        + " IN (?,?))" + " AND "
                        + MediaStore.Files.FileColumns.DATA
                        + " NOT LIKE ?";

            } else if (whichStorage == Utils.INTERNAL_MEMORY) {
                // Same shape as the external case, but the PARENT = 0 media rows must have paths
                // that contain the primary storage path.
                selection2 = "(" + MediaStore.Files.FileColumns._ID + " IN ( "
                        + size(subQuery.size())
                        + ")) OR " + "(" + MediaStore.Files.FileColumns.PARENT
                        + " = 0" + " AND "
                        + MediaStore.Files.FileColumns.MEDIA_TYPE
                        + " IN (?,?))" + " AND "
                        + MediaStore.Files.FileColumns.DATA
                        + " LIKE ?";
            }
            int index = 0;
            // One argument per placeholder: n ids, then the two type codes, then the path pattern.
            // Example: ids {12, 40} give "?, ?" and args ["12", "40", "1", "3", "%" + primary path
            // + "%"].
            String[] args2 = new String[subQuery.size() + ARRAY_BUFFER];
            String orderBy = MediaStore.Files.FileColumns.DISPLAY_NAME + " ASC";

            // HashSet order is arbitrary, which does not matter because all ids go into one IN
            // list.
            for (Integer integer : subQuery) {
                args2[index] = String.valueOf(integer);

                index++;
            }

            args2[index] = MEDIA_TYPE_IMAGE;
            args2[index + 1] = MEDIA_TYPE_VIDEO;
            args2[index + 2] = "%" + Environment.getExternalStorageDirectory().getPath() + "%";

            innerCursor = SmartCleanUpApplication.getContext().getContentResolver().query(MediaStore.Files.getContentUri(EXTERNAL_URI), queryFields, selection2, args2, orderBy);

            // the thumbnail is kept from the previous entry when no thumbnail is found
            Uri imageThumb = null;

            // The main loop sorts each row into one of two cases: a media file (a PARENT = 0 hit)
            // or a directory from the id list.
            try {
                while (innerCursor.moveToNext()) {
                    // Stays 0 when no summed size exists for the row's directory.
                    Long size = (long) 0;

                    File file = new File(innerCursor.getString(1));

                    // isFile separates real files from directories. A path that no longer exists
                    // on disk is not a file, so it takes the directory branch.
                    if (file.isFile()) {
                        // The key is DATA cut at its last slash, the same form loadFileSize uses
                        // to build parentSum.
                        if (parentSum.containsKey(innerCursor.getString(1).substring(0, innerCursor.getString(
                                1).lastIndexOf(SLASH)))) {
                            size = parentSum.get(innerCursor.getString(1).substring(0,
                                    innerCursor.getString(1).lastIndexOf(SLASH)));
                        }

                        // checks whether this entry is a video
                        final String[] queryFields2 = {"COUNT(" + MediaStore.Files.FileColumns._ID + ")"};
                        // COUNT with no GROUP BY always yields one row, so hasVideo is set from
                        // whether this very row is a video.
                        String selection3 = MediaStore.Files.FileColumns._ID
                                + " = ? AND " + MediaStore.Files.FileColumns.MEDIA_TYPE
                                + " = ?";

                        String[] arg3 = new String[2];
                        arg3[0] = String.valueOf(innerCursor.getInt(0));
                        arg3[1] = MEDIA_TYPE_VIDEO;

                        Cursor cursorRecursive = SmartCleanUpApplication.getContext().getContentResolver()
                                .query(MediaStore.Files.getContentUri(EXTERNAL_URI), queryFields2, selection3,
                                        arg3, null);
                        if (null != cursorRecursive) {
                            try {
                                if (cursorRecursive.getCount() > 0) {
                                    cursorRecursive.moveToPosition(0);
                                    hasVideo = !(cursorRecursive.getInt(0) <= 0);
                                }
                            } finally {
                                if (cursorRecursive != null)
                                    cursorRecursive.close();
                            }
                        }

                        // picks the thumbnail from the entry, as a video or an image
                        final String[] queryFields3 = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE};
                        // Looks up the row itself as image or video in order to build its
                        // thumbnail URI.
                        String selection4 = "(" + MediaStore.Files.FileColumns._ID
                                + " = ?) AND " + MediaStore.Files.FileColumns.MEDIA_TYPE
                                + " IN (?, ?) ";

                        String[] args3 = new String[3];
                        args3[0] = String.valueOf(innerCursor.getInt(0));
                        args3[1] = MEDIA_TYPE_IMAGE;
                        args3[2] = MEDIA_TYPE_VIDEO;

                        // "LIMIT 1" is added to the sort text, so the provider returns only the
                        // first row ordered by DATA.
                        String orderBy2 = MediaStore.Files.FileColumns.DATA + " ASC LIMIT 1 ";

                        Cursor cursorParent2 = SmartCleanUpApplication.getContext().getContentResolver()
                                .query(MediaStore.Files.getContentUri(EXTERNAL_URI), queryFields3,
                                        selection4, args3, orderBy2);

                        if (null != cursorParent2) {
                            try {
                                if (cursorParent2.getCount() > 0) {
                                    cursorParent2.moveToPosition(0);
                                    // The MEDIA_TYPE column decides whether the thumbnail URI is
                                    // built on the Video or the Images content URI, with the row's
                                    // _ID appended.
                                    if (cursorParent2.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                                        imageThumb = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursorParent2.getInt(0));
                                    } else {
                                        imageThumb = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursorParent2.getInt(0));
                                    }
                                }
                            } finally {
                                if (cursorParent2 != null)
                                    cursorParent2.close();
                            }
                        }
                    } else {
                        // Directory rows look up parentSum with their own path, because a
                        // directory's DATA is already the key form.
                        if (parentSum.containsKey(innerCursor.getString(1))) {
                            size = parentSum.get(innerCursor.getString(1));
                        }

                        // checks whether the folder contains videos
                        final String[] queryFields2 = {"COUNT(" + MediaStore.Files.FileColumns._ID + ")"};

                        // PARENT = folder _ID matches only direct children, so subfolder videos do
                        // not set the flag.
                        String selection3 = MediaStore.Files.FileColumns.PARENT
                                + " = ? AND " + MediaStore.Files.FileColumns.MEDIA_TYPE
                                + " = ?";

                        String[] arg3 = new String[2];
                        arg3[0] = String.valueOf(innerCursor.getInt(0));
                        arg3[1] = MEDIA_TYPE_VIDEO;

                        Cursor cursorRecursive = SmartCleanUpApplication.getContext().getContentResolver()
                                .query(MediaStore.Files.getContentUri(EXTERNAL_URI), queryFields2, selection3,
                                        arg3, null);
                        if (null != cursorRecursive) {
                            try {
                                if (cursorRecursive.getCount() > 0) {
                                    cursorRecursive.moveToPosition(0);
                                    hasVideo = !(cursorRecursive.getInt(0) <= 0);
                                }
                            } finally {
                                if (cursorRecursive != null)
                                    cursorRecursive.close();

                            }
                        }

                        // picks the first media file of the folder as its thumbnail
                        final String[] queryFields3 = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE};
                        // The thumbnail is the direct child image or video whose DATA sorts first.
                        String selection4 = "(" + MediaStore.Files.FileColumns.PARENT
                                + " = ?) AND " + MediaStore.Files.FileColumns.MEDIA_TYPE
                                + " IN (?, ?) ";

                        String[] args3 = new String[3];
                        args3[0] = String.valueOf(innerCursor.getInt(0));
                        args3[1] = MEDIA_TYPE_IMAGE;
                        args3[2] = MEDIA_TYPE_VIDEO;

                        String orderBy2 = MediaStore.Files.FileColumns.DATA + " ASC LIMIT 1 ";

                        Cursor cursorParent2 = SmartCleanUpApplication.getContext().getContentResolver()
                                .query(MediaStore.Files.getContentUri(EXTERNAL_URI), queryFields3,
                                        selection4, args3, orderBy2);

                        if (null != cursorParent2) {
                            try {
                                if (cursorParent2.getCount() > 0) {
                                    cursorParent2.moveToPosition(0);
                                    if (cursorParent2.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                                        imageThumb = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursorParent2.getInt(0));
                                    } else {
                                        imageThumb = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursorParent2.getInt(0));
                                    }
                                }
                            } finally {
                                if (cursorParent2 != null)
                                    cursorParent2.close();
                            }
                        }
                    }

                    if (null == size) {
                        size = (long) 0;
                    }
                    // A media file becomes a FolderItems for its parent directory, named after
                    // that directory and using the parent path.
                    if (file.isFile()) {

                        FolderItems fi = new FolderItems(file.getParentFile().getName(),
                                size, file.getParent());
                        fi.setHasVideo(hasVideo);
                        fi.setThumbFolder(imageThumb);
                        // Avoids duplicate items when several top-level files share a directory;
                        // this relies on FolderItems.equals.
                        if (!result.contains(fi)) {
                            int qtdFilesUnableToBackup = 0;
                            int qtdFilesAbleToBackup = 0;

                            // A file counts as unable to back up when its size exceeds the free
                            // space of the target storage; internal storage always counts files as
                            // able. Example: free 500 on external with files of 200 and 800 gives
                            // able 1, unable 1.
                            List<FolderItems> allMediaLItems = getAllMediaFiles(fi.getPath());
                            for (FolderItems f : allMediaLItems) {
                                long freeMemory = Utils.getFreeSpace(whichStorage);
                                if (f.getSize() > freeMemory && whichStorage != Utils.INTERNAL_MEMORY) {
                                    qtdFilesUnableToBackup++;
                                } else {
                                    qtdFilesAbleToBackup++;
                                }
                            }
                            fi.setQtdFilesUnableToBackup(qtdFilesUnableToBackup);
                            fi.setQtdFilesAbleToBackup(qtdFilesAbleToBackup);
                            result.add(fi);
                        }
                    } else {
                        String displayName;
                        // Falls back to the file-system name when the MediaStore row has no
                        // DISPLAY_NAME.
                        if (innerCursor.getString(2
                        ) == null) {
                            displayName = file.
                                    getName();
                        } else {
                            displayName = innerCursor.getString(2
                            );
                        }

                        FolderItems fi = new FolderItems(innerCursor.getInt(0), displayName,
                                size, innerCursor.getString(1), 0, null);
                        // Free space is read once per directory here, while the file branch reads
                        // it again for each file.
                        long freeMemory = Utils.getFreeSpace(whichStorage);
                        int qtdFilesUnableToBackup = 0;
                        int qtdFilesAbleToBackup = 0;
                        List<FolderItems> allMediaLItems = getAllMediaFiles(file.getPath());
                        for (FolderItems f : allMediaLItems) {
                            if (f.getSize() > freeMemory && whichStorage != Utils.INTERNAL_MEMORY) {
                                qtdFilesUnableToBackup++;
                            } else {
                                qtdFilesAbleToBackup++;
                            }
                        }
                        fi.setQtdFilesUnableToBackup(qtdFilesUnableToBackup);
                        fi.setQtdFilesAbleToBackup(qtdFilesAbleToBackup);

                        fi.setHasVideo(hasVideo);
                        fi.setThumbFolder(imageThumb);
                        // Marked as monitored when LocalFolderDao has a stored folder with this
                        // exact path.
                        fi.setMonitored(checkIfFolderIsMonitored(file.getPath(), fi));

                        result.add(fi);
                    }
                }
            } finally {
                if (innerCursor != null)
                    innerCursor.close();
            }
        }
        return result;
    }

    /**
     * Collects the distinct PARENT ids of media rows for the storage, adding them to subQuery; the
     * set removes duplicates. Internal means excluding the backup folder and requiring the primary
     * path; external with a card means excluding both. In any other case the selection passed in
     * is used unchanged. The cursor is closed before it is returned.
     */
    private static Cursor loadParentList(int whichStorage, int indexParent, String smartCleanFolderName, Set<Integer> subQuery, boolean hasOldSDCard, String innerQuerySelection) {
        Cursor query;
        final String[] queryFields = {MediaStore.Files.FileColumns.PARENT};
        if ((whichStorage == Utils.EXTERNAL_MEMORY) && hasOldSDCard) {
            innerQuerySelection = MediaStore.Files.FileColumns.MEDIA_TYPE
                    + " IN (?, ?) AND "
                    + MediaStore.Files.FileColumns.DATA
                    + " NOT LIKE ? AND "
                    + MediaStore.Files.FileColumns.DATA
                    + " NOT LIKE ? ";
        } else if (whichStorage == Utils.INTERNAL_MEMORY) {
            innerQuerySelection = MediaStore.Files.FileColumns.MEDIA_TYPE
                    + " IN (?, ?) AND "
                    + MediaStore.Files.FileColumns.DATA
                    + " NOT LIKE ? AND "
                    + MediaStore.Files.FileColumns.DATA
                    + " LIKE ? ";
        }

        // Always four arguments, in the order of the four placeholders that either branch builds.
        String[] arg = new String[ARRAY_BUFFER + 1];
        arg[0] = MEDIA_TYPE_IMAGE;
        arg[1] = MEDIA_TYPE_VIDEO;
        arg[2] = smartCleanFolderName;
        arg[3] = "%" + Environment.getExternalStorageDirectory().getPath() + "%";

        query = SmartCleanUpApplication.getContext().getContentResolver().query(MediaStore.Files.getContentUri(EXTERNAL_URI), queryFields, innerQuerySelection, arg, null);

        try {
            while (query != null && query.moveToNext()) {
                {
                    subQuery.add(query.getInt(indexParent));
                }
            }
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return query;
    }

    /**
     * Fills parentSum with the total SIZE of images and videos in each directory, keyed by the
     * path up to the last slash. External with a card keeps paths that contain the card name;
     * internal keeps paths that do not. Both exclude the backup folder. It returns the selection
     * it built so the caller can pass it on.
     */
    private static String loadFileSize(int whichStorage, int indexSize, int indexData, String smartCleanFolderName, Map<String, Long> parentSum, boolean hasOldSDCard, String innerQuerySelection) {
        Cursor query;
        final String[] queryFields = {MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.SIZE};

        if ((whichStorage == Utils.EXTERNAL_MEMORY) && hasOldSDCard) {
            // this query is selection based on this condition inner/sdcard
            innerQuerySelection = MediaStore.Files.FileColumns.MEDIA_TYPE
                    + " IN (?, ?) AND "
                    + MediaStore.Files.FileColumns.DATA
                    + " NOT LIKE ?  AND "
                    + MediaStore.Files.FileColumns.DATA
                    + " LIKE ? ";
        } else if (whichStorage == Utils.INTERNAL_MEMORY) {
            innerQuerySelection = MediaStore.Files.FileColumns.MEDIA_TYPE
                    + " IN (?, ?) AND "
                    + MediaStore.Files.FileColumns.DATA
                    + " NOT LIKE ? AND "
                    + MediaStore.Files.FileColumns.DATA
                    + " NOT LIKE ? ";
        }

        String[] arg = new String[ARRAY_BUFFER + 1];
        arg[0] = MEDIA_TYPE_IMAGE;
        arg[1] = MEDIA_TYPE_VIDEO;
        arg[2] = smartCleanFolderName;
        // Calls getSdCardPath, which may also update the cached sSdCardPath that other methods
        // read.
        arg[3] = "%" + getSdCardPath() + "%";

        query = SmartCleanUpApplication.getContext().getContentResolver().query(MediaStore.Files.getContentUri(EXTERNAL_URI), queryFields, innerQuerySelection, arg, null
        );

        try {
            while (query != null && query.moveToNext()) {

                // Example: rows "/x/a.jpg" of 100 bytes and "/x/b.mp4" of 300 bytes leave
                // parentSum {"/x": 400}.
                String lastPath = query.getString(indexData).substring(0, query.getString(indexData).lastIndexOf(SLASH));

                if (parentSum.containsKey(lastPath)) {
                    long size = parentSum.get(lastPath) + query.getLong(indexSize);
                    parentSum.put(query.getString(indexData).substring(0,
                            query.getString(indexData).lastIndexOf(SLASH)), size);
                } else {
                    parentSum.put(query.getString(indexData).substring(0,
                            query.getString(indexData).lastIndexOf(SLASH)), query.getLong(indexSize));
                }
            }
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return innerQuerySelection;
    }

    /**
     * Treats any SQLException as not monitored and logs it, so the listing goes on.
     */
    private static boolean checkIfFolderIsMonitored(String path, FolderItems fi) {
        LocalFolder localFolder;
        boolean isMonitored;
        try {
            localFolder = new LocalFolderDao().getFolderByPath(path);
            if (null != localFolder) {
                isMonitored = true;
            } else {
                isMonitored = false;
            }
        } catch (SQLException e) {
            WrapperLog.error("Error trying to detect if folder is monitored");
            isMonitored = false;
        }
        return isMonitored;
    }


    /**
     * This method returns the images and videos placed directly inside the given folder
     *
     * @return List<FolderItems>
     */
    public static List<FolderItems> getAllMediaFiles(String folderPath) {
        // Lists the images and videos directly inside folderPath. The LIKE prefix pattern returns
        // the whole subtree plus sibling paths that share the prefix, and the exact-parent check
        // below keeps only direct children. Videos come first, each table sorted by DATA.
        List<FolderItems> result = new ArrayList<>();

        String smartCleanFolderName = folderPath.concat("%");

        String[] arg = new String[1];

        arg[0] = smartCleanFolderName;

        Cursor innerCursorImages;
        Cursor innerCursorVideo;

        //query for the videos files
        final String[] queryFieldsVideo = {MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.DATE_TAKEN};
        String innerQuerySelectionVideo = MediaStore.Video.Media.DATA + " LIKE (?) ";
        String orderByVideo = MediaStore.Video.Media.DATA + " ASC";

        innerCursorVideo = SmartCleanUpApplication.getContext().getContentResolver().query(MediaStore.Video.Media.getContentUri(EXTERNAL_URI), queryFieldsVideo,
                innerQuerySelectionVideo, arg, orderByVideo);

        //query for the images files
        final String[] queryFieldsImages = {MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATE_TAKEN};
        String innerQuerySelectionImage = MediaStore.Images.Media.DATA + " LIKE (?) ";
        String orderByImage = MediaStore.Images.Media.DATA + " ASC";

        innerCursorImages = SmartCleanUpApplication.getContext().getContentResolver().query(MediaStore.Images.Media.getContentUri(EXTERNAL_URI), queryFieldsImages,
                innerQuerySelectionImage, arg, orderByImage);

        // The video cursor comes first, so the result holds all matching videos before any images.
        try (MergeCursor cursor = new MergeCursor(new Cursor[]{innerCursorVideo, innerCursorImages})) {

            if (null != cursor) {

                while (cursor.moveToNext()) {

                    // Column indexes follow both projections: 0 _ID, 1 name, 2 size, 3 data, 4
                    // MIME type, 5 DATE_MODIFIED, 6 DATE_TAKEN.
                    File parentFolderFile = new File(cursor.getString(3));
                    String parentFolder = parentFolderFile.getParent();

                    if (parentFolder.equals(folderPath)) {
                        Uri uri;

                        // A MIME type starting with "video/" marks a video; any other value,
                        // including null, is treated as an image.
                        boolean isVideo = cursor.getString(4) != null && cursor.getString(4).startsWith("video/");
                        if (isVideo) {
                            uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getInt(0));
                        } else {
                            uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getInt(0));
                        }
                        // The date is kept in seconds. DATE_TAKEN in ms is divided, truncating
                        // (1500000000123 gives 1500000000), and DATE_MODIFIED, already in seconds,
                        // is the fallback when DATE_TAKEN is 0.
                        long initialDate = cursor.getLong(6) / UNIX_TIMESTAMP_CONVERTER;
                        if (initialDate == 0L) {
                            initialDate = cursor.getLong(5);
                        }
                        FolderItems fi = new FolderItems(cursor.getInt(0), cursor.getString(
                                1), cursor.getLong(2), cursor.getString(3), isVideo ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, uri, initialDate);
                        result.add(fi);
                    }

                }
            }
        } finally {
            if (innerCursorImages != null) {
                innerCursorImages.close();
            }
            if (innerCursorVideo != null) {
                innerCursorVideo.close();
            }
        }
        return result;
    }

    /**
     * Builds a comma-separated list of query placeholders
     *
     * @param totalSize The number of placeholders
     * @return The placeholders, e.g. "?, ?, ?"
     */
    private static String size(int totalSize) {
        // Zero gives an empty string; getAllMediaFolders calls this only when subQuery is not
        // empty.
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < totalSize; i++) {
            if (builder.toString().isEmpty()) {
                builder.append("?");
            } else {
                builder.append(", ?");
            }
        }
        return builder.toString();
    }

    /**
     * This method deletes a file from the MediaStore
     *
     * @return true if at least one row was deleted
     */
    public static boolean deletePath(int id) {
        // Deletes the Files row whose _ID matches and reports whether the provider counted any
        // deleted row.
        Uri contentUri = MediaStore.Files.getContentUri(EXTERNAL_URI);

        final String whereClause = MediaStore.Files.FileColumns._ID + " = ?";
        String[] selectionArgs = {String.valueOf(id)};
        int deleted = SmartCleanUpApplication.getContext().getContentResolver().delete(contentUri,
                whereClause, selectionArgs);
        return deleted > 0;
    }

    /**
     * Matches DATA exactly, with no wildcard, so only a row with the identical path string is
     * deleted.
     */
    public static boolean deletePath(String filePath) {
        Uri contentUri = MediaStore.Files.getContentUri(EXTERNAL_URI);

        final String whereClause = MediaStore.Files.FileColumns.DATA + " = ?";
        String[] selectionArgs = {String.valueOf(filePath)};
        int deleted = SmartCleanUpApplication.getContext().getContentResolver().delete(contentUri,
                whereClause, selectionArgs);
        return deleted > 0;
    }

    /**
     * Returns the images and videos under any of the given path prefixes whose DATE_MODIFIED
     * (seconds) is at least regTime, oldest first. Each row is passed through
     * SmartCleanUpBO.saveGetFile, and null results are dropped. Without READ_EXTERNAL_STORAGE it
     * returns an empty list.
     */
    public static List<LocalFile> getRecentMediaFiles(List<String> paths, long regTime) {
        List<LocalFile> localFiles = new ArrayList<>();

        // The first three slots hold the type codes and regTime; the path patterns fill the slots
        // from index 3 on, in list order.
        String[] args = new String[paths.size() + 3];

        int index = 3;
        // The size argument only sets the builder's initial capacity; the builder starts empty.
        StringBuilder queryPart2 =
                new StringBuilder(paths.size());
        // Example: paths ["/a", "/b"] build " (DATA LIKE (?)) OR (DATA LIKE (?))" with args "/a%"
        // and "/b%".
        for (String path : paths) {
            args[index] = path.concat("%");
            if (queryPart2.toString().isEmpty()) {
                queryPart2.append(" (");
            } else {
                queryPart2.append(" OR (");
            }
            queryPart2.append(MediaStore.Files.FileColumns.DATA);
            queryPart2.append(" LIKE (?))");
            index++;
        }

        final String[] queryFields = {MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DATE_MODIFIED};
        final StringBuilder queryPart1 = new StringBuilder();
        queryPart1.append(MediaStore.Files.FileColumns.MEDIA_TYPE);
        queryPart1.append(" IN (?, ?) AND ");
        queryPart1.append(MediaStore.Files.FileColumns.DATE_MODIFIED);
        queryPart1.append(" >= ?");

        // Wrapping the OR chain in parentheses keeps the type and date filters applied to every
        // path alternative.
        queryPart1.append(" AND (");
        queryPart1.append(queryPart2.toString());
        queryPart1.append(")");

        String innerQuerySelection = queryPart1.toString();
        String orderBy = MediaStore.Files.FileColumns.DATE_MODIFIED + " ASC";

        args[0] = MEDIA_TYPE_IMAGE;
        args[1] = MEDIA_TYPE_VIDEO;
        // Compared with DATE_MODIFIED, so regTime must be given in seconds.
        args[2] = String.valueOf(regTime);

        boolean hasPermission = false;
        if (ContextCompat.checkSelfPermission(SmartCleanUpApplication.getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            hasPermission = true;
        }
        if (hasPermission) {
            Cursor cursor = SmartCleanUpApplication.getContext().getContentResolver().query(
                    MediaStore.Files.getContentUri(EXTERNAL_URI), queryFields, innerQuerySelection, args,
                    orderBy);
            if (null != cursor) {
                // Sized to the row count; this replaces the empty list built at the start.
                localFiles = new ArrayList<>(cursor.getCount());
                try {
                    while (cursor != null && cursor.moveToNext()) {
                        final String displayName = cursor.getString(0);
                        final int endIndex =
                                cursor.getString(1).lastIndexOf("/");

                        final String data2 = cursor.getString(1).
                                substring(0, endIndex);

                        // The file path is rebuilt from DATA's directory plus DISPLAY_NAME and
                        // passed with that directory to saveGetFile.
                        LocalFile localFile = SmartCleanUpBO.getInstance().saveGetFile(data2 + "/" +
                                displayName, data2, true);
                        if (localFile != null) {
                            localFiles.add(localFile);
                        }
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        }
        return localFiles;
    }
}
