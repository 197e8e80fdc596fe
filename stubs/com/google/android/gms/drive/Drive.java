/*
 * Stand-in for Google Play services' com.google.android.gms.drive.Drive: the Drive API entry point.
 * The drive is the local folder <cloud.dir>/googledrive (system property cloud.dir, default
 * target/cloud).
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("Drive.API");
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");
    public static final DriveApi DriveApi = new LocalDriveApi();

    private Drive() {
    }
}
