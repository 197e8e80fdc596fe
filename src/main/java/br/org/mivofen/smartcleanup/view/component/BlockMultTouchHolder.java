package br.org.mivofen.smartcleanup.view.component;

import android.view.View;

/**
 * Multi-touch lock for views that keep their own click listener: the lock only blocks a second
 * finger, the views' listeners handle the clicks.
 */
public class BlockMultTouchHolder extends BlockMultTouch {

    private static BlockMultTouchHolder instance;

    public BlockMultTouchHolder() {
        super(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The view's own click listener handles the click.
            }
        });
    }

    public static synchronized BlockMultTouchHolder getInstance() {
        if (instance == null) {
            instance = new BlockMultTouchHolder();
        }
        return instance;
    }
}
