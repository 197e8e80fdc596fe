/*
 * Uploads local files to OneDrive and handles the OneDrive login, logout, account name and storage
 * quota for the app. Login builds an SDK client through the interactive sign-in and keeps it in an
 * atomic reference, which the drive calls read afterwards. An upload walks a chain of folders: it
 * lists the drive root, picks or creates the app folder, lists that, picks or creates a subfolder
 * named after the file's local folder, lists that subfolder's files, and uploads only when the
 * file's name is absent. Results go to finishUpload. The login flag and user name persist in
 * shared preferences through setters that write only when the value changes.
 */
package br.org.mivofen.smartcleanup.controller.service.entity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.controller.service.listener.AbsUploadCloud;
import br.org.mivofen.smartcleanup.controller.thread.UploadTaskRunnable;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.utils.OneDriveFile;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.listener.IAnimBar;
import br.org.mivofen.smartcleanup.view.listener.IInternetConnection;
import br.org.mivofen.smartcleanup.view.listener.ISettingsFragment;

import com.microsoft.services.msa.LiveAuthClient;
import com.microsoft.services.msa.LiveConnectSession;
import com.microsoft.services.msa.LiveOperationException;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.ChunkedUploadSessionDescriptor;
import com.onedrive.sdk.extensions.Drive;
import com.onedrive.sdk.extensions.Folder;
import com.onedrive.sdk.extensions.IItemCollectionPage;
import com.onedrive.sdk.extensions.IItemCollectionRequest;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.ItemReference;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.logger.LoggerLevel;
import com.onedrive.sdk.options.Option;
import com.onedrive.sdk.options.QueryOption;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Classe que gerencia Upload de Arquivos para o OneDrive
 * Implementa IUploadCloud
 */
public class UploadCloudOneDrive extends AbsUploadCloud implements IUploadCloud {

    // static
    private static final String TAG = UploadCloudOneDrive.class.getName();

    // OneDrive Json fields
    public static final String ONE_DRIVE_JSON_RESULT_FIRST_NAME = "first_name";
    public static final String ONE_DRIVE_JSON_RESULT_LAST_NAME = "last_name";
    /**
     * The quota, total, remaining, state and exceeded keys are read from the raw drive JSON, in
     * checkQuotaCloud and in the upload failure callback.
     */
    public static final String ONE_DRIVE_JSON_RESULT_QUOTA = "quota";
    public static final String ONE_DRIVE_JSON_RESULT_TOTAL = "total";
    public static final String ONE_DRIVE_JSON_RESULT_EXCEEDED = "exceeded";
    public static final String ONE_DRIVE_JSON_RESULT_REMAINING = "remaining";
    public static final String ONE_DRIVE_JSON_RESULT_STATE = "state";
    public static final String ONE_DRIVE_JSON_RESULT_TYPE = "type";
    /**
     * These serve as type tags in getFoldersContent, which tags a child with a folder facet as
     * folder and every other child as photo, then keeps only the children whose tag was requested.
     */
    public static final String ONE_DRIVE_JSON_RESULT_FOLDER_TYPE = "folder";
    public static final String ONE_DRIVE_JSON_RESULT_PHOTO_TYPE = "photo";
    public static final String ONE_DRIVE_JSON_RESULT_VIDEO_TYPE = "video";
    public static final String ONE_DRIVE_JSON_RESULT_DESCRIPTION = "description";
    public static final String ONE_DRIVE_JSON_RESULT_ID = "id";
    public static final String ONE_DRIVE_JSON_RESULT_NAME = "name";
    public static final String ONE_DRIVE_JSON_RESULT_DATA = "data";
    public static final String ONE_DRIVE_JSON_PARAM_ME = "me";
    public static final String ONE_DRIVE_JSON_ERROR = "error";
    public static final String ONE_DRIVE_JSON_ERROR_CODE = "code";
    public static final String ONE_DRIVE_JSON_ERROR_CODE_QUOTA = "resource_quota_exceeded";

    // PermissionToken
    public static final String ONEDRIVE_APPFOLDER = "onedrive.appfolder";
    /**
     * These are the three scopes createConfig requests at sign-in.
     */
    public static final String ONEDRIVE_READWRITE = "onedrive.readwrite";
    public static final String ONEDRIVE_OFFLINE_ACCESS = "wl.offline_access";

    // Paths
    private static final String QUOTA_PATH = "me/skydrive/quota";
    /**
     * ROOT_PATH marks the drive root rather than naming an item. getOneDrivePath(ROOT_PATH) yields
     * "me/skydrive/files", which getFoldersContent cuts back to "me/skydrive" and lists as the
     * root, and createFolder posts under the root when given this constant.
     */
    private static final String ROOT_PATH = "me/skydrive";

