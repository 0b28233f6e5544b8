/*
 * Hosts an NfWebView and passes native events to its page: Facebook login outcomes, back presses,
 * permission results and results of started activities. onCreate registers the Facebook callback
 * first. Without a network it then opens ErrorActivity and finishes. Every handler dereferences
 * webView, so it must be assigned before any of these events arrive.
 */
package ralrivik.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import ralrivik.android.common.Utils;
import ralrivik.android.webview.NfWebView;

import org.apache.commons.lang3.StringUtils;

public class WebViewActivity extends AppCompatActivity {
    private CallbackManager facebookCallbackManager;
    public NfWebView webView;
    /**
     * onActivityResult treats this request code as a return from a page activity, and every other
     * code goes to the Facebook callback manager.
     */
    public static int REQUEST_CODE_PAGE_ACTIVITY = 1;
    private CallbackManager facebookCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        facebookCallbackManager = CallbackManager.Factory.create();
        // The page receives the access token on success, or the literal strings "cancel" or
        // "error", all through the same script callback.
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                String token = loginResult.getAccessToken().getToken();
                webView.runFacebookLoginCallback(token);
            }

            @Override
            public void onCancel() {
                webView.runFacebookLoginCallback("cancel");
            }

            @Override
            public void onError(FacebookException error) {
                webView.runFacebookLoginCallback("error");
            }
        });

        // The return skips the enter animation, but the finish call still plays the exit animation
        // set in finish below.
        if(!Utils.isNetworkAvailable()){
            startActivity(new Intent(this, ErrorActivity.class));
            finish();
            return;
        }

        // 애니매이션
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_stop);
    }

    @Override
    public void onBackPressed() {
        // While the page blocks back, native history is left alone and the page decides, e.g.
        // "javascript:Common.Native.back(true)" when history exists.
        if(webView.isBackBlocked()){
            boolean canGoBack = webView.canGoBack();
            webView.loadUrl("javascript:Common.Native.back(" + canGoBack + ")");
        }else{
            webView.goBack();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        webView.handleRequestPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webView.handleActivityResult(requestCode, resultCode, data);

        // With RESULT_OK and a non-empty strFunction extra, that name is called with no arguments,
        // e.g. "reload" runs "reload()". Null data skips this.
        if(requestCode == REQUEST_CODE_PAGE_ACTIVITY){
            if(data != null){
                String strFunction = data.getStringExtra("strFunction");
                if(resultCode == Activity.RESULT_OK && !StringUtils.isEmpty(strFunction)){
                    webView.runScript(strFunction + "()");
                }
                return;
            }
        }else{
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_slide_stop, R.anim.anim_slide_out_right);
    }
}
