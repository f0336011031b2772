// Stand-in for the Facebook Android SDK (com.facebook): Facebook sign-in can't be had here, so
// this is a plain stand-in shaped after how the app uses the SDK, not a rebuild of it.
package com.facebook;

/**
 * The token of a signed-in account; the stand-in only keeps the account's user id.
 */
public class AccessToken {

    private final String userId;

    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
