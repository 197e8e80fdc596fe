package br.org.mivofen.smartcleanup.abstracts;

import br.org.mivofen.smartcleanup.model.FolderItems;

/**
 * Receives selection events for folder items shown in a list.
 */
public interface IItemsSelectedListener
{
	/**
     * Notifies a Long Click Event
     *
     * @param item the file item object.
     * @param notifyAdapter Switch to determine if a notify of adapter must be called or not.
     */
    void onItemSelected(FolderItems item, boolean notifyAdapter);

    /**
     * Notifies a Long Click Event
     *
     * @param item the file item object.
     * @param notifyAdapter Switch to determine if a notify of adapter must be called or not.
     * @param numberSelected amount of items selected.
     */
    void onItemSelected(FolderItems item, boolean notifyAdapter,int numberSelected);

    /**
     * Resets whatever selection state the listener keeps.
     */
    void resetSelectValues();


}
