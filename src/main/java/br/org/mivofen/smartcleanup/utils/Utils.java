/*
 * Shared static helpers for the cleanup app: preference reads and writes on the application's
 * SharedPreferences, network checks, storage size and backup-path calculations, file deletion on
 * primary storage and SD card followed by media rescans, and formatting of sizes, percentages and
 * toasts. Many helpers take their context and preferences from SmartCleanUpApplication, so that
 * application object must exist before they run. initFonts must run before the font getters, which
 * otherwise return null. Network state lives in static fields. wifiChecker(boolean) refreshes the
 * 3G and Wi-Fi flags, while the listener-based checks write a shared status from a background
 * thread and report it on the main looper. The scheduling helpers store the next and original run
 * dates as epoch milliseconds, which the day and millisecond getters read back.
 */
package br.org.mivofen.smartcleanup.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.support.v7.view.ContextThemeWrapper;
import android.text.format.Formatter;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.controller.bo.SmartCleanUpBO;
import br.org.mivofen.smartcleanup.controller.service.factory.UploadCloudFactory;
import br.org.mivofen.smartcleanup.model.LocalFile;
import br.org.mivofen.smartcleanup.model.LocalFolder;
import br.org.mivofen.smartcleanup.model.domain.enumeration.ConnectionSettingEnum;
import br.org.mivofen.smartcleanup.model.domain.enumeration.FrequencySettingEnum;
import br.org.mivofen.smartcleanup.model.domain.enumeration.SettingsEnum;
import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.utils.helper.LocalHelper;
import br.org.mivofen.smartcleanup.utils.helper.UriUtils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.listener.IInternetConnection;
import br.org.mivofen.smartcleanup.view.utils.StorageHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Every member is static, so all callers in the process share the same context, font, network-flag
 * and probe-status fields. The private constructor below keeps the class from being instantiated.
 */
public final class Utils {

    public static final String VALUE_75 = "75";
    /**
     * Memory source codes. getFreeSpace treats any code but INTERNAL_MEMORY as external, and
     * getBackupPathFromSource returns "" for any other code.
     */
    public static final int INTERNAL_MEMORY = 0x00;
    public static final int EXTERNAL_MEMORY = 0x01;
    /**
     * The string constants below are keys and extra names. Lookups match the string value, not the
     * constant name. Values that differ from their names, such as IS_READY_TO_DELETE,
     * SNACK_BAR_EXTRA and CARD_ALREADY_SET, must keep their exact spelling for previously stored
     * entries to be found.
     */
    public static final String FINAL_REPORT_SECOND_SCREEN = "FINAL_REPORT_SECOND_SCREEN";
    public static final String FINAL_REPORT_SECOND_SCREEN_BY_WIDGET = "FINAL_REPORT_SECOND_SCREEN_BY_WIDGET";
    public static final String FIRST_USE_KITKAT = "FIRST_USE_KITKAT";
    public static final String DELETE_FILES_NOTIFICATION = "DELETE_FILES_NOTIFICATION";
    public static final String SIZE_FILES_NOTIFICATION = "SIZE_FILES_NOTIFICATION";
    public static final String STORAGE_FULL_NOTIFICATION = "STORAGE_FULL_NOTIFICATION";
    /**
     * The three *_USER_LOGIN keys hold booleans read by connectedToAnyCloud; a missing key reads
     * as false, meaning not logged in.
     */
    public static final String ONEDRIVE_USER_LOGIN = "ONEDRIVE_USER_LOGIN";
    public static final String ONEDRIVE_USER_NAME = "ONEDRIVE_USER_NAME";
    public static final String GOOGLEDRIVE_TOKEN = "GOOGLEDRIVE_TOKEN";
    public static final String GOOGLEDRIVE_USER_EMAIL = "GOOGLEDRIVE_USER_EMAIL";
    public static final String GOOGLEDRIVE_USER_LOGIN = "GOOGLEDRIVE_USER_LOGIN";
    public static final String GOOGLEDRIVE_AUTH_DIALOG = "GOOGLEDRIVE_AUTH_DIALOG";
    public static final String GOOGLEDRIVE_USER_NAME = "GOOGLEDRIVE_USER_NAME";
    public static final String GOOGLEDRIVE_QUOTA_USED = "GOOGLEDRIVE_QUOTA_USED";
    public static final String GOOGLEDRIVE_QUOTA_TOTAL = "GOOGLEDRIVE_QUOTA_TOTAL";
    /**
     * CLOUD_FOLDER_NAME and SORT_TYPE_NAME are read and written only through their put/get pairs
     * below, and read as null while nothing has been saved.
     */
    public static final String CLOUD_FOLDER_NAME = "CLOUD_FOLDER_NAME";
    public static final String SORT_TYPE_NAME = "SORT_TYPE_NAME";
    public static final String NUMBER_OF_FILES = "NUMBER_OF_FILES";
    public static final String DROPBOX_USER_LOGIN = "DROPBOX_USER_LOGIN";
    public static final String DROPBOX_USER_NAME = "DROPBOX_USER_NAME";
    public static final String KEY_CANCEL_SERVICE = "KEY_CANCEL_SERVICE";
    public static final String REBOOT_DEVICE = "REBOOT_DEVICE";
    public static final String REBOOT_DAYS_SERVICE = "REBOOT_DAYS_SERVICE";
    public static final String IS_SNOOZE = "IS_SNOOZE";
    public static final String CANCEL_SDCARD_PERMISSION = "CANCEL_SDCARD_PERMISSION";
    public static final String BATTERY_LEVEL = "BATTERY_LEVEL";
    public static final String BATTERY_CANCEL_SERVICE = "BATTERY_CANCEL_SERVICE";
    public static final String BATTERY_LOW = "battery_low_info";
    public static final String NUMBER_OF_SELECTED_FOLDERS = "NUMBER_OF_SELECTED_FOLDERS";
    public static final String ALREADY_ANSWERED = "ALREADY_ANSWERED";
    /**
     * Edge length in pixels of the square bitmap drawn by generateBitmapFromView. At 4 bytes per
     * ARGB_8888 pixel that bitmap takes 500 × 500 × 4 = 1,000,000 bytes.
     */
    public static final int GRAPHIC_HEIGHT = 500;
    public static final int GRAPHIC_WIDTH = 500;
    /**
     * Key for the upload cap; putMaxFilesToUpload stores 0 in place of a negative count.
     */
    public static final String MAX_FILES_TO_UPLOAD = "MAX_FILES_TO_UPLOAD";
    public static String UPLOAD_STARTED = "UPLOAD_STARTED";
    public static final String UPLOAD_RUNNING = "UPLOAD_RUNNING";
    public static final String CARD_ALREADY_SET = "cardalreadyset";
    /**
     * Key of the string set that getConnectedClouds reads.
     */
    public static final String LIST_CONNECTED_CLOUDS = "LIST_CONNECTED_CLOUDS";
    public static final String IS_FROM_ABOUT = "IS_FROM_ABOUT";
    public static final String IS_READY_TO_DELETE = "IS_READY_TO_DELTE";
    /**
     * VALUE_TO_UPLOAD, VALUE_UPLOADED and VALUE_BYTES_UPLOADED hold upload progress counters.
     * Their put helpers store 0 in place of any negative value, and the getters return 0 when
     * nothing was stored.
     */
    public static final String VALUE_TO_UPLOAD = "VALUE_TO_UPLOAD";
    public static final String VALUE_UPLOADED = "VALUE_UPLOADED";
    public static final String VALUE_BYTES_UPLOADED = "VALUE_BYTES_UPLOADED";
    public static final String UPGRADE_ADVISE = "UPGRADE_ADVISE";
    public static final String DELETE_PROCESS = "DELETE_PROCESS";
    public static final int NOTIFICATION_ID = 70;
    public static final String KILL_NOTIFICATION = "KILL_NOTIFICATION";
    public static final String IS_FIRST_TIME = "IS_FIRST_TIME";
    public static final String IS_FIRST_TIME_ONCE = "IS_FIRST_TIME_ONCE";
    /**
     * ORIGINAL_DATE_CLEAN_UP and NEXT_DATE_CLEAN_UP hold epoch milliseconds written together by
     * setDaysToServiceRun; 0, the read default, means no schedule has been saved.
     */
    public static final String ORIGINAL_DATE_CLEAN_UP = "original_date_clean_up";
    public static final String NEXT_DATE_CLEAN_UP = "next_date_clean_up";
    public static final String NOTIFICATION_DEVICE_WITH_LOW_STORAGE_SPACE = "device_with_low_storage_space";
    public static final String NOTIFICATION_CLOUD_SERVICE_WITHOUT_STORAGE = "cloud_service_without_storage";
    public static final String NOTIFICATION_BACKUP_PAUSED_FOR_LOW_BATTERY = "backup_paused_for_low_battery";
    public static final String NOTIFICATION_CLEAN_UP_PROGRESS = "clean_up_progress";
    public static final String NOTIFY_DROPBOX_FULL = "NOTIFY_DROPBOX_FULL";
    public static final String INTERNAL_STORAGE = "internal_storage";
    public static final String FROM_GENERAL_SETTINGS = "general_settings";
    public static final String FILES_KEEPER_ONCE = "FILES_KEEPER_ONCE";
    public static final String SNACK_BAR_EXTRA = "SNAP_BAR_MESSAGE";
    public static final String SHOW_WARNING_REMOVE_PERMANENTLY = "SHOW_WARNING_REMOVE_PERMANENTLY";
    public static final String SOURCE = "SOURCE";
    public static final int DRIVE_CONTENTS_TOO_LARGE = 1508;
    public static final String URI_DROPBOX = "com.dropbox.android";
    /**
     * Lower bound used by the byte-formatting helpers: only counts strictly greater than this are
     * formatted, and anything else gets the fallback text.
     */
    public static final int BYTES = 0;
    /**
     * Origin passed to View.layout in generateBitmapFromView, so the view is laid out from the
     * top-left corner of the bitmap.
     */
    public static final int OFFSET = 0;
    public static final int WIDTH_MOBILE_THUMBNAIL = 256;
    public static final int HEIGHT_MOBILE_THUMBNAIL = 192;
    public static final int WIDTH_MOBILE = 1024;
    public static final int HEIGHT_MOBILE = 768;
    public static final int BYTE_COUNT = 0;
    public static final int STORAGE_FULL_PC_TRANSFER = 50;
    public static final int STORAGE_FULL_CLOUD = 60;
    public static final int REQUEST_ACCOUNT_PICKER = 51;
    public static final int REQUEST_AUTHORIZATION = 52;
    public static final int REQUEST_CODE_RESOLUTION = 53;
    public static final int RESOLVE_CONNECTION_REQUEST_CODE = 54;
    public static final int RESOLVE_CONNECTION_QUOTA_ERROR = 55;
    public static final int RESOLVE_CONNECTION_AUTH_ERROR = 56;
    /**
     * Resolved once, when the class is initialised. deleteInternalMemoryFile stops climbing parent
     * folders when it reaches this directory.
     */
    public static final String INTERNAL_PATH =  Environment.getExternalStorageDirectory().getPath();
    public static final int LOLLIPOP_SAF_CODE = 43;
    /**
     * Labels returned by getFakeNameRootSD for the primary storage root and for the path named in
     * the SECONDARY_STORAGE environment variable.
     */
    public static final String ROOT = "Root";
    public static final String MEMORY_CARD = "Memory card";
    /**
     * Key whose stored value, on API levels above KITKAT_WATCH, lets
     * detectComputerBackupInconsistency also inspect the SD card backup folder.
     */
    public static final String SECONDARY_STORAGE_ROOT_URI = "SECONDARY_STORAGE_ROOT_URI";
    public static final int REQUEST_STORAGE_PERMISSION = 101;
    public static final int REQUEST_GET_ACCOUNTS_PERMISSION = 102;
    /**
     * Upper limit for getDaysToServiceRun; a larger day count is reported as 0.
     */
    private static final int THIRTIETH_DAY = 30;
    /**
     * Preference key, and the value that wifiChecker(boolean) compares it against, to decide
     * whether uploads are restricted to Wi-Fi.
     */
    private static final String TYPE_CONNECTION = "backupConnection";
    /**
     * URI scheme for the settings link built in buildPermissionAlert, which gives
     * package:<application id>.
     */
    private static final String PACKAGE = "package";
    private static final String WIFI_ONLY = "wifiOnly";
    /**
     * Name of the environment variable that getFakeNameRootSD consults.
     */
    private static final String SECONDARY_STORAGE = "SECONDARY_STORAGE";
    /**
     * Text returned by getShortBytesAsString and by the single-argument getBytesAsString for zero
     * or negative counts.
     */
    private static final String DEFAULT_BYTES = "0B";

