/*
 * Fetches the Google Drive storage quota and display name in the background, then refreshes the
 * animation bar on the UI thread. doInBackground binds the credential to the stored email,
 * requests About with a field mask, and writes usage, limit and name back through the interface.
 * Two flags carry the outcome to onPostExecute: isErrorUserName marks any failure, and
 * isAuthErrorUserName marks one tied to authorization. As an AsyncTask, each instance can be
 * executed once.
 */
package br.org.mivofen.smartcleanup.controller.service.entity;

import android.os.AsyncTask;
import android.view.View;

import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.listener.IAnimBar;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.model.About;

import java.io.IOException;

public class LoadQuotaUser  extends AsyncTask<Void, Void, Void>  {

    /**
     * Both flags default to false, so the early return for a null email leaves them unset and
     * onPostExecute treats that case as success.
     */
    boolean isErrorUserName = false;
    boolean isAuthErrorUserName = false;

    /**
     * Stored as the total when the quota reports no limit.
     */
    public static final long S_DEFAULT_LIMIT = 32985348833280L;
    /**
     * A partial-response mask, so only the listed quota fields and the user's display name are
     * filled; every field read below must appear in it.
     */
    private static final String FIELDS_ABOUT_DATA_LIMIT = "storageQuota(limit,usage,usageInDrive,usageInDriveTrash),user(displayName)";

    private IUploadCloudGoogleDrive uploadCloudGoogleDrive;
    private transient View view;
    private transient boolean isProgressBar;
    private final transient IAnimBar iAnimationBar;

    public LoadQuotaUser(View view, IAnimBar iAnimationBar, boolean isProgressBar,
                         IUploadCloudGoogleDrive uploadCloudGoogleDrive) {
        WrapperLog.error("Logs", "LoadQuota()");
        this.iAnimationBar = iAnimationBar;
        this.view = view;
        this.isProgressBar = isProgressBar;
        this.uploadCloudGoogleDrive = uploadCloudGoogleDrive;
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            WrapperLog.error("Logs", "LoadQuota doInBackground");
            if (uploadCloudGoogleDrive.getDriveClient() != null) {
                try {
                    WrapperLog.error("Logs", "LoadQuotaUser Credential: " + (uploadCloudGoogleDrive.getCredential().getSelectedAccountName() != null));
                    if (uploadCloudGoogleDrive.getUserCloudEmail() != null) {

                        // Binds the credential to the stored account before the request.
                        uploadCloudGoogleDrive.credentialName(uploadCloudGoogleDrive.getUserCloudEmail());
                        About about = uploadCloudGoogleDrive.getDriveClient().about()
                                .get()
                                .setFields(FIELDS_ABOUT_DATA_LIMIT)
                                .execute();

                        if (about != null) {
                            // A missing usage is stored as 0 rather than left unset.
                            final long usedCloudBytes = about.getStorageQuota().getUsage() == null ? 0 : about.getStorageQuota().getUsage();
                            uploadCloudGoogleDrive.setTotalBytesUsedCloud(usedCloudBytes);

                            // Boxed Long because the limit may be absent; for example, a null
                            // limit stores S_DEFAULT_LIMIT as the total.
                            final Long totalBytesCloud = about.getStorageQuota().getLimit() == null ? S_DEFAULT_LIMIT : about.getStorageQuota().getLimit();
                            uploadCloudGoogleDrive.setTotalBytesCloud(totalBytesCloud);
                            ((UploadCloudGoogleDrive) uploadCloudGoogleDrive).setUserCloudName(about.getUser().getDisplayName());
                        }
                        // Clears both flags on success.
                        isErrorUserName = false;
                        isAuthErrorUserName = false;
                    } else {
                        //UserCloudEmail is null
                        return null;
                    }

                } catch (IllegalArgumentException e) {
                    // Counted as an auth error, so onPostExecute will not call connectQuotaGoogle.
                    WrapperLog.error("Logs", "Google drive error: " + e.getMessage());
                    isErrorUserName = true;
                    isAuthErrorUserName = true;
                }
            } else {
                // Without a Drive client this is a non-auth error, so onPostExecute calls
                // connectQuotaGoogle if a main activity exists.
                WrapperLog.error("Logs", "LoadQuotaUser uploadCloudGoogleDrive.driveClient null");
                isErrorUserName = true;
                isAuthErrorUserName = false;
            }

        } catch (UserRecoverableAuthIOException e) {
            // Must be caught before IOException, of which it is a subclass; it launches the
            // recovery intent with RESOLVE_CONNECTION_AUTH_ERROR and sets the auth flag so
            // connectQuotaGoogle is skipped.
            WrapperLog.error("Logs", "LoadQuotaUser UserRecoverableAuthIOException: " + e);
            if (uploadCloudGoogleDrive.getMainActivity() != null && e.getIntent() != null) {
                uploadCloudGoogleDrive.getMainActivity().startActivityForResult(e.getIntent(), Utils.RESOLVE_CONNECTION_AUTH_ERROR);
            }
            isErrorUserName = true;
            isAuthErrorUserName = true;

        } catch (IOException e) {
            // Any other I/O failure is treated as a non-auth error.
            WrapperLog.error("Logs", "LoadQuotaUser IOException: " + e);
            isErrorUserName = true;
            isAuthErrorUserName = false;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {  WrapperLog.error("Logs", "LoadQuotaUser onPostExecute");

        // The bar is animated in both branches; the branches differ only in whether
        // connectQuotaGoogle runs.
        if (!isErrorUserName) {

            if (iAnimationBar != null) {
                WrapperLog.error("Logs", "LoadQuotaUser onPostExecute IF");
                iAnimationBar.animationBar(view, TypeCloudServiceEnum.GOOGLEDRIVE, isProgressBar);
            }
        } else {
            WrapperLog.error("Logs", "LoadQuota ELSE onPostExecte");
            if (iAnimationBar != null) {
                WrapperLog.error("Logs", "LoadQuotaUser onPostExecute IF2");
                iAnimationBar.animationBar(view, TypeCloudServiceEnum.GOOGLEDRIVE, isProgressBar);
            }

            // Runs only when isErrorUserName is true, isAuthErrorUserName is false and an activity
            // exists; for example, a null Drive client gives true and false, so it is called.
            if (uploadCloudGoogleDrive.getMainActivity() != null && !isAuthErrorUserName) {
                WrapperLog.error("Logs", "LoadQuotaUser UserRecoverableAuthIOException onPostExecute if");
                uploadCloudGoogleDrive.connectQuotaGoogle();
            }
        }
    }
}