    // SmartCleanUp Folder
    private static final String PLUS_STORAGE_FOLDER = "+Storage";
    /**
     * An existing root folder with one of these names is chosen in the order +Espaço, +Espacio,
     * +Storage. When none exists, the app's configured folder name is used and created.
     */
    private static final String MAIS_ESPACO_PASTA = "+Espaço";
    private static final String MAS_ESPACIO_CARPETA = "+Espacio";

    private static int BUFFER_SIZE = 1024;

    private OneDriveClient mConnectClient;
    /* Authentication for OneDrive */
    private final AtomicReference<IOneDriveClient> mClient = new AtomicReference<>();
    private LiveConnectSession mSession;
    private LiveAuthClient mAuthClient;

    /* OneDriveActivity */
    private Activity mainActivity;

    /**
     * This builder is shared by every getOneDrivePath call and is emptied after each use, so each
     * path starts from nothing.
     */
    private StringBuilder oneDrivePathBuilder ;

    /**
     * Constructor
     */
    public UploadCloudOneDrive() {
        // The login flag and user name come back from shared preferences, so the logged-in state
        // survives a restart even though no SDK client exists yet. The byte totals stay zero until
        // checkQuotaCloud fills them.
        super(TypeCloudServiceEnum.ONEDRIVE);

        // initial values
        totalBytesCloud = 0;
        totalBytesUsedCloud = 0;
        isCloudLoggedIn = Utils.getBooleanSharedPreferences("ONEDRIVE_USER_LOGIN");
        userCloudName = Utils.getStringSharedPreferences("ONEDRIVE_USER_NAME");
        oneDrivePathBuilder = new StringBuilder();
    } // constructor

    /**
     * Appends "/files" to an item id, e.g. "ABC" gives "ABC/files". Without the delete, a second
     * call with "DEF" would return "ABC/filesDEF/files". getFoldersContent relies on this suffix
     * being present.
     */
    private String getOneDrivePath (String fileId){
        String path = oneDrivePathBuilder.append(fileId).append("/files").toString();
        oneDrivePathBuilder.delete(0, oneDrivePathBuilder.length());
        return path;
    }

    /**
     * Creates the IClientConfig that will be used to connect to
     * the service.
     *
     * @return The generated configuration object
     */
    private IClientConfig createConfig() {

        // The authenticator supplies the app's client id and the three permission scopes to the
        // SDK. The SDK logger is set to debug level.
        MSAAuthenticator msaAuthenticator = new MSAAuthenticator() {
            @Override
            public String getClientId() {
                return "YOUR_ONEDRIVE_CLIENT_ID";
            }

            @Override
            public String[] getScopes() {
                return new String[] {
                        ONEDRIVE_READWRITE,
                        ONEDRIVE_APPFOLDER,
                        ONEDRIVE_OFFLINE_ACCESS
                };
            }
        };

        IClientConfig config = DefaultClientConfig.createWithAuthenticator(msaAuthenticator);
        config.getLogger().setLoggingLevel(LoggerLevel.Debug);
        return config;
    }

    /**
     * Get the client
     *
     * @return The OneDrive Client
     */
    /*package*/
    synchronized IOneDriveClient getOneDriveClient() {
        // The exception thrown when no client exists is the signal logIn uses to start the sign-in
        // flow.
        if (mClient.get() == null) {
            throw new UnsupportedOperationException("Unable to generate a new service object");
        }
        return mClient.get();
    }

    /**
     * Creates the OneDrive client
     *
     * @param serviceCreated Callback to invoke when the service is created
     */
    /*package*/
    synchronized void createOneDriveClient(Activity activity, final ICallback<Void> serviceCreated) {
        // The client is stored before serviceCreated is notified, because the success handler in
        // logIn calls getUserName and starts upload services that need the client. A failure is
        // passed through unchanged.
        OneDriveCallBack<IOneDriveClient> callback = new OneDriveCallBack<IOneDriveClient>(activity) {
            @Override
            public void success(final IOneDriveClient result) {
                mClient.set(result);
                serviceCreated.success(null);
            }

            @Override
            public void failure(final ClientException error) {
                serviceCreated.failure(error);
            }
        };

        // loginAndBuildClient runs the interactive sign-in on the given activity and reports the
        // built client to the callback.
        new OneDriveClient
                .Builder()
                .fromConfig(createConfig())
                .loginAndBuildClient(activity, callback);
    }

    /**
     * Nothing to do here: the login result arrives through the callback given to
     * loginAndBuildClient.
     */
    @Override
    public void onActivityOnResultLogin(int requestCode, int resultCode, Intent resultData,
			ISettingsFragment activity) {
    }

