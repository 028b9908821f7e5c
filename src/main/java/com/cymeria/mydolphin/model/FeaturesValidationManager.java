/*
 * Decides which robot features the app reports and which ones to switch on in the PS over BLE, and
 * manages the Parse rows for the robot, its model and its motor units. The single instance
 * registers a BLE callback; when a features report arrives, it merges the PS report with the
 * features of the robot given to setRobot and passes the merged map to the one registered
 * listener. Robot features can only add features to the PS, and a report triggers that write at
 * most once per instance. Separate methods read, update or unpin Dolphins1, Models1 and MotorUnits
 * rows; the update methods save a MotorUnits row only after the robot row saves.
 */
package com.cymeria.mydolphin.model;

import android.content.Context;

import com.cymeria.mydolphin.data.Robot;
import com.cymeria.mydolphin.data.WeeklyTimerData;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.List;

public class FeaturesValidationManager
{
    private static FeaturesValidationManager mInstance;

    /**
     * Filled by checkForSavedRobot and getSavedParseObject with the first locally pinned Dolphins1
     * row.
     */
    private ParseObject mParseObject;
    private ParseObject mModelObject;
    private boolean mCleanMode;
    private boolean mDelayMode;
    private boolean mWeeklyTimer;
    private boolean mAlreadyValidated = false;
    private boolean mCleanModePro = false;

    private boolean mFullMode = false;

    private boolean mLimitCleanMode = false;
    private boolean mLedAllowed = false;
    /**
     * Set once a features report has written to the PS; never cleared, so later reports cannot
     * write again.
     */
    private boolean burnOne = false;

    private BleCallback mBleCallback;
    private BLEManager mBleManager;
    /**
     * Rebuilt from scratch on each features report and handed to the listener.
     */
    private HashMap<String, Boolean> mFinalFeaturesMap;

    /**
     * Last PS report: index 0 is cycle, 1 weekly timer, 2 delay mode; a null entry means that
     * feature is off on the PS.
     */
    private ConfigParamsRead.Feature[] mFeaturesPS;
    private OnParametersReturnedListener mListener;

    private Robot mRobot;
    private boolean mCycleTime;
    private boolean foundInDolphin1 = false;

    public interface OnParametersReturnedListener
    {
        void onParametersReturned(HashMap<String, Boolean> features);
    }

    private FeaturesValidationManager()
    {
        // The callback is registered at construction, so reports are merged even before a listener
        // exists; the map is then built but not delivered.
        mBleManager = BLEManager.getInstance();
        mBleCallback = new BleCallBackInstance();
        mBleManager.addBleListener(mBleCallback);
    }

