package br.org.mivofen.smartcleanup.view.listener;

public interface ICheckButtonActionBar  {
	/**
	 * Realiza toda a configuração do action bar quando o mesmo é clicado.
	 **/
	public void checkClicked();
}
