/*
 * Receives updated local file lists and a notice when persisting finishes.
 */
package br.org.mivofen.smartcleanup.view.listener;

import br.org.mivofen.smartcleanup.model.LocalFile;

import java.util.List;

public interface IFilesKeeperFragment {
    void updateListAdapterFiles(List<LocalFile> files);

    void endPersisted();
}
