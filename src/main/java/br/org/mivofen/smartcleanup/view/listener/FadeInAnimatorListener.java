package br.org.mivofen.smartcleanup.view.listener;

import android.animation.Animator;
import android.view.View;

import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;

/**
 * Esta classe é utilizada para tratar os eventos da animação fade-in.<br>
 * Pode ser utilizado na animação da action bar, nos botões de seleção de nuvem e outros.
 **/
public class FadeInAnimatorListener extends AbstractAnimationListener implements Animator.AnimatorListener {

	//VIEW
	private View view;
	private int visibility;
	private TypeCloudServiceEnum typeCloud;
		
	public FadeInAnimatorListener(final View view, final int visibility, final TypeCloudServiceEnum typeCloud){
		this.view = view;
		this.visibility = visibility;
		this.typeCloud = typeCloud;
	}
		
	/**
	 * Evento executado ao cancelar animação
	 */
	@Override
	public void onAnimationCancel(Animator animation) {
		
	}

	/**
	 * Evento executado ao finalizar animação
	 */
	@Override
	public void onAnimationEnd(Animator animation) {
		// The event must be set before the animation ends, or this throws NullPointerException. A
		// cancelled Animator also calls onAnimationEnd, so the event runs after a cancel as well.
		this.getEvent().execute(this.typeCloud);
	}

	/**
	 * Evento executado ao repetir animação
	 */
	@Override
	public void onAnimationRepeat(Animator animation) {
		
	}

	/**
	 * Evento executado ao iniciar animação
	 */
	@Override
	public void onAnimationStart(Animator animation) {
		// Visibility is applied at the start so the view can be seen while it fades in, not only
		// after.
		this.view.setVisibility(this.visibility);
	}

}
