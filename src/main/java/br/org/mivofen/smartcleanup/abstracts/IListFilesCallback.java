/*
 * Callback receiving the FolderItems list once file processing finishes.
 */
package br.org.mivofen.smartcleanup.abstracts;

import br.org.mivofen.smartcleanup.model.FolderItems;

import java.util.List;

public interface IListFilesCallback
{
    void onFilesProcessFinish(List<FolderItems> files);
}
