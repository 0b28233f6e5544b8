package ralrivik.android;

/**
 * The web app's base URL on each server. The hosts are reserved examples: set the real ones here.
 */
public class BaseConstant {
    /**
     * The default base: Constant.URL_BASE starts here unless TEST or DEV is stored.
     */
    public static final String URL_BASE_REAL = "https://www.example.com";
    public static final String URL_BASE_TEST = "https://test.example.com";
    public static final String URL_BASE_DEV = "https://dev.example.com";
}
