// Stand-in for Kakao's sign-in SDK (com.kakao.sdk:v2-user), which is not served here: only what the app calls.
package com.kakao.sdk.common.model;

public enum ClientErrorCause {
    Cancelled, NotSupported
}
