package br.org.mivofen.smartcleanup.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.LruCache;

/**
 * Process-wide memory cache of thumbnails, keyed by a string (usually the file path).
 */
public class LruCacheBitmap {

    private static LruCacheBitmap singleton;

    private final LruCache<String, Bitmap> memoryCache;

    private LruCacheBitmap() {
        // An eighth of the VM's memory, counted in kilobytes.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static synchronized LruCacheBitmap getInstance() {
        if (singleton == null) {
            singleton = new LruCacheBitmap();
        }
        return singleton;
    }

    /**
     * Decodes the image at path down-scaled to about the given width and caches it under key.
     */
    public void createBitmapFile(String path, int width, String key) {
        if (getBitmapFromMemoryCache(key) != null) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (width > 0 && options.outWidth / (sample * 2) >= width) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        put(key, BitmapFactory.decodeFile(path, options));
    }

    /**
     * Caches a frame of the video at path, scaled to the given width, under key.
     */
    public void createBitmapFileVideo(String path, int width, String key) {
        if (getBitmapFromMemoryCache(key) != null) {
            return;
        }
        Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        if (frame != null && width > 0 && frame.getWidth() > width) {
            frame = Bitmap.createScaledBitmap(frame, width, frame.getHeight() * width / frame.getWidth(), true);
        }
        put(key, frame);
    }

    public Bitmap getBitmapFromMemoryCache(String key) {
        return memoryCache.get(key);
    }

    private void put(String key, Bitmap bitmap) {
        if (bitmap != null) {
            memoryCache.put(key, bitmap);
        }
    }
}
