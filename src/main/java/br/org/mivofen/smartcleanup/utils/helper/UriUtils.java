package br.org.mivofen.smartcleanup.utils.helper;

import android.net.Uri;

import java.io.File;

import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.utils.Utils;

/**
 * Storage Access Framework addresses of files on the SD card, under the tree the user granted.
 */
public final class UriUtils {

    private static final String TREE_BASE = "content://com.android.externalstorage.documents/tree/";

    private UriUtils() {
    }

    public static boolean fileIsFromInternalMem(LocalFile file) {
        return Utils.isInternalStorage(file.getPath());
    }

    public static Uri buildContentUri(LocalFile file, String sdCardRootPath) {
        return buildContentUri(new File(file.getPath()), sdCardRootPath);
    }

    /**
     * Example: /storage/ABCD-1234/DCIM/a.jpg with root "ABCD-1234%3A" gives
     * .../tree/ABCD-1234%3A/document/ABCD-1234%3ADCIM%2Fa.jpg
     */
    public static Uri buildContentUri(File file, String sdCardRootPath) {
        String rootName = sdCardRootPath.substring(0, sdCardRootPath.indexOf("%3A") + "%3A".length());
        // Drops "/storage/<volume>/" from the absolute path.
        String[] parts = file.getAbsolutePath().split("/", 4);
        String relative = parts.length > 3 ? parts[3] : "";
        return Uri.parse(TREE_BASE + sdCardRootPath + "/document/" + rootName + Uri.encode(relative));
    }
}
