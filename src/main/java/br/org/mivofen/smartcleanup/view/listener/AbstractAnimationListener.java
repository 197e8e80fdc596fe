package br.org.mivofen.smartcleanup.view.listener;

/**
 * Classe Abstrata com eventos comuns a todas as classes de listens de animações.
 **/
public class AbstractAnimationListener {
	
	//Eventos
	private IAnimationEvent event;
	
	/**
	 * Retorna o evento a ser executado.
	 */
	public IAnimationEvent getEvent() {
		// Null until setEvent is called.
		return event;
	}

	/**
	 * Seta o evento a ser executado.
	 */
	public void setEvent(IAnimationEvent event) {
		this.event = event;
	}

}
