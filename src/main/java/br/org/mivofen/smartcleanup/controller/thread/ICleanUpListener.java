package br.org.mivofen.smartcleanup.controller.thread;

import br.org.mivofen.smartcleanup.controller.service.observer.Observer;

/**
 * Observer contract of the cleanup pass: observers register, get update() on each post, then read
 * the posted value with getUpdate().
 */
public interface ICleanUpListener {
    
    /**
     * Indica o final da execução do processo de limpeza.
     */
    public void endProgress();
    
    /**
     * Register
     * @param obj
     */
    public void register(Observer obj);
    
    /**
     * UnRegister
     * @param obj
     */
    public void unregister(Observer obj);
    
    /**
     * Notify Observers
     */
    public void notifyObservers();
    
    /**
     * getUpdate
     * @param obj
     * @return
     */
    public Object getUpdate(Observer obj);
}
