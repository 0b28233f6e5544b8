// Stand-in for Kakao's sign-in SDK (com.kakao.sdk:v2-user), which is not served here: only what the app calls.
package com.kakao.sdk.common.model;

public class ClientError extends RuntimeException {
    private final ClientErrorCause reason;

    public ClientError(ClientErrorCause reason) {
        super(reason.name());
        this.reason = reason;
    }

    public ClientErrorCause getReason() {
        return reason;
    }
}