    /**
     * Holds whatever setContext last stored and is returned as is by getContext; it is null until
     * set. The other helpers take their context from SmartCleanUpApplication instead.
     */
    private static Context context;

    /**
     * All seven typefaces stay null until initFonts runs, so the getters below return null before
     * that call.
     */
    private static Typeface robotoMedium;
    private static Typeface robotoBold;
    private static Typeface robotoRegular;
    private static Typeface robotoCondensed;
    private static Typeface robotoLight;
    private static Typeface robotoBoldCondensed;
    private static Typeface robotoItalic;

    /**
     * Refreshed only by wifiChecker(boolean) and exposed by is3GEnabled() and isWifiEnabled(). The
     * listener-based checks declare a local is3GEnabled that shadows this field, so they leave
     * both flags unchanged.
     */
    private static boolean is3GEnabled = false;
    private static boolean isWifiEnabled = false;

    /**
     * Result of the latest listener-based reachability check. A probe thread writes it, and a
     * runnable posted to the main looper reads it when it runs. Overlapping checks therefore share
     * one slot, and each callback reports the value present at that moment.
     */
    static transient private boolean status;

    private Utils() {
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }


    /**
     * Loads each Roboto variant from the assets folder font/ and must run before any getRoboto
     * call. A missing asset makes createFromAsset throw, which stops the remaining assignments.
     */
    public static void initFonts(final Context context) {
        robotoMedium = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Medium.ttf");
        robotoBold = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Bold.ttf");
        robotoRegular = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Regular.ttf");
        robotoCondensed = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Condensed.ttf");
        robotoLight = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Light.ttf");
        robotoItalic = Typeface.createFromAsset(context.getAssets(), "font/Roboto-Italic.ttf");
        robotoBoldCondensed = Typeface.createFromAsset(context.getAssets(), "font/Roboto-BoldCondensed.ttf");
    }

