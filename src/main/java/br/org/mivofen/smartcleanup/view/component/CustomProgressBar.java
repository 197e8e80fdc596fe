/*
 * A ProgressBar that animates its progress one unit per tick toward a target percent derived from
 * used and total sizes, and recolors itself as it goes. Each start method stores the target, the
 * tick delay and a style, then posts run() on a fresh Handler. run() picks drawables from the
 * style and the current progress, moves one step toward the target, and reposts itself until the
 * two match. The listener is told the progress after every tick. All of this state is shared
 * between the start methods and run(), so only one tick chain should drive the bar at a time.
 */
package br.org.mivofen.smartcleanup.view.component;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import br.org.mivofen.smartcleanup.R;
import br.org.mivofen.smartcleanup.utils.Utils;
import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.listener.IUpdateProgressListener;

public class CustomProgressBar extends ProgressBar implements Runnable {

    /**
     * Progress thresholds for the red (at or above 100) and yellow (80 to 99) drawables in the
     * first two styles.
     */
    public static final int FULL = 100;
    public static final int ALMOST_FULL = 80;
    /**
     * Bound to the Looper of whichever thread last started the animation, and replaced on each
     * start.
     */
    private transient Handler handler;
    /**
     * Target progress; run() steps toward it and stops reposting once progress equals it.
     */
    private transient int percent;
    /**
     * Delay in milliseconds passed to postDelayed between steps; 0 reposts with no delay.
     */
    private transient int speed;
    /**
     * Decides which drawable set run() applies on each tick.
     */
    private transient StylesOps styleDrawable = StylesOps.templet_01;
    private transient IUpdateProgressListener listener;

    public CustomProgressBar(Context context) {
        super(context);
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts the animation in the first style. speed is the delay in milliseconds between one-unit
     * steps, so going from 0 to 80 at speed 10 takes about 800 ms. A tick chain already running is
     * removed first, so one chain steps the bar. The new Handler binds to the calling thread's
     * Looper, so call this from a thread that has one, such as the UI thread.
     */
    public void loadPercentUsed(long used, final long total, int speed) {
        percent = Utils.percentTotalUsed(used, total);
        this.speed = speed;
        styleDrawable = StylesOps.templet_01;
        if (handler != null) {
            handler.removeCallbacks(this);
        }
        handler = new Handler();
        handler.post(this);
    }

    /**
     * Same start sequence as the first style, but with the rounded red, yellow and blue drawables.
     */
    public void loadPercentUsedStyleTwo(long used, final long total, int speed) {
        this.percent = Utils.percentTotalUsed(used, total);
        this.speed = speed;
        styleDrawable = StylesOps.templet_02;
        if (handler != null) {
            handler.removeCallbacks(this);
        }
        handler = new Handler();
        handler.post(this);
    }

    /**
     * Same start sequence, but the bar stays white at every progress value.
     */
    public void loadPercentUsedStyleThree(long used, final long total, int speed) {
        this.percent = Utils.percentTotalUsed(used, total);
        this.speed = speed;
        styleDrawable = StylesOps.templet_03;
        if (handler != null) {
            handler.removeCallbacks(this);
        }
        handler = new Handler();
        handler.post(this);
    }

    /**
     * Only changes the target. A tick chain that is still running picks it up on its next step.
     * Once a chain has stopped, the bar does not move until one of the start methods posts run()
     * again.
     */
    public void loadPercentUsed(long used, final long total) {
        this.percent = Utils.percentTotalUsed(used, total);
    }

    /**
     * One tick, run on the handler's thread. The color is chosen from progress before the step.
     * For example, at progress 79 the blue drawable is set and progress becomes 80, so the next
     * tick switches to yellow.
     */
    @Override
    public void run() {
        boolean isAnimated = true;
        if (styleDrawable == StylesOps.templet_01) {
            if (this.getProgress() >= FULL && isAnimated) {
                this.setProgressDrawable(getResources().getDrawable(R.drawable.cloud_accounts_space_usage_bar_red));
                this.setIndeterminateDrawable(getResources().getDrawable(
                        R.drawable.cloud_accounts_space_usage_bar_red));
                this.setIndeterminate(false);
            } else if (this.getProgress() >= ALMOST_FULL && isAnimated) {
                this.setProgressDrawable(getResources().getDrawable(R.drawable.cloud_accounts_space_usage_bar_yellow));
                this.setIndeterminateDrawable(getResources().getDrawable(
                        R.drawable.cloud_accounts_space_usage_bar_yellow));
                this.setIndeterminate(false);
            } else {
                this.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_rounded_blue));
                this.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_bar_rounded_blue));
                this.setIndeterminate(false);
            }
        } else if (styleDrawable == StylesOps.templet_02) {
            if (this.getProgress() >= FULL && isAnimated) {
                this.setProgressDrawable(getResources()
                        .getDrawable(R.drawable.space_usage_main_screen_bar_red_rounded));
                this.setIndeterminateDrawable(getResources().getDrawable(
                        R.drawable.space_usage_main_screen_bar_red_rounded));
                this.setIndeterminate(false);
            } else if (this.getProgress() >= ALMOST_FULL && isAnimated) {
                this.setProgressDrawable(getResources().getDrawable(
                        R.drawable.space_usage_main_screen_bar_yellow_rounded));
                this.setIndeterminateDrawable(getResources().getDrawable(
                        R.drawable.space_usage_main_screen_bar_yellow_rounded));
                this.setIndeterminate(false);
            } else {
                this.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_rounded_blue));
                this.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_bar_rounded_blue));
                this.setIndeterminate(false);
            }
        } else if (styleDrawable == StylesOps.templet_03) {
            this.setProgressDrawable(getResources().getDrawable(R.drawable.space_usage_main_screen_bar_white));
            this.setIndeterminateDrawable(getResources()
                    .getDrawable(R.drawable.space_usage_main_screen_bar_white));
            this.setIndeterminate(false);
        }

        // Stepping down: for example, progress 50 with target 45 takes five ticks, and each tick
        // also writes the error log line.
        if (percent < this.getProgress()) {
            if (this.getProgress() > percent) {
                this.setProgress(this.getProgress() - 1);
                handler.postDelayed(this, speed);
            }
            WrapperLog.error("percent less");
        } else if (percent > this.getProgress() && this.getProgress() < percent) {
            this.setProgress(this.getProgress() + 1);
            handler.postDelayed(this, speed);
        }

        // Called on every tick, including the last one where progress does not change.
        if (listener != null) {
            listener.onUpdateProgress(getProgress());
        }
    }

    /**
     * Keeps one listener; a later call replaces it, and null stops the notifications.
     */
    public void setUpdateProgressListener(IUpdateProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Selects which drawable rules run() applies.
     */
    enum StylesOps {
        templet_01, templet_02, templet_03
    }
}
