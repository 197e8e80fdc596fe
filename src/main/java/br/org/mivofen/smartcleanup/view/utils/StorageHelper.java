/*
 * Finds the removable SD card from three sources: the SECONDARY_STORAGE environment variable, read
 * once when the singleton is built; the app-specific directories from
 * Context.getExternalFilesDirs; and a tree URI saved in shared preferences under
 * SECONDARY_STORAGE_ROOT_URI. Callers get the instance through prepare. When the environment
 * variable and the extSdCard path check give no answer, hasSdCard and getSdCardPath fall back to
 * matching directory paths against the saved URI. getMimeType is a static helper that needs no
 * instance.
 */
package br.org.mivofen.smartcleanup.view.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import br.org.mivofen.smartcleanup.utils.Utils;

import java.io.File;

public class StorageHelper {

    private static final String SD_CARD_SECONDARY_STORAGE = "SECONDARY_STORAGE";
    private static final String SUFIX = "/storage/emulated";
    private static final String SLASH = "/";
    private static final String EMPTY_STRING = "";

    private static StorageHelper instance;
    private String secondaryStoragePath;
    /**
     * Null when SECONDARY_STORAGE is unset, which sends getSdCardPath to the URI-based lookup.
     */
    private File secondaryStorageSdCardDir;

    private StorageHelper() {
        super();
        secondaryStoragePath = System.getenv(SD_CARD_SECONDARY_STORAGE);
        if (secondaryStoragePath != null) {
            secondaryStorageSdCardDir = new File(secondaryStoragePath);
        }
    }

    /**
     * The check and the creation run under the class lock, so concurrent first calls still create
     * one instance.
     */
    public static StorageHelper prepare() {
        synchronized (StorageHelper.class) {
            if (instance == null) {
                instance = new StorageHelper();
            }
        }

        return instance;
    }

    /**
     * Counts app external directories outside the emulated primary storage; any one such directory
     * makes the result true. Null entries, which stand for volumes that are not available, are
     * skipped.
     */
    public boolean isThereAnySd(Context context) {
        int quantidade = 0;
        File fileList[] = context.getExternalFilesDirs(null);

        for (File mFile : fileList) {
            if (mFile != null && !mFile.getPath().startsWith(SUFIX)) {
                quantidade++;
            }
        }

        return quantidade > 0;
    }

    public boolean hasSdCard(Context context) {
        return isSdCardPresent(context);
    }

    private boolean isSdCardPresent(Context context){
        boolean isSdCardPresent = false;
        File[] storageList = context.getExternalFilesDirs(null);

        for (File dirFile : storageList) {
            if (dirFile != null) {
                // A path segment named exactly extSdCard counts as proof of a card, without
                // consulting the saved URI.
                String[] arrayPathStorageList = dirFile.getAbsolutePath().split("/");
                boolean hasExtSdCard = false;
                for (int intId = 0; intId < arrayPathStorageList.length; intId++) {
                    if (arrayPathStorageList[intId].equals("extSdCard")) {
                        hasExtSdCard = true;
                        return hasExtSdCard;
                    }
                }
            }
        }

        String secondaryStorage = Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI");

        if (secondaryStorage == null || secondaryStorage.isEmpty()) {
            return isSdCardPresent;
        }

        // Example: a saved value ending in tree/1234-ABCD%3A gives the segment 1234-ABCD%3A, which
        // matches the segment 1234-ABCD of /storage/1234-ABCD/Android/data/... once %3A is
        // appended.
        String[] arraySecondaryStorage = secondaryStorage.split(SLASH);

        for (int i = 0; i < storageList.length; i++ ) {
            if (storageList[i] != null) {
                String[] arrayPathKitkat = storageList[i].getPath().split(SLASH);
                out:
                for (int j = 0; j < arrayPathKitkat.length; j++) {
                    for (int k = 0; k < arraySecondaryStorage.length; k++) {
                        // Skipping empty segments stops an empty path segment from matching a bare
                        // %3A segment in the URI.
                        if (!EMPTY_STRING.equals(arrayPathKitkat[j])
                                && !EMPTY_STRING.equals(arraySecondaryStorage[k])
                                && (arrayPathKitkat[j] + "%3A").equals(arraySecondaryStorage[k])) {
                            isSdCardPresent = true;
                            // The labeled break leaves both inner loops at the first match, and
                            // the check below then returns.
                            break out;
                        }
                    }
                }

                if (isSdCardPresent) {
                    return isSdCardPresent;
                }
            }
        }

        return isSdCardPresent;
    }


    public String getSdCardPath(Context context) {
        String finalPath = EMPTY_STRING;
        // Below API 21 (KITKAT_WATCH is 20) the result is always an empty string.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                if (secondaryStorageSdCardDir == null) {
                    finalPath = buildSdCardPath(context);
                } else {
                    // The environment path is used only when the system reports it removable and
                    // it can be executed (searched, for a directory). Otherwise the result is
                    // empty, and the URI lookup is not tried.
                    finalPath = Environment.isExternalStorageRemovable(secondaryStorageSdCardDir)
                            && secondaryStorageSdCardDir.canExecute() ? secondaryStoragePath : EMPTY_STRING;
                }
            } catch (IllegalArgumentException e) {
                // isExternalStorageRemovable throws IllegalArgumentException for a path that is
                // not on a known storage volume; in that case the URI-based lookup is used
                // instead.
                finalPath = buildSdCardPath(context);
            }
        }

        return finalPath;
    }

    private String buildSdCardPath(Context context) {
        String pathSdCard = EMPTY_STRING;
        File[] storageList = context.getExternalFilesDirs(null);
        String secondaryStorage = Utils.getStringSharedPreferences("SECONDARY_STORAGE_ROOT_URI");

        if (secondaryStorage == null || secondaryStorage.isEmpty()) {
            return pathSdCard;
        }

        // Only digits are compared, so letters in a volume id drop out. The URI tree/1234-ABCD%3A
        // yields 12343 (the last 3 comes from %3A), and /storage/1234-ABCD/Android/data/x/files
        // yields 1234, which 12343 contains.
        secondaryStorage = secondaryStorage.replaceAll("[^0-9]","");
        File dirFile;
        for (int i = 0; i < storageList.length; i++ ) {
            dirFile  = storageList[i];
            if (dirFile != null
                    && !dirFile.getPath().contains(Environment.getExternalStorageDirectory().toString())) {
                String path = dirFile.getPath().replaceAll("[^0-9]","");
                if (secondaryStorage.contains(path)){
                    // Cuts the path before the first segment that starts with an uppercase letter
                    // and then a lowercase one, e.g. /storage/1234-ABCD/Android/data/x/files
                    // becomes /storage/1234-ABCD. The loop does not break, so the last matching
                    // directory wins.
                    pathSdCard = storageList[i].toString().split("(?!^)(?=\\/[A-Z][a-z])")[0];
                }
            }
        }

        return pathSdCard;
    }

    public static String getMimeType(Context context, File file) {
        Uri uri = Uri.fromFile(file);
        String mimeType;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            // For a file URI the type comes from the extension alone, lowercased because
            // MimeTypeMap lookups are case-sensitive; a missing or unknown extension yields null.
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileExtension.toLowerCase());
        }

        return mimeType;
    }
}
