/*
 * Static helpers that drive View property animations with ObjectAnimator: a scale-in for an image,
 * a delayed start through a Handler, an alpha entrance for a bar, a scale for a circle component,
 * a vertical slide for a details panel, fades for a backdrop or any view, and an arrow rotation.
 * Most methods build and start their animator at once. initFadeOutImage only returns an
 * AnimatorSet, which a caller can hand to startAnimation to run after a delay. The slider,
 * backdrop and arrow helpers use a fixed 300 ms, and the scale helpers use 1000 ms.
 */
package br.org.mivofen.smartcleanup.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import br.org.mivofen.smartcleanup.model.domain.enumeration.TypeCloudServiceEnum;
import br.org.mivofen.smartcleanup.view.listener.FadeInAnimatorListener;
import br.org.mivofen.smartcleanup.view.listener.IAnimationEvent;

public final class AnimatorUtils {
    public static final int SPEED_GAUGE = 1;
    //region Constantes
    private static final long SCALE_ANIMATION_DURATION = 1000;
    //endregion
    private static final float MIN_GRAPHIC_COMP_SCALE = 0.9f;

    //region Métodos
    public static AnimatorSet initFadeOutImage(ImageView finalReportImg) {
        // The scale is set to 0 first because the single-value animators below start from the
        // property's current value, so the image grows from nothing to full size.
        finalReportImg.setScaleX(0);
        finalReportImg.setScaleY(0);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(finalReportImg, "scaleX", 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(finalReportImg, "scaleY", 1f);

        scaleX.setDuration(SCALE_ANIMATION_DURATION);
        scaleY.setDuration(SCALE_ANIMATION_DURATION);

        AnimatorSet animSet = new AnimatorSet();
        // play().with() runs both axes together, so the image grows evenly over
        // SCALE_ANIMATION_DURATION.
        animSet.play(scaleX).with(scaleY);
        return animSet;
    }

    /**
     * A null set is ignored. new Handler() binds to the calling thread's Looper, so this must be
     * called on a thread that has one, such as the main thread. The delay is in milliseconds, and
     * even 0 defers the start to a later pass of that loop.
     */
    public static void startAnimation(final AnimatorSet animSet, int delay) {
        final Handler animDelayed;
        if (animSet != null) {
            animDelayed = new Handler();
            animDelayed.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animSet.start();
                }
            }, delay);
        }
    }

    public static void animatorBars(View inforSeek, TypeCloudServiceEnum typeCloud,
                                    IAnimationEvent iAnimationEvent) {
        // Alpha runs from 0 to 1, but with duration 0 it jumps to fully visible at once.
        ObjectAnimator fadeInSeekBar = ObjectAnimator.ofFloat(inforSeek,
                "alpha", 0, 1f);

        ObjectAnimator moveSeekBar = ObjectAnimator.ofFloat(inforSeek,
                "translationY", 120, 0);

        fadeInSeekBar.setRepeatMode(ValueAnimator.INFINITE);
        fadeInSeekBar.setDuration(0);
        moveSeekBar.setDuration(1000);

        // The listener gets the view, a 0 and the cloud type. The event callback is set on it
        // before it is attached, so the callback is in place when the fade starts.
        FadeInAnimatorListener listener = new FadeInAnimatorListener(inforSeek, 0, typeCloud);
        listener.setEvent(iAnimationEvent);

        fadeInSeekBar.addListener(listener);
        AnimatorSet animarBarSeek = new AnimatorSet();
        animarBarSeek.play(fadeInSeekBar);
        startAnimation(animarBarSeek, 0);
    }

    public static void animationCircle(RelativeLayout graphicComponent, final View viewToInvalidate) {

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(graphicComponent, "scaleX", MIN_GRAPHIC_COMP_SCALE);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(graphicComponent, "scaleY", MIN_GRAPHIC_COMP_SCALE);

        graphicComponent.setScaleX(MIN_GRAPHIC_COMP_SCALE);
        graphicComponent.setScaleY(MIN_GRAPHIC_COMP_SCALE);

        scaleX.setDuration(SCALE_ANIMATION_DURATION);
        scaleY.setDuration(SCALE_ANIMATION_DURATION);
        // Each frame of the Y scale invalidates a separate view, so that view redraws in step with
        // the scaling.
        scaleY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                viewToInvalidate.invalidate();
            }
        });
        scaleX.start();
        scaleY.start();
    }

    /**
     * Close Details Slider
     *
     * @param layout View to slide
     */
    public static void closeDetailsSlider(View layout) {

        // The target is 0.9% of the layout's current height: a 1000 px layout ends at 9 px. Before
        // layout the height is 0, so the target is 0.
        ObjectAnimator translationY = ObjectAnimator.ofFloat(layout,
                View.TRANSLATION_Y,
                (float) (layout.getHeight() * 0.009));

        translationY.setDuration(300);
        translationY.start();
    }

    /**
     * Open Details Slider
     *
     * @param layout      View to slide
     * @param translation target vertical translation
     */
    public static void openDetailsSlider(View layout, float translation) {

        ObjectAnimator translationY = ObjectAnimator.ofFloat(layout,
                View.TRANSLATION_Y,
                translation);

        translationY.setDuration(300);
        translationY.start();
    }

    /**
     * Fade in Background
     *
     * @param background View to fade in
     */
    public static void fadeInBackground(View background) {

        // The view is made visible before the fade so the change can be seen. Alpha goes from its
        // current value to 0.8.
        background.setVisibility(View.VISIBLE);
        ObjectAnimator fadeInBackground = ObjectAnimator.ofFloat(background,
                View.ALPHA,
                0.8f);

        fadeInBackground.setDuration(300);
        fadeInBackground.start();

    }

    /**
     * Fade in view with trasnparency.
     *
     * @param view    View to fade in
     * @param perc    final alpha of the view.
     * @param timeSec time in mili sec of the animation.  
     */
    public static void fadeInView(View view, float perc, int timeSec) {
        // Alpha always restarts at 0, whatever the current value, then rises to perc over timeSec
        // milliseconds.
        view.setVisibility(View.VISIBLE);
        ObjectAnimator fadeInView = ObjectAnimator.ofFloat(view,
                View.ALPHA,
                0.0f, perc);
        fadeInView.setDuration(timeSec);
        fadeInView.start();
    }

    /**
     * Fade out Background
     *
     * @param background View to fade out
     */
    public static void fadeOutBackground(final View background) {
        ObjectAnimator fadeInText = ObjectAnimator.ofFloat(background,
                View.ALPHA,
                0.0f);

        fadeInText.setDuration(300);
        // When the fade ends the view is set to GONE, so the invisible backdrop stops taking space
        // and touches.
        fadeInText.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                background.setVisibility(View.GONE);
            }
        });
        fadeInText.start();
    }


    /**
     * Rotate Open Arrow
     *
     * @param arrow Arrow view
     */
    public static void rotateOpenArrow(View arrow) {
        // Both start and end are given, so a view that is already rotated jumps to 0 before it
        // turns to 180.
        ObjectAnimator animator = ObjectAnimator.ofFloat(arrow,
                View.ROTATION,
                0f, 180f);

        animator.setDuration(300);
        animator.start();
    }

    /**
     * Rotate Close Arrow
     *
     * @param arrow Arrow view
     */
    public static void rotateCloseArrow(View arrow) {
        // This mirrors rotateOpenArrow and always turns from 180 back to 0.
        ObjectAnimator animator = ObjectAnimator.ofFloat(arrow,
                View.ROTATION,
                180, 0f);

        animator.setDuration(300);
        animator.start();
    }

    //endregion
}
