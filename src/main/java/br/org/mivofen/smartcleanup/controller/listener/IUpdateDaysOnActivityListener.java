/*
 * Callback that RefreshActivityDateChangedReceiver calls on every broadcast it receives.
 */
package br.org.mivofen.smartcleanup.controller.listener;

public interface IUpdateDaysOnActivityListener {
    void updateDays();
}
