// Stand-in for the Facebook Android SDK (com.facebook): Facebook sign-in can't be had here, so
// this is a plain stand-in shaped after how the app uses the SDK, not a rebuild of it.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;

/**
 * Starts logins. Sign-in can't be had here, so a login signs nobody in by itself: with no account
 * set it ends cancelled, and only a test's own setAccount call lets it succeed.
 */
public class LoginManager {

    private static LoginManager instance;
    private static JSONObject account;

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * Test hook: the account (keys id, name, email, gender, location, picture) that the next
     * logins and "me" requests answer with. Null clears it.
     */
    public static void setAccount(JSONObject account) {
        LoginManager.account = account;
    }

    /**
     * The account set with setAccount, or null. GraphRequest reads it from here.
     */
    public static JSONObject getAccount() {
        return account;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final JSONObject given = account;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback == null) {
                return;
            }
            if (given == null) {
                callback.onCancel();
            } else {
                callback.onSuccess(new LoginResult(new AccessToken(given.optString("id"))));
            }
        });
    }
}
