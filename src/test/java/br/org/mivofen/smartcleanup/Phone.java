package br.org.mivofen.smartcleanup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentProvider;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * Where Robolectric's host differs from the phone the app targets, as the phone is; registered
 * for every test and the start harness in robolectric.properties.
 */
public final class Phone {

    private Phone() {
    }

    /**
     * The phone's storage volumes as apps see them (Context.getExternalFilesDirs): the emulated
     * primary storage and, while {@link #card} is set, a removable card 1234-5678.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class Volumes extends ShadowContextImpl {
        static boolean card;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            File primary = new File("/storage/emulated/0/Android/data/br.org.mivofen.smartcleanup/files");
            File sd = new File("/storage/1234-5678/Android/data/br.org.mivofen.smartcleanup/files");
            return card ? new File[]{primary, sd} : new File[]{primary};
        }
    }

    /**
     * On the phone a documents provider (the SD card's) is queried in the Bundle form;
     * Robolectric's ContentResolver.query calls the older form, which DocumentsProvider refuses.
     */
    @Implements(DocumentsProvider.class)
    public static class Documents extends ShadowContentProvider {
        @RealObject
        private DocumentsProvider provider;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        }
    }

    /**
     * On the phone (target SDK 25) a text toast comes with its view, and Utils.toastMakeText shows
     * only such toasts; Robolectric's comes without one.
     */
    @Implements(Toast.class)
    public static class TextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            LinearLayout layout = new LinearLayout(context);
            TextView message = new TextView(context);
            message.setText(text);
            layout.addView(message);
            toast.setView(layout);
            return toast;
        }

        @Implementation
        protected static Toast makeText(Context context, int resId, int duration) {
            return makeText(context, context.getString(resId), duration);
        }
    }
}
