/*
 * Callback receiving the FolderItems list once folder processing finishes.
 */
package br.org.mivofen.smartcleanup.abstracts;

import br.org.mivofen.smartcleanup.model.FolderItems;

import java.util.List;

public interface IListFoldersCallback
{
	void onFoldersProcessFinish(List<FolderItems> files);
}
