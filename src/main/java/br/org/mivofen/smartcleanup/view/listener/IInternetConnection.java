package br.org.mivofen.smartcleanup.view.listener;

import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;

/**
 * Interface que devera ser implementada para escultar quando a verificação da conexão foi encerrada
 */
public interface IInternetConnection {
	/**
	 * Método chamado ao final da verificação de conexão
	 */
	public void isInternetConnected(final boolean isOnline, final TypeCloudServiceEnum typeCloud);
	
	/**
	 * Método chamado ao final da verificação de conexão de forma sincrona
	 */
	public void isInternetConnectedSync();
	
}
