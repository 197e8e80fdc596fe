/*
 * Keeps widget state in one shared, lazily created instance: a bitmap cache fetched on first use,
 * the widget's width and height, and a click-lock flag. It also passes service starts through to
 * the given context. The transient modifiers keep these fields out of Java serialization.
 */
package br.org.mivofen.smartcleanup.utils;

import android.content.Context;
import android.content.Intent;

public class UtilWidget {

    private transient LruCacheBitmap cacheBitmap;
    private transient static UtilWidget singleton;
    public static final transient String LRU_CACHE_GRAPHIC_KEY = "widget_graphic_key";
    public static final transient String TAG_WIDGET = "Widget";
    private transient int width;
    private transient int height;
    private transient boolean lockClick;


    /**
     * Synchronized so concurrent first calls cannot create two instances; later calls return the
     * same object.
     */
    public static synchronized UtilWidget getInstance(){
        if(singleton == null){
            singleton = new UtilWidget();
        }
        return singleton;
    }

    public void startService(Context context, Intent intent){
        context.startService(intent);
    }

    /**
     * The cache is looked up on the first call only and then kept in this instance.
     */
    public LruCacheBitmap getCacheBitmap(){
        if(cacheBitmap == null){
            cacheBitmap = LruCacheBitmap.getInstance();
        }
        return cacheBitmap;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isLockClick() {
        return lockClick;
    }

    public void setLockClick(boolean lockClick) {
        this.lockClick = lockClick;
    }

}
