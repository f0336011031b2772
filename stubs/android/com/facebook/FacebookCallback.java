// Stand-in for the Facebook Android SDK (com.facebook): Facebook sign-in can't be had here, so
// this is a plain stand-in shaped after how the app uses the SDK, not a rebuild of it.
package com.facebook;

/**
 * Receives the outcome of a Facebook operation such as a login.
 */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
