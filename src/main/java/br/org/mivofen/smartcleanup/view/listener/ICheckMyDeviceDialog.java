package br.org.mivofen.smartcleanup.view.listener;

/**
 * Interface para o gerenciamento de eventos quando finalizar o carregamento de memoria cloud.
 */
public interface ICheckMyDeviceDialog extends ICloudMemory {

    /**
     * Atualizar no Dialog ou chama checkmydevice dependendo da quantidade de nuvem que o usuário possui.
     */
    void quantityCloudMemory(ICheckMyDeviceDialog iCheckMyDevice, int quantityCloud, int typeOrderBy, long totalSizeDeleted);

    /**
     * Dimisss do DialogFragment.
     */
    void dismiss();

    /**
     * Mostrar mensagem de limpesa feita.
     */
    void showAlreadyCleanedDialog();

}
