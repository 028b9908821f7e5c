/*
 * Wraps one Google Analytics Tracker so the app can configure it and send hits without touching
 * the analytics library elsewhere. The constructor gets the shared GoogleAnalytics object for a
 * context, sets how often queued hits are dispatched, and creates the tracker from an ID. Every
 * other method passes its arguments unchanged to that tracker. getInstance keeps one lazily
 * created instance in a static field, so the tracker ID and context given on the first call decide
 * which tracker all later callers share.
 */
package com.cymeria.mydolphin.analytics;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class TrackerManager {

    // google analytics instance
    private GoogleAnalytics analytics;

    // tracker instance
    private Tracker tracker;

    /**
     * Set by the first getInstance call and never cleared in this class, so the same wrapper is
     * returned from then on.
     */
    private static TrackerManager mInstance;

    /**
     * the constructor for app tracker
     *
     * @param trackerId
     * @param context
     */
    public TrackerManager(String trackerId, Context context) {
        // get the google analytics instance for the given context
        analytics = GoogleAnalytics.getInstance(context);

        // configure the analytics to dispatch the information at every 30 minutes
        analytics.setLocalDispatchPeriod(1800);

        // initialize the tracker with tracker ID
        tracker = analytics.newTracker(trackerId);
    }

    /**
     * Later calls return the existing instance and ignore both arguments. For example,
     * getInstance("A", c) followed by getInstance("B", c) still gives the tracker built for "A".
     * The constructor is public, so objects made with new are separate from this shared one.
     */
    public static TrackerManager getInstance(String trackerId, Context context) {
        if (mInstance == null) {
            mInstance = new TrackerManager(trackerId, context);
        }
        return mInstance;
    }

    /**
     * This method will send hit to Google Analytics server
     *
     * @param params
     */
    public void send(Map<String, String> params) {
        // Hands the whole parameter map to the tracker as one hit. The library then queues and
        // dispatches it on the period set in the constructor.
        tracker.send(params);
    }

    /**
     * These methods delegate to the Tracker
     */
    public void enableExceptionReporting(boolean enabled) {
        tracker.enableExceptionReporting(enabled);
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        tracker.enableAdvertisingIdCollection(enabled);
    }

    public void enableAutoActivityTracking(boolean enabled) {
        tracker.enableAutoActivityTracking(enabled);
    }

    public String get(String key) {
        return tracker.get(key);
    }

    /**
     * Values stored through set and the other setters stay on the tracker and go out with hits
     * sent after them. get reads back a value stored under the same key.
     */
    public void set(String key, String value) {
        tracker.set(key, value);
    }

    public void setAnonymizeIp(boolean anonymizeIp) {
        tracker.setAnonymizeIp(anonymizeIp);
    }

    public void setAppId(String appId) {
        tracker.setAppId(appId);
    }

    public void setAppInstallerId(String appInstallerId) {
        tracker.setAppInstallerId(appInstallerId);
    }

    public void setAppName(String appName) {
        tracker.setAppName(appName);
    }

    public void setAppVersion(String appVersion) {
        tracker.setAppVersion(appVersion);
    }

    /**
     * Unlike the other setters, the campaign data taken from this URI is attached only to the next
     * hit.
     */
    public void setCampaignParamsOnNextHit(Uri uri) {
        tracker.setCampaignParamsOnNextHit(uri);
    }

    public void setClientId(String clientId) {
        tracker.setClientId(clientId);
    }

    public void setEncoding(String encoding) {
        tracker.setEncoding(encoding);
    }

    public void setHostname(String hostname) {
        tracker.setHostname(hostname);
    }

    public void setLanguage(String language) {
        tracker.setLanguage(language);
    }

    public void setLocation(String location) {
        tracker.setLocation(location);
    }

    public void setPage(String page) {
        tracker.setPage(page);
    }

    public void setReferrer(String referrer) {
        tracker.setReferrer(referrer);
    }

    public void setSampleRate(double sampleRate) {
        tracker.setSampleRate(sampleRate);
    }

    public void setScreenColors(String screenColors) {
        tracker.setScreenColors(screenColors);
    }

    public void setScreenName(String screenName) {
        tracker.setScreenName(screenName);
    }

    public void setScreenResolution(int width, int height) {
        tracker.setScreenResolution(width, height);
    }

    public void setSessionTimeout(long sessionTimeout) {
        tracker.setSessionTimeout(sessionTimeout);
    }

    public void setTitle(String title) {
        tracker.setTitle(title);
    }

    public void setUseSecure(boolean useSecure) {
        tracker.setUseSecure(useSecure);
    }

    public void setViewportSize(String viewportSize) {
        tracker.setViewportSize(viewportSize);
    }
}
