package br.org.mivofen.smartcleanup.view.listener;

/**
 * Interface para o gerenciamento de eventos quando finalizar o carregamento de memoria cloud.
 */
public interface ICloudMemory {

    /**
     * Chamado quando é clicado o botão de pre-visualizar.
     */
    void visibleLoadQuantityCloudMemory();

    /**
     * Atualizar no Dialog ou chama checkmydevice dependendo da quantidade de nuvem que o usuário possui.
     */
    void updateQuantityCloudMemory(int quantityInternalMemory, int quantityCloudMemory, long totalSizeDeleted, int typeOrderBy);
}
