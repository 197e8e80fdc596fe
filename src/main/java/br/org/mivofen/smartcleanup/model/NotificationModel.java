/*
 * Plain holder for a notification's id, icon resource, title and subtitle, with no logic of its
 * own.
 */
package br.org.mivofen.smartcleanup.model;

public class NotificationModel {
    private int notificationId;
    /**
     * Boxed Integer, so it stays null until it is set.
     */
    private Integer icon;
    private CharSequence title;
    private CharSequence subTitle;

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public Integer getIcon() {
        return icon;
    }

    public void setIcon(Integer icon) {
        this.icon = icon;
    }

    public CharSequence getSubTitle() {
        return subTitle;
    }

    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setSubTitle(CharSequence subTitle) {
        this.subTitle = subTitle;
    }

}
