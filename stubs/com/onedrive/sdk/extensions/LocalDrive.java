/*
 * Part of the stand-in for the OneDrive SDK for Android (com.onedrive.sdk, not served by any registry):
 * the OneDrive service itself, played by a plain folder tree under <cloud.dir>/onedrive (system property
 * cloud.dir, default target/cloud).
 *
 * Item ids: the root is "root"; any other item is "root:/" followed by its path relative to the drive
 * folder ("root:/+Storage/Camera"). Capacity: system property cloud.quota in bytes (default 2 GiB);
 * used space is the bytes stored under the drive folder. Uploads are written to hidden ".~upload-"
 * files in the target folder, which nobody lists or counts, and moved into place when complete.
 */
package com.onedrive.sdk.extensions;

import com.google.gson.JsonObject;
import com.onedrive.sdk.core.ClientException;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class LocalDrive {
    static final String ROOT_ID = "root";
    private static final String PATH_PREFIX = "root:/";
    private static final String TEMP_PREFIX = ".~upload-";
    private static final long DEFAULT_QUOTA = 2L * 1024 * 1024 * 1024;
    private static final Object LOCK = new Object();

    static final String CONFLICT_FAIL = "fail";
    static final String CONFLICT_RENAME = "rename";
    static final String CONFLICT_REPLACE = "replace";

    private LocalDrive() {
    }

    /** Checks that the client's account is signed in, logs the request, returns the account name. */
    static String begin(IOneDriveClient client, String request) {
        if (client == null || client.getAuthenticator() == null) {
            throw new ClientException("unauthenticated: no client", null);
        }
        String account = client.getAuthenticator().getAccountName();
        if (account == null) {
            throw new ClientException("unauthenticated: not signed in", null);
        }
        if (client.getLogger() != null) {
            client.getLogger().logDebug(request);
        }
        return account;
    }

    static File rootDir() {
        File root = new File(System.getProperty("cloud.dir", "target/cloud"), "onedrive");
        if (!root.isDirectory() && !root.mkdirs() && !root.isDirectory()) {
            throw new ClientException("generalException: cannot open the drive folder " + root, null);
        }
        return root;
    }

    /** The id of the item at the relative path below the item with the given id. */
    static String childId(String parentId, String path) {
        String p = path == null ? "" : path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        if (p.isEmpty()) {
            return parentId;
        }
        return ROOT_ID.equals(parentId) ? PATH_PREFIX + p : parentId + "/" + p;
    }

    private static String parentIdOf(String id) {
        String rel = id.substring(PATH_PREFIX.length());
        int slash = rel.lastIndexOf('/');
        return slash < 0 ? ROOT_ID : PATH_PREFIX + rel.substring(0, slash);
    }

    static boolean isValidName(String name) {
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
                && !name.startsWith(TEMP_PREFIX);
    }

    /** The file the id names (it may not exist yet); an id naming nothing in this drive is not found. */
    private static File fileOf(String id) {
        File f = rootDir();
        if (ROOT_ID.equals(id)) {
            return f;
        }
        if (id == null || !id.startsWith(PATH_PREFIX) || id.length() == PATH_PREFIX.length()) {
            throw notFound(id);
        }
        for (String segment : id.substring(PATH_PREFIX.length()).split("/", -1)) {
            if (!isValidName(segment)) {
                throw notFound(id);
            }
            f = new File(f, segment);
        }
        return f;
    }

    private static File folder(String id) {
        File f = fileOf(id);
        if (!f.exists()) {
            throw notFound(id);
        }
        if (!f.isDirectory()) {
            throw new ClientException("invalidRequest: item " + id + " is not a folder", null);
        }
        return f;
    }

    private static ClientException notFound(String id) {
        return new ClientException("itemNotFound: no item with id " + id, null);
    }

    private static Item toItem(File f, String id) {
        Item item = new Item();
        item.id = id;
        item.name = ROOT_ID.equals(id) ? ROOT_ID : f.getName();
        if (f.isDirectory()) {
            item.folder = new Folder();
        }
        if (!ROOT_ID.equals(id)) {
            item.parentReference = new ItemReference();
            item.parentReference.id = parentIdOf(id);
        }
        return item;
    }

    /** The children of a folder, sorted by name. */
    static List<Item> children(String folderId) {
        synchronized (LOCK) {
            File dir = folder(folderId);
            String[] names = dir.list();
            if (names == null) {
                throw new ClientException("generalException: cannot list " + folderId, null);
            }
            Arrays.sort(names);
            List<Item> items = new ArrayList<>();
            for (String name : names) {
                if (isValidName(name)) {
                    items.add(toItem(new File(dir, name), childId(folderId, name)));
                }
            }
            return items;
        }
    }

    /** Creates a folder; an existing item of the same name is a conflict (the service's default). */
    static Item createFolder(String parentId, Item newItem) {
        if (newItem == null || newItem.folder == null) {
            throw new ClientException("invalidRequest: only folders can be created without content", null);
        }
        if (!isValidName(newItem.name)) {
            throw new ClientException("invalidRequest: invalid name " + newItem.name, null);
        }
        synchronized (LOCK) {
            File parent = folder(parentId);
            File dir = new File(parent, newItem.name);
            if (dir.exists()) {
                throw new ClientException("nameAlreadyExists: " + newItem.name + " already exists in " + parentId, null);
            }
            if (!dir.mkdir()) {
                throw new ClientException("generalException: cannot create folder " + newItem.name, null);
            }
            return toItem(dir, childId(parentId, newItem.name));
        }
    }

    static long quotaTotal() {
        Long quota = Long.getLong("cloud.quota");
        return quota == null ? DEFAULT_QUOTA : Math.max(0L, quota);
    }

    static long usedBytes() {
        synchronized (LOCK) {
            return sizeOf(rootDir());
        }
    }

    private static long sizeOf(File dir) {
        long total = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!isValidName(f.getName())) {
                    continue;
                }
                if (f.isDirectory()) {
                    if (!Files.isSymbolicLink(f.toPath())) {
                        total += sizeOf(f);
                    }
                } else {
                    total += f.length();
                }
            }
        }
        return total;
    }

    /** The drive resource: owner.user.displayName and quota total/used/remaining/state. */
    static JsonObject driveJson(String ownerName) {
        long total = quotaTotal();
        long used = usedBytes();
        long remaining = Math.max(0L, total - used);
        String state;
        if (used >= total) {
            state = "exceeded";
        } else if (remaining < total / 100) {
            state = "critical";
        } else if (remaining < total / 10) {
            state = "nearing";
        } else {
            state = "normal";
        }

        JsonObject user = new JsonObject();
        user.addProperty("displayName", ownerName);
        JsonObject owner = new JsonObject();
        owner.add("user", user);
        JsonObject quota = new JsonObject();
        quota.addProperty("total", total);
        quota.addProperty("used", used);
        quota.addProperty("remaining", remaining);
        quota.addProperty("state", state);
        JsonObject drive = new JsonObject();
        drive.addProperty("driveType", "personal");
        drive.add("owner", owner);
        drive.add("quota", quota);
        return drive;
    }

    /** Checks that an upload session can target the item with this id (its parent folder exists). */
    static void checkUploadTarget(String id) {
        if (ROOT_ID.equals(id)) {
            throw new ClientException("invalidRequest: cannot upload onto the root", null);
        }
        synchronized (LOCK) {
            fileOf(id);
            folder(parentIdOf(id));
        }
    }

    /**
     * Opens the temporary file an upload of size bytes is written to, after checking the conflict
     * behaviour and that the bytes fit in the quota.
     */
    static File beginUpload(String id, long size, String conflict) {
        if (size < 0) {
            throw new ClientException("invalidRequest: negative upload size", null);
        }
        synchronized (LOCK) {
            File target = fileOf(id);
            File parent = folder(parentIdOf(id));
            long freed = 0;
            if (target.exists()) {
                if (CONFLICT_FAIL.equals(conflict) || (target.isDirectory() && !CONFLICT_RENAME.equals(conflict))) {
                    throw new ClientException("nameAlreadyExists: " + target.getName() + " already exists", null);
                }
                if (CONFLICT_REPLACE.equals(conflict)) {
                    freed = target.length();
                }
            }
            checkQuota(size, freed);
            try {
                return File.createTempFile(TEMP_PREFIX, ".part", parent);
            } catch (IOException e) {
                throw new ClientException("generalException: cannot store the upload", e);
            }
        }
    }

    /** Moves a completely written upload into place and returns the created item. */
    static Item finishUpload(String id, File temp, String conflict) {
        synchronized (LOCK) {
            File target = fileOf(id);
            String parentId = parentIdOf(id);
            File parent = folder(parentId);
            long freed = 0;
            if (target.exists()) {
                if (CONFLICT_RENAME.equals(conflict)) {
                    String name = target.getName();
                    int dot = name.lastIndexOf('.');
                    String base = dot > 0 ? name.substring(0, dot) : name;
                    String ext = dot > 0 ? name.substring(dot) : "";
                    for (int n = 1; target.exists(); n++) {
                        target = new File(parent, base + " " + n + ext);
                    }
                    id = childId(parentId, target.getName());
                } else if (CONFLICT_FAIL.equals(conflict) || target.isDirectory()) {
                    throw new ClientException("nameAlreadyExists: " + target.getName() + " already exists", null);
                } else {
                    freed = target.length();
                }
            }
            checkQuota(temp.length(), freed);
            try {
                try {
                    Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                throw new ClientException("generalException: cannot store " + target.getName(), e);
            }
            return toItem(target, id);
        }
    }

    private static void checkQuota(long adding, long freed) {
        long total = quotaTotal();
        long used = sizeOf(rootDir()) - freed;
        if (used + adding > total) {
            throw new ClientException("quotaLimitReached: " + adding + " bytes do not fit, "
                    + Math.max(0L, total - used) + " of " + total + " bytes remaining", null);
        }
    }
}
