package br.org.mivofen.smartcleanup.view.listener;

/**
 * Interface que deve ser implementada para atualizar o Header caso haja mudancas no cabecalho
 */
public interface IUpdatableHeader {
	void fillHeader();
	void fillSelection();
	boolean isRemoving();
}
