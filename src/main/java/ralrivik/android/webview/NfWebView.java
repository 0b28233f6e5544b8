/*
 * Hosts a WebView inside a FrameLayout with an optional header, configured for a JavaScript web
 * app, and routes its navigation, geolocation prompts, file choosers and downloads to Android
 * intents. Page scripts reach native code through AndroidBridge; each bridge method first checks
 * that the current page shares the scheme and authority of Constant.URL_BASE, and results go back
 * to the page by running a named JavaScript function through runScript. Geolocation, file-chooser
 * and Facebook-login work spans two steps that share fields: a prompt or bridge call stores a
 * callback, and a later call into handleRequestPermissionResult, handleActivityResult or
 * runFacebookLoginCallback answers it. pageUrl and isBackBlocked are written by the page-load
 * callbacks and the bridge, and read by the bridge and by callers.
 */
package ralrivik.android.webview;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.login.LoginManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;
import com.kakao.sdk.user.UserApiClient;
import com.navercorp.nid.NaverIdLoginSDK;
import com.navercorp.nid.oauth.OAuthLoginCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ralrivik.android.Constant;
import ralrivik.android.MainActivity;
import ralrivik.android.NfApplication;
import ralrivik.android.PageActivity;
import ralrivik.android.R;
import ralrivik.android.common.DefaultEventListener;
import ralrivik.android.common.Utils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class NfWebView extends FrameLayout {
    /**
     * Taken from the constructor context; used for every startActivity, permission request, dialog
     * and finish call in this view.
     */
    private Activity mActivity = null;
    private WebView webView = null;
    /**
     * Chooses what the header back button does: true finishes the activity, false walks WebView
     * history first through goBack.
     */
    private boolean isBackClose = true;
    /**
     * Set and cleared by the page through the bridge and reset on every page start; callers read
     * it through isBackBlocked.
     */
    private boolean isBackBlocked = false;
    /**
     * One-shot listener: it fires on the next onPageFinished and is then cleared, so a redirect
     * chain only triggers it once.
     */
    private DefaultEventListener onLoadFinishedListener = null;
    /**
     * Held between onGeolocationPermissionsShowPrompt and handleRequestPermissionResult so the
     * permission answer can be passed to the right prompt.
     */
    private String origin = null;
    private GeolocationPermissions.Callback callback = null;
    /**
     * Held from onShowFileChooser until handleActivityResult answers it with the picked images or
     * null.
     */
    private ValueCallback<Uri[]> filePathCallback = null;
    /**
     * FileProvider URI of the temp file the camera writes into; returned when the camera result
     * carries no data.
     */
    private Uri photoUri = null;
    /**
     * Name of the page's JavaScript function stored by loginWithFacebook and called later by
     * runFacebookLoginCallback.
     */
    private String facebookLoginCallback = "";
    /**
     * Volatile because onPageStarted writes it on the UI thread while JavascriptInterface methods
     * read it on a WebView background thread.
     */
    private volatile String pageUrl = null;

    /**
     * Only the attribute constructor below inflates the layout and configures the WebView.
     */
    public NfWebView(Context context) {
        super(context);
    }

    public NfWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates the layout into this FrameLayout, so the webView, header, progress and button
        // ids below are found among this view's children.
        inflater.inflate(R.layout.view_web_view, this);

        this.webView = findViewById(R.id.webView);

        // Requires an Activity context; any other Context type throws ClassCastException here.
        mActivity = (Activity) context;
        // From Android P, a process other than the main one (whose name equals the package name)
        // gets its own WebView data directory suffix, keeping its WebView data apart from the main
        // process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(mActivity);
            if (!mActivity.getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }

        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        // Fixes text zoom at 100% so the system font scale does not resize page text.
        this.webView.getSettings().setTextZoom(100);
        this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        this.webView.setWebViewClient(new NfWebViewClient());
        this.webView.setWebChromeClient(new NfWebChromeClient(mActivity));
        // Exposes the bridge to page scripts as window.AndroidBridge; its methods run on a WebView
        // thread, not the UI thread.
        this.webView.addJavascriptInterface(new AndroidBridge(), "AndroidBridge");
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.webView.setDownloadListener(new NfDownloadListener());
        this.webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // Remote debugging of page contents is turned on only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled((mActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        CookieManager cookieManager = CookieManager.getInstance();
        // Writes any in-memory cookies to storage, then accepts first- and third-party cookies for
        // this WebView.
        cookieManager.flush();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(this.webView, true);

        findViewById(R.id.btn_back).setOnClickListener(v -> {
            if (isBackClose) {
                mActivity.finish();
            } else {
                goBack();
            }
        });

        // Starts with the header hidden and isBackClose false, so the header back button uses
        // goBack until showHeader is called again.
        showHeader(false, false);

        FloatingActionButton fab = findViewById(R.id.testFab);
        fab.setOnClickListener(v -> Utils.testLink(this));
    }

    /**
     * Finds this process's name by matching its pid among the running app processes; returns null
     * for a null context or when no entry matches.
     */
    private String getProcessName(Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == android.os.Process.myPid()) {
                return processInfo.processName;
            }
        }
        return null;
    }

    /*
     * ------------------ 실제 웹뷰 클래스 공개 메서드 ------------------
     * */


    /*
     * showHeader
     * 헤더 설정
     * */
    public void showHeader(boolean isHeader, boolean isBackClose) {
        // Stored so the header back-button listener set in the constructor picks up the new
        // behaviour without being re-registered.
        this.isBackClose = isBackClose;

        findViewById(R.id.head).setVisibility(isHeader ? View.VISIBLE : View.GONE);
    }

    /*
     * goBack
     * 웹뷰 히스토리 뒤로가기 또는 웹뷰 히스토리가 없을 경우 액티비티 종료
     * */
    public void goBack() {
        // Steps back through WebView history while any remains; at the first page it finishes the
        // hosting activity instead.
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            mActivity.finish();
        }
    }

    public boolean canGoBack() {
        return this.webView.canGoBack();
    }

    /*
     * loadUrl
     * 웹뷰 링크 불러오기
     * */
    public void loadUrl(String url) {
        // Leaves any listener registered by the two-argument overload in place, so it can still
        // fire on this load's finish.
        this.webView.loadUrl(url);
    }

    public void loadUrl(String url, DefaultEventListener onLoadFinishedListener) {
        this.onLoadFinishedListener = onLoadFinishedListener;
        this.webView.loadUrl(url);
    }

    /*
     * runScript
     * 웹뷰에서 자바스크립트 실행
     * */
    public void runScript(String script) {
        // Posted to the WebView's thread because bridge callbacks call this from a background
        // thread; a javascript: URL runs the script in the current page, e.g. runScript("cb('1')")
        // loads "javascript:cb('1')".
        this.webView.post(() -> {
            loadUrl("javascript:" + script);
        });
    }


    public boolean isBackBlocked() {
        return isBackBlocked;
    }

    public WebView getWebView() {
        return this.webView;
    }

    public boolean isGranted(String permission) {
        // True only when the host activity already holds the runtime permission.
        return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void showGpsAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        // Offers to open this app's system settings page, where a permanently denied permission
        // can still be granted; the negative button just closes the dialog.
        alert.setMessage("위치권한 사용을 허가해 주세요.\n설정 화면으로 이동하시겠습니까?").setPositiveButton("예", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                mActivity.startActivity(intent);
            }
        }).setNegativeButton("아니오", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }

    /**
     * Only REQUEST_CODE_GPS is handled; grantResults is not read and the permission is rechecked,
     * then the geolocation prompt saved earlier is answered.
     */
    public void handleRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_GPS) {
            // 허가
            boolean isGranted = isGranted(Manifest.permission.ACCESS_FINE_LOCATION);

            if (isGranted) {
                // The third argument false means WebView does not remember the answer, so the next
                // geolocation request asks again.
                callback.invoke(origin, true, false);
            } else {
                callback.invoke(origin, false, false);
                // When the system no longer shows a rationale after a denial, only the settings
                // screen can grant the permission, so the alert offers to go there.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showGpsAlert();
                }
            }
        }
    }

    /**
     * Only REQUEST_CODE_IMAGE_CHOOSER is handled; result codes other than OK and CANCELED leave
     * filePathCallback unanswered.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        // 갤러리

        if (requestCode == REQUEST_CODE_IMAGE_CHOOSER) {
            if (resultCode == Activity.RESULT_CANCELED) {
                // Passing null tells WebView the chooser closed with no file, which lets the page
                // open a chooser again.
                filePathCallback.onReceiveValue(null);
            } else if (resultCode == Activity.RESULT_OK) {
                List<Uri> uris = new ArrayList<>();

                // A camera capture with EXTRA_OUTPUT returns no data, so the file URI prepared in
                // onShowFileChooser is used instead.
                if (intent == null || (intent.getClipData() == null && intent.getData() == null)) {
                    // 카메라 바로 촬영
                    uris.add(photoUri);
                } else if (intent.getClipData() != null) {
                    // 이미지 다중 선택
                    for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                        // Multi-select results arrive as ClipData, one URI per picked image.
                        uris.add(intent.getClipData().getItemAt(i).getUri());
                    }
                } else {
                    // 하나 선택
                    uris.add(Uri.parse(intent.getDataString()));
                }

                // Hands all collected URIs to WebView as one array, e.g. three gallery picks give
                // a three-element array.
                filePathCallback.onReceiveValue(uris.toArray(new Uri[uris.size()]));
            }
        }
    }

    /**
     * A null result calls the stored function with no arguments; otherwise with one string, e.g.
     * name "onFb" and result "ok" give "onFb('ok')".
     */
    public void runFacebookLoginCallback(String result) {
        if (result == null) {
            runScript(facebookLoginCallback + "()");
        } else {
            runScript(facebookLoginCallback + "('" + result + "')");
        }
    }


    class NfWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Runs and clears the one-shot load listener set by loadUrl(url, listener).
            if (onLoadFinishedListener != null) {
                onLoadFinishedListener.onEvent(null);
                onLoadFinishedListener = null;
            }

            // Hides the loading indicator after every finished page load.
            findViewById(R.id.progress).setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Cleared on each new page, so a page must call blockNativeBack again after every
            // navigation.
            isBackBlocked = false;
            // Records the loading page so AndroidBridge.isAppPage can check its origin.
            pageUrl = url;

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            /* 쿠키 강제 저장 */
            CookieManager.getInstance().flush();

            String url = request.getUrl().toString();

            // Returning true cancels the load, so these links never open.
            if (url.startsWith("https://www.youtube")) {
                /* 가로막음 */
                return true;
            }

            if (url.startsWith("intent:kakaolink")) {
                url = url.replaceAll("intent:", "");
            }

            if (url.startsWith("intent:")) {
                Intent intent = null;
                try {
                    // Parses the intent URI, then adds BROWSABLE and clears component and selector
                    // so only activities that accept browsable links can be started.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    mActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // When no app can handle it, the intent's package is sent to
                    // Utils.startPlayStore; any other exception is ignored and the load is still
                    // cancelled.
                    String packageName = intent.getPackage();
                    Utils.startPlayStore(packageName);
                } catch (Exception e) {
                }
                return true;
            } else if (url.startsWith("https://play.google.com/store/apps/details")) {
                // Takes the text after the first "id=", e.g. "...details?id=com.a.b" gives
                // "com.a.b"; later query parameters stay attached.
                String packageId = url.split("id=")[1];
                Utils.startPlayStore(packageId);
                return true;
            } else if (url.startsWith("sms:") || url.startsWith("smsto:")) {
                // sms 형식 처리
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                try {
                    mActivity.startActivity(intent);         // 문자 보내기 창 오픈
                } catch (ActivityNotFoundException e) {
                }

                return true;                            // 이 경우, URL 로드 하지 않음

            } else if (url.startsWith("http") || url.startsWith("data")) {
                // http, https and data URLs fall through to WebView's default handling and load in
                // place.
                return super.shouldOverrideUrlLoading(view, request);

            } else {
                // 외부 앱으로 링크 열기
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    mActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                return true;                        // 이 경우. URL 로드하지 않음
            }
        }
    }

    private class NfWebChromeClient extends FullscreenableChromeClient {
        public NfWebChromeClient(Activity activity) {
            super(activity);
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            super.onGeolocationPermissionsHidePrompt();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            Log.e(getClass().getName(), "############################## onGeolocationPermissionsShowPrompt");

            // Calls the parent first, then keeps origin and callback for the asynchronous
            // permission result.
            super.onGeolocationPermissionsShowPrompt(origin, callback);

            NfWebView.this.origin = origin;
            NfWebView.this.callback = callback;

            boolean isGranted = isGranted(Manifest.permission.ACCESS_FINE_LOCATION);

            if (isGranted) {
                // With the permission already held, the page is answered at once without a system
                // dialog.
                callback.invoke(origin, true, false);
            } else {
                // Otherwise the answer comes later through handleRequestPermissionResult with
                // REQUEST_CODE_GPS.
                mActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_GPS);
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            super.onShowFileChooser(webView, filePathCallback, fileChooserParams);

            Intent photoIntent = null;
            try {
                // A temp file in app storage is exposed through FileProvider as the camera's
                // output; any failure here leaves photoIntent null.
                File photoFile = Utils.createTempFile(mActivity.getFilesDir());
                photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                photoUri = FileProvider.getUriForFile(mActivity, "ralrivik.android.gobang.provider", photoFile);
                photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            } catch (Exception e) {
            }

            // Prefers one specific photo app; when no activity resolves for it, falls back to a
            // generic openable content picker.
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            galleryIntent.setPackage("com.google.android.apps.photos");
            if (mActivity.getPackageManager().queryIntentActivities(galleryIntent, PackageManager.GET_RESOLVED_FILTER).size() == 0) {
                galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
            }
            galleryIntent.setType("image/*");

            // Multi-select is only requested when the page's file input asks for multiple files.
            if (fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                // 여러 장 선택 지원
                galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            // The chooser is built around the camera intent, and the gallery intent is added as an
            // extra initial option, so both appear in one chooser.
            Intent chooserIntent = Intent.createChooser(photoIntent, null);
            Intent[] intentArray = {galleryIntent};

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
            mActivity.startActivityForResult(chooserIntent, REQUEST_CODE_IMAGE_CHOOSER);

            // Stored for handleActivityResult; returning true tells WebView this code will answer
            // the callback.
            NfWebView.this.filePathCallback = filePathCallback;
            return true;
        }
    }

    private class AndroidBridge {
        /* 웹앱 자신의 페이지(Constant.URL_BASE와 같은 scheme, host, port)만 호출할 수 있음 */
        private boolean isAppPage() {
            String url = pageUrl;
            if (url == null) return false;
            Uri base = Uri.parse(Constant.URL_BASE), page = Uri.parse(url);
            return base.getScheme().equals(page.getScheme()) && base.getAuthority().equals(page.getAuthority());
        }

        @JavascriptInterface
        public void getAppVersion(String fnName) {
            if (!isAppPage()) return;
            PackageInfo packageInfo = null;
            try {
                packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
                runScript(fnName + "('" + packageInfo.versionName + "')");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void getVersionCode(String fnName) {
            if (!isAppPage()) return;
            PackageInfo packageInfo = null;
            try {
                packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
                runScript(fnName + "('" + packageInfo.versionCode + "')");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void setAppData(String str) {
            if (!isAppPage()) return;
            SharedPreferences sp = mActivity.getSharedPreferences("appData", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("appData", str);
            editor.apply();
        }

        @JavascriptInterface
        public void getAppData(String fnName) {
            if (!isAppPage()) return;
            SharedPreferences sp = mActivity.getSharedPreferences("appData", Context.MODE_PRIVATE);
            String appData = sp.getString("appData", "{}");
            // 문자열 리터럴로 안전하게 전달
            runScript(fnName + "(" + JSONObject.quote(appData) + ")");
        }

        @JavascriptInterface
        public void blockNativeBack() {
            if (!isAppPage()) return;
            isBackBlocked = true;
        }

        @JavascriptInterface
        public void allowNativeBack() {
            if (!isAppPage()) return;
            isBackBlocked = false;
        }

        @JavascriptInterface
        public void newActivity(String url) {
            if (!isAppPage()) return;
            new Handler().post(() -> {
                Intent intent = new Intent(mActivity, PageActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("isWithHead", false);
                mActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_PAGE_ACTIVITY);
            });
        }

        @JavascriptInterface
        public void newActivity2(String url) {
            if (!isAppPage()) return;
            new Handler().post(() -> {
                Intent intent = new Intent(mActivity, PageActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("isWithHead", true);
                mActivity.startActivityForResult(intent, MainActivity.REQUEST_CODE_PAGE_ACTIVITY);
            });
        }

        @JavascriptInterface
        public void openBrowser(String url) {
            if (!isAppPage()) return;
            new Handler().post(() -> {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mActivity.startActivity(i);
            });
        }

        @JavascriptInterface
        public void close() {
            if (!isAppPage()) return;
            mActivity.finish();
        }

        @JavascriptInterface
        public void closeAndCallOpener(String fnName) {
            if (!isAppPage()) return;
            Intent intent = new Intent();
            intent.putExtra("strFunction", fnName);
            mActivity.setResult(Activity.RESULT_OK, intent);
            mActivity.finish();
        }

        @JavascriptInterface
        public void loginWithKakao(String fnName) {
            if (!isAppPage()) return;
            // 카카오톡으로 로그인
            UserApiClient.getInstance().loginWithKakaoTalk(mActivity, (oAuthToken, error) ->
            {
                /* 오류 발견. */
                if (error != null) {
                    Log.e(NfApplication.packageName, "########## 로그인 실패", error);

                    if (error instanceof ClientError && ((ClientError) error).getReason() == ClientErrorCause.NotSupported) {
                        runScript(fnName + "('error')");
                        return null;
                    }
                }
                /* 인증 성공 됨. */
                else if (oAuthToken != null) {
                    String accessToken = oAuthToken.getAccessToken();
                    String refreshToken = oAuthToken.getRefreshToken();
                    runScript(fnName + "('" + accessToken + "', '" + refreshToken + "')");
                    return null;
                }

                /* 취소 또는 기타 오류 */
                runScript(fnName + "('cancel')");
                return null;
            });
        }

        @JavascriptInterface
        public void loginWithFacebook(String fnName) {
            if (!isAppPage()) return;
            // Only remembers the callback name; the login result reaches the page later through
            // runFacebookLoginCallback.
            facebookLoginCallback = fnName;
            LoginManager.getInstance().logInWithReadPermissions(mActivity, Arrays.asList("email", "user_birthday", "user_gender"));
        }

        @JavascriptInterface
        public void loginWithNaver(String fnName) {
            if (!isAppPage()) return;
            // Success passes both tokens, onFailure calls the function with no arguments, and
            // onError passes 'cancel'.
            NaverIdLoginSDK.INSTANCE.authenticate(mActivity, new OAuthLoginCallback() {
                @Override
                public void onSuccess() {
                    String accessToken = NaverIdLoginSDK.INSTANCE.getAccessToken();
                    String refreshToken = NaverIdLoginSDK.INSTANCE.getRefreshToken();
                    Log.d(NfApplication.packageName, "naver login success");
                    runScript(fnName + "('" + accessToken + "', '" + refreshToken + "')");
                }

                @Override
                public void onFailure(int httpStatus, String message) {
                    Log.d(NfApplication.packageName, message);
                    runScript(fnName + "()");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.d(NfApplication.packageName, message);
                    runScript(fnName + "('cancel')");
                }
            });
        }

        @JavascriptInterface
        public void getNotificationId(String fnName) {
            if (!isAppPage()) return;
            // Reads the notification key from the activity's launch intent; a null or empty key
            // means the page function is never called.
            String key = mActivity.getIntent().getStringExtra("notiKey");

            if (!StringUtils.isEmpty(key)) {
                // Removed before replying, so the key is delivered to the page at most once per
                // launch intent.
                mActivity.getIntent().removeExtra("notiKey");
                runScript(fnName + "(" + JSONObject.quote(key) + ")");
            }
        }

        @JavascriptInterface
        public void getDeepLink(String fnName) {
            if (!isAppPage()) return;
            Intent intent = mActivity.getIntent();

            // Delivers the launch intent's data URI as a quoted string, then clears it so later
            // calls return nothing.
            Uri uri = intent.getData();

            if (uri != null) {
                runScript(fnName + "(" + JSONObject.quote(uri.toString()) + ")");
                intent.setData(null); // 한 번 열린 딥 링크 처리 완료
            }
        }

        @JavascriptInterface
        public void share(String url) {
            if (!isAppPage()) return;
            // Offers the text to any app through the system share chooser.
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, url);
            shareIntent.setType("text/plain");
            Intent chooserIntent = Intent.createChooser(shareIntent, null);
            mActivity.startActivity(chooserIntent);
        }
    }

    class NfDownloadListener implements DownloadListener {
        /**
         * While a download runs, further download requests are ignored rather than queued.
         */
        boolean isDownloading = false;

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            if (isDownloading) return;

            isDownloading = true;

            findViewById(R.id.wrap_progress).setVisibility(View.VISIBLE);

            // Every download is written to the same file name in app storage, replacing the
            // previous one.
            File file = new File(mActivity.getFilesDir() + "/전문보기");

            // On success the file is opened as a PDF in one specific app through a FileProvider
            // URI with read permission; on failure a toast is shown, and in both cases the overlay
            // is hidden and the guard flag cleared.
            DefaultEventListener<Boolean> completedListener = success -> {
                if (success && file.exists()) {
                    Uri uri = FileProvider.getUriForFile(mActivity, "ralrivik.android.gobang.provider", file);

                    if (file.exists()) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(uri, "application/pdf");
                        intent.setPackage("com.google.android.apps.docs");

                        mActivity.startActivity(intent);
                    }
                } else {
                    Toast.makeText(mActivity, "실패.", Toast.LENGTH_LONG).show();
                }

                findViewById(R.id.wrap_progress).setVisibility(View.GONE);

                isDownloading = false;
            };

            Utils.FileDownloadTask task = new Utils.FileDownloadTask(completedListener);
            // Passes the source URL and destination path, in that order, to the download task.
            task.execute(url, file.getAbsolutePath());
        }
    }

    /**
     * Request codes that tell apart the permission result and the image-chooser result in the
     * handle methods above.
     */
    private static final int REQUEST_CODE_GPS = 2077;
    private static final int REQUEST_CODE_IMAGE_CHOOSER = 2078;
}
