/*
 * Stand-in for com.microsoft.services.msa.LiveConnectSession (MSA auth library, not served by any registry).
 * The app only declares a field of this type; the signed-in state is kept by the OneDrive SDK stand-in
 * (com.onedrive.sdk.authentication.MSAAuthenticator), so nothing is offered here.
 */
package com.microsoft.services.msa;

public final class LiveConnectSession {
    private LiveConnectSession() {
    }
}
