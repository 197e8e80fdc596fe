/*
 * Turns a plain view click into an IOnClickListener call that carries the row position fixed at
 * construction, so one handler can serve many rows.
 */
package br.org.mivofen.smartcleanup.view.listener;

import android.view.View;

/**
 * Classe responsável por manter a ordem de referência do adapter.
 */
public class OnClickListenerAdapter implements View.OnClickListener {

    private final transient int position;
	private final transient IOnClickListener onClickListener;

	public OnClickListenerAdapter(final IOnClickListener onClickListener, final int position) {
		this.onClickListener = onClickListener;
		this.position = position;
	}

	@Override
	public void onClick(final View v) {
		onClickListener.onClick(v, position);
	}
}
