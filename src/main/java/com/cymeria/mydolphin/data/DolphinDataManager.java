/*
 * Holds the app's shared state about the connected robot: weekly timer, delay and cycle times,
 * clean mode, power-supply state, status reads, and connection and UI flags. It is a lazily
 * created singleton and extends PersistentObject, so its values can be saved and loaded with the
 * context held by GlobalData. setWeeklyTimerData, setDelayTime and setConnectedDeviceAddress save
 * at once; the other setters only change memory. Several setters also raise a matching "received"
 * flag for the weekly timer, delay time, owner and power-supply state, so callers can tell a value
 * reported by the robot from a default. The view and listener fields are transient and so are left
 * out of serialized state.
 */
package com.cymeria.mydolphin.data;

import com.cymeria.mydolphin.listeners.OnErrorIn128Listener;
import com.cymeria.mydolphin.listeners.OnUpdateBTConnectionStatus;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.GetStatusRead;
import com.cymeria.mydolphin.util.Analytics;
import com.cymeria.mydolphin.util.LogUtil;
import com.cymeria.mydolphin.util.PersistentObject;
import com.cymeria.mydolphin.views.ViewTopBar;

public class DolphinDataManager extends PersistentObject<DolphinDataManager> {

    /**
     * Kept as one object for most of the manager's life. setWeeklyTimerData and clear change its
     * contents in place, while copy can swap in another instance.
     */
    private WeeklyTimerData mWeeklyTimerData;
    private Robot mRobot;
    private boolean mWeeklyTimerEnabled;
    private boolean mWeeklyTimerRepeatEnabled;
    private int mRssi;
    private String mConnectedDeviceAddress;
    private ConfigParamsRead.PS_state mPS_state;
    private GetStatusRead mGetStatusRead;
    private Integer mDelayTime;
    private ConfigParamsRead.CleanMode mCleanMode;
    private Integer mCycleTime;
    private boolean mRtcUpdated;
    private String mDolphinError;
    private String mLedState;
    private String mProgramCS;
    private String mSerial;
    /**
     * True when a weekly timer is present. It comes from setWeeklyReceived's argument, or from
     * whether setWeeklyTimerData got non-null data.
     */
    private boolean mExistsWeekly;
    /**
     * Becomes true once any weekly timer value arrives through setWeeklyReceived,
     * setWeeklyTimerData or setWeeklyTimerEnabled. No method here sets it back to false.
     */
    private boolean mWeeklyReceived;
    private boolean mLedAllowed;
    /**
     * Derived in setDelayTime: true for any non-zero delay.
     */
    private boolean mExistsDelayTime;
    private boolean mDelayTimeReceived;
    /**
     * Zero means no type is known yet. setmDolType ignores zero, so a known type is never
     * overwritten by it.
     */
    private int mDolType;
    private boolean mServicesDiscoveredFinished;
    private boolean mHasInternetConnection;
    private boolean mIsMyDolphine;
    private boolean mShouldScan;
    private boolean mOwnerReceived;
    private ConfigParamsRead.Owner_of_Weekly_Timer_and_Delay mOwnerOfWeeklyTimer;
    /**
     * Raised only by setPS_state. setmPS_state writes the same state field without touching this
     * flag.
     */
    private boolean mPSStateReceived;
    private boolean isBagIconHide;
    private boolean isErrorIconHide;
    private boolean mIsFilterBagFull;
    private String mPSver;
    private boolean[] paramsStatus;
    private boolean check128;
    private boolean checkCharacteristicsServiceUpdater;
    private boolean isReading128FromOffLine;
    private boolean isUnbindService;
    /**
     * Separate from mOwnerOfWeeklyTimer. setOwner writes it without raising mOwnerReceived.
     */
    private ConfigParamsRead.Owner_of_Weekly_Timer_and_Delay mOwner;
    private boolean stopServiceCommands;
    private boolean isTranslateDownloaded;
    private boolean isProMode;
    /**
     * Transient, so it is not serialized. setTopBarFilterShown needs setTopBar to have been called
     * on this instance first.
     */
    private transient ViewTopBar topBar;
    private int mPCBHours;
    private int mPCBMinutes;
    private boolean isWaveSelected;
    private boolean isInTestMode;
    private boolean waitForCallback;
    private boolean isSendBLECommand;
    private transient OnUpdateBTConnectionStatus mBTDeviceDisconnectListener;
    private transient OnErrorIn128Listener on128ErrorListener;
    private int mRobotUsageCounter;

    private static DolphinDataManager mInstance;

