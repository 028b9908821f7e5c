/*
 * Sends usage events to an analytics tracker through one shared instance. setIdAndContext must run
 * first: it builds the instance, whose constructor gets the TrackerManager for the tracking id and
 * turns on exception reporting, advertising-id collection and automatic activity tracking. Each
 * static event method asks DolphinDataManager first and returns without sending unless
 * isMyDolphine is true. Most then set the tracker's screen name to the caller's category and send
 * one event. Its category is that name joined by " - " to a kind key, and its action is a fixed
 * key, sometimes followed by a value.
 */
package com.cymeria.mydolphin.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.cymeria.mydolphin.analytics.TrackerManager;
import com.cymeria.mydolphin.data.DolphinDataManager;

import java.util.Calendar;

public class Analytics
{
    /**
     * CLICK_KEY, EVENT_KEY, FAIL_EVENT_KEY and ENTER_KEY are appended to the caller's category.
     * The keys used as actions are sent exactly as written, spelling included, so editing one
     * changes the reported action text.
     */
    private static final String PHONE_OS_KEY = "phone OS";
    private static final String OPEN_APP_KEY = "open app";
    private static final String CLOSE_APP_KEY = "close app";
    private static final String TIME_USE_KEY = "time between start and close app";
    private static final String CYCLE_SELECTOR_KEY = "set cycle time";
    private static final String CATEGORY_KEY = "UX";
    private static final String ENTER_LINKS_AND_INFO_SCREEN_KEY = "enter to Links&Info screen";
    private static final String LINKS_AND_INFO_BUTTON_PRESSED_KEY = "Links&Info button pressed";

    private static final String ENTER_WEKKLY_TIMER_KEY = "enter to weekly timer screen";
    private static final String SET_WEKKLY_TIMER_KEY = "set weekly timer";

    private static final String SET_DELAY_MODE_KEY = "set delay mode";

    private static final String AUTO_CONNECT_KEY = "auto connection";
    private static final String SKIPPED_KEY = "skip regitration";
    private static final String SUBMIT_KEY = "submit registration";
    private static final String FAILED_REGITRATION_KEY = "registration failed";
    private static final String NOT_FIND_ROBOT_KEY = "app didn't find robot";
    private static final String CONNECTED_TO_ROBOT_KEY = "app connected to robot";
    private static final String FAILED_CONNECT_TO_ROBOT_KEY = "connection failed to robot";
    private static final String ENTER_MANUAL_KEY = "enter to manual drive screen";
    private static final String FAILED_ENTER_MANUAL_KEY = "failed to enter to manual mode screen";

    private static final String USING_TILT_KEY = "using tilt";
    private static final String EVENT_KEY = "event";
    private static final String CLICK_KEY = "button click";
    private static final String FAIL_EVENT_KEY = "fail event";
    private static final String ENTER_KEY = "enter to screen";
    private static final String CLEAN_MODE_KEY = "clean mode set";

    private static final String FOUND_AND_NOT_EXISTS_DB_KEY = "robots found and not exists in DB for user or device";

    private static final String LOCATION_KEY = "user location";
    private static final String PHONE_MODEL_KEY = "phone model";


    /**
     * Every event is sent through this tracker, obtained from TrackerManager.getInstance for the
     * id given to the constructor.
     */
    private TrackerManager trackerManager;
    /**
     * Shared instance used by every static event method; it stays null until
     * setIdAndContext runs.
     */
    private static Analytics mInstance;

    /**
     * The tracker is configured here, before setIdAndContext assigns the instance to mInstance, so
     * it is already set up when the event methods can reach it.
     */
    public Analytics(String trackingId, Context context) {
        trackerManager = TrackerManager.getInstance(trackingId, context);
        trackerManager.enableExceptionReporting(true);
        trackerManager.enableAdvertisingIdCollection(true);

        trackerManager.enableAutoActivityTracking(true);
    }

    /**
     * Replaces any earlier instance on each call. The event methods read mInstance through
     * getInstance, so this must run before the first event.
     */
    public static void setIdAndContext(String trackingId, Context context)
    {
        mInstance =  new Analytics(trackingId, context);
    }

    /**
     * Returns mInstance as it is, null included; the null case is only logged under the tag
     * Analytics.
     */
    public static Analytics getInstance() {
        if(mInstance == null) {
            Log.d("Analytics", "MISSING VALUES");
        }
        return mInstance;
    }

