/*
 * Stand-in for the OneDrive SDK's drive request (OneDrive SDK for Android, not served by any registry):
 * reads the drive resource (owner and quota) of the signed-in account.
 */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.MainThreadCallbacks;
import com.onedrive.sdk.core.ClientException;

public class DriveRequest {
    private final IOneDriveClient client;

    DriveRequest(IOneDriveClient client) {
        this.client = client;
    }

    public Drive get() throws ClientException {
        String owner = LocalDrive.begin(client, "GET drive");
        return new Drive(LocalDrive.driveJson(owner));
    }

    public void get(ICallback<Drive> callback) {
        Drive drive;
        try {
            drive = get();
        } catch (ClientException e) {
            MainThreadCallbacks.failure(callback, e);
            return;
        }
        MainThreadCallbacks.success(callback, drive);
    }
}
