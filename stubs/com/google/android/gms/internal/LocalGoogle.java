/*
 * Stand-in support (not a Google Play services class): the state shared by this project's stand-ins
 * for Google Play services and for the Drive REST transport (AndroidHttp) — the local account, the
 * local Drive folder <cloud.dir>/googledrive with its quota, and the access tokens issued on this
 * "device".
 */
package com.google.android.gms.internal;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalGoogle {

    private static final long DEFAULT_QUOTA = 2L * 1024 * 1024 * 1024;
    /** token -> account name, for tokens issued and not invalidated. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<String, String>();

    private LocalGoogle() {
    }

    public static String accountName() {
        return System.getProperty("cloud.account.name", "Local User");
    }

    public static String accountEmail() {
        return System.getProperty("cloud.account.email", "local.user@example.com");
    }

    /** The service folder, created when missing. */
    public static File driveRoot() {
        File root = new File(System.getProperty("cloud.dir", "target/cloud"), "googledrive");
        root.mkdirs();
        return root;
    }

    public static long quotaBytes() {
        return Long.getLong("cloud.quota", DEFAULT_QUOTA);
    }

    /** Bytes stored under the service folder. */
    public static long usedBytes() {
        return sizeOf(driveRoot());
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += sizeOf(child);
            }
        }
        return total;
    }

    public static String issueToken(String accountName) {
        String token = "ya29.local-" + UUID.randomUUID();
        TOKENS.put(token, accountName);
        return token;
    }

    public static void invalidateToken(String token) {
        if (token != null) {
            TOKENS.remove(token);
        }
    }

    /** The account a live token was issued for, or null. */
    public static String accountOfToken(String token) {
        return token == null ? null : TOKENS.get(token);
    }

    /** A pending result whose work is already done. */
    public static <R extends Result> PendingResult<R> done(final R result) {
        return new PendingResult<R>() {
            @Override
            public R await() {
                return result;
            }
        };
    }
}
