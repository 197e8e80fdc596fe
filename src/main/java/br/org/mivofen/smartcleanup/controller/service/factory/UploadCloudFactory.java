package br.org.mivofen.smartcleanup.controller.service.factory;

import br.org.mivofen.smartcleanup.controller.service.entity.IUploadCloud;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This factory to handle with the cloud service
 */
public class UploadCloudFactory {
    
	private static transient UploadCloudFactory singleton;
	/**
	 * Static map keyed by the enum id. It holds one client per cloud type, created on first
	 * request and reused after that.
	 */
	private static HashMap<Integer, IUploadCloud> cloudClient;

	/**
	 * Gets the single instance of UploadCloudFactory.
	 *
	 * @return single instance of UploadCloudFactory
	 */
	public static UploadCloudFactory getInstance() {
		// The holder class is initialised on the first call, and JVM class initialisation makes
		// that creation happen once.
		return InstanceHolder.INSTANCE;
	}

    /**
     * Instantiates a new upload cloud factory.
     */
    private UploadCloudFactory() {
        cloudClient = new HashMap<Integer, IUploadCloud> ();
    }
    
	/**
	 * The Instance holder.
	 */
	private static class InstanceHolder {
		/** The Constant INSTANCE. */
		static final UploadCloudFactory INSTANCE = new UploadCloudFactory();
	}

    /**
     * Gets the upload cloud service class by the enum.
     *
     * @param savedTypeService the saved type service
     * @return the upload cloud service
     */
    public IUploadCloud getUploadCloudService(TypeCloudServiceEnum savedTypeService) {
        // Returns null for a null type, or when the class for the type cannot be instantiated.
        IUploadCloud mUpload = null;
        try {
            if (savedTypeService != null) {
                if (!cloudClient.containsKey(savedTypeService.getId())) {
                    // Class.newInstance needs an accessible no-argument constructor. A failed
                    // creation is not cached, so the next call tries again.
                    cloudClient.put(savedTypeService.getId(), savedTypeService.getClassUploadCloud().newInstance());
                }
                mUpload = cloudClient.get(savedTypeService.getId());
            }
        } catch (InstantiationException e) {
            WrapperLog.error("InstantiationException " + e);
        } catch (IllegalAccessException e) {
            WrapperLog.error("IllegalAccessException " + e);
        }
        return mUpload;
    }

    /**
     * Gets the selected cloud list.
     *
     * @return the selected cloud list
     */
    public synchronized List<TypeCloudServiceEnum> getSelectedCloudList() {
        // The result follows the declaration order of TypeCloudServiceEnum. Clouds that are not
        // logged in are left out.
        ArrayList<TypeCloudServiceEnum> connectedCloudList = new ArrayList<TypeCloudServiceEnum>();
        for (int pos = 0; pos < TypeCloudServiceEnum.values().length; pos ++) {
            IUploadCloud cloud = getInstance().getUploadCloudService(TypeCloudServiceEnum.values()[pos]);
            // Every enum value must map to an instantiable class, because the returned client is
            // used here without a null check.
            boolean isCloudOn = cloud.isCloudLoggedIn();
            if (isCloudOn) {
                connectedCloudList.add(TypeCloudServiceEnum.values()[pos]);
            }
        }

        return connectedCloudList;
    }
}
