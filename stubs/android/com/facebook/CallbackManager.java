// Stand-in for the Facebook Android SDK (com.facebook): Facebook sign-in can't be had here, so
// this is a plain stand-in shaped after how the app uses the SDK, not a rebuild of it.
package com.facebook;

import android.content.Intent;

/**
 * Routes activity results to pending Facebook operations. The stand-in never has one pending.
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
