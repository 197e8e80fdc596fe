/*
 * Fetches media folders through LocalHelper.getAllMediaFolders on a background thread and passes
 * the list to the callback's onFoldersProcessFinish on the main thread.
 */
package br.org.mivofen.smartcleanup.utils.helper;

import android.os.AsyncTask;

import br.org.mivofen.smartcleanup.abstracts.IListFoldersCallback;
import br.org.mivofen.smartcleanup.model.FolderItems;

import java.util.List;

public class ListFoldersAsync extends AsyncTask<Integer, Integer, List<FolderItems>> {

    private static final int INDEX_ZERO = 0;

    private IListFoldersCallback iListFoldersCallback;

    public ListFoldersAsync(IListFoldersCallback iListFoldersCallback) {
        this.iListFoldersCallback = iListFoldersCallback;
    }

    @Override
    protected List<FolderItems> doInBackground(Integer... params) {
        // Only the first execute argument is used, so execute must be given at least one Integer.
        return LocalHelper.getAllMediaFolders(params[INDEX_ZERO]);
    }

    @Override
    protected void onPostExecute(List<FolderItems> listFolders) {
        super.onPostExecute(listFolders);
        iListFoldersCallback.onFoldersProcessFinish(listFolders);
    }
}
