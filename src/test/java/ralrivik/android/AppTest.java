package ralrivik.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app's screens as the program does, and drives the page side as the WebView would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** FileProvider keeps the files dir of the first test that used it; each test has its own. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // getDeclaredField throws when the library has no such field, and that fails every test of
        // this class.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    protected static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The page-origin checks of the bridge go by the URL last reported as started, so tests
        // begin on the base.
        pageStarted(activity, Constant.URL_BASE);
        return activity;
    }

    /** The WebView tells the app that a page at url has started. */
    protected static void pageStarted(WebViewActivity activity, String url) {
        shadowOf(web(activity)).getWebViewClient().onPageStarted(web(activity), url, null);
    }

    protected static WebView web(WebViewActivity activity) {
        return activity.webView.getWebView();
    }

    /** Runs what the app posted to the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last URL or script the page got, once what was posted has run. */
    protected static String lastLoaded(WebViewActivity activity) {
        // Answers are posted to the main looper. Without idle, the previous script would be read.
        idle();
        return shadowOf(web(activity)).getLastLoadedUrl();
    }

    /** Calls window.AndroidBridge as page script would. */
    protected static void bridge(WebViewActivity activity, String method, String... args) throws Exception {
        Object bridge = shadowOf(web(activity)).getJavascriptInterface("AndroidBridge");
        // Every bridge method takes only Strings, so the signature is one String per argument.
        // "close" takes none.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
        // Runs what the call posted before the test looks at the page.
        idle();
    }
}
