/*
 * Drives the object registered as AndroidBridge, calling its methods by reflection as page script
 * would, and reads back the javascript: URL the app loads in answer. Each test starts MainActivity
 * through AppTest, with the base URL marked as started, then checks one group of calls: versions,
 * stored app data, opening pages, browser and share, notification and deep link, and the three
 * sign-in flows. Answers are posted to the main thread, so lastLoaded runs the looper before it
 * reads.
 */
package ralrivik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.UserApiClient;
import com.navercorp.nid.NaverIdLoginSDK;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class AndroidBridgeTest extends AppTest {
    @Test
    public void versionsComeFromTheManifest() throws Exception {
        MainActivity activity = start();
        // The argument is the name of the page function, and the answer calls it with the
        // manifest's version name in single quotes.
        bridge(activity, "getAppVersion", "v");
        assertEquals("javascript:v('1.0')", lastLoaded(activity));
        bridge(activity, "getVersionCode", "v");
        assertEquals("javascript:v('1')", lastLoaded(activity));
    }

    @Test
    public void appDataIsStoredAndReadBackQuoted() throws Exception {
        MainActivity activity = start();
        bridge(activity, "getAppData", "got");
        // With nothing stored, the answer is an empty JSON object passed as a double-quoted
        // string.
        assertEquals("javascript:got(\"{}\")", lastLoaded(activity));
        bridge(activity, "setAppData", "{\"a\":1}");
        bridge(activity, "getAppData", "got");
        // The stored JSON comes back as a string literal, so each of its quotes appears escaped
        // with a backslash in the script.
        assertEquals("javascript:got(\"{\\\"a\\\":1}\")", lastLoaded(activity));
        // a page from another site gets nothing
        pageStarted(activity, "https://other.example.org/");
        // After a page from another host has started, this call loads nothing new, so the last
        // script is still the earlier got call and not an other call.
        bridge(activity, "getAppData", "other");
        assertEquals("javascript:got(\"{\\\"a\\\":1}\")", lastLoaded(activity));
    }

    @Test
    public void pagesBrowserShareAndClose() throws Exception {
        MainActivity activity = start();
        // newActivity opens PageActivity for a result, with the URL as the "url" extra and no
        // header.
        bridge(activity, "newActivity", "https://www.example.com/sub");
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PageActivity.class.getName(), page.intent.getComponent().getClassName());
        assertEquals("https://www.example.com/sub", page.intent.getStringExtra("url"));
        assertEquals(false, page.intent.getBooleanExtra("isWithHead", true));

        bridge(activity, "openBrowser", "https://www.example.com/out");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/out", browser.getDataString());

        bridge(activity, "share", "https://www.example.com/s");
        // share starts a chooser, and the shared text sits in the intent the chooser wraps as
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.example.com/s", share.getStringExtra(Intent.EXTRA_TEXT));

        bridge(activity, "close");
        // close finishes the calling activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationIdAndDeepLinkAreGivenOnce() throws Exception {
        // The launching intent carries both a notification key and a deep-link URI, and the base
        // page is then marked as started by hand.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("notiKey", "n1").setData(Uri.parse("ralrivik://open/7"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        pageStarted(activity, Constant.URL_BASE);
        bridge(activity, "getNotificationId", "noti");
        assertEquals("javascript:noti(\"n1\")", lastLoaded(activity));
        bridge(activity, "getDeepLink", "link");
        // Escaping turns each slash of the link into a backslash and a slash inside the quoted
        // string.
        assertEquals("javascript:link(\"ralrivik:\\/\\/open\\/7\")", lastLoaded(activity));
        // The repeated calls must leave the earlier deep-link script as the last one loaded.
        bridge(activity, "getNotificationId", "noti");
        bridge(activity, "getDeepLink", "link");
        assertEquals("javascript:link(\"ralrivik:\\/\\/open\\/7\")", lastLoaded(activity));
    }

    @Test
    public void facebookSignInAnswersThePage() throws Exception {
        MainActivity activity = start();
        bridge(activity, "loginWithFacebook", "fb");
        // Facebook login starts FacebookActivity for a result, and its request is read back from
        // the intent so that results can be built against it.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        LoginClient.Request request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");

        // A canceled result answers the page with 'cancel'.
        activity.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:fb('cancel')", lastLoaded(activity));

        // An error result built for the same request answers with 'error'.
        activity.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result",
                LoginClient.Result.createErrorResult(request, "denied", null)));
        assertEquals("javascript:fb('error')", lastLoaded(activity));

        // granted what was asked; expired, so the SDK does not go on to fetch a profile
        AccessToken token = new AccessToken("token1", FacebookSdk.getApplicationId(), "user1", request.getPermissions(), null, null, null, new Date(0), null, null);
        // A token result answers with the token string, here token1.
        activity.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result",
                LoginClient.Result.createTokenResult(request, token)));
        assertEquals("javascript:fb('token1')", lastLoaded(activity));
    }

    @Test
    public void kakaoSignInAnswersThePage() throws Exception {
        MainActivity activity = start();
        bridge(activity, "loginWithKakao", "kakao");
        // With no outcome set, the first sign-in answers 'error'. setNextOutcome then decides what
        // the next login reports.
        assertEquals("javascript:kakao('error')", lastLoaded(activity));
        UserApiClient.getInstance().setNextOutcome(new OAuthToken("a1", "r1"), null);
        bridge(activity, "loginWithKakao", "kakao");
        // A token answers with the access token and the refresh token as two quoted arguments.
        assertEquals("javascript:kakao('a1', 'r1')", lastLoaded(activity));
        UserApiClient.getInstance().setNextOutcome(null, new IllegalStateException("cancelled"));
        bridge(activity, "loginWithKakao", "kakao");
        // An error with no token answers 'cancel', unlike the first call above.
        assertEquals("javascript:kakao('cancel')", lastLoaded(activity));
    }

    @Test
    public void naverSignInAnswersThePage() throws Exception {
        MainActivity activity = start();
        bridge(activity, "loginWithNaver", "naver");
        // With no outcome set, the Naver function is called with no arguments.
        assertEquals("javascript:naver()", lastLoaded(activity));
        NaverIdLoginSDK.INSTANCE.setNextOutcome("a2", "r2", null);
        bridge(activity, "loginWithNaver", "naver");
        // Tokens arrive as access and refresh, in that order.
        assertEquals("javascript:naver('a2', 'r2')", lastLoaded(activity));
        NaverIdLoginSDK.INSTANCE.setNextOutcome(null, null, "broken");
        bridge(activity, "loginWithNaver", "naver");
        // An error message with no tokens answers 'cancel'.
        assertEquals("javascript:naver('cancel')", lastLoaded(activity));
    }
}
