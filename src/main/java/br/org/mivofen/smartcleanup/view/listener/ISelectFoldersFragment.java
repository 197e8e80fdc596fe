package br.org.mivofen.smartcleanup.view.listener;

import br.org.mivofen.smartcleanup.model.LocalFolder;

import java.util.List;

/**
 * Interface generica para quem herdar actionbar, dialog, menu (utilizado no todo,parcial), progress
 */
public interface ISelectFoldersFragment {
	/**
	 * Atualiza lista
	 * @param folders
	 */
	public void updateListAdapterFolder(final List<LocalFolder> folders);
	
	/**
	 * Chamada realizada quando uma pasta e selecionada.<br>
	 * Principal funcao e selecionar o nodos filhos daquele nodo.
	 * @param file - arquivo selecionado
	 * @param isChecked - se e marcada ou nao a checkbox.
	 */
	void checkedFolder(final LocalFolder file, final boolean isChecked);
	
	/**
	 * Chamada realizada quando uma pasta e selecionada.<br>
	 * Principal funcao e mostrar o dialog das nuvens de destino.
	 * @param file - arquivo selecionado
	 * @param isChecked - se e marcada ou nao a checkbox.
	 */
	void showDialogSelectedCloud(final LocalFolder file, final boolean isChecked);
	
	/**
	 * Mostrar mensagem avisando que acoes selecinadas serao deletadas permanentemente e nao sincronizadas.
	 * @param file - arquivo selecionado
	 * @param isChecked - se e marcada ou nao a checkbox.
	 */
	void showWarningToRemovePermanentley(final LocalFolder file, final boolean isChecked);
	
	/**
	 * Mover na scroll para esta posicoa
	 */
	void moveScroll(final int position);
	
	/**
	 * Fecha o visibilidade do noClick
	 */
	public void closeNoClickRelativeLayout();
}
