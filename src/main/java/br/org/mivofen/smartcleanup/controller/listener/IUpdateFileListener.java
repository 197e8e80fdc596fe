/*
 * Callbacks ImageUploadReceiver fires per uploaded file, at upload end, and on full quota.
 */
package br.org.mivofen.smartcleanup.controller.listener;

public interface IUpdateFileListener {
    void update(String filePath, int typeCloud);
    void uploadEnded();
    void quotaFull(int cloudid);
}
