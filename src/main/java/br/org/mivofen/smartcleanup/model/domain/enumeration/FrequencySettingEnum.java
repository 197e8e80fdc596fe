package br.org.mivofen.smartcleanup.model.domain.enumeration;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.view.listener.IStringSetting;

/**
 * This enum represents the type of frequency available to the user can choose.
 * The constructor receives: String - to persist the selection in preferences
 *                           Int - to populate textview
 *                           Int - text of the next clean
 *                           Long - to represents how many time to the next clean in millisecond
 *                           Int - number of days
 *
 * Represents a generic configuration that will be used by the checkboxes into prefs.
 */
public enum FrequencySettingEnum implements IStringSetting {

    /**
     * The L on the last factor makes the multiply by 1000 a long. 30*24*60*60 is 2,592,000, and
     * the full 30-day value of 2,592,000,000 ms would overflow int.
     */
    THIRD_DAYS("third_days",R.string.third_days,R.string.next_clean,30*24*60*60*1000L,30),
    SEVEN_DAYS("seven_days",R.string.seven_days,R.string.next_clean,7*24*60*60*1000L,7),
    EVERY_DAY("everyday",R.string.everyday,R.string.next_clean_everyday,24*60*60*1000L,1),
    /**
     * NEVER uses -1 for both the interval and the day count. Check for it before scheduling or
     * doing date arithmetic.
     */
    NEVER("never",R.string.never,R.string.next_clean_never,-1L,-1);

    private final String  frequency;
    private final int idString;

    private final int idNexClean;
    /**
     * timeInMillis is not final. setTimeInMillis changes the shared constant for every caller in
     * the process.
     */
    private long timeInMillis;
    private int days;

    /**
     * This enum represents the type of frequency available to the user can choose.
     * The constructor receives: String - to persist the selection in preferences
     *                           Int - to populate textview
     *                           Int - text of the next clean
     *                           Long - to represents how many time to the next clean in millisecond
     *                           Int - number of days
     */
    FrequencySettingEnum(String frequency, int idString,final int idNextClean,final long timeInMillis,int days){
        this.frequency = frequency;
        this.idString = idString;
        this.timeInMillis = timeInMillis;
        this.idNexClean = idNextClean;
        this.days = days;
    }

    @Override
    public String getString() {
        return frequency;
    }

    @Override
    public int getIdString() {
        return idString;
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }

    public void setTimeInMillis(long timeInMillis) {
        this.timeInMillis = timeInMillis;
    }

    @Override
    public int getIdSubtitle() {
        // Frequency options have no subtitle resource, so every constant returns -1.
        return -1;
    }

    public int getIdNexClean() {
        return idNexClean;
    }

    /**
     * Null or an unknown key returns SEVEN_DAYS, never null. Keys are the persisted strings above.
     */
    public static FrequencySettingEnum getFrequencyByString(String frequency){
        FrequencySettingEnum helperFrequency = SEVEN_DAYS;

        FrequencySettingEnum[] arrayFrequency = FrequencySettingEnum.values();
        for(FrequencySettingEnum frequencyTemp : arrayFrequency){
            if(frequency!=null && frequencyTemp.getString().equals(frequency)){
                helperFrequency = frequencyTemp;
                break;
            }
        }
        return helperFrequency;
    }

    public int getDays() {
        return days;
    }
}
