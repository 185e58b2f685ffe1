/*
 * Inflates fragment_webview and looks up its web view, error layout, retry button and progress bar
 * once, so callers reach them as fields instead of repeating lookups.
 */
package jp.co.talrenix.blewebview.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import jp.co.talrenix.app.R;

/** View binding of layout/fragment_webview, as Android's build generates it: only what the code uses. */
public final class FragmentWebviewBinding {
    private final View rootView;
    public final WebView webView;
    public final View errorLayout;
    public final Button retryButton;
    public final ProgressBar progressBar;

    private FragmentWebviewBinding(View rootView) {
        this.rootView = rootView;
        webView = rootView.findViewById(R.id.webView);
        errorLayout = rootView.findViewById(R.id.errorLayout);
        retryButton = rootView.findViewById(R.id.retryButton);
        progressBar = rootView.findViewById(R.id.progressBar);
    }

    public View getRoot() {
        return rootView;
    }

    public static FragmentWebviewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates against parent so the root gets layout params, but never attaches it here, so
        // the root is added at most once.
        View root = inflater.inflate(R.layout.fragment_webview, parent, false);
        if (attachToParent) {
            // parent must be non-null whenever attachToParent is true, or this call throws a
            // NullPointerException.
            parent.addView(root);
        }
        return new FragmentWebviewBinding(root);
    }
}