    public static FeaturesValidationManager getInstance()
    {
        if (mInstance == null)
            mInstance = new FeaturesValidationManager();

        return mInstance;
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one, and the BLE callback too.
     */
    public void registerListener(OnParametersReturnedListener listener)
    {
        mListener = listener;
        // Removing the old callback before adding the new one keeps a single callback on
        // BLEManager, so each report is merged and delivered once.
        mBleManager.removeBleListener(mBleCallback);
        mBleCallback = new BleCallBackInstance();
        mBleManager.addBleListener(mBleCallback);
    }

    public void setCleanModeEnabled(boolean enabled)
    {
        mCleanMode = enabled;
    }

    public void setDelayModeEnabled(boolean enabled)
    {
        mDelayMode = enabled;
    }

    public void setWeeklyTimerEnabled(boolean enabled)
    {
        mWeeklyTimer = enabled;
    }

    public void setLedAllowedEnabled(boolean enabled)
    {
        mLedAllowed = enabled;
    }

    public void setCycleTimeEnabled(boolean enabled)
    {
        mCycleTime = enabled;
    }

    public boolean isCleanModeEnabled()
    {
        return mCleanMode;
    }

    public boolean isDelayModeEnabled()
    {
        return mDelayMode;
    }

    public boolean isWeeklyTimerEnabled()
    {
        return mWeeklyTimer;
    }

    public boolean isLedAllowedEnabled()
    {
        return mLedAllowed;
    }

    public boolean isCycleTimeEnabled()
    {
        return mCycleTime;
    }

    public boolean checkForSavedRobot()
    {
        boolean b = false;
        // Reads only the local datastore; returns false, leaving mParseObject unchanged, when no
        // row is pinned, since getFirst throws then.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Dolphins1");
        query.fromLocalDatastore();
        try
        {
            mParseObject = query.getFirst();
            query.find();
            b = true;
        } catch (ParseException e)
        {
            b = false;
        }
        return b;
    }

    private boolean checkForSavedRobotModel()
    {
        boolean b = false;
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Models1");
        query.fromLocalDatastore();
        try
        {
            mModelObject = query.getFirst();
            b = true;
        } catch (ParseException e)
        {
            b = false;
        }
        return b;
    }

    public void updateSavedRobotInParseUsingSN(final String serial, final String muSerial)
    {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Dolphins1");
        // Queries the server (not the local store) for the first robot whose serial starts with
        // the given prefix; no match throws and is only logged.
        query.whereStartsWith("RobotSerial", serial);

        try
        {
            ParseObject object = query.getFirst();
            final String oldSerial = object.getString("CurrentMUSerial");
            object.put("CurrentMUSerial", muSerial);
            object.saveInBackground(new SaveCallback()
            {
                @Override
                public void done(ParseException e)
                {
                    // Once the robot row is saved, the MotorUnits row carrying the new serial is
                    // rewritten with the serial it replaced.
                    if (e == null)
                        updateSavedMUInParse(muSerial, oldSerial, "");

                }
            });
        }
        catch (ParseException e1)
        {
            e1.printStackTrace();
        }

    }

    public void updateSavedRobotInParse(final String serial, Context context)
    {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Dolphins1");
        query.fromLocalDatastore();

        final String oldSerial;
        try
        {
            ParseObject object = query.getFirst();
            oldSerial = object.getString("CurrentMUSerial");
            // Example: if the pinned row holds "A" and "B" is passed, the row becomes "B" and,
            // after it saves, the MotorUnits row holding "B" is set back to "A".
            object.put("CurrentMUSerial", serial);

            object.saveInBackground(new SaveCallback()
            {
                @Override
                public void done(ParseException e)
                {
                    if (e == null)
                        updateSavedMUInParse(serial, oldSerial);

                }
            });
        }
        catch (ParseException e1)
        {
            e1.printStackTrace();
        }

    }

    private void updateSavedMUInParse(final String MUSerial, final String oldSerial, final String newDate)
    {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("MotorUnits");
        // Looks up the MotorUnits row on the server; a failed or empty lookup leaves parseObject
        // null and nothing is written, and save errors are ignored.
        query.whereEqualTo("MUSerial", MUSerial);
        query.getFirstInBackground(new GetCallback<ParseObject>()
        {
            @Override
            public void done(ParseObject parseObject, ParseException e)
            {
                if (parseObject != null)
                {
                    parseObject.put("MUSerial", oldSerial);
                    // Stores whatever date string the caller passes into LastFirmWareUpdated.
                    parseObject.put("LastFirmWareUpdated", newDate);
                    parseObject.saveInBackground(new SaveCallback()
                    {
                        @Override
                        public void done(ParseException e)
                        {
                        }
                    });
                }
            }
        });

    }

    private void updateSavedMUInParse(final String MUSerial, final String oldSerial)
    {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("MotorUnits");
        query.whereEqualTo("MUSerial", MUSerial);
        query.getFirstInBackground(new GetCallback<ParseObject>()
        {
            @Override
            public void done(ParseObject parseObject, ParseException e)
            {
                if (parseObject != null)
                {
                    parseObject.put("MUSerial", oldSerial);
                    parseObject.saveInBackground(new SaveCallback()
                    {
                        @Override
                        public void done(ParseException e)
                        {
                        }
                    });
                }
            }
        });

    }

    public ParseObject getSavedParseObject()
    {
        // Re-runs the local query on each call and returns null when nothing is pinned.
        if(checkForSavedRobot())
        {
            return mParseObject;
        }
        else
            return null;
    }

    public ParseObject getSavedModelObject()
    {
        if(checkForSavedRobotModel())
        {
            return mModelObject;
        }
        else
            return null;
    }
    private void removeSavedMotorUnits()
    {
        ParseQuery query = ParseQuery.getQuery("MotorUnits");
        query.fromLocalDatastore();
        try
        {
            List<ParseObject> MUList = query.find();
            // Unpinning removes each row from the local datastore only.
            for (ParseObject object : MUList)
            {
                object.unpin();
            }
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    public void updatePSInFullMode()
    {
        // Writes all three features to the PS directly, regardless of burnOne.
        mBleManager.enableFeaturesOnPS(true, true, true);
    }

    public void setRobot(Robot robot)
    {
        mRobot = robot;
    }

    public void setFullMode(boolean isInFullMode)
    {
        mFullMode = isInFullMode;
    }

    public void setCleanModePro(boolean isCM)
    {
        mCleanModePro = isCM;
    }

    public boolean isProMode()
    {
        return mCleanModePro;
    }

    public boolean isFullMode()
    {
        return mFullMode;
    }

    public boolean isCleanModeLimited()
    {
        return mLimitCleanMode;
    }

    public ConfigParamsRead.Feature[] getPSFeatures()
    {
        return mFeaturesPS;
    }

    public void removeSavedRobot()
    {
        // Each class is unpinned in its own try block, so a failure on one still lets the other
        // two be cleared.
        ParseQuery query = ParseQuery.getQuery("Dolphins1");
        query.fromLocalDatastore();
        try
        {
            List<ParseObject> robotsList = query.find();
            for (ParseObject object : robotsList)
            {
                object.unpin();
            }

        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        ParseQuery queryM = ParseQuery.getQuery("Models1");
        queryM.fromLocalDatastore();

        try
        {
            List<ParseObject> robotsList = queryM.find();
            for (ParseObject object : robotsList)
            {
                object.unpin();
            }

        } catch (ParseException e)
        {
            e.printStackTrace();
        }


        ParseQuery queryMU = ParseQuery.getQuery("MotorUnits");
        queryMU.fromLocalDatastore();

        try
        {
            List<ParseObject> robotsList = queryMU.find();
            for (ParseObject object : robotsList)
            {
                object.unpin();
            }

        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
    }

    private class BleCallBackInstance extends BleCallback
    {
        @Override
        public void onGetWeeklyProgram(WeeklyTimerData timerData)
        {
            super.onGetWeeklyProgram(timerData);
        }

        @Override
        public void onGetWeeklyRepeat(boolean isRepeat)
        {
            super.onGetWeeklyRepeat(isRepeat);
        }

        @Override
        public void onGetEnabledFeatures(Object object)
        {
            super.onGetEnabledFeatures(object);

            mFinalFeaturesMap = new HashMap<>();

            boolean needToUpdatePS = false;
            boolean weeklyTim;
            boolean delayMode;
            boolean cycleM;

            //PS enabled features.
            mFeaturesPS = (ConfigParamsRead.Feature[])object;
            // The cast needs an array of at least three entries; the three flags start from what
            // the PS already has on.
            weeklyTim = mFeaturesPS[1] != null;
            delayMode = mFeaturesPS[2] != null;
            cycleM = mFeaturesPS[0] != null;


            if (mRobot != null && mRobot.getFeatures() != null && !mRobot.getFeatures().isEmpty())
            {
                //Features acquired from Parse DB.
                HashMap<String, Boolean> features = mRobot.getFeatures();

                // Unboxing means each of the keys read below must be present in the robot's map; a
                // missing key throws NullPointerException.
                mCleanModePro = features.get("cleanModePro");
                mFinalFeaturesMap.put("cleanModePro", features.get("cleanModePro"));

                mFinalFeaturesMap.put("ledAllowed", features.get("ledAllowed"));
                mFinalFeaturesMap.put("cleanMode", features.get("cleanMode"));

                // Flags can only turn on: a feature that is on in the PS but off for the robot
                // stays on in the write, while the map reports it as false.
                if (features.get("weeklyTimer") && (mFeaturesPS[1] == null))
                {
                    needToUpdatePS = true;
                    weeklyTim = true;
                }
                if (features.get("weeklyTimer"))
                    mFinalFeaturesMap.put("weeklyTimer", true);
                else
                    mFinalFeaturesMap.put("weeklyTimer", false);

                if (features.get("delayMode") && (mFeaturesPS[2] == null))
                {
                    needToUpdatePS = true;
                    delayMode = true;
                }
                if (features.get("delayMode"))
                    mFinalFeaturesMap.put("delayMode", true);
                else
                    mFinalFeaturesMap.put("delayMode", false);

                // Example: PS report [null, x, null] with robot cycle false, weekly true, delay
                // true and cleanModePro false sets needToUpdatePS via delay and later writes
                // (true, true, false).
                if (features.get("cycle") && (mFeaturesPS[0] == null))
                {
                    needToUpdatePS = true;
                    cycleM = true;
                }

                // Clean mode pro also reports cycle as available, even when the robot's cycle flag
                // is off.
                if(features.get("cycle") || mCleanModePro)
                    mFinalFeaturesMap.put("cycle", true);
                else
                    mFinalFeaturesMap.put("cycle", false);

                // The PS is only updated once per session.
                if((!burnOne) || "examplebrand".toLowerCase().contains("tech"))
                {
                      if(mCleanModePro)
                      {
                        // Clean mode pro forces cycle on in the write, but the write happens only
                        // if another feature needed adding.
                        cycleM = true;
                      }

                    // Only a report that needs a write uses up the single write. The flag lives
                    // on the singleton and is never reset.
                    if (needToUpdatePS)
                    {
                        burnOne = true;
                        mBleManager.enableFeaturesOnPS(delayMode, weeklyTim, cycleM);
                    }

                }

            }
            else
            {
                //Enabling all the features on the Dolphin.
                mFinalFeaturesMap.put("weeklyTimer", true);
                // No robot features: all five keys are reported as on and nothing is written to
                // the PS; ledAllowed is not put in this branch.
                mFinalFeaturesMap.put("cycle", true);
                mFinalFeaturesMap.put("delayMode", true);
                mFinalFeaturesMap.put("cleanModePro", true);
                mFinalFeaturesMap.put("cleanMode", true);
                mCleanModePro = true;
            }

            if(mListener != null)
            {
                // Called from within the BLE callback, after the map is complete.
                mListener.onParametersReturned(mFinalFeaturesMap);
            }

        }
    }
}
