package br.org.mivofen.smartcleanup.model.domain.enumeration;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.view.listener.IStringSetting;

/**
 * This enum represents the type of connection available to the user can choose.
 * The constructor receives: String - to persist the selection in preferences
 *                           Int - to populate textview
 *                           Int - to populate the textview subtitle
 *
 * Represents a generic configuration that will be used by the checkboxes into prefs.
 */
public enum ConnectionSettingEnum implements IStringSetting {

    /**
     * These keys are saved in preferences. Renaming one means stored selections fall back to
     * WIFI_ONLY when looked up.
     */
    WIFI_ONLY("wifi_only",R.string.wifi_only,R.string.wifi_only_subtitle),
    WIFI_DATA("wifi_data",R.string.wifi_data,R.string.wifi_data_subtitle);


    private final String  connection;
    private final int idString;
    private final int idSubtitle;


    /**
     * This enum represents the type of connection available to the user can choose.
     * The constructor receives: String - to persist the selection in preferences
     *                           Int - to populate textview
     *                           Int - to populate the textview subtitle
     */
    ConnectionSettingEnum(String connection, int idString,int idSubtitle){
        this.connection = connection;
        this.idString = idString;
        this.idSubtitle = idSubtitle;
    }

    @Override
    public String getString() {
        return connection;
    }

    @Override
    public int getIdString() {
        return idString;
    }

    @Override
    public int getIdSubtitle() {
        return idSubtitle;
    }

    /**
     * Null or an unknown key returns WIFI_ONLY, never null. The comparison is exact and
     * case-sensitive, and stops at the first match.
     */
    public static ConnectionSettingEnum getConnectionByString(String connection){
        ConnectionSettingEnum helperConnection = WIFI_ONLY;

        ConnectionSettingEnum[] arrayConnection = ConnectionSettingEnum.values();
        for(ConnectionSettingEnum connectionTemp : arrayConnection){
            if(connection!=null && connectionTemp.getString().equals(connection)){
                helperConnection = connectionTemp;
                break;
            }
        }
        return helperConnection;
    }
}
