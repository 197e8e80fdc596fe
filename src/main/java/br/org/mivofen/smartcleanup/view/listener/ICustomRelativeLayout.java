package br.org.mivofen.smartcleanup.view.listener;

/**
 * Comunicação com a classe responsável por definir o comportamento do botão de excluir
 */
public interface ICustomRelativeLayout {
	public void delete(final int position);
}
