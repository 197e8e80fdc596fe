package br.org.mivofen.smartcleanup.utils.helper;

import java.io.IOException;

/**
 * Responsável por gerenciar exceptions que são referente a transferencia de dados.
 */
public class DataTransferException extends IOException {

    private IOException ioException;

    /**
     * The IOException is kept in a field, not as the cause. Read it through getException().
     */
    public DataTransferException(IOException ioEx) {
        ioException = ioEx;
    }
    public IOException getException() {
        return ioException;
    }
}
