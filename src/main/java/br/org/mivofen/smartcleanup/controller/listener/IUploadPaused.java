/*
 * Callback taking a cloud type, a file name, and pause and not-found flags.
 */
package br.org.mivofen.smartcleanup.controller.listener;

public interface IUploadPaused {
    void pause(int typeCloud, String fileName, boolean isPaused, boolean fileNotFound);
}
