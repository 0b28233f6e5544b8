package ralrivik.android;

import ralrivik.android.common.Utils;

public class Constant extends BaseConstant {
    /**
     * The base the app loads. It follows the server environment stored by Utils.setServerEnv; with
     * none stored, getServerEnv compares this default with the known bases and keeps it.
     */
    public static String URL_BASE = URL_BASE_REAL;

    static {
        // Runs once, on first use of Constant, so an environment stored later only counts in a new
        // process. Any other value keeps the real base.
        switch (Utils.getServerEnv()) {
            case TEST:
                URL_BASE = URL_BASE_TEST;
                break;
            case DEV:
                URL_BASE = URL_BASE_DEV;
                break;
        }
    }
}
