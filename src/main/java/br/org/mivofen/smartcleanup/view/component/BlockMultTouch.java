package br.org.mivofen.smartcleanup.view.component;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import br.org.mivofen.smartcleanup.utils.log.WrapperLog;
import br.org.mivofen.smartcleanup.view.listener.OnClickListenerAdapter;

/**
 * Class responsible for receiving click events and lock click multi touch
 */
public class BlockMultTouch implements View.OnTouchListener, View.OnClickListener {

    /**
     * Both fields are static, so every instance in the process shares one lock and one enabled
     * flag.
     */
    private static View currentLock; // Registra a view atual que esta dando lock
    private static boolean buttonEnabled = true; // Registra se o botao esta clicavel
    private final View.OnClickListener onClickListener;


    /**
     * Delegates the click event to a OnClickListener and block Multi Touch
     *
     * @param onClickListener a valid OnClickListener
     */
    public BlockMultTouch(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Method responsible for deactivate button for a period of time
     */
    public static void activateButtonsDelayed() {
        setButtonEnabled(false);
        // Handler() binds to the calling thread's Looper, so this must run on a Looper thread such
        // as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setButtonEnabled(true);
            }
        }, 300);
    }

    /**
     * Method responsible for setter the button being clicked
     */
    public static void setCurrentLock(View currentLock) {
        BlockMultTouch.currentLock = currentLock;
    }

    /**
     * Method responsible for verify and return the button being clicked
     *
     * @return View
     */
    public static View getCurrentLock() {
        return currentLock;
    }

    /**
     * Method responsible for verify and return the button is enabled
     *
     * @return boolean
     */
    public static boolean isButtonEnabled() {
        return buttonEnabled;
    }

    /**
     * Method responsible for setter if the button is enable or not
     *
     * @param buttonEnabled boolean
     */
    public static void setButtonEnabled(boolean buttonEnabled) {
        BlockMultTouch.buttonEnabled = buttonEnabled;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Gestures with more than one pointer never take the lock or fire a click.
        if (event.getPointerCount() == 1) {

            if (event.getAction() == MotionEvent.ACTION_DOWN) {

                // Locks are compared by view id, so views sharing an id count as the same owner.
                // Returning true consumes the down so another view cannot react.
                if (currentLock == null || currentLock.getId() == view.getId()) {
                    setCurrentLock(view);
                } else {
                    return true;
                }

            } else if ((event.getAction() == MotionEvent.ACTION_UP) && (currentLock != null && currentLock.getId() == view.getId())) {
                // The click fires on release, and only for the view holding the lock, which is
                // cleared first.
                setCurrentLock(null);
                if (onClickListener instanceof OnClickListenerAdapter) {
                    ((OnClickListenerAdapter) onClickListener).onClick(view);
                } else {
                    onClickListener.onClick(view);
                }
            } else if ((event.getAction() == MotionEvent.ACTION_CANCEL) && (currentLock != null && currentLock.getId() == view.getId())) {
                // A gesture taken over (e.g. by a scroll) ends with a cancel and no up: the lock
                // is cleared without a click.
                setCurrentLock(null);
            }
        } else {
            WrapperLog.error("More than one touch Exeption");
        }
        //return false is important for pass ACTION_DOWN and ACTION_UP
        return false;
    }

    /**
     * Clicks are raised from onTouch on ACTION_UP instead.
     */
    @Override
    public void onClick(View view) {
        // Do nothing, the click is delegated in onTouch
    }
}
