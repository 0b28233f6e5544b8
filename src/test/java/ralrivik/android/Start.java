package ralrivik.android;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: runs MainActivity under Robolectric and prints what the screen did. Not a test
 * (the test run skips it); run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // Takes the activity through create, start and resume. Closed true means it went to the
        // error screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity loaded: " + shadowOf(activity.webView.getWebView()).getLastLoadedUrl());
        System.out.println("MainActivity closed: " + activity.isFinishing());
    }
}