    @Override
    public void initClient() {
    }

    @Override
    public void startClient() {
    }

    @Override
    public void startUploadCloud(LocalFile localFile, UploadTaskRunnable task, TypeCloudServiceEnum typeCloud) {
        // When this check fails, the upload is reported as not uploaded at the final else, without
        // any drive request.
        final boolean checkConnect = Utils.wifiChecker(true);

        HashMap<String, OneDriveFile> rootFolders = null;
        HashMap<String, OneDriveFile> appRootFolders = null;
        HashMap<String, OneDriveFile> folderBeingUploadedFiles = null;

        OneDriveFile appRootFolder = null;
        OneDriveFile folderBeingUploaded = null;

        if (checkConnect) {
            String cloudFolderName = null;

            try {
                // pegam os FOLDERS do ROOT (Home, Documents, etc muito provavelmente)
                rootFolders = getFoldersContent(getOneDrivePath (ROOT_PATH), ONE_DRIVE_JSON_RESULT_FOLDER_TYPE);

                // rootFolders stays null only when the listing threw; then no app folder is
                // resolved below, nothing is uploaded and the upload ends as failed.
                if (rootFolders != null) {
                    if (rootFolders.containsKey(MAIS_ESPACO_PASTA)) {
                        cloudFolderName = MAIS_ESPACO_PASTA;
                    } else if (rootFolders.containsKey(MAS_ESPACIO_CARPETA)) {
                        cloudFolderName = MAS_ESPACIO_CARPETA;
                    } else if (rootFolders.containsKey(PLUS_STORAGE_FOLDER)) {
                        cloudFolderName = PLUS_STORAGE_FOLDER;
                    } // if
                } // if
            } catch (LiveOperationException | IllegalStateException e) {
                // sem as pastas do ROOT, segue com a pasta padrão do App
            } // try catch

            // Falling back stores the app's folder name through Utils.putCloudFolderName, and the
            // rest of the chain uses it as the app folder to find or create.
            if (cloudFolderName == null) {
                cloudFolderName = SmartCleanUpApplication.getInstance().getSmartCleanFolder();
                Utils.putCloudFolderName(cloudFolderName);
            }
            if (mConnectClient == null) {
                resumeUpload(null, false);
            }

            try {
                // cria/recupera a pasta do App dentro do rootFolders
                if (cloudFolderName != null && rootFolders != null) {
                    // cria o appFolder se ainda não existir
                    if (!rootFolders.containsKey(cloudFolderName)) {
                        // createFolder returns null when there is no client or the request fails.
                        // appRootFolder then stays null, no subfolder is resolved, and the upload
                        // ends as failed.
                        appRootFolder = createFolder(ROOT_PATH, cloudFolderName);
                        if (appRootFolder != null) {
                            WrapperLog.debug("+Storae_One_Drive_Debug", "App Folder Created");
                            rootFolders.put(appRootFolder.getFileName(), appRootFolder);
                        } // if
                    } else if (rootFolders != null && cloudFolderName != null) {
                        WrapperLog.debug("+Storae_One_Drive_Debug", "App Folder Opened");
                        appRootFolder = rootFolders.get(cloudFolderName);
                    } // if
                } // if

                WrapperLog.debug("+Storae_One_Drive_Debug", "Getting Folders Content");
                // busca os FOLDERS dentro do /appFolder/
                if (appRootFolder != null) {
                    // Only folder children of the app folder are listed. Their names are matched
                    // below against the local file's folder name.
                    appRootFolders = getFoldersContent(getOneDrivePath (appRootFolder.getFileId()), ONE_DRIVE_JSON_RESULT_FOLDER_TYPE);
                } // if

                if (appRootFolders != null) {
                    WrapperLog.debug("+Storae_One_Drive_Debug", "Folders content found");
                } else {
                    WrapperLog.debug("+Storae_One_Drive_Debug", "Folders content not found");
                } // if

                // Recupera/Cria a referencia de pastas de onde o arquivo deve ser exportado
                WrapperLog.debug("+Storae_One_Drive_Debug", "Creating/getting folder to be uploaded");
                // Because getFoldersContent never returns null, appRootFolders is non-null exactly
                // when appRootFolder is. The else branch therefore finds the subfolder already
                // present. Example: a file in local folder "Camera" goes to "<app folder>/Camera",
                // which is created on its first upload.
                if (appRootFolders != null && !appRootFolders.containsKey(localFile.getFolder().getName())) {
                    folderBeingUploaded = createFolder(appRootFolder.getFileId(), localFile.getFolder().getName());
                } else if (appRootFolder != null) {
                    folderBeingUploaded = appRootFolders.get(localFile.getFolder().getName());
                }

                if (folderBeingUploaded != null) {
                    WrapperLog.debug("+Storae_One_Drive_Debug", "Created/found folder to be uploaded");
                    // Busca o conteúdo dentro da Pasta onde o arquivo está sendo importado
                    WrapperLog.debug("+Storae_One_Drive_Debug", "Getting Folders Content");
                    // Since getFoldersContent tags every non-folder child as photo, this map holds
                    // every file in the target folder, keyed by name.
                    folderBeingUploadedFiles = getFoldersContent(getOneDrivePath (folderBeingUploaded.getFileId()),
                            ONE_DRIVE_JSON_RESULT_PHOTO_TYPE, ONE_DRIVE_JSON_RESULT_VIDEO_TYPE);
                } // if

                if (folderBeingUploaded != null) {
                    WrapperLog.debug("+Storae_One_Drive_Debug", "Folder Contents Found");
                    // Verifica se o arquivo que está sendo importado já existe, se não, importa
                    WrapperLog.debug("+Storae_One_Drive_Debug", "Checking if file exists on Clound");
                    // A file counts as existing by name alone. A cloud file with the same name
                    // makes finishUpload report success without sending any bytes.
                    if (!folderBeingUploadedFiles.containsKey(localFile.getName())) {
                        WrapperLog.debug("+Storae_One_Drive_Debug", "Uploading File");
                        // The folder's name becomes e.g. "+Storage/Camera". uploadFile reads only
                        // the folder id, so the renamed object does not change where the file
                        // lands.
                        folderBeingUploaded.setFileName(cloudFolderName + "/" + folderBeingUploaded.getFileName());
                        uploadFile(folderBeingUploaded, localFile, task, typeCloud);
                    } else {
                        WrapperLog.debug("+Storae_One_Drive_Debug", "File exists on Cloud");
                        finishUpload(localFile, true, task, typeCloud);
                    } // if
                } else {
                    finishUpload(localFile, false, task, typeCloud);
                } // if
            } catch (LiveOperationException e) {
                // Each caught failure is logged and reported to finishUpload as not uploaded.
                WrapperLog.debug("+Storae_One_Drive_Debug", "General Error " + e.getMessage());
                finishUpload(localFile, false, task, typeCloud);
            }  catch (IllegalStateException illegalState) {
                WrapperLog.debug("+Storae_One_Drive_Debug", "General Error " + illegalState.getMessage());
                finishUpload(localFile, false, task, typeCloud);
            } catch (FileNotFoundException fileNotFoundException) {
                WrapperLog.debug("+Storae_One_Drive_Debug", "General Error " + fileNotFoundException.getMessage());
                finishUpload(localFile, false, task, typeCloud);
            } catch (IOException ioException) {
                WrapperLog.debug("+Storae_One_Drive_Debug", "General Error " + ioException.getMessage());
                finishUpload(localFile, false, task, typeCloud);
            } // try catch
        } else {
			finishUpload(localFile, false, task, typeCloud);
        } // if
    } // startUploadCloud

