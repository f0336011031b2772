package com.dortabex;

import android.app.Application;

import com.dortabex.service.SharePreferenceService;

/**
 * Opens the preferences before any screen or the slide menu reads SessionManager, whichever
 * screen the system starts first.
 */
public class DortaBexApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        SharePreferenceService.initialize(this);
    }
}