    /**
     * Must stay unchanged for data serialized earlier to deserialize into this class.
     */
    private static final long serialVersionUID = -5267180159393695801L;

    /**
     * Creates the instance on the first call using the constructor defaults. The constructor does
     * not call load, so persisted values appear only after load runs.
     */
    public static DolphinDataManager getInstance() {
        if (mInstance == null) {
            mInstance = new DolphinDataManager();
        }
        return mInstance;
    }

    public boolean isStopServiceCommands() {
        return stopServiceCommands;
    }

    public void setStopServiceCommands(boolean stopServiceCommands) {
        this.stopServiceCommands = stopServiceCommands;
    }

    /**
     * Most flags start false and references null. The exceptions are waitForCallback,
     * isSendBLECommand, mHasInternetConnection, mIsMyDolphine, check128 and
     * checkCharacteristicsServiceUpdater, which start true. mPCBHours, mPCBMinutes, mDolphinError
     * and mOwner are left at Java defaults.
     */
    private DolphinDataManager() {
        mWeeklyTimerData = new WeeklyTimerData();
        mWeeklyTimerEnabled = false;
        mWeeklyTimerRepeatEnabled = false;
        mRssi = 0;
        mGetStatusRead = new GetStatusRead();
        // Starting at 0 instead of null keeps getDelayTime's unboxing from throwing before the
        // robot reports a delay.
        mDelayTime = 0;
        mCleanMode = null;
        mCycleTime = 0;
        mPS_state = null;

        isProMode = false;
        waitForCallback = true;
        isWaveSelected = false;
        isInTestMode = false;
        isSendBLECommand = true;
        mBTDeviceDisconnectListener = null;
        stopServiceCommands = false;
        on128ErrorListener = null;
        mRobotUsageCounter = 0;

        isTranslateDownloaded = false;
        isBagIconHide = false;
        isErrorIconHide = false;

        mRtcUpdated = false;
        mServicesDiscoveredFinished = false;
        mConnectedDeviceAddress = null;
        mOwnerOfWeeklyTimer = null;
        mOwnerReceived = false;
        mPSStateReceived = false;


        mRobot = null;

        mPSver = null;
        paramsStatus = null;

        mDolType = 0;

        mExistsWeekly = false;
        mWeeklyReceived = false;
        mLedAllowed = false;
        mSerial = null;
        mLedState = null;
        mProgramCS = null;
        mHasInternetConnection = true;
        mIsMyDolphine = true;
        mShouldScan = false;
        mExistsDelayTime = false;
        mDelayTimeReceived = false;
        mIsFilterBagFull = false;
        check128 = true;
        checkCharacteristicsServiceUpdater = true;
        isReading128FromOffLine = false;
        isUnbindService = false;
    }

    public boolean isProMode() {
        return isProMode;
    }


    public OnUpdateBTConnectionStatus getBTListener() {
        return mBTDeviceDisconnectListener;
    }

    public void setBTListener(OnUpdateBTConnectionStatus listener) {
        mBTDeviceDisconnectListener = listener;
    }

    public boolean isWaitForCallback() {
        return waitForCallback;
    }

    public void setWaitForCallback(boolean waitForCallback) {
        this.waitForCallback = waitForCallback;
    }

    public boolean isSendBLECommand() {
        return isSendBLECommand;
    }

    public void setSendBLECommand(boolean sendBLECommand) {
        isSendBLECommand = sendBLECommand;
    }

    public boolean isTranslateDownloaded() {
        return isTranslateDownloaded;
    }

    public void setTranslateDownloaded(boolean translateDownloaded) {
        isTranslateDownloaded = translateDownloaded;
    }

    public boolean isWaveSelected() {
        return isWaveSelected;
    }

    public void setWaveSelected(boolean WaveSelected) {
        isWaveSelected = WaveSelected;
    }

    public boolean isInTestMode() {
        return isInTestMode;
    }

    public void setInTestMode(boolean inTestMode) {
        isInTestMode = inTestMode;
    }

    public void setProMode(boolean proMode) {
        isProMode = proMode;
    }

    public int getPCBHours() {
        return mPCBHours;
    }

    public void setPCBHours(int hours) {
        mPCBHours = hours;
    }

    public int getmPCBMinutes() {
        return mPCBMinutes;
    }

    public void setmPCBMinutes(int minutes) {
        mPCBMinutes = minutes;
    }

    public OnErrorIn128Listener getOn128ErrorListener() {
        return on128ErrorListener;
    }

    public int getRobotUsageCounter() {
        return mRobotUsageCounter;
    }