    /**
     * Builds an Item with a Folder facet and posts it to the parent's children. The returned name
     * and id come from the server's response. Without a client, or on an HTTP error (which is
     * logged), the result is null.
     */
    private OneDriveFile createFolder(String parentFolderId, String folderName) {
        WrapperLog.debug("+Storae_One_Drive_Debug", "Creating folder in " + parentFolderId);
        IItemCollectionRequest request;

        OneDriveFile createdFile = null;

        if (mClient != null && mClient.get() != null) {
            Item newItem = new Item();
            newItem.name = folderName;
            newItem.folder = new Folder();

            // A null or empty id, or the ROOT_PATH constant, selects the drive root. Any other
            // value is taken as an item id.
            if (parentFolderId != null && parentFolderId != ROOT_PATH && !parentFolderId.equals("")) {
                request = mClient.get().getDrive().getItems(parentFolderId).getChildren().buildRequest();
            } else {
                request = mClient.get().getDrive().getRoot().getChildren().buildRequest();
            } // if

            try {
                Item item = request.post(newItem);
                createdFile = new OneDriveFile(item.name, item.id);
            } catch (ClientException e) {
                WrapperLog.error("Error during http request", e);
                createdFile = null;
            } // try
        } // if

        return createdFile;
    } // createFolder()

