package br.org.mivofen.smartcleanup.view.listener;

import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;

/**
 * Eventos comuns para as animações de imagens genéricas.
 **/
public interface IAnimationEvent {

	/**
	 * FadeInAnimatorListener calls this when its animation ends, passing the cloud type it was
	 * built with.
	 */
	void execute(final TypeCloudServiceEnum typeCloud);
}
