/*
 * Process-wide entry point for uploading one local file. startUploadFile marks an upload as
 * running in shared preferences and then, unless the cancel flag is set, hands the file, interrupt
 * check, cloud type and task to the single UploadCloudFacade created with the instance.
 */
package br.org.mivofen.smartcleanup.controller.service;

import android.content.Context;

import br.org.mivofen.smartcleanup.controller.service.factory.UploadCloudFacade;
import br.org.mivofen.smartcleanup.controller.service.listener.IInteruptThread;
import br.org.mivofen.smartcleanup.controller.thread.UploadTaskRunnable;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.utils.Utils;

public class UploadFile {
    private UploadCloudFacade uploadCloudFacade;
    private static UploadFile instance;


    private UploadFile(){
        uploadCloudFacade = new UploadCloudFacade();
    }

    public void startUploadFile(LocalFile localFile, Context context,
        IInteruptThread iInteruped, TypeCloudServiceEnum typeCloud, UploadTaskRunnable uploadTask){
        //Começando o upload de um arquivo é setado a variavel para true
        Utils.putBooleanSharedPreferences(true, "UPLOAD_RUNNING");
        // KEY_CANCEL_SERVICE is the same preference CleanUpService checks before it cleans up.
        boolean isCancel = Utils.getBooleanSharedPreferences("KEY_CANCEL_SERVICE");
        if (!isCancel) {
            startUploadCloud(localFile, iInteruped, typeCloud, uploadTask);
        }
    }

    private void startUploadCloud(LocalFile localFile, IInteruptThread iInteruped, TypeCloudServiceEnum typeCloud, UploadTaskRunnable uploadTask){
            uploadCloudFacade.startUploadCloud(localFile, iInteruped, typeCloud, uploadTask);
    }

    /**
     * Gets the instance of the UploadFile.
     * @return Instance of the UploadFile.
     */
    public static UploadFile getInstance() {
        // The instance is created on the first call; later calls return the same instance and,
        // with it, the same facade.
        if(instance == null){
            instance = new UploadFile();
        }
        return instance;
    }
}