    /**
     * rootPath must contain "/files", as getOneDrivePath guarantees; otherwise the substring call
     * throws. Items are keyed by name, so when two children share a name the one listed last wins.
     */
    private HashMap<String, OneDriveFile> getFoldersContent(String rootPath, String... types) throws LiveOperationException{
        IItemCollectionPage iItemCollectionPage;

        HashMap<String, OneDriveFile> files = new HashMap<>();

        try {
            if (mClient != null && mClient.get() != null) {
                // Lists the children of the item rootPath names ("<id>/files", the drive root for
                // ROOT_PATH), page after page.
                String itemId = rootPath.substring(0, rootPath.lastIndexOf("/files"));
                iItemCollectionPage = (ROOT_PATH.equals(itemId) ? mClient.get().getDrive().getRoot()
                        : mClient.get().getDrive().getItems(itemId)).getChildren().buildRequest().get();

                List<Item> folders = new ArrayList<>(iItemCollectionPage.getCurrentPage());
                // Following getNextPage until it is null gathers every page. Reading only the
                // first page would miss existing folders and files, and the name checks in
                // startUploadCloud would then create or upload duplicates.
                while (iItemCollectionPage.getNextPage() != null) {
                    iItemCollectionPage = iItemCollectionPage.getNextPage().buildRequest().get();
                    folders.addAll(iItemCollectionPage.getCurrentPage());
                }

                for (int i = 0; i < folders.size(); i++) {
                    String type;
                    String name = folders.get(i).name;

                    if (folders.get(i).folder != null) {
                        type = ONE_DRIVE_JSON_RESULT_FOLDER_TYPE;
                    } else {
                        type = ONE_DRIVE_JSON_RESULT_PHOTO_TYPE;
                    } // if

                    // The break stops after the first matching type, so each child is put at most
                    // once even if a type is passed twice.
                    for (int j = 0; j < types.length; j++) {
                        String contenttype = types[j];
                        if (type.equals(contenttype)) {
                            String id = folders.get(i).id;
                            WrapperLog.debug(TAG, "Inserting folder " + name + " in the return List");
                            files.put(name, new OneDriveFile(name, id));
                            break;
                        }
                    }
                } // for
            }
        } catch (ClientException e) {
            WrapperLog.error("Error during http request", e);
            // Wrapping gives callers one checked type. startUploadCloud's first try swallows it,
            // so a failed root listing leaves rootFolders null and the upload ends as failed.
            throw new LiveOperationException(e.getMessage(), e);
        } // try

        // Never returns null; a missing client yields an empty map, and a failed request throws.
        return files;
    } // getFoldersContent()

    /**
     * Opens the file, creates an upload session at the file's name under the folder id, and
     * streams the file in chunks. The success and failure callbacks report to finishUpload. The
     * boolean result is not read by startUploadCloud in this class.
     */
    private boolean uploadFile (OneDriveFile oneDriveFolder, final LocalFile localFile,
                                final UploadTaskRunnable task, final TypeCloudServiceEnum typeCloud)
            throws LiveOperationException, IOException{

        WrapperLog.debug("+Storae_One_Drive_Debug", "uploadFile()");

        // A one-element array lets the anonymous callback write the flag, since captured locals
        // must be effectively final.
        final boolean[] isUploaded = {false};
        File tmpFile;
        BufferedInputStream fileStream;
        ChunkedUploadSessionDescriptor sessionDescriptor;
        Item item;

        tmpFile = new File(localFile.getPath());

        // With this option, an existing item of the same name in the target folder is replaced
        // rather than the upload failing on the conflict.
        Option option = new QueryOption("@name.conflictBehavior", "replace");

        // The stream opens before the try, so a missing file throws FileNotFoundException to
        // startUploadCloud, which reports failure. In that case the finally block is not reached,
        // and no stream exists to close.
        fileStream = new BufferedInputStream(new FileInputStream(tmpFile));

        sessionDescriptor = new ChunkedUploadSessionDescriptor();
        sessionDescriptor.name = tmpFile.getName();

        item = new Item();
        item.parentReference =  new ItemReference();
        item.parentReference.id = oneDriveFolder.getFileId();
        item.name = tmpFile.getName();

        try {

            // The session request is addressed by parent id plus file name. The upload provider is
            // given the stream and the file's length as the total size.
            mClient.get().getDrive()
                    .getItems(item.parentReference.id)
                    .getItemWithPath(tmpFile.getName())
                    .getCreateSession(sessionDescriptor)
                    .buildRequest()
                    .post()
                    .createUploadProvider(mClient.get(), fileStream, (int)tmpFile.length(), Item.class)
                    .upload(Collections.singletonList(option), new IProgressCallback<Item>() {

                        @Override
                        public void progress(long current, long max) {
                        }

                        @Override
                        public void success(final Item result) {
                            WrapperLog.debug("+Storage_One_Drive_Debug","File Uploaded");
                            isUploaded[0] = true;
                            finishUpload(localFile, true, task, typeCloud);
                        }

                        @Override
                        public void failure(final ClientException error) {
                            // On failure, the drive's quota state is fetched only while the quota
                            // is not yet marked full. A state of "exceeded" sets it full for this
                            // cloud type, and the file is then reported as not uploaded.
                            isUploaded[0] = true;
                            WrapperLog.debug("+Storae_One_Drive_Debug","Error in Upload process with message: " + error.getMessage());
                            if (!isQuotaFull()) {
                                Drive result = mClient.get().getDrive().buildRequest().get();
                                String state = result.getRawObject().getAsJsonObject(ONE_DRIVE_JSON_RESULT_QUOTA).get(ONE_DRIVE_JSON_RESULT_STATE).getAsString();
                                if (state.equals(ONE_DRIVE_JSON_RESULT_EXCEEDED)) {
                                    setQuotaFull(true, typeCloud);
                                }
                            }
                            finishUpload(localFile, false, task, typeCloud);
                        }
                    });
        }catch(Exception exception){
            // Exceptions from building the session or from the upload call are only logged here,
            // and the method returns false.
            WrapperLog.debug("+Storae_One_Drive_Debug", "Error in Upload process with message: " + exception.getMessage());
            isUploaded[0] = false;
        } finally {
            // The stream is closed whether the upload call returned or threw. A close error is
            // only logged.
            try {
                fileStream.close();
            } catch (IOException e) {
                WrapperLog.debug("+Storae_One_Drive_Debug", "Error closing " + e.getMessage());
            }
        }

        return isUploaded[0];
    } // uploadFile()

