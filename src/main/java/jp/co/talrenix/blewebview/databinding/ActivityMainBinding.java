/*
 * Inflates activity_main with no parent and without attaching it, and keeps only the root view,
 * which getRoot hands back for the caller to place.
 */
package jp.co.talrenix.blewebview.databinding;

import android.view.LayoutInflater;
import android.view.View;
import jp.co.talrenix.app.R;

/** View binding of layout/activity_main, as Android's build generates it: only what the code uses. */
public final class ActivityMainBinding {
    private final View rootView;

    private ActivityMainBinding(View rootView) {
        this.rootView = rootView;
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With a null parent, the root's layout params are not resolved against any container.
        return new ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false));
    }
}