    public static boolean isInternalStorage(final String path){
        // Splitting on '/' and rejoining keeps every segment except trailing empty ones, which
        // String.split drops. For example, "/storage/emulated/0/" comes back as
        // "/storage/emulated/0".
        final String[] rootPath = path.split("/");
        if(rootPath != null){
            final StringBuffer pathResult = new StringBuffer();
            for(int i=0; i< rootPath.length; i++){
                if(i < rootPath.length-1){
                    pathResult.append(rootPath[i]).append("/");
                }else{
                    pathResult.append(rootPath[i]);
                }
            }
            // The check is a substring match against the primary external storage path, so it is
            // true wherever that path appears inside the given one, not only as a prefix.
            return (pathResult != null && pathResult.toString().contains(Environment.getExternalStorageDirectory().getAbsolutePath()));
        }
        return false;
    }
    /**
     * Get the 'Roboto-Medium' font
     */
    public static Typeface getRobotoMedium() {
        return robotoMedium;
    }

    /**
     * Get the 'Roboto-Bold' font
     */
    public static Typeface getRobotoBold() {
        return robotoBold;
    }

    /**
     * Get the 'Roboto-Regular' font
     */
    public static Typeface getRobotoRegular() {
        return robotoRegular;
    }

    /**
     * Get the 'Roboto-Condensed' font
     */
    public static Typeface getRobotoCondensed() {
        return robotoCondensed;
    }

    /**
     * Get the 'Roboto-Light' font
     */
    public static Typeface getRobotoLight() {
        return robotoLight;
    }

    /**
     * Get the 'Roboto-BoldCondensed' font
     */
    public static Typeface getRobotoBoldCondensed() {
        return robotoBoldCondensed;
    }

    /**
     * Get the 'Roboto-Italic' font
     */
    public static Typeface getRobotoItalic() {
        return robotoItalic;
    }


    /**
     * Get the backup path for the given memory source
     */
    public static String getBackupPathFromSource(final Context ctxt, final int source) {
        String sourcePath = "";

        if (source == INTERNAL_MEMORY) {
            sourcePath = getInternalBackupPath();
        } else if (source == EXTERNAL_MEMORY && StorageHelper.prepare().hasSdCard(ctxt) && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            sourcePath = getExternalBackupPath();
        }

        return sourcePath;
    }

    /**
     * Builds <primary external storage>/<app cleanup folder>/ with a trailing separator, so
     * callers can append a file name directly.
     */
    public static String getInternalBackupPath(){
        return Environment.getExternalStorageDirectory().getPath()
                + File.separator + SmartCleanUpApplication.getInstance().getSmartCleanFolder()
                + File.separator;
    }

    /**
     * Same layout as getInternalBackupPath, but rooted at the SD card path that StorageHelper
     * returns for the application context.
     */
    public static String getExternalBackupPath(){
        return StorageHelper.prepare().getSdCardPath(SmartCleanUpApplication.getContext())
                + File.separator + SmartCleanUpApplication.getInstance().getSmartCleanFolder()
                + File.separator;
    }

    /**
     * Centres the text when the toast view is a ViewGroup whose first child is a TextView, then
     * shows the toast. When getView() returns anything other than a ViewGroup, including null,
     * show() is never reached and nothing appears.
     */
    private static void toastMakeText(final Toast toast){
        final View view = toast.getView();
        if (view instanceof ViewGroup){
            final ViewGroup viewGroup = (ViewGroup)view;
            final View viewChild = viewGroup.getChildAt(0);
            if (viewChild instanceof TextView){
                final TextView textView = (TextView)viewChild;
                textView.setGravity(Gravity.CENTER);
            }
            toast.setView(viewGroup);
            toast.show();
        }
    }

    @SuppressLint("ShowToast")
    public static void toastMakeText(final Context ctx, final int idMensage, final int duration) {

        // A null context is ignored silently; idMensage is a string resource id resolved by
        // Toast.makeText.
        if (ctx != null) {
            Toast toast = Toast.makeText(ctx, idMensage, duration);
            toastMakeText(toast);
        }
    }

    @SuppressLint("ShowToast")
    public static void toastMakeWarningText(final Context ctx, final int duration) {

        if (ctx != null) {
            String separator = ": ";
            // Joins the permanent-removal dialog title and the files-keeper text with ": " into a
            // single warning toast.
            String warningMessage = ctx.getString(R.string.dialog_remove_permanently_title)+separator
                    +ctx.getString(R.string.files_keeper_toast);
            Toast toast = Toast.makeText(ctx, warningMessage, duration);
            toastMakeText(toast);
        }
    }

