/*
 * Checks how the web view handles what the page does: link routing in shouldOverrideUrlLoading,
 * the finish listener and the progress bar, the geolocation permission, the file chooser,
 * downloads, fullscreen video and the test button. Helpers build the objects a WebView would pass
 * in, such as a main-frame GET request or file chooser parameters, and call the clients the
 * activity registered. Each test then reads the started intents, the loaded URL or what the
 * callback got. start() from AppTest gives a MainActivity whose base page has started.
 */
package ralrivik.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class NfWebViewTest extends AppTest {
    /**
     * Builds a main-frame GET request with a user gesture for url and returns the client's
     * decision: true means the app took the link, false lets the WebView load it.
     */
    private static boolean route(MainActivity activity, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        return shadowOf(web(activity)).getWebViewClient().shouldOverrideUrlLoading(web(activity), request);
    }

    /**
     * Reads from the application's shadow, so activities started through any context are seen. It
     * gives null once none are left.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void linksAreRouted() {
        MainActivity activity = start();
        // A YouTube link is taken over, yet nothing is started.
        assertTrue(route(activity, "https://www.youtube.com/watch?v=1"));
        assertNull(nextStarted());

        assertTrue(route(activity, "intent://scan#Intent;scheme=zxing;package=com.example.scanner;end"));
        Intent intent = nextStarted();
        assertEquals("com.example.scanner", intent.getPackage());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));

        // In the intent: form without //, the rest of the string becomes the data URI.
        assertTrue(route(activity, "intent:kakaolink://send?x=1"));
        assertEquals("kakaolink://send?x=1", nextStarted().getDataString());

        assertTrue(route(activity, "https://play.google.com/store/apps/details?id=com.example.app"));
        intent = nextStarted();
        assertEquals("market://details?id=com.example.app", intent.getDataString());
        assertEquals("com.android.vending", intent.getPackage());

        // sms: opens ACTION_SENDTO.
        assertTrue(route(activity, "sms:0100000000"));
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());

        // Same-site pages and data: URLs return false and stay in the WebView.
        assertFalse(route(activity, "https://www.example.com/page"));
        assertFalse(route(activity, "data:text/html,hi"));

        // tel: is opened with ACTION_VIEW, keeping the same URI.
        assertTrue(route(activity, "tel:0100000000"));
        intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("tel:0100000000", intent.getDataString());
    }

    @Test
    public void linksWithoutTheirAppOpenTheStorePageOrNothing() {
        MainActivity activity = start();
        // With checkActivities on, an intent that no activity resolves is not started, so only the
        // store intent registered below can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.scanner")).setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, info);
        // The scanner app is missing, so the fallback is the store page for the package named in
        // the intent URL.
        assertTrue(route(activity, "intent://scan#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals("market://details?id=com.example.scanner", nextStarted().getDataString());
        // sms: and an unknown scheme are still taken (true), but with no app to handle them
        // nothing starts.
        assertTrue(route(activity, "sms:0100000000"));
        assertTrue(route(activity, "unknown://x"));
        assertNull(nextStarted());
    }

    @Test
    public void aFinishedPageHidesProgressAndCallsItsListenerOnce() {
        MainActivity activity = start();
        List<Object> calls = new ArrayList<>();
        // The listener belongs to this load. Finishing the same page twice must call it only once.
        activity.webView.loadUrl("https://www.example.com/a", calls::add);
        shadowOf(web(activity)).getWebViewClient().onPageFinished(web(activity), "https://www.example.com/a");
        shadowOf(web(activity)).getWebViewClient().onPageFinished(web(activity), "https://www.example.com/a");
        assertEquals(1, calls.size());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void geolocationFollowsThePermission() {
        MainActivity activity = start();
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();

        // The first prompt requests the location permission with request code 2077. The answers
        // list records each allow value the callback gets.
        chrome.onGeolocationPermissionsShowPrompt("https://www.example.com", (origin, allow, retain) -> answers.add(allow));
        assertEquals(2077, shadowOf(activity).getLastRequestedPermission().requestCode);

        // denied while a rationale can still be shown: no alert
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        activity.onRequestPermissionsResult(2077, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        // A plain denial that can still be explained shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // denied for good: the alert offers the app's settings
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        activity.onRequestPermissionsResult(2077, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button opens the settings screen for this app, a package: URI with the
        // app's package name.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("package:ralrivik.android", nextStarted().getDataString());

        // The grant is set on the application, so later permission checks see it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(2077, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        chrome.onGeolocationPermissionsShowPrompt("https://www.example.com", (origin, allow, retain) -> answers.add(allow));
        // One answer for each step above, in order: the two denials, the grant, then the second
        // prompt made while the permission is held.
        assertEquals(List.of(false, false, true, true), answers);
    }

    /**
     * Opens the chooser for images in the given mode and checks that the gallery allows several
     * picks only in MODE_OPEN_MULTIPLE. It then delivers a result with request code 2078 and
     * returns what the page's callback got. given starts as {Uri.EMPTY}, so a callback that never
     * runs cannot pass for a null answer.
     */
    private static Uri[] choose(MainActivity activity, int mode, int resultCode, Intent data) {
        Uri[][] given = {{Uri.EMPTY}};
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        shadowOf(web(activity)).getWebChromeClient().onShowFileChooser(web(activity), uris -> given[0] = uris, params);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The gallery intent is the first of the chooser's initial intents.
        Intent gallery = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, gallery.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        shadowOf(activity).callOnActivityResult(2078, resultCode, data);
        return given[0];
    }

    @Test
    public void fileChooserGivesThePagePhotoOrPickedImages() {
        MainActivity activity = start();
        // A canceled pick answers the page with null.
        assertNull(choose(activity, WebChromeClient.FileChooserParams.MODE_OPEN, Activity.RESULT_CANCELED, null));

        // An OK result with no data counts as a camera photo, handed over as a content URI under
        // the app's FileProvider authority.
        Uri[] photo = choose(activity, WebChromeClient.FileChooserParams.MODE_OPEN, Activity.RESULT_OK, null);
        assertEquals("ralrivik.android.gobang.provider", photo[0].getAuthority());
        // a camera that answers with an empty intent
        photo = choose(activity, WebChromeClient.FileChooserParams.MODE_OPEN, Activity.RESULT_OK, new Intent());
        assertEquals("ralrivik.android.gobang.provider", photo[0].getAuthority());

        // Several picks come as ClipData and reach the page in clip order, here a and then b.
        Uri a = Uri.parse("content://media/1"), b = Uri.parse("content://media/2");
        Intent several = new Intent();
        several.setClipData(new ClipData("images", new String[]{"image/*"}, new ClipData.Item(a)));
        several.getClipData().addItem(new ClipData.Item(b));
        assertArrayEquals(new Uri[]{a, b}, choose(activity, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, Activity.RESULT_OK, several));

        // A single pick comes as the intent's data, and the page gets an array of just that URI.
        assertArrayEquals(new Uri[]{a}, choose(activity, WebChromeClient.FileChooserParams.MODE_OPEN, Activity.RESULT_OK, new Intent().setData(a)));
    }

    @Test
    public void downloadsOpenThePdfOrSayTheyFailed() throws Exception {
        // A loopback server on a free port serves a 4-byte PDF body on one path and a 500 status
        // on another.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/doc.pdf", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("%PDF".getBytes());
            exchange.close();
        });
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        // The download task runs on the calling thread, so its result is in place once idle()
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            MainActivity activity = start();
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            View overlay = activity.findViewById(R.id.wrap_progress);

            // A good download is written to a fixed file name in the files dir, opened as
            // application/pdf through the FileProvider, and the progress overlay is hidden.
            download(activity, base + "/doc.pdf");
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals("application/pdf", open.getType());
            assertEquals("ralrivik.android.gobang.provider", open.getData().getAuthority());
            assertEquals("%PDF", new String(Files.readAllBytes(new File(activity.getFilesDir(), "전문보기").toPath())));
            assertEquals(View.GONE, overlay.getVisibility());

            // A failed download shows a toast with this text and still hides the overlay.
            download(activity, base + "/missing");
            assertEquals("실패.", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, overlay.getVisibility());
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running.
            server.stop(0);
        }
    }

    private static void download(MainActivity activity, String url) {
        // The listener gets url, user agent, content disposition, MIME type and length, here two
        // empty strings and 4.
        shadowOf(web(activity)).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 4);
        idle();
    }

    @Test
    public void fullscreenVideoCoversTheScreenAndGoesAway() {
        MainActivity activity = start();
        WebChromeClient chrome = shadowOf(web(activity)).getWebChromeClient();
        View video = new View(activity);
        boolean[] hidden = {false};
        // The callback only marks that it ran, so the test can see that hiding it reached the
        // page.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        // The video is added straight to the window's decor view, over the whole activity.
        assertEquals(activity.getWindow().getDecorView(), video.getParent());
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
    }

    @Test
    public void testButtonLoadsTheTestLogin() {
        MainActivity activity = start();
        activity.findViewById(R.id.testFab).performClick();
        // The button appends a fixed login path to the base URL. It is read without idling, so the
        // click loads it at once.
        assertEquals(Constant.URL_BASE + "/loginWithId/T0001", shadowOf(web(activity)).getLastLoadedUrl());
    }
}
