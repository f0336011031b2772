// Stand-in for the FinestWebView library (com.thefinestartist.finestwebview): it is not served
// by any registry, so this small replacement is written from the app's own callers.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens a URL in FinestWebViewActivity.
 */
public class FinestWebView {

    public static class Builder {
        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public void show(String url) {
            Intent intent = new Intent(activity, FinestWebViewActivity.class);
            intent.putExtra(FinestWebViewActivity.EXTRA_URL, url);
            activity.startActivity(intent);
        }
    }
}
