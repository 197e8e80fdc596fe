/*
 * Stand-in for com.onedrive.sdk.extensions.Drive (OneDrive SDK for Android, not served by any registry):
 * the signed-in user's drive; its raw JSON has owner.user.displayName and
 * quota.total/used/remaining/state (normal, nearing, critical, exceeded).
 */
package com.onedrive.sdk.extensions;

import com.google.gson.JsonObject;

public class Drive {
    private final JsonObject rawObject;

    Drive(JsonObject rawObject) {
        this.rawObject = rawObject;
    }

    public JsonObject getRawObject() {
        return rawObject;
    }
}
