/*
 * Shared string constants naming device connection, disconnection and mount events, transfer
 * success and error broadcasts, and keys for a moved-file count and a first-usage flag; interface
 * fields are implicitly public, static and final.
 */
package br.org.mivofen.smartcleanup.abstracts;

public interface DataTransferActions {

    static final String DEVICE_CONNECTED = "br.org.mivofen.DEVICE_CONNECTED";

    static final String DEVICE_DISCONNECTED = "br.org.mivofen.DEVICE_DISCONNECTED";

    static final String TRANSFER_ERROR_BROADCAST = "br.org.mivofen.smartcleanup.TRANSFER_ERROR";

    static final String TRANSFER_SUCCESS_BROADCAST = "br.org.mivofen.smartcleanup.TRANSFER_SUCCESS";

    static final String DEVICE_MOUNTED_TO_BACKUP = "br.org.mivofen.DEVICE_MOUNTED_TO_BACKUP";

    static final String AMOUNT_FILES_MOVED = "br.org.mivofen.smartcleanup.AMOUNT_FILES_MOVED";

    static final String FIRST_USAGE = "br.org.mivofen.smartcleanup.firstusage";

}
