package br.org.mivofen.smartcleanup.view.component;

/**
 * Interface used to show or hide the multi-touch block view
 *
 */
public interface IBlockMultTouchHolder {

    /**
     * Show the multi-touch block view
     */
    void showMultTouchBlockView();

    /**
     * Hide the multi-touch block view
     */
    void hideMultTouchBlockView();
}
