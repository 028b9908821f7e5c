/*
 * Keeps the fields set on a tracker in a map that each send copies and then overlays with the
 * hit's own fields; unlike the library tracker, the enable and set methods here only record a
 * string value and start no reporting, sampling or campaign parsing.
 */
package com.google.android.gms.analytics;

import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Google Analytics tracker: it keeps the fields set on it and, instead of sending a
 * hit anywhere, logs it (tag "GoogleAnalytics") with its category, action and screen.
 */
public class Tracker {

    public static final String TAG = "GoogleAnalytics";

    private final Map<String, String> mFields = new HashMap<>();

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(mFields);
        hit.putAll(params);
        Log.i(TAG, "hit category=" + hit.get("&ec") + " action=" + hit.get("&ea") + " screen=" + hit.get("&cd"));
    }

    public String get(String key) {
        return mFields.get(key);
    }

    public void set(String key, String value) {
        mFields.put(key, value);
    }

    /**
     * The library's exception reporting installs an uncaught-exception handler that sends crashes;
     * this stub only stores the flag as a field.
     */
    public void enableExceptionReporting(boolean enabled) {
        set("exceptionReporting", String.valueOf(enabled));
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        set("&adid", String.valueOf(enabled));
    }

    public void enableAutoActivityTracking(boolean enabled) {
        set("autoActivityTracking", String.valueOf(enabled));
    }

    public void setAnonymizeIp(boolean anonymizeIp) {
        set("&aip", String.valueOf(anonymizeIp));
    }

    public void setAppId(String appId) {
        set("&aid", appId);
    }

    public void setAppInstallerId(String appInstallerId) {
        set("&aiid", appInstallerId);
    }

    public void setAppName(String appName) {
        set("&an", appName);
    }

    public void setAppVersion(String appVersion) {
        set("&av", appVersion);
    }

    public void setCampaignParamsOnNextHit(Uri uri) {
        set("&dl", String.valueOf(uri));
    }

    public void setClientId(String clientId) {
        set("&cid", clientId);
    }

    public void setEncoding(String encoding) {
        set("&de", encoding);
    }

    public void setHostname(String hostname) {
        set("&dh", hostname);
    }

    public void setLanguage(String language) {
        set("&ul", language);
    }

    public void setLocation(String location) {
        set("&dl", location);
    }

    public void setPage(String page) {
        set("&dp", page);
    }

    public void setReferrer(String referrer) {
        set("&dr", referrer);
    }

    public void setSampleRate(double sampleRate) {
        set("&sf", String.valueOf(sampleRate));
    }

    public void setScreenColors(String screenColors) {
        set("&sd", screenColors);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void setScreenResolution(int width, int height) {
        set("&sr", width + "x" + height);
    }

    public void setSessionTimeout(long sessionTimeout) {
        set("sessionTimeout", String.valueOf(sessionTimeout));
    }

    public void setTitle(String title) {
        set("&dt", title);
    }

    public void setUseSecure(boolean useSecure) {
        set("useSecure", String.valueOf(useSecure));
    }

    public void setViewportSize(String viewportSize) {
        set("&vp", viewportSize);
    }
}
