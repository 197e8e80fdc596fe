/*
 * Holds a Dropbox id and a ConnectionSettingEnum value, with plain getters and setters and no
 * checks; the enum stays null until it is set.
 */
package br.org.mivofen.smartcleanup.model;

import br.org.mivofen.smartcleanup.model.domain.enumeration.ConnectionSettingEnum;

public class Settings {

    private long dropboxId;
    private ConnectionSettingEnum connectionSetting;

    public long getDropboxId() {
        return dropboxId;
    }

    public void setDropboxId(long dropboxId) {
        this.dropboxId = dropboxId;
    }

    public ConnectionSettingEnum getConnectionSetting() {
        return connectionSetting;
    }

    public void setConnectionSetting(ConnectionSettingEnum connectionSetting) {
        this.connectionSetting = connectionSetting;
    }
}
