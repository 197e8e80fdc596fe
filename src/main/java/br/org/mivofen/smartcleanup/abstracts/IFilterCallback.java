/*
 * Callback reporting that filtering finished and whether files remain.
 */
package br.org.mivofen.smartcleanup.abstracts;

public interface IFilterCallback {
    void onFilterFinish(boolean listFileNotEmpty);
}
