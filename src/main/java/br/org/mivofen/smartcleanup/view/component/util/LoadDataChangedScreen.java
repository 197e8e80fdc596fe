/*
 * A background thread that reports the persisted local folder count and the media counts to a
 * listener through a handler. When the loading flag is set, run() first posts the loading
 * callback. It then posts either the image, video and size figures or, when there are no folders,
 * zeros. Because the handler runs posts in order, the loading callback always arrives before the
 * result.
 */
package br.org.mivofen.smartcleanup.view.component.util;

import android.os.Handler;

import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.listener.ICloudMemory;

/**
 * Thread responsible for searching the files according to data maintained in the local database
 *
 */
public class LoadDataChangedScreen extends Thread {

	/**
	 * When true, the listener is told to show loading before any data is read.
	 */
	private transient boolean isVisibleLoad;
	private Handler handler;
	protected final transient ICloudMemory dropboxMemory;
	private int imageInt = 0;
	private int videoInt = 0;
	private long sizeFilesTotal = 0;

	public LoadDataChangedScreen(ICloudMemory dropboxMemory, Handler handler, boolean isVisibleLoad) {
		this.dropboxMemory = dropboxMemory;
		this.handler = handler;
		this.isVisibleLoad = isVisibleLoad;
	}

	@Override
	public void run() {
		WrapperLog.info("LoadDataChangedScreen", "Thread is runnig");
		if (isVisibleLoad) {
			visibleLoadQuantityCloudMemory();
		}
		// The folder count decides the branch and is passed through to the listener either way.
		int numberOfFolders = SmartCleanUpBO.getInstance().getAllPersistedLocalFoders().size();
		WrapperLog.info("LoadDataChangedScreen", "numberOfFolders: " + numberOfFolders);
		// No folders means no media lookup: zeros are posted together with the count of 0.
		if (numberOfFolders > 0) {
			takeFiles(numberOfFolders);
		} else {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						dropboxMemory.updateQuantityCloudMemory(0, 0, 0l, numberOfFolders);
					}
				});
			}
		}
	}

	/**
	 * Unlike the empty-folder branch, this assumes the handler is non-null.
	 */
	private void visibleLoadQuantityCloudMemory() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				dropboxMemory.visibleLoadQuantityCloudMemory();
			}
		});
	}

	/**
	 * Method that gets the amount and type of files and notifies the listener
	 */
	protected void takeFiles(int numberOfFolders) {
		// Indices 0, 1 and 2 hold the image count, video count and total size. The fields are read
		// when the posted Runnable runs.
		final Float[] amountVideoImageList = SmartCleanUpBO.getInstance().getAmountVideoImage();
		imageInt = amountVideoImageList[0].intValue();
		videoInt = amountVideoImageList[1].intValue();
		sizeFilesTotal = amountVideoImageList[2].longValue();
		handler.post(new Runnable() {
			@Override
			public void run() {
				dropboxMemory.updateQuantityCloudMemory(videoInt, imageInt, sizeFilesTotal, numberOfFolders);
			}
		});
	}
}