    @Override
    public void logIn(final ISettingsFragment iSettingsFragment, Context context) {
        // The context must be an Activity, because the SDK sign-in runs on it; any other Context
        // makes this cast throw.
        final Activity activity = (Activity)context;

        if (iSettingsFragment != null) {
            // The overlay that blocks clicks is hidden again by the failure callback and by
            // getUserName's branches.
            iSettingsFragment.visiblyNoClickRelative();
        }

        // Define callback que se invocado ao finalizar a função de login
        final ICallback<Void> serviceCreated = new OneDriveCallBack<Void>(activity) {
            @Override
            public void success(final Void result) {
                // Success marks the account logged in, records OneDrive as the connected cloud,
                // loads the account name when a fragment is present, and starts the upload and
                // observer services.
                setCloudLoggedIn(true);
                Utils.putConnectedCloud(TypeCloudServiceEnum.ONEDRIVE.name());

                // set username
                if (iSettingsFragment != null) {
                    getUserName(iSettingsFragment);
                } // if

                // start upload services
                SmartCleanUpBO.getInstance().startUploadFileService();
                SmartCleanUpBO.getInstance().startUploadObserverService();
            }

            @Override
            public void failure(final ClientException error) {
                // Failure clears the flag and the stored name, resets the cloud button, hides the
                // overlay and shows a long toast.
                setCloudLoggedIn(false);
                setUserCloudName(null);
                if (iSettingsFragment != null) {
                    iSettingsFragment.updateButtonChooseCloud(false, TypeCloudServiceEnum.ONEDRIVE, false);
                    iSettingsFragment.unvisiblyNoClickRelative();
                } // if
                Toast.makeText(SmartCleanUpApplication.getContext(),
                         R.string.account_login_failure_msg, Toast.LENGTH_LONG).show();
            }
        };

        try {
            // getOneDriveClient() throws when no client exists, and that exception is what starts
            // login; if a client already exists, serviceCreated runs at once when logged out.
            getOneDriveClient();
            if (!isCloudLoggedIn()) {
                serviceCreated.success(null);
            }
        } catch (final UnsupportedOperationException e) {
            // unable to get the client, create the service
            createOneDriveClient(activity, serviceCreated);
        }
    } // logIn()

    @Override
    public synchronized void logOut(final ISettingsFragment iSettingsFragment) {
        // Logout runs only when logged in. With no client (none rebuilt since the app started) the
        // account is logged out all the same, without the SDK's sign-out.
        if (isCloudLoggedIn == true) {
            // The handler is bound to the main looper so the overlay can be hidden on the UI
            // thread from inside the logout callback.
            final Handler handler = new Handler(SmartCleanUpApplication.getContext().getMainLooper());

            // logout from onedrive
            SmartCleanUpBO.getInstance().stopAllObserversAndServices();
                final ICallback<Void> loggedOut = new ICallback<Void>() {
                    @Override
                    public void success(final Void result) {
                        // Clearing the client makes sessionChecker return false and makes the next
                        // logIn rebuild it. The quota totals go to zero, and this cloud's file
                        // records are deleted from the database.
                        mClient.set(null);
                        setCloudLoggedIn(false);
                        setUserCloudName(null);
                        setTotalBytesCloud(0);
                        setTotalBytesUsedCloud(0);

                        Utils.removeConnectedCloud(TypeCloudServiceEnum.ONEDRIVE.name());

                        try {
                            SmartCleanUpBO.getInstance().deleteAllFilesByCloudType(getCloudType());
                        } catch (SQLException sqlException) {
                            WrapperLog.error("DeleteStopService - SQLException: " + sqlException);

                            if (iSettingsFragment != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        iSettingsFragment.unvisiblyNoClickRelative();
                                    }
                                });
                            }
                        } // try catch

                        if (iSettingsFragment != null) {
                            iSettingsFragment.setLoggedIn(false, TypeCloudServiceEnum.ONEDRIVE);
                            iSettingsFragment.unvisiblyNoClickRelative();
                        } //if
                        Utils.toastMakeText(SmartCleanUpApplication.getContext(),
                                R.string.settings_account_disconnect_onedrive, Toast.LENGTH_LONG);

                        SmartCleanUpBO.getInstance().startUploadObserverService();
                    }

