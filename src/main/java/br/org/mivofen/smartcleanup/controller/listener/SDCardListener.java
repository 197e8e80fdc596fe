/*
 * Callback RemoveMediaReceiver fires once the media scanner reports it has finished.
 */
package br.org.mivofen.smartcleanup.controller.listener;

public interface SDCardListener {
    void changeSDCARD();
}
