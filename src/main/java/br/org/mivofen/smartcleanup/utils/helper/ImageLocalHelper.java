/*
 * Shows thumbnails of media items in ImageViews in two ways. buildThumbnailView builds a bitmap
 * for the file path into the shared LRU cache, using a video or an image decoder by type, and
 * reads it back. adapterModifier then shows that bitmap or a failure drawable, hides the progress
 * bar and makes the view visible. update loads through Picasso instead: images come from the file
 * with fit and centerCrop, and videos go through a separate Picasso instance that knows
 * ThumbRequestHandler's scheme.
 */
package br.org.mivofen.smartcleanup.utils.helper;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.controller.app.SmartCleanUpApplication;
import br.org.mivofen.smartcleanup.model.AbstractFile;
import br.org.mivofen.smartcleanup.model.domain.enumeration.EnumImageVideo;
import br.org.mivofen.smartcleanup.utils.LruCacheBitmap;
import br.org.mivofen.smartcleanup.utils.UtilWidget;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.utils.DisplayUtil;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ImageLocalHelper {

    /**
     * Computed once at class load, from a base value of 110.0 scaled by screen width.
     */
    private static int WIDTH_MOBILE = DisplayUtil.calcByWidth(110.0);

    private static final LruCacheBitmap cache = UtilWidget.getInstance().getCacheBitmap();

    static ThumbRequestHandler thumbRequestHandler = new ThumbRequestHandler();
    /**
     * Built once, so video loads share one instance that carries thumbRequestHandler. Images use
     * the default Picasso.with instance instead.
     */
    static Picasso picassoInstance = new Picasso.Builder(SmartCleanUpApplication.getContext()).addRequestHandler(thumbRequestHandler).build();

    public static void buildThumbnailView(AbstractFile file, ImageView imageView, ProgressBar progressBarHandle) {
        String cachePath = file.getPath();
        try {
            if (!EnumImageVideo.IMAGE.equals(file.getTypeImageVideo())) {
                cache.createBitmapFileVideo(cachePath, WIDTH_MOBILE, cachePath);
            } else {
                cache.createBitmapFile(cachePath, WIDTH_MOBILE, cachePath);
            }

            Bitmap bitmapResult = cache.getBitmapFromMemoryCache(cachePath);
            // A recycled Bitmap can no longer be drawn, so it is treated as missing and the
            // failure drawable is shown.
            if (bitmapResult != null && bitmapResult.isRecycled()) {
                bitmapResult = null;
            }

            adapterModifier(file, imageView, bitmapResult, progressBarHandle);
        } catch (Exception e) {
            // On any exception the view and progress bar are left as they were.
            WrapperLog.error("Exception Error: " + e,
                    ImageLocalHelper.class.getName() + ">>searchFileList");
        }
    }

    private static void adapterModifier(AbstractFile file, ImageView appHolder, Bitmap bitmap,
                                        ProgressBar progressBar) {
        // Clears the background first, so a failure drawable from an earlier call doesn't stay
        // behind a new bitmap.
        appHolder.setBackgroundResource(0);

        if (bitmap != null) {
            appHolder.setImageBitmap(bitmap);
        } else {

            if (EnumImageVideo.IMAGE.equals(file.getTypeImageVideo())) {
                appHolder.setBackgroundResource(R.drawable.image_fail);
            } else {
                appHolder.setBackgroundResource(R.drawable.video_fail);
            }
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        appHolder.setVisibility(View.VISIBLE);
    }

    public static void update(AbstractFile media, ImageView imageView, View viewHandler,
                              ProgressBar progressBarHandle, final Callback callback) {

        if (media != null) {
            if (media.getTypeImageVideo().equals(EnumImageVideo.IMAGE)) {
                if (callback != null) {
                    Picasso.with(SmartCleanUpApplication.getContext()).load(new File(media.getPath())).noFade()
                                .fit().centerCrop().into(imageView, callback);
                } else {
                    Picasso.with(SmartCleanUpApplication.getContext()).load(new File(media.getPath())).noFade()
                                .fit().centerCrop().into(imageView);
                }
            } else {
                // The URI is VIDEO_SCHEME, a colon, then the file path, which routes the load to
                // thumbRequestHandler. A null media does nothing.
                picassoInstance.load(thumbRequestHandler.VIDEO_SCHEME + ":" + media.getPath()).into(imageView, callback);
            }
        }
    }
}