                    @Override
                    public void failure(final ClientException ex) {
                        if (iSettingsFragment != null) {
                            iSettingsFragment.unvisiblyNoClickRelative();
                        }
                    }
                };
            if (mClient.get() != null) {
                mClient.get().getAuthenticator().logout(loggedOut);
            } else {
                loggedOut.success(null);
            } // if
        } // if
    } // logOut()

    @Override
    public boolean isCloudLoggedIn() {
        return isCloudLoggedIn;
    } // isCloudLoggedIn()

    @Override
    public boolean sessionChecker() {
        // This reports whether an SDK client exists, which is separate from the persisted login
        // flag. After a restart the flag can be true while no client exists.
        return mClient.get() != null;
    } // sessionChecker()

    @Override
    public void setCloudLoggedIn(boolean isCloudLoggedIn) {
        // The preference is written only when the flag actually changes.
        if (isCloudLoggedIn != this.isCloudLoggedIn) {
            this.isCloudLoggedIn = isCloudLoggedIn;
            Utils.putBooleanSharedPreferences(isCloudLoggedIn, "ONEDRIVE_USER_LOGIN");
        } // if
    } // setCloudLoggedIn()

    @Override
    public  boolean isSignedInUser() {
        return false;
    }

    @Override
    public String getUserCloudName() {
        return userCloudName;
    }

    @Override
    public void setUserCloudName(String userCloudName) {
        // The preference is written when either value is null or the two differ, so setting null
        // is written even when the stored name is already null.
        if (this.userCloudName == null || userCloudName == null || !this.userCloudName.equals(userCloudName)) {
            this.userCloudName = userCloudName;
            Utils.putStringSharedPreferences("ONEDRIVE_USER_NAME", userCloudName);
        } // if
    } // setUserCloudName()

    @Override
    public void setActivity(Activity activity) {
        mainActivity = activity;
    }

    @Override
    public void userInfoData(final ISettingsFragment settingsFragment) {
        // With a non-null fragment, this loads the account name through resumeUpload.
        resumeUpload(settingsFragment, false);
    } // userInfoData()

    // get user name
    private void getUserName(final ISettingsFragment iSettingsFragment) {
        // A stored empty name skips the request and just redraws the button. A null or non-empty
        // name fetches the drive asynchronously when a client exists.
        String userName = getUserCloudName();
        if (userName != null && userName.isEmpty()) {
            if (iSettingsFragment != null) {
                iSettingsFragment.updateButtonChooseCloud(true, TypeCloudServiceEnum.ONEDRIVE, false);
                iSettingsFragment.unvisiblyNoClickRelative();
            }
        }else {
            if (mClient != null && mClient.get() != null) {
                mClient.get().getDrive().buildRequest().get(new ICallback<Drive>() {
                    @Override
                    public void success(Drive result) {
                        // The display name is read from the raw drive JSON at
                        // owner.user.displayName.
                        setUserCloudName(result.getRawObject().getAsJsonObject("owner").getAsJsonObject("user").get("displayName").getAsString());
                        iSettingsFragment.updateButtonChooseCloud(true, TypeCloudServiceEnum.ONEDRIVE, false);
                        iSettingsFragment.unvisiblyNoClickRelative();
                    }

                    @Override
                    public void failure(ClientException ex) {
                        // Both callbacks redraw the button and hide the overlay, so the settings
                        // screen recovers whether or not the name was fetched.
                        iSettingsFragment.updateButtonChooseCloud(true, TypeCloudServiceEnum.ONEDRIVE, false);
                        iSettingsFragment.unvisiblyNoClickRelative();
                    }
                });
            } // if
        } // if
    } // getUserName()

    public void resumeUpload(final ISettingsFragment iSettingsFragment, boolean isAllCloudProgress) {
        // Loads the account name; its callbacks redraw the OneDrive panel and hide the overlay.
        // Uploads call this with no fragment, and then nothing is loaded.
        if (iSettingsFragment != null) {
            getUserName(iSettingsFragment);
        }
    } // resumeUpload()

    // ISettingsScreenFragment
    @Override
    public boolean resumeSettingsScreenFragment(final IInternetConnection iInternetConnection,
			final ISettingsFragment settingsFragment) {
        // Only the persisted login flag is returned; no session or network check is made.
        return isCloudLoggedIn();
    } // resumeSettingsScreenFragment()

    public void isInternetConnected(final IInternetConnection iInternetConnection) {
        // The connectivity result is delivered to iInternetConnection rather than returned.
        Utils.wifiChecker(SmartCleanUpApplication.getContext(), TypeCloudServiceEnum.ONEDRIVE,
                iInternetConnection, true, true);
    } // isInternetConnected()

    // ISettingsCloudServiceScreenFragment
    @Override
    public void resumeSelectCloudServiceFragment(final ISettingsFragment iSettingsFragment) {
        // Loads the account name when a fragment is given, the same as userInfoData.
        resumeUpload(iSettingsFragment, true);
    } // resumeSelectCloudServiceFragment

    // quota
    @Override
    public long getTotalBytesUsedCloud() {
        return totalBytesUsedCloud;
    }
    @Override
    public void setTotalBytesUsedCloud(long totalBytesUsedCloud) {
        // The totals are filled by checkQuotaCloud and reset to zero on logout.
        this.totalBytesUsedCloud = totalBytesUsedCloud;
    }

    @Override
    public long getTotalBytesCloud() {
        return totalBytesCloud;
    }
    @Override
    public void setTotalBytesCloud(long totalBytesCloud) {
        this.totalBytesCloud = totalBytesCloud;
    }
    
    /**
     * Consulta a cota do OneDrive e faz o preenchimento da ProgressBar
     */
    @Override
    public void checkQuotaCloud(final View view, final IAnimBar iAnimationBar, final boolean isProgressBar) {
        // When logged in with a client, the quota is read from the drive JSON as decimal strings,
        // and used is total minus remaining. Example: total 5368709120 and remaining 1073741824
        // give used 4294967296. The bar is animated after the values are stored. A failed request
        // is only logged and the bar is not animated.
        if (isCloudLoggedIn() == true) {
            if (mClient != null && mClient.get() != null) {
                mClient.get().getDrive().buildRequest().get(new ICallback<Drive>() {
                    @Override
                    public void success(Drive result) {
                        String quota = result.getRawObject().getAsJsonObject(ONE_DRIVE_JSON_RESULT_QUOTA).get(ONE_DRIVE_JSON_RESULT_TOTAL).getAsString();
                        String remaining = result.getRawObject().getAsJsonObject(ONE_DRIVE_JSON_RESULT_QUOTA).get(ONE_DRIVE_JSON_RESULT_REMAINING).getAsString();

                        long quotaLong = Long.parseLong(quota, 10);
                        setTotalBytesUsedCloud(quotaLong - Long.parseLong(remaining, 10));
                        setTotalBytesCloud(quotaLong);

                        if (iAnimationBar != null) {
                            iAnimationBar.animationBar(view, TypeCloudServiceEnum.ONEDRIVE, isProgressBar);
                        }
                    }

                    @Override
                    public void failure(ClientException ex) {
                        WrapperLog.error("ERROR Quota : " + ex.getMessage());
                    }
                });
            } else {
                // Without a client, the bar is drawn at once from the stored totals, which are
                // zero until a quota response has been stored.
                iAnimationBar.animationBar(view, TypeCloudServiceEnum.ONEDRIVE, isProgressBar);
            } // if
        } else {
            // leaves the ProgressBar Unvisible
            iAnimationBar.animationBar(view, TypeCloudServiceEnum.ONEDRIVE, isProgressBar);
        } // if
    } // checkQuotaCloud()

    @Override
    public void checkQuotaCloud(IAnimBar iAnimationBar) {
        // This overload passes a null view and asks for the non-progress-bar mode.
        checkQuotaCloud(null, iAnimationBar, false);
    } // checkQuotaCloud()

    @Override
    public boolean isProgressBarActivated() {
        return progressBarActivated;
    } // isProgressBArActivated()

    @Override
    public void setProgressBarActivated(boolean progressBarActivated) {
        // The flag is only stored and read here; it does not change how the quota is fetched.
        this.progressBarActivated = progressBarActivated;
    } // setProgressBarActivated()

    @Override
    public void resumeMainScreenFragment() {
    }
} // class
