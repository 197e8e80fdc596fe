package br.org.mivofen.smartcleanup.model.domain.enumeration;

import br.org.mivofen.smartcleanup.R;

/**
 * Represent all headers available at the setting screen
 * The constructor receives:
 * String: String present at prefs xml
 * Int: string id
 */
public enum SettingsEnum {

    /**
     * Each string must equal the key used in prefs xml. A mismatch makes lookup return
     * FREQUENCY_SETTINGS instead.
     */
    FREQUENCY_SETTINGS("FREQUENCY_SETTINGS",R.string.txt_frequency),

    NOTIFICATION_SETTINGS("NOTIFICATION_SETTINGS",R.string.txt_clean_up_notification),

    BATTERY_SETTINGS("BATTERY_SETTINGS",R.string.txt_battery),

    CONNECTION_SETTINGS("CONNECTION_SETTINGS",R.string.txt_backup_connection_dialog);

    private final String string;

    private final int idTextView;

    /**
     * Constructor used with select settings category header to populate prefs.xml
     * and textview.
     * @param string present at prefs xml
     * @param idTextView header title
     */
    SettingsEnum(String string, int idTextView){
        this.string = string;
        this.idTextView = idTextView;
    }

    public String getString() {
        return string;
    }

    public int getIdTextView() {
        return idTextView;
    }

    /**
     * Null or an unknown key returns FREQUENCY_SETTINGS, never null. Matching is exact and
     * case-sensitive.
     */
    public static SettingsEnum getSettingsByString(String settings){
        SettingsEnum helper = FREQUENCY_SETTINGS;

        SettingsEnum[] array = SettingsEnum.values();
        for(SettingsEnum settingsTemp : array){
            if(settings!=null && settingsTemp.getString().equals(settings)){
                helper = settingsTemp;
                break;
            }
        }
        return helper;
    }
}
