/*
 * Menu callbacks: one starts a data transfer, the other applies a SortType.
 */
package br.org.mivofen.smartcleanup.abstracts;

import br.org.mivofen.smartcleanup.model.domain.enumeration.SortType;

public interface OnMenuItemSelected {

    void onInitDataTranfer();

    void onItemClicked(SortType type);

}
