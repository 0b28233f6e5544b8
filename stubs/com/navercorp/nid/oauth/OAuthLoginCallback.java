// Stand-in for Naver's sign-in SDK (com.navercorp.nid:oauth), which is not served here: only what the app calls.
package com.navercorp.nid.oauth;

public interface OAuthLoginCallback {
    void onSuccess();

    void onFailure(int httpStatus, String message);

    void onError(int errorCode, String message);
}
