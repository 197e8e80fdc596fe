package br.org.mivofen.smartcleanup.view.utils;

import android.content.res.Resources;
import android.view.ViewGroup;

/**
 * Scales sizes given for the design's screen width (720 px) to the device's screen width.
 */
public final class DisplayUtil {

    private static final double DESIGN_WIDTH = 720.0;

    private DisplayUtil() {
    }

    public static int calcByWidth(double value) {
        return (int) Math.round(value * Resources.getSystem().getDisplayMetrics().widthPixels / DESIGN_WIDTH);
    }

    /**
     * Scales the fixed width and height of a freshly inflated root; roots inflated without a
     * parent have no layout params yet and are left as they are.
     */
    public static void setLayoutParams(ViewGroup root) {
        ViewGroup.LayoutParams params = root.getLayoutParams();
        if (params == null) {
            return;
        }
        if (params.width > 0) {
            params.width = calcByWidth(params.width);
        }
        if (params.height > 0) {
            params.height = calcByWidth(params.height);
        }
        root.setLayoutParams(params);
    }
}
