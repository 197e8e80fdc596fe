/*
 * Stand-in for com.microsoft.services.msa.LiveAuthClient (MSA auth library, not served by any registry).
 * The app only declares a field of this type; sign-in itself is done by the OneDrive SDK stand-in
 * (com.onedrive.sdk.authentication.MSAAuthenticator), so nothing is offered here.
 */
package com.microsoft.services.msa;

public final class LiveAuthClient {
    private LiveAuthClient() {
    }
}
