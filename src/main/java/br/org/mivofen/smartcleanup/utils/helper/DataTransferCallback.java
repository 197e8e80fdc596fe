package br.org.mivofen.smartcleanup.utils.helper;

/**
 * Interface usada para ser chamada em metodos referente as transferecias de dados.
 * @see {@link DataRevertHelper}
 */
public interface DataTransferCallback {

    /**
     * Called from onPostExecute on the UI thread. At most one fires per run.
     */
    void onSuccess();
    void onError();

}
