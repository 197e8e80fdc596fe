package br.org.mivofen.smartcleanup.controller.bo;

import android.os.Handler;

import br.org.mivofen.smartcleanup.model.LocalFolder;
import br.org.mivofen.smartcleanup.view.listener.IFileProvider;
import br.org.mivofen.smartcleanup.view.listener.ISelectFoldersFragment;

import java.util.List;

/**
 * Nesta classe está a lógica para selecionar quais pastas de arquivos o usuário deseja limpar.
 */
public class SelectBO implements IFileProvider
{
	/**
	 * Lazily created singleton. getInstance is synchronized so concurrent first calls share one
	 * instance.
	 */
	private static transient SelectBO instance = null;
    private List<LocalFolder> listLocalFolder;

	private SelectBO()
	{
		super();
	}
	
	public static synchronized SelectBO getInstance()
	{
		if (instance == null)
		{
			instance = new SelectBO();
		}

		return instance;
	}
	
	/**
	 * The Handler binds to the calling thread, so call this from a thread with a Looper; results
	 * are posted back there.
	 */
	public void getFolderThread(ISelectFoldersFragment listener)
	{
		// Executa uma thread para pegar as pastas
		new ThreadGetFolders(new Handler(), listener, this).start();
		

	}

	/**
	 * Pega uma lista com os tipos de pastas do dispositivo
	 * @return Lista com objetos do tipo {@link LocalFolder}
	 */
	@Override
	public List<LocalFolder> getFolders()
	{
		// Caches the fetched list so getListLocalFolder returns the latest result.
		this.listLocalFolder = SmartCleanUpBO.getInstance().getFolders();
        return this.listLocalFolder;
    }

	/**
	 * Pega uma disponível na lista
	 *
	 * @param path nome do caminho a ser procurado
	 * @param list lista que será pesquisada
	 * @return retorna o local folder ou nulo.
	 */
	public LocalFolder getLocalByPath(String path, List<LocalFolder> list)
	{
		// Returns the first folder whose path matches exactly, or null. The list must not be null.
		for (LocalFolder folder : list)
		{
			if (folder.getPath().equals(path))
			{
				return folder;
			}
		}

		return null;
	}

	public List<LocalFolder> getListLocalFolder()
	{
		return listLocalFolder;
	}

	public void setListLocalFolder(List<LocalFolder> listLocalFolder)
	{
		this.listLocalFolder = listLocalFolder;
	}
	
	private static class ThreadGetFolders extends Thread
	{
		private final Handler handler;
		protected final ISelectFoldersFragment listener;
		protected final IFileProvider listenerBO;

		public ThreadGetFolders(Handler handler, ISelectFoldersFragment listener, IFileProvider listenerBO)
		{
			super();
			this.handler = handler;
			this.listener = listener;
			this.listenerBO = listenerBO;
		}

		@Override
		public void run()
		{
			 // Runs on a worker thread because counting files and measuring sizes for every folder
			 // may be slow.
			 final List<LocalFolder> foldersFromDevice = (List<LocalFolder>) this.listenerBO.getFolders();
			
			// A null folder list posts nothing, so the listener is never called.
			if (foldersFromDevice != null)
			{
				for (LocalFolder localFolder : foldersFromDevice)
				{
					final int number = SmartCleanUpBO.getInstance().getFile(localFolder.getPath()).size();
					final long folderSize = SmartCleanUpBO.getInstance().getFolderSize(localFolder.getPath());
				
					localFolder.setNumberOfValidFiles(number);
					localFolder.setFolderSize(folderSize);
				}

				// Results go through the handler so the listener runs on the thread that created
				// it, not on this worker.
				this.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (listener != null)
						{
							listener.updateListAdapterFolder(foldersFromDevice);
						}						
					}
				});
			}
		}
	}

}
