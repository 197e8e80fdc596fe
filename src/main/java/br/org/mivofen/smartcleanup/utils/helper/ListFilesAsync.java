/*
 * Lists the media files of one folder through LocalHelper.getAllMediaFiles on a background thread.
 * It hands the list to the callback's onFilesProcessFinish on the main thread. The Context
 * argument is not stored.
 */
package br.org.mivofen.smartcleanup.utils.helper;

import android.content.Context;
import android.os.AsyncTask;

import br.org.mivofen.smartcleanup.abstracts.IListFilesCallback;
import br.org.mivofen.smartcleanup.model.FolderItems;

import java.util.List;

public class ListFilesAsync extends AsyncTask<Void, Integer, List<FolderItems>> {

    private String folderPath;

    private IListFilesCallback iListFilesCallback;

    public ListFilesAsync(IListFilesCallback iListFilesCallback, String folderPath, Context context) {
        this.iListFilesCallback = iListFilesCallback;
        this.folderPath = folderPath;
    }

    @Override
    protected List<FolderItems> doInBackground(Void... params) {
        return LocalHelper.getAllMediaFiles(folderPath);
    }

    @Override
    protected void onPostExecute(List<FolderItems> listFolders) {
        super.onPostExecute(listFolders);
        // Runs on the main thread once doInBackground returns, so the callback may touch views.
        iListFilesCallback.onFilesProcessFinish(listFolders);
    }
}
