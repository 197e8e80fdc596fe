/*
 * Callback contract with a single no-argument, no-result method, updateInfoUpload.
 */
package br.org.mivofen.smartcleanup.controller.listener;

public interface ITotalValueToUpload {
    void updateInfoUpload();
}
