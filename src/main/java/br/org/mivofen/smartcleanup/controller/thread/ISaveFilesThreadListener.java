package br.org.mivofen.smartcleanup.controller.thread;

/**
 * Interface usada para receber o resultado da execução da thread de salvar no banco.
 *
 */
public interface ISaveFilesThreadListener {
    
    /**
     * @param saved true se o salvamento terminou sem erro
     */
    public void finishedSave(boolean saved);

}