    /**
     * Returns whether the device may go online for the requested kind of work, reading network
     * state synchronously. It updates the shared 3G and Wi-Fi flags as a side effect. It returns
     * false when there is no application context or no connectivity service.
     */
    public static boolean wifiChecker(final boolean isUpload) {
        WrapperLog.info("Utils > wifiChecker()");
        boolean isOnline = false;
        NetworkInfo mWifi = null;
        ConnectivityManager connManager = null;

        if (SmartCleanUpApplication.getContext() != null) {
            connManager = (ConnectivityManager) SmartCleanUpApplication.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if( connManager != null ){
                mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                String value = getStringSharedPreferences(TYPE_CONNECTION);
                // A missing preference reads as null, which counts as not Wi-Fi only.
                boolean isWifiBO = WIFI_ONLY.equals(value) ? true : false;
                NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                        && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    is3GEnabled = true;
                } else {
                    is3GEnabled = false;
                }

                if (mWifi != null && mWifi.isConnected()) {
                    isWifiEnabled = true;
                } else {
                    isWifiEnabled = false;
                }

                // The first clause grants permission: non-upload work, an upload without the
                // Wi-Fi-only setting, or Wi-Fi already connected. The second clause requires an
                // actual Wi-Fi or mobile connection. Example: an upload with wifiOnly stored and
                // only mobile data connected fails the first clause and returns false, while the
                // same state with isUpload false returns true.
                if (!isUpload || (isUpload && !isWifiBO) || isWifiEnabled) {
                    if ((mWifi != null && mWifi.isConnected()) || is3GEnabled) {
                        return true;
                    }
                }
            }
        }
        return isOnline;
    }


    public static void wifiChecker(final Context context, final TypeCloudServiceEnum typeCloud,
                                   final IInternetConnection listener, final boolean toastSync,
                                   final boolean syncDisable) {


        // Reports reachability through listener.isInternetConnected. With no connectivity service,
        // or with no Wi-Fi or mobile connection, the listener gets false at once on the calling
        // thread. Otherwise a worker thread sends a request, and the result arrives later on the
        // main looper. If opening the connection throws, only a log entry is written and no
        // callback is made.
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        WrapperLog.info("Utils > wifiChecker(...)");

        if(connManager == null){
            status = false;
            if(listener != null) {
                listener.isInternetConnected(status, typeCloud);
            }
        }else{
            final NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            boolean is3GEnabled = false;
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                    && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                is3GEnabled = true;
            }

            if ((mWifi != null && mWifi.isConnected()) || is3GEnabled) {
                try {

                    // openConnection only creates the connection object. No traffic happens until
                    // connect() runs on the worker thread, which keeps the request off the
                    // caller's thread.
                    final HttpURLConnection urlc = (HttpURLConnection) new URL("http://www.google.com/").openConnection();
                    if (urlc != null) {
                        Thread runThread = new Thread() {
                            @Override
                            public void run() {
                                urlc.setRequestProperty("User-Agent", "Test");
                                urlc.setRequestProperty("Connection", "close");
                                // Both timeouts are 3000 ms, so an unresponsive socket ends in an
                                // IOException and a false status instead of a wait with no limit.
                                urlc.setConnectTimeout(3000);
                                urlc.setReadTimeout(3000);

                                try {
                                    urlc.connect();
                                    // Both HTTP 200 and 503 count as reachable, since either
                                    // proves a round trip completed. Every other code, for example
                                    // a 302 redirect, gives false.
                                    status = (urlc.getResponseCode() == HttpURLConnection.HTTP_OK || (urlc.getResponseCode() == HttpURLConnection.HTTP_UNAVAILABLE));
                                    WrapperLog.error("Internet connection: " + status);
                                } catch (IOException e) {
                                    status = false;
                                    WrapperLog.error("Error on internet connection = " + e.getMessage());
                                }
                                if(listener != null) {

                                    // The callback is posted to the main looper so listeners can
                                    // touch views. The runnable reads the shared status field when
                                    // it runs, not a copy taken here.
                                    Handler handler = new Handler(context.getMainLooper());
                                    handler.post( new Runnable() {
                                        public void run() {
                                            listener.isInternetConnected(status, typeCloud);
                                        }
                                    });
                                }
                            }
                        };
                        runThread.start();
                    } else {
                        status = false;
                        if(listener != null) {
                            listener.isInternetConnected(status, typeCloud);
                        }
                    }
                } catch (IOException e) {
                    WrapperLog.error("Error on internet connection");
                }

            } else {
                status = false;
                if(listener != null) {
                    listener.isInternetConnected(status, typeCloud);
                }
            }

        }
    }


    // this wifichecker notify when user taps any button to sync
    public static void wifiCheckerUser(final Context context, final TypeCloudServiceEnum typeCloud,
                                   final IInternetConnection listener,
                                   final View noClickRelative,
                                   final boolean toastSync,
                                   final boolean syncDisable) {


        // Same probe and callbacks as wifiChecker(Context, ...), with one extra rule that is
        // checked before any probe is started.
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        WrapperLog.info("Utils > wifiChecker(...)");

        if(connManager == null){
            status = false;
            if(listener != null) {
                listener.isInternetConnected(status, typeCloud);
            }
        }else{
            final NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            boolean is3GEnabled = false;
            // Reads the connection setting from SmartCleanUpBO, not from the backupConnection
            // preference that wifiChecker(boolean) uses.
            boolean isWifiBO = SmartCleanUpBO.getInstance().getSettings().getConnectionSetting().equals(ConnectionSettingEnum.WIFI_ONLY);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                    && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                is3GEnabled = true;
            }

            // When the active network is mobile data and the setting is WIFI_ONLY, the listener
            // gets isInternetConnectedSync() instead of isInternetConnected, and status becomes
            // false. If toastSync is set, the no-sync toast is posted to the main looper. No probe
            // runs in this case.
            if(is3GEnabled && isWifiBO){
                listener.isInternetConnectedSync();

                status = false;
                if(toastSync) {
                    WrapperLog.info("WifiChecker", "Utils > wifiChecker(...) if 5");
                    final Handler handler = new Handler(context.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            toastMakeText(SmartCleanUpApplication.getContext(), R.string.text_no_sync, Toast.LENGTH_SHORT);
                        }
                    });
                }
            }else if ((mWifi != null && mWifi.isConnected()) || is3GEnabled) {

                try {
                    final HttpURLConnection urlc = (HttpURLConnection) new URL("http://www.google.com/").openConnection();
                    if (urlc != null) {
                        Thread runThread = new Thread() {
                            @Override
                            public void run() {
                                urlc.setRequestProperty("User-Agent", "Test");
                                urlc.setRequestProperty("Connection", "close");
                                urlc.setConnectTimeout(3000);
                                urlc.setReadTimeout(3000);

                                try {
                                    urlc.connect();
                                    status = (urlc.getResponseCode() == HttpURLConnection.HTTP_OK || (urlc.getResponseCode() == HttpURLConnection.HTTP_UNAVAILABLE));
                                    WrapperLog.error("Internet connection: " + status);
                                } catch (IOException e) {
                                    status = false;
                                    WrapperLog.error("Error on internet connection = " + e.getMessage());
                                }
                                if(listener != null) {

                                    Handler handler = new Handler(context.getMainLooper());
                                    handler.post( new Runnable() {
                                        public void run() {
                                            listener.isInternetConnected(status, typeCloud);
                                        }
                                    });
                                }
                            }
                        };
                        runThread.start();
                    } else {
                        status = false;
                        if(listener != null) {
                            listener.isInternetConnected(status, typeCloud);
                        }
                    }
                } catch (IOException e) {
                    WrapperLog.error("Error on internet connection");
                }

            } else {
                status = false;
                if(listener != null) {
                    listener.isInternetConnected(status, typeCloud);
                }
            }

        }
    }


    /**
     * The extension is everything after the last '.', lower-cased; a path without a dot uses the
     * whole path. A MIME type starting with image or video passes. The fixed extension list is
     * consulted only when the platform map knows no type. So "clip.MKV" gives "mkv" and can pass
     * through either route, while "notes.txt" maps to text/plain and returns false.
     */
    public static boolean isUploadableFile(final String path) {
        final String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.getDefault());
        final MimeTypeMap mime = MimeTypeMap.getSingleton();
        final String type = mime.getMimeTypeFromExtension(ext);
        if (type != null) {
            return type.toLowerCase(Locale.getDefault()).startsWith("image")
                    || type.toLowerCase(Locale.getDefault()).startsWith("video");
        } else {
            return ext.toLowerCase(Locale.getDefault()).equals("mkv") ||
                    ext.toLowerCase(Locale.getDefault()).equals("3gpp2") ||
                    ext.toLowerCase(Locale.getDefault()).equals("vob") ||
                    ext.toLowerCase(Locale.getDefault()).equals("flv") ||
                    ext.toLowerCase(Locale.getDefault()).equals("mts") ||
                    ext.toLowerCase(Locale.getDefault()).equals("m2t") ||
                    ext.toLowerCase(Locale.getDefault()).equals("ts") ||
                    ext.toLowerCase(Locale.getDefault()).equals("m4v") ||
                    ext.toLowerCase(Locale.getDefault()).equals("ai");
        }
    }

    /**
     * Saves a value in the application preferences
     */
    public static void putBooleanSharedPreferences(boolean value, final String key) {
        SharedPreferences sharedPref = SmartCleanUpApplication.getInstance().getSettings();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously on the calling thread before returning, so the value is
        // persisted when this method ends.
        editor.commit();
    }

    public static void putIntSharedPreferences(int value, final String key) {
        SharedPreferences sharedPref = SmartCleanUpApplication.getInstance().getSettings();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putConnectedCloud(final String connectedCloud) {
        SharedPreferences sharedPref = SmartCleanUpApplication.getInstance().getSettings();
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stores the cloud name under a key equal to itself, so the key's presence marks the
        // cloud. removeConnectedCloud deletes that key, and containsKey(name) tests for it.
        editor.putString(connectedCloud, connectedCloud);
        editor.commit();
    }

    public static void removeConnectedCloud(final String connectedCloud) {
        SharedPreferences sharedPref = SmartCleanUpApplication.getInstance().getSettings();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(connectedCloud);
        editor.commit();
    }

    public static Set<String> getConnectedClouds() {

        SharedPreferences sharedPref = SmartCleanUpApplication.getInstance().getSettings();
        Set<String> connectedCloudsList =  new HashSet<>();
        // The fresh HashSet is returned when the key is absent, so callers get an empty set, never
        // null. When the key exists, the set comes from SharedPreferences itself and callers must
        // not modify it.
        connectedCloudsList = sharedPref.getStringSet(LIST_CONNECTED_CLOUDS, connectedCloudsList);
        WrapperLog.error("connectedCloudsList sharedPref size: " + connectedCloudsList.size());
        return connectedCloudsList;
    }

    /**
     * Counts 0 to 3 by asking each cloud service whether it is logged in, whereas
     * connectedToAnyCloud relies only on stored login flags.
     */
    public static int getAmountCloudsConnected() {
        int result = 0;
        if (UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.DROPBOX).isCloudLoggedIn())
            result++;
        if (UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.ONEDRIVE).isCloudLoggedIn())
            result++;
        if (UploadCloudFactory.getInstance().getUploadCloudService(TypeCloudServiceEnum.GOOGLEDRIVE).isCloudLoggedIn())
            result++;
        return result;
    }

    /**
     * Access a Preference
     */
    public static boolean getBooleanSharedPreferences(final String key) {
        SharedPreferences sharedPref = SmartCleanUpApplication.getInstance().getSettings();
        // A missing key reads as false.
        return sharedPref.getBoolean(key, false);
    }

    /**
     * Saves a value in the application preferences
     */
    public static void putStringSharedPreferences(final String key, final String saveString) {
        SharedPreferences sharedPref = SmartCleanUpApplication.getInstance().getSettings();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, saveString);
        // apply queues an asynchronous write and the following commit writes synchronously, so the
        // string is persisted when this returns.
        editor.apply();
        editor.commit();
    }

    /**
     * Access a Preference
     */
    public static String getStringSharedPreferences(final String key) {
        SharedPreferences sharedPref = SmartCleanUpApplication.getInstance().getSettings();
        // Returns null when the key is missing, which callers such as wifiChecker(boolean) treat
        // as the default setting.
        return sharedPref.getString(key, null);
    }

    public static void putCloudFolderName(final String folderName) {
        putStringSharedPreferences(CLOUD_FOLDER_NAME, folderName);
    }

    public static String getCloudFolderName() {
        return getStringSharedPreferences(CLOUD_FOLDER_NAME);
    }

    public static void putSortType(final String sortType) {
        putStringSharedPreferences(SORT_TYPE_NAME, sortType);
    }

    public static String getSortType() {
        return getStringSharedPreferences(SORT_TYPE_NAME);
    }

    /**
     * Saves a value in the given preferences
     */
    public static void putIntSharedPreferences(final String key, final int saveInt,
                                               final SharedPreferences prefs) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(key, saveInt);
        edit.apply();
        edit.commit();
    }

    /**
     * Access a Preference
     */
    public static long getLongSharedPreferences(final String key, final SharedPreferences prefs) {

        // Returns 0 when the key is absent; the scheduling helpers treat 0 as no saved date.
        return prefs.getLong(key, 0);
    }

    /**
     * Saves a value in the given preferences
     */
    public static void putLongSharedPreferences(final String key, final long saveLong,
                                                final SharedPreferences prefs) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(key, saveLong);
        edit.apply();
        edit.commit();
    }

    /**
     * Access a Preference
     */
    public static int getIntSharedPreferences(final String key, final SharedPreferences prefs) {

        // Returns 0 when the key is absent, so counters start from zero without an explicit
        // initialisation.
        return prefs.getInt(key, 0);
    }

    public static void removeKeySharedPreferences(final String key, final SharedPreferences prefs) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(key);
        edit.commit();
    }

    /**
     * Same as the two-argument version, but on the application's own settings.
     */
    public static void removeKeySharedPreferences(final String key) {
        SharedPreferences sharedPreferences = SmartCleanUpApplication.getInstance().getSettings();
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove(key);
        edit.commit();
    }

    public static boolean containsKey(final String key) {
        // True even when the stored value is false or an empty string, since only presence is
        // tested.
        return SmartCleanUpApplication.getInstance().getSettings().contains(key);
    }

    /**
     * Maps a storage root to a display label. The primary external storage path gives ROOT, the
     * path named by SECONDARY_STORAGE gives MEMORY_CARD, and anything else, including null, gives
     * "". Matching is exact string equality, so a trailing slash prevents a match.
     */
    public static String getFakeNameRootSD(final String path) {
        String s;
        if (Environment.getExternalStorageDirectory().getAbsolutePath().equals(path))
            s = ROOT;
        else {
            String secondaryStore = System.getenv(SECONDARY_STORAGE);
            s = secondaryStore != null && secondaryStore.equals(path) ? MEMORY_CARD : "";
        }
        return s;
    }

    @SuppressWarnings("deprecation")
    public static long getSizeAvailableInternalMemory() {
        // Measures the partition that holds Environment.getDataDirectory(), not shared storage.
        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        // Each factor is cast to long before multiplying, so the product cannot overflow int. For
        // example, 4096-byte blocks × 3,000,000 free blocks is 12,288,000,000, beyond the int
        // range.
        return (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
    }

    @SuppressWarnings("deprecation")
    public static long getSizeInternalMemory() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        // Total size of the same data partition, with the same widening to long before the
        // product.
        return (long) stat.getBlockCount() * (long) stat.getBlockSize();
    }

    /**
     * Returns (total, free) in that order, summed over every colon-separated entry. A path that
     * does not exist adds nothing, so a missing card yields (0, 0). Example: a card name "CARD%"
     * loses the '%' and becomes "/storage/CARD/".
     */
    public static Pair<Long, Long> getSizeExternalMemorySize() {

        long resultFree = 0;
        long resultTotal = 0;
        String sdCardName = LocalHelper.getSdCardPath();

        if(sdCardName.contains("%")){
            sdCardName = sdCardName.replaceAll("[%]", "");
        }
        String pathExternal = "/storage/" + sdCardName + "/";
        if (pathExternal != null) {
            // Splitting on ':' lets the name carry several roots; a name without a colon gives the
            // single path unchanged.
            String pathsSplit[] = pathExternal.split(":");
            for (String path : pathsSplit) {

                File file = newFile(path);
                if (file.exists()) {
                    resultFree += file.getFreeSpace();
                    resultTotal += file.getTotalSpace();
                }
            }
        }
        return new Pair<>(resultTotal, resultFree);
    }

    public static File newFile(final String path) {
        return new File(path);
    }

    /**
     * True only when the package exists and its ApplicationInfo.enabled flag is set. A missing
     * package gives false without the second lookup.
     */
    public static boolean isInstalled(String uri) {
        PackageManager pm = SmartCleanUpApplication.getContext().getPackageManager();
        boolean appInstalled = false;
        boolean appStatus = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        if( appInstalled ) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(uri, 0);
                appStatus = ai.enabled;

            } catch (PackageManager.NameNotFoundException e) {
                appStatus = false;
                WrapperLog.error("CleanUpActivity" + "-" + "NameNotFoundException" + ": " + e);
            }
        }

        WrapperLog.error("isInstalled appStatus: " + appStatus);
        return appStatus;
    }

    @SuppressLint("InlinedApi")
    public static int getRandomFrame() {
        List<Integer> listFrames = new ArrayList<>();
        listFrames.add(R.drawable.frame_1);
        listFrames.add(R.drawable.frame_2);
        listFrames.add(R.drawable.frame_3);
        listFrames.add(R.drawable.frame_4);
        listFrames.add(R.drawable.frame_5);
        listFrames.add(R.drawable.frame_6);
        int index = new Random().nextInt(listFrames.size());
        return listFrames.get(index);
    }


    /**
     * Returns the list index of an entry that equals folder by LocalFolder.equals and also has the
     * same path, or -1 for null arguments or no match. The path check also copies the entry's id
     * into folder.
     */
    public static int findFolderByList(final List<LocalFolder> iniList,
                                       final LocalFolder folder) {
        if (iniList != null && folder != null && iniList.contains(folder)) {
            int indexOf = iniList.indexOf(folder);
            if (comparatedFolders(iniList.get(indexOf), folder)) {
                return indexOf;
            }
        }
        return -1;
    }

    /**
     * Matching is by path string only. On a match the id is copied from iniFolder to endFolder, so
     * the argument order decides which object changes.
     */
    public static boolean comparatedFolders(final LocalFolder iniFolder,
                                            final LocalFolder endFolder) {
        boolean found = false;
        if (iniFolder != null && endFolder != null
                && iniFolder.getPath().equals(endFolder.getPath())) {
            endFolder.setId(iniFolder.getId());
            found = true;
        }
        return found;
    }

    /**
     * Set days to cleaning folders service run
     */
    public static void setDaysToServiceRun() {
        // The day count comes from the stored frequency setting. Both timestamps derive from one
        // DateTime, and plusDays keeps the wall-clock time, so the next run falls at the same time
        // of day, days later.
        final int days = FrequencySettingEnum.getFrequencyByString(getStringSharedPreferences(SettingsEnum.FREQUENCY_SETTINGS.getString())).getDays();
        DateTime actualDateMillis = DateTime.now();
        putLongSharedPreferences(NEXT_DATE_CLEAN_UP, actualDateMillis.plusDays(days).getMillis(),
                SmartCleanUpApplication.getInstance().getSettings());
        putLongSharedPreferences(ORIGINAL_DATE_CLEAN_UP, actualDateMillis.getMillis(),
                SmartCleanUpApplication.getInstance().getSettings());
    }

    /**
     * Counts whole calendar days from today to the saved next date, with both cut to local
     * midnight so the time of day is ignored. Example: a saved date three days ahead at 18:00,
     * checked at 09:00, gives 3. An overdue date gives a negative count, a count above 30 gives 0,
     * and a NEVER frequency gives 0.
     */
    public static long getDaysToServiceRun() {
        long days;
        final long savedDateMillis = getLongSharedPreferences(NEXT_DATE_CLEAN_UP,
                SmartCleanUpApplication.getInstance().getSettings());

        if(FrequencySettingEnum.getFrequencyByString(getStringSharedPreferences(SettingsEnum.FREQUENCY_SETTINGS.getString())).getDays() == FrequencySettingEnum.NEVER.getDays()){
            days = 0;
        }else {
            Calendar currentDate = Calendar.getInstance();
            currentDate.set(Calendar.HOUR_OF_DAY, 0);
            currentDate.set(Calendar.MINUTE, 0);
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);
            Calendar savedDate = Calendar.getInstance();
            savedDate.setTimeInMillis(savedDateMillis);
            savedDate.set(Calendar.HOUR_OF_DAY, 0);
            savedDate.set(Calendar.MINUTE, 0);
            savedDate.set(Calendar.SECOND, 0);
            savedDate.set(Calendar.MILLISECOND, 0);
            long diff = savedDate.getTimeInMillis() - currentDate.getTimeInMillis();
            // convert truncates toward zero, so any fraction of a day left over after the midnight
            // alignment is dropped.
            days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            if (days > THIRTIETH_DAY) {
                days = 0;
            }
        }
        return days;
    }

    public static long getStartDayToServiceRunMillis() {
        // Epoch milliseconds saved by setDaysToServiceRun as the schedule start, or 0 if none was
        // saved.
        return getLongSharedPreferences(Utils.ORIGINAL_DATE_CLEAN_UP,
                SmartCleanUpApplication.getInstance().getSettings());
    }

    /**
     * Milliseconds from now until the saved next run. The value is negative once that moment has
     * passed, and 0 when no date was saved (a stored value of 0 or less).
     */
    public static long getMillisToServiceRun() {
        long millis = 0;
        long diff;
        long savedDateMillis = getLongSharedPreferences(Utils.NEXT_DATE_CLEAN_UP,
                SmartCleanUpApplication.getInstance().getSettings());
        DateTime actualDateMillis = DateTime.now();

        diff = savedDateMillis - actualDateMillis.getMillis();

        if (savedDateMillis <= 0) {
            millis = 0;
        } else {
            millis = diff;
        }
        return millis;
    }

    public static String getBytesAsString(long bytes) {
        // Counts above 0 go through the platform Formatter, which picks the unit and locale
        // format; 0 and negative counts give "0B".
        return (bytes > BYTES) ? Formatter.formatFileSize(
                SmartCleanUpApplication.getContext(), bytes) : DEFAULT_BYTES;
    }

    public static String getBytesAsString(long bytes, String placeHolder) {
        // Same rule, but the caller's placeholder replaces "0B" for zero and negative counts.
        return (bytes > BYTES) ? Formatter.formatFileSize(
                SmartCleanUpApplication.getContext(), bytes) : placeHolder;
    }

    public static String getShortBytesAsString(long bytes) {
        // Short form of the same formatting, with fewer digits shown; zero and negative counts
        // still give "0B".
        return (bytes > BYTES) ? Formatter.formatShortFileSize(
                SmartCleanUpApplication.getContext(), bytes) : DEFAULT_BYTES;
    }

    /**
     * Renders the view into a new 500 × 500 ARGB_8888 bitmap. The given canvas is retargeted to
     * that bitmap and keeps drawing into it afterwards. The raw 500 passed to measure is read as a
     * MeasureSpec with mode UNSPECIFIED (top bits zero) and size 500.
     */
    public static Bitmap generateBitmapFromView(final View view, final Canvas canvas) {
        Bitmap bitmap = Bitmap.createBitmap(GRAPHIC_HEIGHT, GRAPHIC_WIDTH, Bitmap.Config.ARGB_8888);
        view.measure(GRAPHIC_HEIGHT, GRAPHIC_WIDTH);
        canvas.setBitmap(bitmap);
        view.layout(OFFSET, OFFSET, GRAPHIC_HEIGHT, GRAPHIC_WIDTH);
        view.draw(canvas);
        return bitmap;
    }

    public static String takeNumberWithoutZero(String sizeString) {
        // The character class holds digits, '+', ',', '*' and '.', and every other character is
        // removed. So "1,5 GB" becomes "1,5" and "12.3 MB" becomes "12.3".
        return sizeString.replaceAll("[^\\d+\\,*\\.*\\d*]", "");
    }

    public static String takeTextByNumber(String sizeString) {
        // Removes a digit run together with following groups of '.', '|' or ',' plus digits, and
        // any whitespace after them, leaving the unit. So "1,5 GB" becomes "GB".
        return sizeString.replaceAll("\\d+([\\.|\\,]\\d*)*\\s*", "");
    }

    public static String takeTextWithoutNumber(String sizeString) {
        // Drops only digits, '.' and ',', so whitespace stays: "1,5 GB" becomes " GB".
        return sizeString.replaceAll("([0-9.,])", "");
    }

    public static String takeNumberWithoutText(String sizeString) {
        // Drops only ASCII letters, so "1,5 GB" becomes "1,5 " with its trailing space.
        return sizeString.replaceAll("[A-Za-z]", "");
    }

    public static LinearLayout getLinearLayoutView(View v) {
        // Returns v cast to LinearLayout, or null when it is another type or null.
        LinearLayout result = null;
        if (v instanceof LinearLayout)
            result = (LinearLayout) v;
        return result;
    }

    public static int setSingularOrPluralTxt(final int sizeList, int singular, int plural) {
        // Only a count of exactly 1 selects singular; 0 and every other count select plural.
        return (sizeList == 1) ? singular : plural;
    }

    public static boolean getSelectAllMedias() {
        // Reads the flag held by the SmartCleanUpBO singleton, so every screen sees the same
        // selection state.
        return SmartCleanUpBO.getInstance().isSelectAllMedias();
    }

    public static void setSelectAllMedias(boolean boSelectAll) {
        SmartCleanUpBO.getInstance().setSelectAllMedias(boSelectAll);
    }

    public static boolean isTablet() {
        // Compares the masked screen-size bucket, so only xlarge screens count; large screens give
        // false.
        return (SmartCleanUpApplication.getContext().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Returns {media %, others %, total %}. The middle value is total minus media after each is
     * rounded by percentTotalUsed, so the three stay consistent. Example: media at 10.4 % and
     * total at 30.6 % of totalSize give 10 and 31, so others is 21.
     */
    public static int[] percentUsed(final long usedMedia, final long usedOthers,
                                    final long usedTotal, final long totalSize) {
        final int[] percent = new int[3];
        percent[0] = percentTotalUsed(usedMedia, totalSize);
        percent[2] = percentTotalUsed(usedTotal, totalSize);
        percent[1] = percent[2] - percent[0];

        return percent;
    }

    /**
     * Uses float math. Exactly 0 gives 0. Anything up to 1 %, including negative values, gives 1,
     * so a small use still shows. Values from 99 to 99.8 % give 99. The rest round, so 50.5 gives
     * 51 and 99.9 gives 100. With totalSize 0, a usedTotal of 0 is NaN and rounds to 0, while a
     * positive usedTotal is Infinity and gives Integer.MAX_VALUE.
     */
    public static int percentTotalUsed(final float usedTotal, final float totalSize) {
        int percentTotalUsed;
        final float sizeUsedPercent = (100F * usedTotal / totalSize);
        if (sizeUsedPercent == 0) {
            percentTotalUsed = 0;
        } else if (sizeUsedPercent <= 1) {
            percentTotalUsed = 1;
        } else if (sizeUsedPercent >= 99 && sizeUsedPercent <= 99.8F) {
            percentTotalUsed = 99;
        } else {
            percentTotalUsed = Math.round(sizeUsedPercent);
        }
        return percentTotalUsed;
    }

    public static void putTotalValueToUpload(int valueToUpload, final SharedPreferences prefs) {
        // A negative count is stored as 0, so the getter never returns a value below zero.
        if (valueToUpload >= 0) {
            putIntSharedPreferences(Utils.VALUE_TO_UPLOAD, valueToUpload, prefs);
        } else {
            putIntSharedPreferences(Utils.VALUE_TO_UPLOAD, 0, prefs);
        }
    }

    public static int getValueToUpload(final SharedPreferences prefs) {
        return getIntSharedPreferences(Utils.VALUE_TO_UPLOAD, prefs);
    }

    public static void putTotalValueUploaded(int valueUploaded, final SharedPreferences prefs) {
        if (valueUploaded >= 0) {
            putIntSharedPreferences(Utils.VALUE_UPLOADED, valueUploaded, prefs);
        } else {
            putIntSharedPreferences(Utils.VALUE_UPLOADED, 0, prefs);
        }
    }

    public static int getValueUploaded(final SharedPreferences prefs) {
        return getIntSharedPreferences(Utils.VALUE_UPLOADED, prefs);
    }

    public static void putTotalValueBytesUploaded(long valueUploaded, final SharedPreferences prefs) {
        // Same clamping for the byte total, stored as a long.
        if (valueUploaded >= 0) {
            putLongSharedPreferences(Utils.VALUE_BYTES_UPLOADED, valueUploaded, prefs);
        } else {
            putLongSharedPreferences(Utils.VALUE_BYTES_UPLOADED, 0, prefs);
        }
    }

    public static long getValuesBytesUploaded(final SharedPreferences prefs) {
        return getLongSharedPreferences(Utils.VALUE_BYTES_UPLOADED, prefs);
    }

    /**
     * True when the URI_DROPBOX package is installed, whether or not it is enabled; isEnable adds
     * the enabled check.
     */
    public static boolean isInstalled(Context ctx) {

        boolean result = false;

        try {
            ctx.getPackageManager().getApplicationInfo(URI_DROPBOX, 0);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }

        return result;
    }

    /**
     * False both when the package is missing and when it is installed but disabled.
     */
    public static boolean isEnable(Context ctx) {

        boolean result = false;

        try {
            ApplicationInfo ai = ctx.getPackageManager()
                    .getApplicationInfo(URI_DROPBOX, 0);

            result = ai.enabled;

        } catch (PackageManager.NameNotFoundException e) {
            result = false;

        }
        return result;
    }

    // checks whether the file path lies under the external storage directory
    public static boolean isFromSdcard(final LocalFile file) {
        // The match is a substring test, so the storage path may appear anywhere in the file path.
        String extPath = Environment.getExternalStorageDirectory().toString();
        return file.getPath().contains(extPath);
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Uses free space as the signal, so a card that is present but completely full reports false.
     * On KITKAT_WATCH and earlier the result is always false, though the size is still computed
     * first.
     */
    @SuppressLint("NewApi")
    public static boolean hasSdCard() {
        long sdCardSize = getSizeExternalMemorySize().second;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            return sdCardSize > 0;
        } else {
            return false;
        }
    }

    /**
     * Derives the type from the URL's extension through MimeTypeMap, and returns null when the
     * platform has no type for it.
     */
    public static String getMimeType(final String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Value from the last wifiChecker(boolean) call; it is false before any call.
     */
    public static boolean is3GEnabled() {
        return is3GEnabled;
    }

    public static boolean isWifiEnabled() {
        return isWifiEnabled;
    }

    public static long getFreeSpace(long source) {
        // Any other value, not only EXTERNAL_MEMORY, takes the external branch.
        if (INTERNAL_MEMORY == source) {
            return getFreeInternalSpace();
        } else {
            return getFreeExternalSpace();
        }
    }

    /**
     * Measures the partition behind Environment.getExternalStorageDirectory(), the same root
     * getInternalBackupPath uses. getSizeAvailableInternalMemory, by contrast, measures the data
     * partition. The long StatFs variants require API 18 or newer.
     */
    public static long getFreeInternalSpace() {
        long availBlocks;
        long blockSize;
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        availBlocks = stat.getAvailableBlocksLong();
        blockSize = stat.getBlockSizeLong();
        return availBlocks * blockSize;
    }

    /**
     * Free bytes summed over the SD card roots from getSizeExternalMemorySize, or 0 when none
     * exist.
     */
    public static long getFreeExternalSpace() {
        return getSizeExternalMemorySize().second;
    }

    public static void putMaxFilesToUpload(final int amountOfFilesToUpload,
                                           final SharedPreferences settings) {
        // A negative amount is stored as 0, keeping the cap non-negative for readers of
        // MAX_FILES_TO_UPLOAD.
        if (amountOfFilesToUpload >= 0) {
            putIntSharedPreferences(Utils.MAX_FILES_TO_UPLOAD, amountOfFilesToUpload, settings);
        } else {
            putIntSharedPreferences(Utils.MAX_FILES_TO_UPLOAD, 0, settings);
        }
    }

    public static int getMaxFilesToUpload(final SharedPreferences settings) {
        return getIntSharedPreferences(Utils.MAX_FILES_TO_UPLOAD, settings);
    }

    public static boolean isPermissionGranted(Context context, final String permission) {
        // Only PERMISSION_GRANTED gives true; a denied permission, or any other result, gives
        // false.
        if(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Builds the dialog from dialog_ask_for_permission, themed with AppDialogTheme, but does not
     * show it. The positive button opens this app's details page in system settings, and the
     * negative button only dismisses the dialog.
     */
    public static AlertDialog buildPermissionAlert(final Context context,
                                                   final LayoutInflater inflater){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                new ContextThemeWrapper(context, R.style.AppDialogTheme));
        // Inflated with a null parent because the dialog supplies the container, so layout params
        // on the layout's root element are not applied.
        final View dialogView = inflater.inflate(R.layout.dialog_ask_for_permission, null);
        dialogBuilder.setView(dialogView);
        final String positiveButtonLabel = context.getResources()
                .getString(R.string.dialog_ask_for_permission_go_to_permission_button);
        final String negativeButtonLabel = context.getResources()
                .getString(R.string.dialog_ask_for_permission_not_now_button);
        dialogBuilder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // opens the app details screen in the system settings
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Builds package:<this app's package name>, the data form that
                // ACTION_APPLICATION_DETAILS_SETTINGS expects.
                final Uri uri = Uri.fromParts(PACKAGE, context.getPackageName(), null);
                intent.setData(uri);
                // Started from the given context without FLAG_ACTIVITY_NEW_TASK, so callers pass
                // an activity context.
                context.startActivity(intent);
                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return dialogBuilder.create();
    }

    public static boolean connectedToAnyCloud() {
        // Reads only the stored login flags, and a missing flag counts as not logged in. The cloud
        // services themselves are not queried.
        boolean oneDriveLogged =
                Utils.getBooleanSharedPreferences(Utils.ONEDRIVE_USER_LOGIN);
        boolean googleDriveLogged =
                Utils.getBooleanSharedPreferences(Utils.GOOGLEDRIVE_USER_LOGIN);
        boolean dropBoxLogged =
                Utils.getBooleanSharedPreferences(Utils.DROPBOX_USER_LOGIN);
        return oneDriveLogged || googleDriveLogged || dropBoxLogged;
    }


    /**
     * Deletes the file and rescans. Then, while the parent folder is empty and is not
     * INTERNAL_PATH, it deletes that folder and repeats from there. Example: deleting
     * INTERNAL_PATH/A/B/x.jpg, with B and A left empty, removes B, then A, and stops at
     * INTERNAL_PATH. A non-empty parent ends the walk.
     */
    public static void deleteInternalMemoryFile(final File currentFile){

        LocalHelper.deletePath(currentFile.getPath());
        //notify that the file was deleted
        updateScan(currentFile);

        if(currentFile.getParentFile().listFiles().length == 0){
            final File parentFile = currentFile.getParentFile();
            // If currentFile no longer exists, isFile() is false and the second alternative holds,
            // leaving the INTERNAL_PATH comparison as the only limit.
            if(
                    !parentFile.getAbsolutePath().equals(Utils.INTERNAL_PATH)
                    &&
                    (
                        (currentFile.isFile() && !parentFile.isDirectory())
                        || (!currentFile.isFile())
                    )
                ){
                if (!parentFile.delete()){
                    WrapperLog.debug("Error deleting file from internal memory: " + parentFile.getAbsolutePath());
                }else{

                    //notify that the file was deleted
                    updateScan(currentFile);
                }
                // The recursive call runs whether or not the delete succeeded, and applies the
                // same emptiness and INTERNAL_PATH checks one level up.
                deleteInternalMemoryFile(parentFile);
            }
        }
    }


    /**
     * SD card counterpart that uses the storage access framework. It turns the path into a content
     * URI under the saved SD card root, and proceeds only when SmartCleanUpBO reports the root
     * path equal to the root name. After a successful document delete, the path is also removed
     * through LocalHelper and rescanned. If the parent can be listed and is empty, it is then
     * processed the same way.
     */
    public static void deleteExternalMemoryFile(final File currentFile){

        final Uri uri = UriUtils.buildContentUri(currentFile, SmartCleanUpBO.getInstance().getSdCardRootPath());

        if(SmartCleanUpBO.getInstance().getSdCardRootPath().equals(SmartCleanUpBO.getInstance().getSdCardRootName())){
            DocumentFile pickedDir = DocumentFile.fromSingleUri(SmartCleanUpApplication.getContext(), uri);
            if (pickedDir != null) {
                DocumentFile deletedPickedDir = DocumentFile.fromSingleUri(SmartCleanUpApplication.getContext(), uri);
                if((currentFile.isFile() && !deletedPickedDir.isDirectory()) || (!currentFile.isFile())) {
                    if (currentFile.isFile()) {
                        // The cast requires the provider to return a FileOutputStream. The empty write
                        // and the sync run before the document is deleted; the stream is closed
                        // either way.
                        try (FileOutputStream fos = (FileOutputStream) SmartCleanUpApplication.getContext().getContentResolver().openOutputStream(deletedPickedDir.getUri())) {
                            byte[] buf = {};
                            fos.write(buf, 0, 0);
                            fos.getFD().sync();
                        } catch (FileNotFoundException e) {
                            WrapperLog.debug("File not found: " + currentFile.getAbsolutePath());
                        } catch (IOException e) {
                            WrapperLog.debug("Error copying file: " + currentFile.getAbsolutePath());
                        }
                    }

                    if (!deletedPickedDir.delete()) {
                        WrapperLog.debug("Error deleting file from sdcard: " + currentFile.getPath());
                    }else {
                        LocalHelper.deletePath(currentFile.getPath());
                        //notify that the file was deleted
                        updateScan(currentFile);

                    }

                    // listFiles returns null for an unreadable or missing folder. That case and a
                    // non-empty folder both end the upward walk.
                    if(currentFile.getParentFile().listFiles() != null && currentFile.getParentFile().listFiles().length == 0) {
                        deleteExternalMemoryFile(currentFile.getParentFile());
                    }
                }
            }
        }
    }

    public static boolean isInternalMemory(final int fileSource){
        // Only INTERNAL_MEMORY counts; every other code, including EXTERNAL_MEMORY, is treated as
        // not internal.
        return fileSource == INTERNAL_MEMORY;
    }

    /**
     * Sends two notifications. MediaScannerConnection rescans the parent folder's path, and the
     * broadcast names the file itself, so the media store can update entries for both.
     */
    public static void updateScan(final File file){
        MediaScannerConnection.scanFile(SmartCleanUpApplication.getContext(), new String[]{file.getParent().toString()}, null, null);
        final Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
        SmartCleanUpApplication.getContext().sendBroadcast(scanFileIntent);
    }

    /**
     * Checks the internal backup folder first and returns it when it exists, has entries and
     * LocalHelper reports inconsistent files. Only after that, above KITKAT_WATCH and with a
     * stored SD card root URI, it checks the SD card backup folder the same way. Returns null when
     * neither qualifies; when both qualify, the internal folder is returned.
     */
    public static File detectComputerBackupInconsistency() {
        File file = new File(getInternalBackupPath());

        if(file.exists() && file.listFiles().length > 0 && hasInconsistencyFiles(file)){
            return file;
        }

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && getStringSharedPreferences(Utils.SECONDARY_STORAGE_ROOT_URI) != null){
            File sdCard = new File(getExternalBackupPath());
            if(sdCard.exists() && sdCard.listFiles().length > 0 && hasInconsistencyFiles(sdCard)) {
                return sdCard;
            }
        }
        return null;
    }

    /**
     * Delegates to LocalHelper.hasInconsistencyFiles, so the rule for what counts as an
     * inconsistent file lives there.
     */
    private static boolean hasInconsistencyFiles(final File node) {
        return LocalHelper.hasInconsistencyFiles(node);
    }

}
