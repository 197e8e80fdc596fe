package br.org.mivofen.smartcleanup.view.listener;

/**
 * Listener utilizado para atualização do progresso da classe de restore.
 */
public interface IUpdateProgressListener {

	/**
	 * Atualiza o progresso do restore. 
	 * @param progress - Porcentagem do progresso: 0 -100
	 */
	public void onUpdateProgress(final int progress);
}
