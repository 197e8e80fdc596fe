package br.org.mivofen.smartcleanup.model.domain.enumeration;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.service.entity.IUploadCloud;
import br.org.mivofen.smartcleanup.controller.service.entity.UploadCloudDropbox;
import br.org.mivofen.smartcleanup.controller.service.entity.UploadCloudGoogleDrive;
import br.org.mivofen.smartcleanup.controller.service.entity.UploadCloudOneDrive;

/**
 * This enum represents the cloud service called in Background and the fields to display information
 * to the user.
 * The constructor receives: (Int) id, (Class) CloudService, (Int) name, (ImageTypeCloudEnum receives image to cloud service),
 * (int) delay applied between uploads to this cloud service.
 */
public enum TypeCloudServiceEnum {

    /**
     * The explicit ids currently equal the ordinals (0, 1, 2), but they are separate values. A new
     * constant needs its own unique id.
     */
    ONEDRIVE(0,UploadCloudOneDrive.class,R.string.name_onedrive, ImageTypeCloudEnum.ONEDRIVE,0),

    DROPBOX(1,UploadCloudDropbox.class, R.string.name_dropbox, ImageTypeCloudEnum.DROPBOX,0),

    /**
     * Only GOOGLEDRIVE has a nonzero delay between uploads (1500). The other services use 0.
     */
    GOOGLEDRIVE(2,UploadCloudGoogleDrive.class, R.string.name_googledrive, ImageTypeCloudEnum.GOOGLEDRIVE,1500);

    private int id;
    /**
     * The bounded type ensures that only IUploadCloud implementations can be bound to a service.
     */
    private Class<? extends IUploadCloud> classUploadCloud;
    private int name;
    private ImageTypeCloudEnum imageTypeCloud;
    private int delayUpload;

    /**
     * Receives and bind the constants used in the service
     * @param id cloud id
     * @param classUploadCloud entity to a cloud style
     * @param name layout name
     * @param imageTypeCloud ImageTypeCloudEnum ----> Bind ResourceIds to cloud layout.
     * @param delayUpload -- delay applied between uploads
     */
    TypeCloudServiceEnum(int id,Class<? extends IUploadCloud> classUploadCloud,int name,ImageTypeCloudEnum imageTypeCloud,int delayUpload){
        this.id = id;
        this.classUploadCloud = classUploadCloud;
        this.name = name;
        this.imageTypeCloud = imageTypeCloud;
        this.delayUpload = delayUpload;
    }

    public int getId() {
        return id;
    }

    public Class<? extends IUploadCloud> getClassUploadCloud() {
        return classUploadCloud;
    }

    public int getName() {
        return name;
    }

    public ImageTypeCloudEnum getImageTypeCloud() {
        return imageTypeCloud;
    }

    public int getDelayUpload() {
        return delayUpload;
    }

    /**
     * This changes the shared enum constant, so the new delay applies to every caller in the
     * process.
     */
    public void setDelayUpload(int delayUpload) {
        this.delayUpload = delayUpload;
    }
}