    public void setRobotUsageCounter(int counter) {
        mRobotUsageCounter = counter;
    }

    public void setOn128ErrorListener(OnErrorIn128Listener listener) {
        on128ErrorListener = listener;
    }

    public boolean isCheckCharacteristicsServiceUpdater() {
        return checkCharacteristicsServiceUpdater;
    }

    public void setCheckCharacteristicsServiceUpdater(boolean flag) {
        checkCharacteristicsServiceUpdater = flag;
    }

    /**
     * Stores nothing here; it passes the flag straight to the top bar's hidePSIcon. topBar must be
     * non-null when this is called.
     */
    public void setTopBarFilterShown(boolean hide) {
        getTopBar().hidePSIcon(hide);
    }

    public ViewTopBar getTopBar() {
        return topBar;
    }

    public void setTopBar(ViewTopBar topBar) {
        this.topBar = topBar;
    }

    public boolean isUnbindService() {
        return isUnbindService;
    }

    public void setIsUnbindService(boolean unbindService) {
        isUnbindService = unbindService;
    }

    public boolean isReading128FromOffLine() {
        return isReading128FromOffLine;
    }

    public void setReading128FromOffLine(boolean reading) {
        isReading128FromOffLine = reading;
    }

    public boolean isCheck128() {
        return check128;
    }

    public void setCheck128(boolean check128) {
        this.check128 = check128;
        // Logs only when the flag is switched on.
        if (isCheck128()) {
            LogUtil.e("get 128 ready");
        }
    }

    public boolean[] getParamsStatus() {
        return paramsStatus;
    }

    public void setParamsStatus(boolean[] paramsStatus) {
        this.paramsStatus = paramsStatus;
    }

    public String getmPSver() {
        return mPSver;
    }

    public void setmPSver(String mPSver) {
        this.mPSver = mPSver;
    }

    public ConfigParamsRead.PS_state getmPS_state() {
        return mPS_state;
    }

    /**
     * Writes the same field as setPS_state but leaves mPSStateReceived unchanged. Callers that
     * need the received flag must use setPS_state.
     */
    public void setmPS_state(ConfigParamsRead.PS_state mPS_state) {
        this.mPS_state = mPS_state;
    }

    /**
     * Logs every read at debug level.
     */
    public int getmDolType() {
        LogUtil.d("YS actual doltype: " + mDolType);
        return mDolType;
    }

    /**
     * A zero argument is ignored. For example, after setmDolType(3), a call with 0 leaves the type
     * at 3.
     */
    public void setmDolType(int mDolType) {
        if (!(mDolType == 0)) {
            this.mDolType = mDolType;
            LogUtil.d("YS actual doltype set: " + mDolType);
        }
    }

    /**
     * get value that indicates if should scan even if connected to a robot
     *
     * @return true if should scan else false
     */
    public boolean isShouldScan() {
        return mShouldScan;
    }

    /**
     * set should scan
     *
     * @param mShouldScan true to force scan even if connected dolphin, else false
     */
    public void setShouldScan(boolean mShouldScan) {
        this.mShouldScan = mShouldScan;
    }

    /**
     * connected to dolphin-Tech
     */
    public void setIsDolphineTech() {
        // No method in this class sets mIsMyDolphine back to true. Only a newly constructed
        // instance starts at true.
        mIsMyDolphine = false;
    }

    /**
     * @return true if if connected to dolphin brand
     */
    public boolean isMyDolphine() {
        return mIsMyDolphine;
    }

    /**
     * this method will used to set if we have or do not have internet connection
     *
     * @param mHasInternetConnection value
     */
    public void setHasInternetConnection(Boolean mHasInternetConnection) {
        // The Boolean argument is unboxed into a primitive field, so passing null throws
        // NullPointerException.
        this.mHasInternetConnection = mHasInternetConnection;
    }

    public String getLedState() {
        return mLedState;
    }

    public void setLedState(String mLedState) {
        this.mLedState = mLedState;
    }

    public String getProgramCS() {
        return mProgramCS;
    }

    public void setProgramCS(String mProgramCS) {
        this.mProgramCS = mProgramCS;
    }

    /**
     * get value that indicates if has internet connection
     *
     * @return true if has internet connection, else false
     */
    public boolean hasInternetConnnection() {
        return mHasInternetConnection;
    }

    public ConfigParamsRead.PS_state getPS_state() {
        return mPS_state;
    }

    public void setPS_state(ConfigParamsRead.PS_state PS_state) {
        // The received flag is raised even when the state passed in is null.
        mPS_state = PS_state;
        mPSStateReceived = true;
    }

