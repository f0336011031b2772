// Stand-in for the Facebook Android SDK (com.facebook): Facebook sign-in can't be had here, so
// this is a plain stand-in shaped after how the app uses the SDK, not a rebuild of it.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONObject;

/**
 * A "me" request. There is no server: it answers with the account given to
 * LoginManager.setAccount, or null when none is set.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final GraphJSONObjectCallback callback;

    private GraphRequest(GraphJSONObjectCallback callback) {
        this.callback = callback;
    }

    /** The token is not checked: the stand-in only ever knows one account. */
    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback cb) {
        return new GraphRequest(cb);
    }

    public void executeAsync() {
        final JSONObject account = LoginManager.getAccount();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onCompleted(account, new GraphResponse());
            }
        });
    }
}
