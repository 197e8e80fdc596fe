package br.org.mivofen.smartcleanup.view.listener;

import android.widget.ImageView;

/**
 * Interface que permite receber as notificacoes de mudancas em um progressbar'.
 */
public interface IProgressBarVisibility {
	void onSetVisibilityCalled(int visibility, int position, ImageView imageView);
}
