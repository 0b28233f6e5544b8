/*
 * Checks the screens: the start screen loads the base URL without its header and with its enter
 * animation, a missing network sends the user to ErrorActivity, back is handed to the page while
 * blocked, PageActivity shows a header and closes from it, a sub page passes a result to its
 * opener, and the error screen shows its text. Activities are built with Robolectric, and the page
 * side is driven through AppTest's bridge and pageStarted helpers.
 */
package ralrivik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class ScreensTest extends AppTest {
    @Test
    public void startLoadsTheWebAppFullScreen() {
        MainActivity activity = start();
        assertEquals(Constant.URL_BASE, shadowOf(web(activity)).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.head).getVisibility());
        // The slide-in-left enter animation is left pending as the screen opens.
        assertEquals(R.anim.anim_slide_in_left, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutNetworkTheErrorScreenOpens() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network, MainActivity opens ErrorActivity and finishes during setup. It
        // is built directly because onCreate returns before any web view is set, which start()
        // would need.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ErrorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.anim_slide_out_right, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void backIsLeftToThePageWhileBlocked() throws Exception {
        MainActivity activity = start();
        // While back is blocked, pressing it hands back to the page as Common.Native.back(false)
        // and the activity stays open.
        bridge(activity, "blockNativeBack");
        activity.onBackPressed();
        assertEquals("javascript:Common.Native.back(false)", shadowOf(web(activity)).getLastLoadedUrl());
        // A newly started page lifts the block, so with history present back now calls goBack
        // once.
        shadowOf(web(activity)).getWebViewClient().onPageStarted(web(activity), "https://www.example.com/next", null);
        shadowOf(web(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        // allowNativeBack undoes a block. With no history left, back then finishes the activity.
        bridge(activity, "blockNativeBack");
        bridge(activity, "allowNativeBack");
        shadowOf(web(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void subPageShowsItsHeaderAndClosesFromIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageActivity.class)
                .putExtra("url", "https://www.example.com/sub").putExtra("isWithHead", true);
        PageActivity page = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
        assertEquals("https://www.example.com/sub", shadowOf(web(page)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, page.findViewById(R.id.head).getVisibility());
        // The header's back button finishes the sub page.
        page.findViewById(R.id.btn_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void subPageResultRunsTheOpenersFunction() throws Exception {
        MainActivity opener = start();
        // newActivity2 opens PageActivity with its header, for a result with
        // REQUEST_CODE_PAGE_ACTIVITY.
        bridge(opener, "newActivity2", "https://www.example.com/sub");
        ShadowActivity.IntentForResult started = shadowOf(opener).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_CODE_PAGE_ACTIVITY, started.requestCode);
        assertTrue(started.intent.getBooleanExtra("isWithHead", false));

        // The sub page is built from the very intent its opener started.
        PageActivity page = Robolectric.buildActivity(PageActivity.class, started.intent).setup().get();
        pageStarted(page, "https://www.example.com/sub");
        // closeAndCallOpener finishes the sub page with RESULT_OK and puts the function name into
        // its result. Once the opener receives it, the opener loads javascript:reload().
        bridge(page, "closeAndCallOpener", "reload");
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        shadowOf(opener).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        assertEquals("javascript:reload()", lastLoaded(opener));

        // an empty function name runs nothing
        shadowOf(opener).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("strFunction", ""));
        // The name is sent in the strFunction extra, and the opener's last script is still the
        // earlier reload call.
        assertEquals("javascript:reload()", lastLoaded(opener));
    }

    @Test
    public void errorScreenShowsAndBackLeavesIt() {
        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class).setup().get();
        // The first child of the content frame is the layout's root, which must be a TextView
        // showing the network error text.
        TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.network_error), text.getText().toString());
        // Back on the error screen finishes it.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
