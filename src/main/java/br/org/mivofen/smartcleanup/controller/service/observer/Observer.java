/*
 * Contract for observers of an ICleanUpListener: update signals a change, read from the subject
 * set with setSubject.
 */
package br.org.mivofen.smartcleanup.controller.service.observer;

import br.org.mivofen.smartcleanup.controller.thread.ICleanUpListener;

public interface Observer {

	void update();

	void setSubject(ICleanUpListener model);

}
