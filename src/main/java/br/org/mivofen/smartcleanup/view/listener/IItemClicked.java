/*
 * Reports the position of a clicked item to its listener.
 */
package br.org.mivofen.smartcleanup.view.listener;

public interface IItemClicked {
	void itemClicked(final int position);
}
