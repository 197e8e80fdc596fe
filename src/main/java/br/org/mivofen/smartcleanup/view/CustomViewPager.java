/*
 * Adds a flag that gates touch handling to ViewPager. When swiping is off, both touch hooks return
 * false without calling the superclass, so drags neither move pages nor are taken from child
 * views.
 */
package br.org.mivofen.smartcleanup.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off, so pages change only by code.
 */
public class CustomViewPager extends ViewPager {

    /**
     * Starts true, so the pager swipes normally until enableSwiping(false) is called.
     */
    private boolean swipingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableSwiping(boolean enabled) {
        this.swipingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipingEnabled && super.onInterceptTouchEvent(event);
    }
}