    public boolean isErrorIconHide() {
        return isErrorIconHide;
    }

    public void setErrorIconHide(boolean flag) {
        isErrorIconHide = flag;
    }

    // BAG ICON
    public boolean isBagIconHide() {
        return isBagIconHide;
    }

    public void setIsBagIconHide(boolean flag) {
        isBagIconHide = flag;
    }

    public WeeklyTimerData getWeeklyTimerData() {
        return mWeeklyTimerData;
    }

    public boolean isWeeklyExists() {
        return mExistsWeekly;
    }

    public boolean isWeeklyReceived() {
        return mWeeklyReceived;
    }

    public boolean isLedAllowed() {
        return mLedAllowed;
    }

    public String getSerial() {
        return mSerial;
    }

    /**
     * The argument says whether a weekly timer exists. The received flag is set to true whatever
     * the argument is.
     */
    public void setWeeklyReceived(boolean value) {
        mExistsWeekly = value;
        mWeeklyReceived = true;
    }

    public void setLedAllowed(boolean value) {
        mLedAllowed = value;
    }

    public void setWeeklyTimerData(WeeklyTimerData data) {
        setWeeklyTimerData(data, null);
    }

    /**
     * Null data clears the held timer and marks it absent; other data is passed to setData on the
     * held object and marks it present. Either way the timer counts as received. A null
     * repeatEnabled leaves the repeat flag as it is, while (data, false) turns repeat off. The
     * whole object is then saved.
     */
    public void setWeeklyTimerData(WeeklyTimerData data, Boolean repeatEnabled) {
        if (data == null) {
            mWeeklyTimerData.clear();
            mExistsWeekly = false;
            mWeeklyReceived = true;
        } else {
            mWeeklyTimerData.setData(data);
            mExistsWeekly = true;
            mWeeklyReceived = true;
        }
        if (repeatEnabled != null) {
            setWeeklyTimerRepeatEnabled(repeatEnabled);
        }
        save();
    }


    /**
     * Resets only the discovery flag, power-supply state, weekly timer contents and clean mode,
     * then calls load. Flags such as mWeeklyReceived and mPSStateReceived, and the current robot,
     * keep their values. So mPSStateReceived can stay true while mPS_state is null.
     */
    public void clear() {
        mServicesDiscoveredFinished = false;
        mPS_state = null;
        mWeeklyTimerData.clear();
        mCleanMode = null;
        load();
    }


    public int getRssi() {
        return mRssi;
    }


    public void setRssi(int mRssi) {
        this.mRssi = mRssi;
    }


    public void setCleanMode(ConfigParamsRead.CleanMode cleanMode) {
        mCleanMode = cleanMode;
    }


    public ConfigParamsRead.CleanMode getCleanMode() {
        return mCleanMode;
    }


    public GetStatusRead getGetStatusRead() {
        return mGetStatusRead;
    }


    public void setGetStatusRead(GetStatusRead getStatusRead) {
        // A null argument is ignored, so this setter never replaces the default GetStatusRead made
        // in the constructor with null.
        if (getStatusRead == null) {
            return;
        }
        mGetStatusRead = getStatusRead;
    }


    /**
     * Merges another instance into this one field by field. The weekly timer object is taken by
     * reference rather than copied. The delay time and device address are taken only when
     * non-null. The serial comes from the other instance's current robot, if it has one with a
     * serial. All other fields keep this instance's values, and a null argument does nothing.
     */
    @Override
    public void copy(DolphinDataManager dataToCopy) {
        if (dataToCopy == null) {
            return;
        }

        if (dataToCopy.mWeeklyTimerData != null) {
            mWeeklyTimerData = dataToCopy.mWeeklyTimerData;
        }

        if (dataToCopy.mDelayTime != null) {
            mDelayTime = dataToCopy.mDelayTime;
        }


        if (dataToCopy.mConnectedDeviceAddress != null) {
            mConnectedDeviceAddress = dataToCopy.mConnectedDeviceAddress;
        }

        if (dataToCopy != null && dataToCopy.getCurrentRobot() != null && dataToCopy.getCurrentRobot().getSerial() != null) {
            mSerial = dataToCopy.getCurrentRobot().getSerial();
        }
    }


    public void save() {
        // Uses the context held by GlobalData, so GlobalData must already have a context; load
        // below depends on it the same way.
        save(GlobalData.getInstance().getContext());
    }


    public void load() {
        load(GlobalData.getInstance().getContext());
    }


