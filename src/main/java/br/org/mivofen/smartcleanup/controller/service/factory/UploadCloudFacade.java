package br.org.mivofen.smartcleanup.controller.service.factory;

import br.org.mivofen.smartcleanup.controller.service.entity.IUploadCloud;
import br.org.mivofen.smartcleanup.controller.service.listener.IInteruptThread;
import br.org.mivofen.smartcleanup.controller.thread.UploadTaskRunnable;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;

/**
 * This facade to handle with the cloud service
 */
public class UploadCloudFacade {

    private IUploadCloud iUploadCloud;
    private boolean isLogged;

    /**
     * Instantiates a new upload cloud facade.
     */
    public UploadCloudFacade() {
        // Starts as logged in, so isLogged() reads true until startUploadCloud has run with a
        // cloud type the factory can resolve.
        this.setLogged(true);
    }

    /**
     * Start upload cloud.
     *
     * @param localFile the local file
     * @param iInteruped the i interuped
     * @param typeCloud the type cloud
     * @param uploadTask the upload task
     */
    public void startUploadCloud(LocalFile localFile, IInteruptThread iInteruped, TypeCloudServiceEnum typeCloud, UploadTaskRunnable uploadTask){
        // When the cancel flag is set, both the login check and the upload are skipped, but the
        // logged state below is still refreshed.
        boolean isCancel = Utils.getBooleanSharedPreferences("KEY_CANCEL_SERVICE");
        iUploadCloud = UploadCloudFactory.getInstance().getUploadCloudService(typeCloud);
        if (iUploadCloud != null) {
            WrapperLog.error("start", "iUploadCloud isCancel: " + !isCancel);
            if (!isCancel) {
                if (!iUploadCloud.isCloudLoggedIn()) {
                    // A cloud that reports itself logged out gets logOut(null) before the upload
                    // is handed to it.
                    iUploadCloud.logOut(null);
                }
                iUploadCloud.startUploadCloud(localFile, uploadTask, typeCloud);
            }

            // Taken after the upload call returns. It stays unchanged when the factory returns
            // null.
            this.setLogged(iUploadCloud.isCloudLoggedIn());
        }
    }

    /**
     * Checks if is logged.
     *
     * @return true, if is logged
     */
    public boolean isLogged() {
        return isLogged;
    }

    /**
     * Sets the logged.
     *
     * @param isLogged the new logged
     */
    public void setLogged(boolean isLogged) {
        this.isLogged = isLogged;
    }



}
