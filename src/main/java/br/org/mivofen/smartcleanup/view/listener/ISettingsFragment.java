package br.org.mivofen.smartcleanup.view.listener;

import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;

/**
 * Interface generica para quem herdar actionbar, dialog, menu (utilizado no todo,parcial), progress
 */
public interface ISettingsFragment {
    /**
     * Muda o estado conexão com os serviços
     *  @param isLoggedIn - se esta conectado
     *  @param typeCloud - qual serviço alterado
     */
    void setLoggedIn(boolean isLoggedIn, final TypeCloudServiceEnum typeCloud);

    /**
     * Se existe ou não internet.
     *  @param typeCloud - qual serviço alterado
     *  @param isEnabled - status da conexão
     */
    void updateButtonChooseCloud(final boolean isEnabled, final TypeCloudServiceEnum typeCloud, final boolean isAuthorized);

    /*
     * Torna visivel o layout que não reage ao evento de click
     */
    void visiblyNoClickRelative();
    /*
     * Torna invisivel o layout que não reage ao evento de click
     */
    void unvisiblyNoClickRelative();

    /**
     * Trata a verificacao de conexao com a internet para o servico informado.
     *
     * @param typeCloud - qual serviço alterado
     */
    void isInternetConnected(final TypeCloudServiceEnum typeCloud);

}
