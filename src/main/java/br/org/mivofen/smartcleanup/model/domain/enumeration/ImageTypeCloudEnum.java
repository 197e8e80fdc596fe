package br.org.mivofen.smartcleanup.model.domain.enumeration;

import br.org.mivofen.smartcleanup.R;

/**
 * Constants that represent the image resources used at the clouds screen.
 * The constructor receives:
 * Int: default layout icon
 * Int: layout icon for dialog
 * Int: layout icon for buttons
 * Int: icon for each family cloud
 */
public enum ImageTypeCloudEnum {

    /**
     * All four arguments are drawable ints, so swapping two compiles silently. Keep the order:
     * normal, white (dialog), grey (settings), uploaded-file mark.
     */
    ONEDRIVE(R.drawable.home_screen_cloudstatus_cloud_icon_onedrive,
            R.drawable.select_folder_label_symbol_onedrive,
            R.drawable.cloud_backup_settings_one_drive_disabled,
            R.drawable.select_file_symbol_onedrive),

    DROPBOX(R.drawable.home_screen_cloudstatus_cloud_icon_dropbox,
            R.drawable.select_folder_label_symbol_dropbox,
            R.drawable.cloud_backup_settings_dropbox_icon_disabled,
            R.drawable.select_file_symbol_dropbox),

    GOOGLEDRIVE(R.drawable.home_screen_cloudstatus_cloud_icon_googledrive,
            R.drawable.select_folder_label_symbol_googledrive,
            R.drawable.cloud_backup_settings_google_drive_disabled,
            R.drawable.select_file_symbol_googledrive),

    /**
     * FOLDER passes the same drawable for all four roles, so it looks the same on the main screen,
     * in dialogs, in settings and on file marks.
     */
    FOLDER(R.drawable.home_screen_cloudstatus_cloud_icon_folder,
            R.drawable.home_screen_cloudstatus_cloud_icon_folder,
            R.drawable.home_screen_cloudstatus_cloud_icon_folder,
            R.drawable.home_screen_cloudstatus_cloud_icon_folder);

    /**
     * These fields are not final, but they are only assigned in the constructor and have no
     * setters.
     */
    private int iconNormal;
    private int iconWhite;
    private int iconGrey;
    private int fileCloudIcon;

    /**
     *  Receives and bind the constants used in the cloud family
     * @param iconNormal used by the cloud mark at the main screen
     * @param iconWhite used by the cloud mark at the cloud dialog
     * @param iconGrey used by the same cloud mark that iconNormal but in the grey family
     * @param fileCloudIcon icon to mark the images that already were uploaded
     */
    ImageTypeCloudEnum(int iconNormal,int iconWhite, int iconGrey,int fileCloudIcon){

        this.iconNormal = iconNormal;
        this.iconWhite = iconWhite;
        this.iconGrey = iconGrey;
        this.fileCloudIcon = fileCloudIcon;
    }

    public int getIconNormal() {
        return iconNormal;
    }

    public int getIconWhite() {
        return iconWhite;
    }

    public int getIconGrey() {
        return iconGrey;
    }

    public int getFileCloudIcon() {
        return fileCloudIcon;
    }
}
