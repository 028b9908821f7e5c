/*
 * Defines a callback with one empty method per device result: reads deliver a decoded value, while
 * set and command calls report completion with no payload. Every method is a no-op, so a subclass
 * overrides only the results it handles and the rest are ignored.
 */
package com.cymeria.mydolphin.model;

import com.cymeria.mydolphin.data.WeeklyTimerData;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.GetStatusRead;
import com.cymeria.mydolphin.model.data.InternalParamsRead;

public class BleCallback {

    // used for general reads
    public void onServicesDiscovered(boolean found) {}
    public void onRssiRead(int rssi) {}

    public void onGetWeeklyProgram(WeeklyTimerData data) {}
    public void onGetWeeklyRepeat(boolean status) {}
    public void onGetCycleTime(Integer result) {}
    public void onGetCleanMode(ConfigParamsRead.CleanMode result) {}
    public void onGetProgramCS(String result) {}
    public void onGetFW_Version(String result) {};
    public void onGetEnabledFeatures(Object value) {};
    public void onGetLedState(String value) {};
    public void onGetLedStatus(boolean status) {};
    public void onGetDelayTime(int time) {};

    /**
     * Carries both the decoded status and an error object, so an override can check the error
     * alongside the result in one callback.
     */
    public void onGetStatusRead(GetStatusRead res, Error error) {};

    public void onGetOwner(ConfigParamsRead.Owner_of_Weekly_Timer_and_Delay owner) {};
    public void onGetPsState(ConfigParamsRead.PS_state state) {};

    public void onSetCycleTimeComplete(){};
    public void onSetClimbingWallTime(){};
    public void onSetCleanModeComplete(){};
    /**
     * Unlike the other completion callbacks, this one passes back a boolean flag.
     */
    public void onSetAutocleanEnableCmdComplete(boolean  climbEn){};
    public void onSetWeeklyProgtamComplete(){};
    public void onSetWeeklyRepeatComplete(){};

    public void onLedStateCmdComplete(){};
    public void onJoystickCmdComplete(){};
    public void onTurnOffCmdComplete(){};
    public void onResetDolphinCmdComplete(){};
    public void onTurnOnCmdComplete(){};
    public void onSetLedStatusComplete(){};
    public void onSetFeatures(){};
    public void onQuiteRcModeCmdComplete(){};
    public void onSetDelayTimeComplete(){};

    public void onInternalParamsRead(InternalParamsRead internal) {};
    /**
     * Success and failure of the self-test acknowledgement come through two separate methods
     * rather than one method with a flag.
     */
    public void onGetSelfTestAcknowledge() {}
    public void onGetSelfTestAcknowledgeFailed() {}

    public void onSetRTC() {}


}
