package br.org.mivofen.smartcleanup.view.listener;

import android.view.View;

import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;

/**
 * Interface das configurações de animações de visibilidade para o pressed Dropbox, Box, Google Drive.
 */
public interface IAnimBar {


	void animationBar(final View view, final TypeCloudServiceEnum typeCloud, boolean isRefresh);
		
}
