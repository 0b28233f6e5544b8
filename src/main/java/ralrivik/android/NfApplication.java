package ralrivik.android;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;

/**
 * The application. Its static context and package name are set first in onCreate, before anything
 * touches Utils. The Facebook SDK
 * starts here, with the app id and client token of the manifest.
 */
public class NfApplication extends Application {
    public static Context context;
    public static String packageName;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, and Application.onCreate runs before any activity, so Utils can read these
        // statically from anywhere.
        context = getApplicationContext();
        packageName = getPackageName();
        FacebookSdk.sdkInitialize(this);
    }
}
