package br.org.mivofen.smartcleanup.view.listener;

import android.view.View;

/**
 * Comunicação com a classe responsável por definir o comportamento do botão
 */
public interface IOnClickListener {

	/**
	 * Retorna o objetivo do Click.
	 */
	Object getItem(final int position);

	/**
	 * Ao clicar no item da lista
	 */
	void onClick(final View view, final int position);

}
