/*
 * Holds app-wide session settings in one lazily created instance whose fields are loaded from
 * SharePreferenceService on first access. Each setter updates its field and then commits the same
 * key that loadFromDisk reads, so values survive restarts. os_id is the exception and lives in
 * memory only. SharePreferenceService.initialize must run before the first currentSession call,
 * because loading reads its preferences.
 */
package com.dortabex.service;

import android.content.SharedPreferences;

public class SessionManager {

    /**
     * Created on the first currentSession call and kept for the life of the process.
     */
    private static SessionManager currentSession = null;

    private boolean isLogedIn = false;
    private String dateFormatStr = "MM-dd-yy";
    private boolean isLightTheme = false;
    private boolean disabledNotification = true;
    private boolean sendedNotification = false;
    /**
     * Set only through setOs_id and never written to or read from preferences, so it is null in
     * each new process until set.
     */
    private String os_id;

    private String userId;
    private String userEmail;

    private boolean fblinked = false;
    private String showedAd;

    /**
     * Preferences are loaded only once. Later calls return the same instance without rereading
     * them, so keys written directly through SharePreferenceService are not reflected here.
     */
    public static SessionManager currentSession() {
        if (currentSession == null) {
            currentSession = new SessionManager();
            currentSession.loadFromDisk();
        }
        return currentSession;
    }

    /**
     * Absent keys read as "" or false and overwrite the field defaults, so disabledNotification
     * becomes false on a fresh install. os_id is not read here and keeps its default.
     */
    public void loadFromDisk() {
        isLogedIn = SharePreferenceService.readBooleanForKey("isLogedIn");
        dateFormatStr = SharePreferenceService.readStringForKey("dateFormat");
        // An empty stored value, including one saved by setDateFormat(""), falls back to
        // "MM-dd-yy" on load.
        if (dateFormatStr.equalsIgnoreCase("")) {
            dateFormatStr = "MM-dd-yy";
        }
        userId = SharePreferenceService.readStringForKey("userId");
        // Preference keys differ from field names: themestyle holds isLightTheme, notification
        // holds disabledNotification and fbLinked holds fblinked.
        isLightTheme = SharePreferenceService.readBooleanForKey("themestyle");
        disabledNotification = SharePreferenceService.readBooleanForKey("notification");
        userEmail = SharePreferenceService.readStringForKey("userEmail");
        sendedNotification = SharePreferenceService.readBooleanForKey("sendedNotification");
        showedAd = SharePreferenceService.readStringForKey("showedAd");
        fblinked = SharePreferenceService.readBooleanForKey("fbLinked");
    }

    public void setLogedIn(boolean b) {
        this.isLogedIn = b;

        // commit writes synchronously before returning. Its success result is ignored, so the
        // field can hold a value that was not saved.
        SharedPreferences.Editor preferenceEditor = SharePreferenceService.obtainEditor();
        preferenceEditor.putBoolean("isLogedIn", b);
        preferenceEditor.commit();
    }

    public void setSendedNotification(boolean b) {
        this.sendedNotification = b;

        SharedPreferences.Editor preferenceEditor = SharePreferenceService.obtainEditor();
        preferenceEditor.putBoolean("sendedNotification", b);
        preferenceEditor.commit();
    }

    /**
     * Between a call with an empty string and the next load, getDateFormatStr returns that empty
     * string rather than the default.
     */
    public void setDateFormat(String str) {
        this.dateFormatStr = str;

        SharedPreferences.Editor preferenceEditor = SharePreferenceService.obtainEditor();
        preferenceEditor.putString("dateFormat", this.dateFormatStr);
        preferenceEditor.commit();
    }

    public void setLightTheme(boolean b) {
        this.isLightTheme = b;

        SharedPreferences.Editor preferenceEditor = SharePreferenceService.obtainEditor();
        preferenceEditor.putBoolean("themestyle", b);
        preferenceEditor.commit();
    }

    public void setUserId(String userId) {
        this.userId = userId;

        SharedPreferences.Editor preferenceEditor = SharePreferenceService.obtainEditor();
        preferenceEditor.putString("userId", userId);
        preferenceEditor.commit();
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;

        SharedPreferences.Editor preferenceEditor = SharePreferenceService.obtainEditor();
        preferenceEditor.putString("userEmail", this.userEmail);
        preferenceEditor.commit();
    }

    public void setdisabledNotification(boolean b) {
        this.disabledNotification = b;

        SharedPreferences.Editor preferenceEditor = SharePreferenceService.obtainEditor();
        preferenceEditor.putBoolean("notification", b);
        preferenceEditor.commit();
    }

    public void setFblinked(boolean b) {
        this.fblinked = b;

        SharedPreferences.Editor preferenceEditor = SharePreferenceService.obtainEditor();
        preferenceEditor.putBoolean("fbLinked", this.fblinked);
        preferenceEditor.commit();

    }

    public void setShowedAd(String str) {
        this.showedAd = str;

        SharedPreferences.Editor preferenceEditor = SharePreferenceService.obtainEditor();
        preferenceEditor.putString("showedAd", showedAd);
        preferenceEditor.commit();
    }

    public void setOs_id(String os_id) {
        this.os_id = os_id;
    }

    public String getOs_id() {
        return this.os_id;
    }

    /**
     * True means the light theme. RecipeAdapter colors row titles red when this is false.
     */
    public boolean getThemeStyle() {
        return this.isLightTheme;
    }

    public String getDateFormatStr() {
        return this.dateFormatStr;
    }

    public boolean isLogedIn() {
        return this.isLogedIn;
    }

    public boolean getdisabledNotification() {
        return this.disabledNotification;
    }

    public boolean getFblinked() {
        return this.fblinked;
    }

    public boolean getSendedNotification() {
        return this.sendedNotification;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getUserEmail() {
        return this.userEmail;
    }

    public String getShowedAd() {
        return this.showedAd;
    }

}
