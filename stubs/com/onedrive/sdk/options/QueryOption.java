/*
 * Stand-in for com.onedrive.sdk.options.QueryOption (OneDrive SDK for Android, not served by any
 * registry): an option that would travel in the request's query string, e.g.
 * "@name.conflictBehavior" = "replace" | "rename" | "fail" on an upload.
 */
package com.onedrive.sdk.options;

public class QueryOption extends Option {
    public QueryOption(String name, String value) {
        super(name, value);
    }
}
