/*
 * Stand-in for com.onedrive.sdk.options.Option (OneDrive SDK for Android, not served by any registry):
 * a name/value pair passed with a request.
 */
package com.onedrive.sdk.options;

public class Option {
    private final String name;
    private final String value;

    protected Option(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
