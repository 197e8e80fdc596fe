/*
 * Callback that the service's timer runnable invokes each time the interval elapses.
 */
package br.org.mivofen.smartcleanup.controller.service.schedule;

interface ICustonAlarmManagerService {

	void tryToUploadAgain();

}