    public boolean isWeeklyTimerEnabled() {
        return mWeeklyTimerEnabled;
    }


    public void setWeeklyTimerEnabled(boolean weeklyTimerEnabled) {
        // Turning the timer on or off also marks the weekly timer as received.
        mWeeklyTimerEnabled = weeklyTimerEnabled;
        mWeeklyReceived = true;
    }


    public boolean isWeeklyTimerRepeatEnabled() {
        return mWeeklyTimerRepeatEnabled;
    }


    public void setWeeklyTimerRepeatEnabled(boolean weeklyTimerRepeatEnabled) {
        mWeeklyTimerRepeatEnabled = weeklyTimerRepeatEnabled;
    }


    public String getDolphinError() {
        return mDolphinError;
    }


    public void setDolphinError(String dolphinError) {
        mDolphinError = dolphinError;
    }


    public int getDelayTime() {
        // Unboxes mDelayTime. The shown code never stores null there: the constructor sets 0, copy
        // skips null, and setDelayTime takes an int.
        return mDelayTime;
    }

    public boolean isDelayTimeReceived() {
        return mDelayTimeReceived;
    }

    public boolean isDelayTimeExits() {
        return mExistsDelayTime;
    }

    public void setDelayTime(int data) {
        // Records an analytics event with the class name and the value as a string before storing
        // it. Zero means no delay: 0 sets exists to false, while 45 sets it to true. Received is
        // raised in both cases, and the object is then saved.
        Analytics.setDelayModeEvent(getClass().getName(), data+"");
        mDelayTime = data;
        mDelayTimeReceived = true;
        if (data == 0) {
            mExistsDelayTime = false;
        } else {
            mExistsDelayTime = true;
        }
        save();
    }


    public Integer getCycleTime() {
        return mCycleTime;
    }


    public void setCycleTime(Integer cycleTime) {
        // Logs every call, then ignores zero in the same way as setmDolType. A null argument
        // throws when it is unboxed for the comparison.
        LogUtil.d("YS actual cycletime set: " + cycleTime);
        if (!(cycleTime == 0)) {
            mCycleTime = cycleTime;
        }
    }


    public boolean isRtcUpdated() {
        return mRtcUpdated;
    }


    public void setRtcUpdated(boolean rtcUpdated) {
        mRtcUpdated = rtcUpdated;
    }


    public void setServicesDiscoveredFinished(boolean servicesDiscoveredFinished) {
        mServicesDiscoveredFinished = servicesDiscoveredFinished;
    }


    public boolean isServicesDiscoveredFinished() {
        return mServicesDiscoveredFinished;
    }


    public String getConnectedDeviceAddress() {
        return mConnectedDeviceAddress;
    }


    public void setConnectedDeviceAddress(String connectedDeviceAddress) {
        mConnectedDeviceAddress = connectedDeviceAddress;
        // Saves at once, unlike most setters, so the address survives the next load.
        save();
    }

    public void setOwnerOfWeeklyTimer(ConfigParamsRead.Owner_of_Weekly_Timer_and_Delay owner) {
        mOwnerOfWeeklyTimer = owner;
        // Raises mOwnerReceived; setOwner, which writes a different field, does not.
        mOwnerReceived = true;
    }

    public ConfigParamsRead.Owner_of_Weekly_Timer_and_Delay getOwnerOfWeeklyTimer() {
        return mOwnerOfWeeklyTimer;
    }

    public boolean isOwnerRecieved() {
        return mOwnerReceived;
    }

    public boolean isPS_StateRecieved() {
        return mPSStateReceived;
    }

    public void setCurrentRobot(Robot robot) {
        // robot must be non-null because its serial is read at once. A robot with no serial is
        // given mSerial, which copy may have taken from another instance.
        mRobot = robot;
        if (mRobot.getSerial() == null)
            mRobot.setSerial(mSerial);
    }

    public Robot getCurrentRobot() {
        return mRobot;
    }

    public boolean getFilterBagStatus() {
        return mIsFilterBagFull;
    }

    public void setFilterBagStatus(int status) {
        // Any non-zero status counts as full: 1 or 2 give true, and only 0 gives false.
        if (status == 0) {
            mIsFilterBagFull = false;
        } else {
            mIsFilterBagFull = true;
        }
    }

    public void setOwner(ConfigParamsRead.Owner_of_Weekly_Timer_and_Delay owner) {
        mOwner = owner;
    }

    public ConfigParamsRead.Owner_of_Weekly_Timer_and_Delay getOwner() {
        return mOwner;
    }

}
