package com.cymeria.mydolphin.activities;

import android.app.Application;
import android.content.SharedPreferences;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.util.Analytics;
import com.cymeria.mydolphin.util.Constants;
import com.parse.Parse;

/**
 * The application: sets up the shared data, the Parse backend and analytics before any screen.
 */
public class DolphinApp extends Application {

    private static final String PREFERENCES_NAME = "dolphin_app";

    private static DolphinApp mInstance;

    /**
     * The app's own preferences file (not the one named after the package).
     */
    public static SharedPreferences getSharedPreferences() {
        return mInstance.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // WeeklyTimerData and DolphinDataManager read resources through GlobalData.
        GlobalData.create(this);

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(Constants.PARSE_SERVER)
                .enableLocalDataStore()
                .build());

        Analytics.setIdAndContext(getString(R.string.analytics_tracking_id), this);

        DolphinDataManager.getInstance().load();
    }
}
