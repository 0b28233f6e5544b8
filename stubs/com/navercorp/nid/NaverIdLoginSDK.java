// Stand-in for Naver's sign-in SDK (com.navercorp.nid:oauth), which is not served here: only what the app calls.
package com.navercorp.nid;

import android.content.Context;

import com.navercorp.nid.oauth.OAuthLoginCallback;

/**
 * Answers as a device where Naver sign-in fails, unless a test has set the next outcome.
 */
public class NaverIdLoginSDK {
    public static final NaverIdLoginSDK INSTANCE = new NaverIdLoginSDK();
    private String accessToken = null;
    private String refreshToken = null;
    private String nextAccessToken = null;
    private String nextRefreshToken = null;
    private String nextError = null;

    /** For a test: the next sign-in gives these tokens, or, without them, reports this error. */
    public void setNextOutcome(String accessToken, String refreshToken, String error) {
        nextAccessToken = accessToken;
        nextRefreshToken = refreshToken;
        nextError = error;
    }

    /**
     * Calls back inside this call; the SDK answers after its sign-in screen closes.
     */
    public void authenticate(Context context, OAuthLoginCallback callback) {
        String access = nextAccessToken, refresh = nextRefreshToken, error = nextError;
        setNextOutcome(null, null, null);
        if (access != null) {
            accessToken = access;
            refreshToken = refresh;
            callback.onSuccess();
        } else if (error != null) {
            callback.onError(-1, error);
        } else {
            callback.onFailure(-1, "Naver sign-in is not available");
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
