/*
 * Keeps a device's state in DolphinDataManager fresh by polling it over BLE while at least one
 * view is listening. Views register through addListener; the first registration hooks a BLE
 * callback and starts a Timer. Each tick runs DataUpdater, which issues reads at different rates
 * using countdown counters. Replies arrive at BleCallbackInstnce, which stores them in
 * DolphinDataManager and calls notifyListeners so every live ViewUpdater refreshes. Polling waits
 * on the services-discovered flag, and removing the last listener cancels the timer and stops the
 * service.
 */
package com.cymeria.mydolphin.model;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.WeeklyTimerData;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.GetStatusRead;
import com.cymeria.mydolphin.model.data.InternalParamsRead;
import com.cymeria.mydolphin.util.LogUtil;
import com.cymeria.mydolphin.views.ViewUpdater;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class StatusUpdaterService extends Service {
    /**
     * Period between ticks as passed by onStart, and twice the initial delay before the first tick
     * (500 ms).
     */
    public static final long DELAY_BEFORE_LOADING_NEW_DATA = 1000;
    /**
     * A counted read fires when its counter reaches zero and is then reset to its step, so it
     * repeats every step+1 ticks. With the 1000 ms period that is status every 31 s, PS state
     * every 11 s, and delay data and clean mode every 5 s.
     */
    private static final int GET_STATUS_STEP = 30;
    private static final int GET_PS_STATE_STEP = 10;
    private static final int GET_DELAY_DATA_STEP = 4;
    private static final int GET_CLEAN_MODE_STEP = 4;
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Weak references let registered views be garbage-collected without an explicit remove;
     * cleared entries are pruned in notifyListeners.
     */
    private ArrayList<WeakReference<ViewUpdater>> mViewUpdaters;
    private Timer mTimer;
    private UpdaterTimerTask mTimerTask;
    private DataUpdater mDataUpdater = new DataUpdater();
    private boolean mShouldReadRssi = false;
    private int mGetStatusCounter = 0;
    private int mGetPsStateCounter = 0;
    private int mGetDelayDataCounter = 0;
    private int mGetCleanModeCounter = 0;
    private DecimalFormat myFormatter = new DecimalFormat("###.0");
    private ConfigParamsRead.Owner_of_Weekly_Timer_and_Delay mOwnerOfWeeklyTimer;
    /**
     * -1 polls without limit. A positive value counts down the ticks still allowed to run, and 0
     * makes every tick return early. onStart sets 1 for Wave, which gives a single pass.
     */
    public int mTimesToRun = -1;
    protected BLEManager mBLEManager;
    private DolphinDataManager mDolphinDataManager;
    private final Binder binder = new LocalBinder();
    private BleCallback mBleCallback;
    private SharedPreferences prefs;

    boolean status = true;


    /**
     * Lets a client bound in the same process get the service object directly and call addListener
     * and remove.
     */
    public class LocalBinder extends Binder {
        public StatusUpdaterService getService() {
            return StatusUpdaterService.this;
        }
    }

    /**
     * The BLE manager and data manager are process-wide singletons. The callback object is created
     * once so the same instance can be added in onStart and removed in onDestroy.
     */
    public StatusUpdaterService() {
        mViewUpdaters = new ArrayList<WeakReference<ViewUpdater>>(3);
        mBLEManager = BLEManager.getInstance();
        mDolphinDataManager = DolphinDataManager.getInstance();
        mBleCallback = new BleCallbackInstnce();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * This is not the Service lifecycle callback: addListener calls it when the first view
     * registers. The callback and receiver are registered before scheduling so replies to the
     * first reads are caught. prefs must be set before a cycle-time reply arrives, since
     * onGetCycleTime writes to it.
     */
    public void onStart() {

        mBLEManager.addBleListener(mBleCallback);
        mBLEManager.registerReceiver();

        LogUtil.d("Service Updated started");
        if (mDolphinDataManager.isWaveSelected()) {
            mTimesToRun = 1;
        }

        prefs = getSharedPreferences(
                getApplicationContext().getPackageName(), MODE_PRIVATE);

        scheduleDataUpdate(DELAY_BEFORE_LOADING_NEW_DATA);
    }

    @Override
    public void onDestroy() {
        LogUtil.d("Service Updated destroyed");
        cancelTimerTask();
        if (mDataUpdater != null) {
            mDataUpdater = null;
        }

        // Clearing the flag makes DataUpdater return early until services are discovered again.
        mDolphinDataManager.setServicesDiscoveredFinished(false);

        mBLEManager.unregisterReceiver();
        mBLEManager.removeBleListener(mBleCallback);

        // A fresh updater is left in place so a timer scheduled later has a non-null runnable.
        this.mDataUpdater = new DataUpdater();

        super.onDestroy();
    }

    /**
     * Synchronized with scheduleDataUpdate so a reschedule cannot interleave with a cancel. It
     * also turns RSSI reading off, so a caller that wants RSSI must enable it again after any
     * reschedule.
     */
    private synchronized void cancelTimerTask() {
        mShouldReadRssi = false;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    public void shouldReadRssi(boolean shouldReadRssi) {
        mShouldReadRssi = shouldReadRssi;
    }

    /**
     * Duplicates are matched by identity and skipped. Polling starts whenever the list holds
     * exactly one entry after the call.
     */
    public void addListener(ViewUpdater viewUpdater) {
        if (get(viewUpdater) == null) {
            mViewUpdaters.add(new WeakReference<ViewUpdater>(viewUpdater));
        }
        Log.d("DIMKA", "mViewUpdaters.size() = " + mViewUpdaters.size());

        if (mViewUpdaters.size() == 1) {
            onStart();
            Log.d("DIMKA", "Starting gets");
        }
    }

    public void remove(ViewUpdater viewUpdater) {
        remove(get(viewUpdater));
    }

    /**
     * The emptiness check runs even when the reference is null, so removing an unknown view from
     * an empty list still stops the service.
     */
    private void remove(WeakReference<ViewUpdater> dataUpdaterReference) {
        if (dataUpdaterReference != null)
            mViewUpdaters.remove(dataUpdaterReference);

        if (mViewUpdaters.size() == 0) {
            cancelTimerTask();
            this.stopSelf();
        }
    }

    /**
     * Linear identity search; a cleared reference never matches a non-null view.
     */
    private WeakReference<ViewUpdater> get(ViewUpdater viewUpdater) {
        for (WeakReference<ViewUpdater> reference : mViewUpdaters) {
            if (reference.get() == viewUpdater) {
                return reference;
            }
        }
        return null;
    }

    /**
     * Cleared references are collected and removed after the loop, since removing while iterating
     * the ArrayList would throw ConcurrentModificationException.
     */
    public void notifyListeners() {
        ArrayList<WeakReference<ViewUpdater>> refsToRemove = new ArrayList<WeakReference<ViewUpdater>>();
        for (WeakReference<ViewUpdater> updaterWeakReference : mViewUpdaters) {
            if (updaterWeakReference.get() == null) {
                refsToRemove.add(updaterWeakReference);
            } else {
                updaterWeakReference.get().onServiceUpdateStatus();
            }
        }
        for (WeakReference<ViewUpdater> weakReference1 : refsToRemove) {
            mViewUpdaters.remove(weakReference1);
        }
    }

    /**
     * Counters start at half their step so the first reads come sooner than a full cycle. With
     * status at 15, the first status read fires on counted tick 16, which is at the earliest about
     * 15.5 s after scheduling, and then every 31 ticks.
     */
    private synchronized void scheduleDataUpdate(long repeatedDelay) {
        cancelTimerTask();

        mTimerTask = new UpdaterTimerTask();
        mTimer = new Timer();
        mTimer.schedule(mTimerTask, DELAY_BEFORE_LOADING_NEW_DATA / 2, repeatedDelay);

        mGetStatusCounter = GET_STATUS_STEP / 2;
        mGetPsStateCounter = GET_PS_STATE_STEP / 2;
        mGetDelayDataCounter = GET_DELAY_DATA_STEP / 2;
        mGetCleanModeCounter = GET_CLEAN_MODE_STEP / 2;
    }

    /**
     * Drops every listener without cancelling the timer or stopping the service, and pauses
     * polling until services are discovered again.
     */
    public void clear() {
        mViewUpdaters = new ArrayList<WeakReference<ViewUpdater>>(3);
        mDolphinDataManager.setServicesDiscoveredFinished(false);
    }

    /**
     * Runs on the Timer's own background thread, so every BLE request in DataUpdater is issued off
     * the main thread.
     */
    private class UpdaterTimerTask extends TimerTask {
        public void run() {
            mDataUpdater.run();
        }
    }

    private class DataUpdater implements Runnable {

        @Override
        public void run() {
            // No reads are sent before services are discovered, and ticks that return here do not
            // advance any counter.
            if (!mDolphinDataManager.isServicesDiscoveredFinished()) {
                return;
            }

            // With mTimesToRun at 1, this tick lowers it to 0 and still runs; the next tick
            // returns at the check below.
            if (mTimesToRun > 0) {
                mTimesToRun--;
            } else if (mTimesToRun == 0) {
                return;
            }

            if (mShouldReadRssi) {
                mBLEManager.readRemoteRssi();
            }

            //check RTC
            if (!mDolphinDataManager.isRtcUpdated()) {
                // setRTC is sent on every tick until onSetRTC marks the clock as updated.
                mBLEManager.setRTC();
            }


            //GET CLEAN MODE
            if (mDolphinDataManager.getPS_state() == ConfigParamsRead.PS_state.on &&
                    mDolphinDataManager.getCleanMode() == null) {
                // The counter is forced to 0 whenever the condition fails. The first tick where PS
                // is on and no clean mode is known therefore asks at once, then every 5 ticks
                // until a mode is stored.
                if (mGetCleanModeCounter <= 0) {
                    mGetCleanModeCounter = GET_CLEAN_MODE_STEP;
                    if (mDolphinDataManager.isCheck128()) {
                        Log.d("DIMKA", "Asking for clean mode");
                    }
                    mBLEManager.getCleanMode();
                } else {
                    mGetCleanModeCounter--;
                }
            } else {
                mGetCleanModeCounter = 0;
            }
            //GET ENABLED FEATURES
            if (mDolphinDataManager.isCheckCharacteristicsServiceUpdater()) {
                mBLEManager.getEnabledFeatures();
            }

            //GET OWNER OF WEEKLY
            mBLEManager.getOwnerOfWeeklyTimer();

            //GET PS_STATE
            if (mGetPsStateCounter <= 0) {
                mGetPsStateCounter = GET_PS_STATE_STEP;
                Log.d("DIMKA", "Asking for PS State");
                mBLEManager.getPsState();
            } else {
                mGetPsStateCounter--;
            }

            // Get weekly program and SetDelayTime states
            if (mGetDelayDataCounter <= 0) {
                mGetDelayDataCounter = GET_DELAY_DATA_STEP;
                // The counter resets even when PS state is off, so the read is skipped for a full
                // cycle rather than retried on the next tick.
                if (mDolphinDataManager.getPS_state() != ConfigParamsRead.PS_state.off) {
                    mBLEManager.getDelayTime();
                    mBLEManager.getWeeklyProgram();
                }
            } else {
                mGetDelayDataCounter--;
            }

            //ALWAYS LEAVE THIS AT THE END!
            //GET STATUS READ
            if (mGetStatusCounter <= 0) {
                mGetStatusCounter = GET_STATUS_STEP;
                if (mDolphinDataManager.isCheck128()) {
                    mBLEManager.getStatusRead();
                }
                Log.d("BLEManager", "command getStatusRead ! ");
            } else {
                mGetStatusCounter--;
            }
        }
    }

    private class BleCallbackInstnce extends BleCallback {
        @Override
        public void onServicesDiscovered(boolean status) {
            // Feeds the check at the top of DataUpdater.run.
            mDolphinDataManager.setServicesDiscoveredFinished(status);
        }

        @Override
        public void onGetPsState(ConfigParamsRead.PS_state readPsState) {
            mDolphinDataManager.setPS_state(readPsState);
            notifyListeners();

            // The PS state is stored and listeners are notified before the weekly flag is cleared.
            if (readPsState == ConfigParamsRead.PS_state.off) {
                mDolphinDataManager.setWeeklyTimerEnabled(false);
            }
        }

        @Override
        public void onGetLedStatus(boolean enabledLed) {
            mDolphinDataManager.setLedAllowed(enabledLed);
        }

        @Override
        public void onRssiRead(int rssi) {
            // Listeners are notified only when the value changes.
            if (mDolphinDataManager.getRssi() != rssi) {
                mDolphinDataManager.setRssi(rssi);
                notifyListeners();
            }
        }

        @Override
        public void onGetStatusRead(GetStatusRead statusRead, Error error) {
            // Null and unchanged reads are ignored. On a fault, the error text is fetched through
            // readInternalParams, whose reply lands in onInternalParamsRead; any other status
            // clears the stored error.
            if (statusRead != null && !statusRead.equals(mDolphinDataManager.getGetStatusRead())) {
                mDolphinDataManager.setGetStatusRead(statusRead);
                if (statusRead.getWorkingStatus() == GetStatusRead.WorkingStatus.fault) {
                    if (mDolphinDataManager.isCheck128()) {

                        mBLEManager.readInternalParams();
                        Log.e("", "REQUEST OF 128 FROM onGetStatusRead");

                    }
                } else {
                    mDolphinDataManager.setDolphinError(null);
                }
                notifyListeners();
            }
        }

        @Override
        public void onGetCleanMode(ConfigParamsRead.CleanMode cleanMode) {
            if (cleanMode == null) {
                Log.e(TAG, "onGetCleanMode - CleanMode returned null, trying again");
                // A null reply is retried after 200 ms only when a clean mode is already stored.
                // Otherwise the stored mode is null, and the counter in DataUpdater asks again
                // while PS is on.
                if (mDolphinDataManager.getCleanMode() != null)
                    GlobalData.getInstance().getHandler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    mBLEManager.getCleanMode();
                                }
                            }, 200);
            } else {
                // Listeners are notified only when the mode differs from the stored one.
                if (mDolphinDataManager.getCleanMode() != cleanMode) {
                    mDolphinDataManager.setCleanMode(cleanMode);
                    notifyListeners();
                }

            }
        }

        @Override
        public void onGetWeeklyProgram(WeeklyTimerData weeklyTimerData) {
            if (weeklyTimerData == null) {
                mDolphinDataManager.setWeeklyReceived(false);
                Log.e(TAG, "weeklyTimerData = null");
                return;
            }
            // An empty program means the weekly timer is disabled, and the previously stored
            // program is kept rather than overwritten.
            boolean weeklyEnabled = !weeklyTimerData.isEmpty();
            mDolphinDataManager.setWeeklyTimerEnabled(weeklyEnabled);
            if (weeklyEnabled) {
                mDolphinDataManager.setWeeklyTimerData(weeklyTimerData);
            }
        }

        @Override
        public void onGetCycleTime(Integer cycleTime) {
            mDolphinDataManager.setCycleTime(cycleTime);

            SharedPreferences.Editor editor = prefs.edit();
            // The cast makes the division fractional. A cycle time of 90 gives 1.5, which "###.0"
            // formats as "1.5", while 120 gives "2.0".
            editor.putString("cycleTime", "" + myFormatter.format((double) mDolphinDataManager.getCycleTime().intValue() / 60)).apply();

        }

        @Override
        public void onInternalParamsRead(InternalParamsRead internalParamsRead) {
            String errorText = null;
            if (mDolphinDataManager.isWaveSelected()) {
                errorText = internalParamsRead.getWaveErrorText();
            } else {
                errorText = internalParamsRead.getDolphinErrorText();
            }

            String currentError = mDolphinDataManager.getDolphinError();
            // Null-aware inequality: null to text, text to null and text to other text all count
            // as a change, while null to null does not.
            if ((errorText != null && !errorText.equals(currentError))
                    || currentError != null && !currentError.equals(errorText)) {
                mDolphinDataManager.setDolphinError(errorText);
                notifyListeners();
            }

            // The sub-values go through the same handlers as direct reads, so they are stored the
            // same way. InternalParamsRead has already stored the clean mode, so onGetCleanMode
            // sees no change: listeners are notified here.
            onGetCleanMode(internalParamsRead.getCleanMode());
            onGetCycleTime(internalParamsRead.getCycleTime());
            onGetLedState(internalParamsRead.getLedState());
            onGetProgramCS(internalParamsRead.getProgramCS());
            // Sent even when nothing changed, so listeners always refresh after an internal-params
            // read.
            notifyListeners();
        }

        @Override
        public void onGetLedState(String ledState) {
            mDolphinDataManager.setLedState(ledState);
            Log.d(TAG, "Saving led state to mDolphinDataManager: " + ledState);
            super.onGetLedState(ledState);
        }

        @Override
        public void onGetProgramCS(String programCS) {

            // The checksum arrives as a decimal string and is stored as lowercase hex, so "255"
            // becomes "ff". A null or non-numeric string makes parseInt throw
            // NumberFormatException.
            String hexCs = Integer.toHexString(Integer.parseInt(programCS));

            mDolphinDataManager.setProgramCS(hexCs);
            super.onGetProgramCS(programCS);
        }

        @Override
        public void onGetOwner(ConfigParamsRead.Owner_of_Weekly_Timer_and_Delay owner) {
            mDolphinDataManager.setOwnerOfWeeklyTimer(owner);
            super.onGetOwner(owner);
        }

        @Override
        public void onSetRTC() {
            // Stops DataUpdater from resending setRTC on later ticks.
            mDolphinDataManager.setRtcUpdated(true);
            super.onSetRTC();
        }

        @Override
        public void onGetDelayTime(int delay) {
            mDolphinDataManager.setDelayTime(delay);
            super.onGetDelayTime(delay);
        }

        @Override
        public void onGetWeeklyRepeat(boolean repeat) {
            super.onGetWeeklyRepeat(repeat);
        }
    }
}
