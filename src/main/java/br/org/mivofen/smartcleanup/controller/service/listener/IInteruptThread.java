package br.org.mivofen.smartcleanup.controller.service.listener;

/**
 * This interface manage if thread has interrupted
 * 
 */
public interface IInteruptThread {
    /**
     * Checks if the thread is interrupted.
     *
     * @return true, if interrupted
     */
    public boolean isInterupted();

}
