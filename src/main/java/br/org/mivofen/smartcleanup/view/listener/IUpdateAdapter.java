/*
 * Asks the implementer to refresh its cloud dialog for one service.
 */
package br.org.mivofen.smartcleanup.view.listener;

import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;

public interface IUpdateAdapter {

    void updateDialogCloud(final TypeCloudServiceEnum typeCloud);

}
