package br.org.mivofen.smartcleanup.model.domain.enumeration;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.view.listener.IStringSetting;

/**
 * This enum represents the type of battery available to the user can choose.
 * The constructor receives: String - to persist the selection in preferences
 *                           Int - to populate textview
 *                           Int - battery level, or -1 when not applicable
 *
 * Represents a generic configuration that will be used by the checkboxes into prefs.
 */
public enum BatterySettingEnum implements IStringSetting {

    /**
     * These keys are saved in preferences. Renaming one means a stored value no longer matches and
     * will be read back as THIRTY_PERCENTAGE.
     */
    THIRTY_PERCENTAGE("thirty_percentage", R.string.thirty_percentage,30),
    FIFTEEN_PERCENTAGE("fifteen_percentage", R.string.fifteen_percentage,15),
    /**
     * These options use -1 for the level because it is not a percentage. Check for -1 before
     * comparing it with a battery reading.
     */
    NEVER_PAUSE("never_pause", R.string.never_pause,-1),
    ONLY_WHEN_CHARGING("only_when_charging", R.string.only_when_charging,-1);


    private final String  battery;
    private final int idString;
    private final int level;

    /**
     * This enum represents the type of battery available to the user can choose.
     * The constructor receives: String - to persist the selection in preferences
     *                           Int - to populate textview
     *                           Int - battery level, or -1 when not applicable
     */
    BatterySettingEnum(String battery,int idString,int level){
        this.battery = battery;
        this.idString = idString;
        this.level = level;
    }

    @Override
    public String getString() {
        return battery;
    }

    @Override
    public int getIdString() {
        return idString;
    }

    @Override
    public int getIdSubtitle() {
        // Battery options have no subtitle resource, so every constant returns -1.
        return -1;
    }

    /**
     * Null or an unknown key returns THIRTY_PERCENTAGE, never null. Matching is exact and
     * case-sensitive.
     */
    public static BatterySettingEnum getBatteryByString(String battery){
        BatterySettingEnum helperBattery = THIRTY_PERCENTAGE;

        BatterySettingEnum[] arrayBattery = BatterySettingEnum.values();
        for(BatterySettingEnum batteryTemp : arrayBattery){
            if(battery!=null && batteryTemp.getString().equals(battery)){
                helperBattery = batteryTemp;
                break;
            }
        }
        return helperBattery;
    }

    public int getLevel() {
        return level;
    }
}
