// Stand-in for Kakao's sign-in SDK (com.kakao.sdk:v2-user), which is not served here: only what the app calls.
package com.kakao.sdk.user;

import android.content.Context;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.common.model.ClientErrorCause;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Answers as a device without KakaoTalk: a ClientError with NotSupported, unless a test has set the
 * next outcome.
 */
public class UserApiClient {
    private static final UserApiClient instance = new UserApiClient();
    private OAuthToken nextToken = null;
    private Throwable nextError = null;

    public static UserApiClient getInstance() {
        return instance;
    }

    /** For a test: the next sign-in gives this token, or this error. */
    public void setNextOutcome(OAuthToken token, Throwable error) {
        nextToken = token;
        nextError = error;
    }

    public void loginWithKakaoTalk(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        OAuthToken token = nextToken;
        Throwable error = token == null && nextError == null ? new ClientError(ClientErrorCause.NotSupported) : nextError;
        nextToken = null;
        nextError = null;
        // Calls back at once, inside this call; the SDK answers only after KakaoTalk returns.
        callback.invoke(token, error);
    }
}
