/*
 * Callback that LowBatteryReceiver invokes after it finds the battery status insufficient.
 */
package br.org.mivofen.smartcleanup.controller.listener;

public interface ILowBattery {
    void updateStatusLowBattery();
}