    public static void openAppEvent() {
        // Same gate as every other event method: when isMyDolphine is false nothing is sent and no
        // screen name is set.
        if(!DolphinDataManager.getInstance().isMyDolphine())
            return;

        // The action is the current time from Calendar, formatted by Date.toString, so each app
        // open carries its own action value.
        Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder().setCategory(OPEN_APP_KEY).setAction(Calendar.getInstance().getTime().toString()).build());
    }

    public static void setAndroidVersion(String androidVersion) {
        if(!DolphinDataManager.getInstance().isMyDolphine())
            return;

        // The category is the fixed phone OS key and the action is the version string exactly as
        // passed; no screen name is set here.
        Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder().setCategory(PHONE_OS_KEY).setAction(androidVersion).build());
    }

    public static void skippedEvent(String CATEGORY) {
        if(!DolphinDataManager.getInstance().isMyDolphine())
            return;

        // The screen name is set to the caller's category before the event is sent. For example,
        // skippedEvent("Register") sends category "Register - button click" with action "skip
        // regitration".
        Analytics.getInstance().trackerManager.setScreenName(CATEGORY);
        Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder().
                setCategory(CATEGORY + " - " + CLICK_KEY).setAction(SKIPPED_KEY).build());
    }

    public static void submitEvent(String CATEGORY) {
        if(!DolphinDataManager.getInstance().isMyDolphine())
            return;

        Analytics.getInstance().trackerManager.setScreenName(CATEGORY);
        Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder().
                setCategory(CATEGORY + " - " + CLICK_KEY).setAction(SUBMIT_KEY).build());
    }

    public static void failedEvent(String CATEGORY) {
        if(!DolphinDataManager.getInstance().isMyDolphine())
            return;

        Analytics.getInstance().trackerManager.setScreenName(CATEGORY);
        // The action is the registration-failed key whatever category is passed, so other screens
        // reporting through this method also show up as registration failures.
        Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder().
                setCategory(CATEGORY + " - " + FAIL_EVENT_KEY).setAction(FAILED_REGITRATION_KEY).build());
    }

    public static void didntFindRobotEvent(String CATEGORY)
    {
        if(!DolphinDataManager.getInstance().isMyDolphine())
            return;

        Analytics.getInstance().trackerManager.setScreenName(CATEGORY);
        Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder().
                setCategory(CATEGORY + " - " + FAIL_EVENT_KEY).setAction(NOT_FIND_ROBOT_KEY).build());
    }

    public static void connectedRobotEvent(String CATEGORY , String robot_model)
    {
        if(!DolphinDataManager.getInstance().isMyDolphine())
            return;

        Analytics.getInstance().trackerManager.setScreenName(CATEGORY);
        // Example: connectedRobotEvent("Pairing", "X1") sends category "Pairing - event" and
        // action "app connected to robot - X1".
        Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder().
                setCategory(CATEGORY + " - " + EVENT_KEY).setAction(CONNECTED_TO_ROBOT_KEY + " - " + robot_model).build());
    }

    public static void failedConnectRobotEvent(String CATEGORY , String robot_model)
    {
        if(!DolphinDataManager.getInstance().isMyDolphine())
            return;

        Analytics.getInstance().trackerManager.setScreenName(CATEGORY);
        // Same shape as connectedRobotEvent but under the fail-event kind. The model follows " -
        // ", so a null model is sent as the text "null" by Java string concatenation.
        Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder().
                setCategory(CATEGORY + " - " + FAIL_EVENT_KEY).setAction(FAILED_CONNECT_TO_ROBOT_KEY + " - " + robot_model).build());
    }

    public static void autoConnectRobotEvent(String CATEGORY , String robot_model)
    {
        if(!DolphinDataManager.getInstance().isMyDolphine())
            return;

        Analytics.getInstance().trackerManager.setScreenName(CATEGORY);
        Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder().
                setCategory(CATEGORY + " - " + EVENT_KEY).setAction(AUTO_CONNECT_KEY + " - " + robot_model).build());
    }

    public static void foundAndNotExistsRobotEvent(String CATEGORY , String robot_model)
    {
        if(!DolphinDataManager.getInstance().isMyDolphine())
            return;

        Analytics.getInstance().trackerManager.setScreenName(CATEGORY);
        // The long DB key and the model form the action, e.g. "robots found and not exists in DB
        // for user or device - X1".
        Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder().
                setCategory(CATEGORY + " - " + EVENT_KEY).setAction(FOUND_AND_NOT_EXISTS_DB_KEY + " - " + robot_model).build());
    }

    public static void cleanModeSetEvent(String CATEGORY , String mode)
    {
        if(!DolphinDataManager.getInstance().isMyDolphine())
            return;

        Analytics.getInstance().trackerManager.setScreenName(CATEGORY);
        // The clean mode text is appended after " - ", in the same way as the robot model in the
        // connection events.
        Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder().
                setCategory(CATEGORY + " - " + EVENT_KEY).setAction(CLEAN_MODE_KEY + " - " + mode).build());
    }

    public static void enterManualDriveEvent(String CATEGORY)
    {
        if(!DolphinDataManager.getInstance().isMyDolphine())
            return;

        Analytics.getInstance().trackerManager.setScreenName(CATEGORY);
        Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder().
                setCategory(CATEGORY + " - " + ENTER_KEY).setAction(ENTER_MANUAL_KEY).build());
    }

    public static void failedEnterManualDriveEvent(String CATEGORY)
    {
        if(!DolphinDataManager.getInstance().isMyDolphine())
            return;

        Analytics.getInstance().trackerManager.setScreenName(CATEGORY);
        Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder().
                setCategory(CATEGORY + " - " + FAIL_EVENT_KEY).setAction(FAILED_ENTER_MANUAL_KEY).build());
    }

    public static void tiltManualDriveEvent(String CATEGORY)
    {
        if(!DolphinDataManager.getInstance().isMyDolphine())
            return;

        Analytics.getInstance().trackerManager.setScreenName(CATEGORY);
        // Tilt use is reported under the button-click kind, not the event kind.
        Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder().
                setCategory(CATEGORY + " - " + CLICK_KEY).setAction(USING_TILT_KEY).build());
    }

    public static void cycleTimeSetEvent(String CATEGORY , String cycleTime)
    {
        if(!DolphinDataManager.getInstance().isMyDolphine())
            return;


        Analytics.getInstance().trackerManager.setScreenName(CATEGORY);
        // Uses a "key: value selected" action. For example, ("Home", "2h") gives category "Home -
        // button click" and action "set cycle time: 2h selected".
        Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder().
                setCategory(CATEGORY + " - " + CLICK_KEY).setAction(CYCLE_SELECTOR_KEY + ": " + cycleTime + " selected").build());
    }

    public static void enterWeeklyTimerScreenEvent(String CATEGORY)
    {
        if(!DolphinDataManager.getInstance().isMyDolphine())
            return;

        Analytics.getInstance().trackerManager.setScreenName(CATEGORY);
        Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder().
                setCategory(CATEGORY + " - " + ENTER_KEY).setAction(ENTER_WEKKLY_TIMER_KEY).build());
    }

    public static void setWeeklyTimerEvent(String CATEGORY , String Timer)
    {
        if(!DolphinDataManager.getInstance().isMyDolphine())
            return;

        Analytics.getInstance().trackerManager.setScreenName(CATEGORY);
        // Same "key: value selected" action format as cycleTimeSetEvent, with the timer text
        // passed in as given.
        Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder().
                setCategory(CATEGORY + " - " + CLICK_KEY).setAction(SET_WEKKLY_TIMER_KEY + ": " + Timer + " selected").build());
    }

    public static void enterLinksAndInfoScreenEvent(String CATEGORY)
    {
        if(!DolphinDataManager.getInstance().isMyDolphine())
            return;

        Analytics.getInstance().trackerManager.setScreenName(CATEGORY);
        Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder().
                setCategory(CATEGORY + " - " + ENTER_KEY).setAction(ENTER_LINKS_AND_INFO_SCREEN_KEY).build());
    }

    public static void linksAndInfoButtonPressedEvent(String CATEGORY , String linkActivity)
    {
        if(!DolphinDataManager.getInstance().isMyDolphine())
            return;

        Analytics.getInstance().trackerManager.setScreenName(CATEGORY);
        // The linkActivity text is placed between the key and " selected", like the cycle and
        // timer events.
        Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder().
                setCategory(CATEGORY + " - " + CLICK_KEY).setAction(LINKS_AND_INFO_BUTTON_PRESSED_KEY + ": " + linkActivity + " selected").build());
    }

    public static void setDelayModeEvent(String CATEGORY , String Mode)
    {
        if(!DolphinDataManager.getInstance().isMyDolphine())
            return;

        Analytics.getInstance().trackerManager.setScreenName(CATEGORY);
        // Uses the event kind rather than button click, but keeps the "key: value selected" action
        // format.
        Analytics.getInstance().trackerManager.send(new HitBuilders.EventBuilder().
                setCategory(CATEGORY + " - " + EVENT_KEY).setAction(SET_DELAY_MODE_KEY + ": " + Mode + " selected").build());
    }
}
