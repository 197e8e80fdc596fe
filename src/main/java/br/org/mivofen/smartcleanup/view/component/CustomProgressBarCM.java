/*
 * A ProgressBar that reports each visibility change to a listener, along with a stored position
 * and an ImageView. setListener records both the listener and the position. The setVisibility
 * override forwards the new state after the bar has applied it.
 */
package br.org.mivofen.smartcleanup.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;

import br.org.mivofen.smartcleanup.view.listener.IProgressBarVisibility;

public class CustomProgressBarCM extends ProgressBar {

    private ImageView image;
    private int position;
    private IProgressBarVisibility listener;

    public CustomProgressBarCM(Context context) {
        super(context);
    }

    public CustomProgressBarCM(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomProgressBarCM(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The position is stored together with the listener and passed back on each callback.
     */
    public void setListener(IProgressBarVisibility listener, int position) {
        this.listener = listener;
        this.position = position;
    }

    /**
     * The listener is called after super, so it sees the bar already in its new state. Nothing is
     * called until setListener provides a listener.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (listener != null) {
            listener.onSetVisibilityCalled(visibility, position, getImage());
        }
    }

    public ImageView getImage() {
        return image;
    }

    public void setImage(ImageView image) {
        this.image = image;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
