package br.org.mivofen.smartcleanup.model.domain.enumeration;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.view.listener.IStringSetting;

/**
 * This enum represents the type of notification available to the user can choose.
 * The constructor receives: String - to persist the selection in preferences
 *                           Int - to populate textview
 *                           Int - to populate the textview subtitle
 *                           Int - id notification type
 *
 * Represents a generic configuration that will be used by the checkboxes into prefs.
 */
public enum NotificationSettingEnum implements IStringSetting {

    /**
     * Keys are persisted, and an unknown key falls back to BEFORE_CLEANUP. The last argument is an
     * explicit id (1, 2) that does not depend on declaration order.
     */
    BEFORE_CLEANUP("before_cleanup",R.string.before_cleanup,R.string.before_cleanup_subtitle,1),
    JUST_DO("just_do",R.string.just_do,R.string.just_do_subtitle,2);

    private final String  notification;
    private final int idString;
    private final int idSubtitle;
    /**
     * The id is kept apart from ordinal(), so reordering or inserting constants leaves existing
     * ids unchanged. Any new constant needs its own unique value.
     */
    private final int id;

    /**
     * This enum represents the type of notification available to the user can choose.
     * The constructor receives: String - to persist the selection in preferences
     *                           Int - to populate textview
     *                           Int - to populate the textview subtitle
     *                           Int - id notification type
     */
    NotificationSettingEnum(String notification, int idString, int idSubtitle, int id){
        this.notification = notification;
        this.idString = idString;
        this.idSubtitle = idSubtitle;
        this.id = id;
    }

    @Override
    public String getString() {
        return notification;
    }

    @Override
    public int getIdString() {
        return idString;
    }

    @Override
    public int getIdSubtitle() {
        return idSubtitle;
    }

    public int getId() {
        return id;
    }

    /**
     * Null or an unknown key returns BEFORE_CLEANUP, never null. Matching uses the persisted
     * string, not the id.
     */
    public static NotificationSettingEnum getNotificationByString(String notification){
        NotificationSettingEnum helperNotification = BEFORE_CLEANUP;

        NotificationSettingEnum[] arrayNotification = NotificationSettingEnum.values();
        for(NotificationSettingEnum notificationTemp : arrayNotification){
            if(notification!=null && notificationTemp.getString().equals(notification)){
                helperNotification = notificationTemp;
                break;
            }
        }
        return helperNotification;
    }
}
