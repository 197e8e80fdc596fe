/*
 * Single callback that lets an implementer react to a back press.
 */
package br.org.mivofen.smartcleanup.controller.activity;

public interface IBackPressListener
{
	void onBackPress();
}
