// Stand-in for Kakao's sign-in SDK (com.kakao.sdk:v2-user), which is not served here: only what the app calls.
package com.kakao.sdk.auth.model;

public class OAuthToken {
    private final String accessToken;
    private final String refreshToken;

    public OAuthToken(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
