/*
 * Plain holder for a notification with a main icon, title and text, and up to two buttons, each
 * with its own icon and label. Nothing here ties hasButton to the button fields, so callers set
 * the flag and the button values separately.
 */
package br.org.mivofen.smartcleanup.model;

public class NotificationModel_ {

    /**
     * The icons are boxed Integers, so each stays null until it is set.
     */
    private Integer main_icon;
    private Integer icon_button1;
    private Integer icon_button2;

    private int notification_id;

    private CharSequence title;
    private CharSequence text;

    private CharSequence button1_name;
    private CharSequence button2_name;



    /**
     * Starts false and changes only through setHasButton.
     */
    private boolean hasButton;


    public CharSequence getTitle() {
        return title;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public CharSequence getText() {
        return text;
    }

    public void setText(CharSequence text) {
        this.text = text;
    }

    public Integer getMain_icon() {
        return main_icon;
    }

    public void setMain_icon(Integer main_icon) {
        this.main_icon = main_icon;
    }

    public Integer getIcon_button1() {
        return icon_button1;
    }

    public void setIcon_button1(Integer icon_button1) {
        this.icon_button1 = icon_button1;
    }

    public Integer getIcon_button2() {
        return icon_button2;
    }

    public void setIcon_button2(Integer icon_button2) {
        this.icon_button2 = icon_button2;
    }

    public int getNotification_id() {
        return notification_id;
    }

    public void setNotification_id(int notification_id) {
        this.notification_id = notification_id;
    }

    public CharSequence getButton1_name() {
        return button1_name;
    }

    public void setButton1_name(CharSequence button1_name) {
        this.button1_name = button1_name;
    }

    public CharSequence getButton2_name() {
        return button2_name;
    }

    public void setButton2_name(CharSequence button2_name) {
        this.button2_name = button2_name;
    }

    public boolean hasButton() {
        return hasButton;
    }

    public void setHasButton(boolean hasButton) {
        this.hasButton = hasButton;
    }
}
