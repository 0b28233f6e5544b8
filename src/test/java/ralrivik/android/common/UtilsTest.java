/*
 * Exercises the static helpers of Utils under Robolectric: the server environment kept in an
 * internal file, internal-storage writes and reads, the signing key hash, the network check,
 * cookie parsing and lookup, and the WebView version gate. The tests share the real app files and
 * NfApplication.context. For that reason the server-env test deletes its file both before and
 * after it runs.
 */
package ralrivik.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import ralrivik.android.AppTest;
import ralrivik.android.MainActivity;
import ralrivik.android.NfApplication;

public class UtilsTest extends AppTest {
    @Test
    public void serverEnvIsReadBackOrFollowsTheBase() throws Exception {
        // Reflection reads the private path constant, so the test writes the same file that
        // getServerEnv reads.
        Field field = Utils.class.getDeclaredField("PATH_INTERNAL_FILE_SERVER_ENV");
        field.setAccessible(true);
        String path = (String) field.get(null);
        // With no file present the result is REAL.
        new File(path).delete();
        assertEquals(Utils.ServerEnv.REAL, Utils.getServerEnv());
        Utils.writeInInternalStorage(path, "TEST");
        assertEquals(Utils.ServerEnv.TEST, Utils.getServerEnv());
        // A stored LOCAL still reads as REAL, so TEST is the only value shown here that changes
        // the result.
        Utils.writeInInternalStorage(path, "LOCAL");
        assertEquals(Utils.ServerEnv.REAL, Utils.getServerEnv());
        new File(path).delete();
    }

    @Test
    public void internalStorageReplacesAFileStandingForItsFolder() throws Exception {
        File dir = new File(NfApplication.context.getFilesDir(), "docs");
        // A plain file now sits where the docs folder belongs. The next write must replace it with
        // a directory before note can be written and read back.
        Utils.writeInInternalStorage(dir.getPath(), "in the way");
        Utils.writeInInternalStorage(dir + "/note", "hello");
        assertEquals("hello", Utils.readFromInternalStorage(dir + "/note"));
        // createTempFile(dir) puts the new file directly inside dir.
        assertTrue(Utils.createTempFile(dir).getParentFile().equals(dir));
    }

    @Test
    public void keyHashIsTheSha1OfTheSignature() {
        // Sets the package signature to the bytes 0102. getKeyHash is expected to return the
        // Base64 of their SHA-1.
        shadowOf(NfApplication.context.getPackageManager()).getInternalMutablePackageInfo("ralrivik.android").signatures = new Signature[]{new Signature("0102")};
        assertEquals("DKYj4oVfLHXIQq0wL+gg5BtNGX0=", Utils.getKeyHash(NfApplication.context));
    }

    @Test
    public void onlyWifiOrMobileCountsAsNetwork() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A connected WiFi network counts as available. A connected Ethernet network does not.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Utils.isNetworkAvailable());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(Utils.isNetworkAvailable());
    }

    @Test
    public void cookiesAreParsedAndLookedUp() {
        // Each value keeps everything after the first "=", so b gets "x=y". A name with no "="
        // maps to an empty string.
        Map<String, String> map = Utils.parseCookie("a=1; b=x=y; flag; ");
        assertEquals("1", map.get("a"));
        assertEquals("x=y", map.get("b"));
        assertEquals("", map.get("flag"));
        // A null input yields an empty map rather than null.
        assertTrue(Utils.parseCookie(null).isEmpty());

        // Both uid and sid end in "id", so looking up "id" must match the whole name to return 7.
        CookieManager.getInstance().setCookie("https://www.example.com", "uid=5");
        CookieManager.getInstance().setCookie("https://www.example.com", "id=7");
        CookieManager.getInstance().setCookie("https://www.example.com", "sid=9");
        CookieManager.getInstance().setCookie("https://www.example.com", "t=a=b");
        CookieManager.getInstance().setCookie("https://www.example.com", "empty=");
        assertEquals("7", Utils.getCookie("https://www.example.com", "id"));
        assertEquals("a=b", Utils.getCookie("https://www.example.com", "t"));
        assertEquals("", Utils.getCookie("https://www.example.com", "empty"));
        // A host with no cookies gives null, whereas a cookie set with no value gives an empty
        // string.
        assertNull(Utils.getCookie("https://other.example.com", "id"));
    }

    @Test
    public void anOldWebViewAsksForChromeAndCloses() {
        MainActivity activity = start();
        PackageInfo webView = new PackageInfo();
        // Versions 80 and 100 pass while 79 fails, so the cut-off is major version 80. Since 100
        // passes, the versions are compared as numbers; a string comparison would put "100" before
        // "80".
        webView.versionName = "80.0.3987.99";
        ShadowWebView.setCurrentWebViewPackage(webView);
        assertTrue(Utils.checkWebViewVersion(web(activity)));
        webView.versionName = "100.0.4896.127";
        assertTrue(Utils.checkWebViewVersion(web(activity)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        webView.versionName = "79.0.3945.136";
        assertFalse(Utils.checkWebViewVersion(web(activity)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A failing check shows this alert. Its positive button starts the market page for Chrome
        // and finishes the activity.
        assertEquals("최신버전의 Chrome을 설치해 주세요.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the queued main-looper work, so the started activity is recorded before the
        // assertions check it.
        idle();
        assertEquals("market://details?id=com.android.chrome", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }
}
