/*
 * Puts a page's custom view, such as fullscreen video, over the whole window and takes it away
 * again. onShowCustomView keeps the view and its callback, sets the fullscreen flag and adds the
 * view to the decor view. onHideCustomView undoes these steps and then tells the WebView that the
 * view is hidden. Only one custom view is held at a time.
 */
package ralrivik.android.webview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * Shows a page's custom (video) view over the whole activity, and takes it away again.
 */
public class FullscreenableChromeClient extends WebChromeClient {
    private final Activity mActivity;
    private View mCustomView = null;
    private CustomViewCallback mCustomViewCallback = null;

    public FullscreenableChromeClient(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second request while a view is already shown is refused at once through its own
        // callback, so the first view stays in place.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ((FrameLayout) mActivity.getWindow().getDecorView()).addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }
        ((FrameLayout) mActivity.getWindow().getDecorView()).removeView(mCustomView);
        mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mCustomView = null;
        // The WebView hears that the view is hidden only after the view is removed and the field
        // cleared, so a new show request made from this callback is accepted.
        mCustomViewCallback.onCustomViewHidden();
        mCustomViewCallback = null;
    }
}
