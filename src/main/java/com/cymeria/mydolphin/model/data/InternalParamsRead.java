/*
 * Builds the request for a robot's internal-parameter block and decodes the reply in one of two
 * byte layouts. getBytes yields a three-byte frame, and getAck or getWaveAck then reads status
 * byte 2. Only when that byte maps to NOERR do they unpack clean mode, cycle time, serial number,
 * usage counters, checksum and a ten-entry error log, writing each value into the shared
 * ParametersData singleton and some into DolphinDataManager. getAck shifts field positions by 2 or
 * 3 depending on the power-supply state held by DolphinDataManager, while getWaveAck uses fixed
 * indices, most of them equal to getAck's with a shift of 3. After a complete decode the singleton
 * is stored in the static field and its receiver is notified; any exception yields null.
 */
package com.cymeria.mydolphin.model.data;

import android.util.Log;

import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.ErrorLogItem;
import com.cymeria.mydolphin.model.BLEManager;
import com.cymeria.mydolphin.model.data.ConfigParamsRead.CleanMode;

import java.util.Arrays;

public class InternalParamsRead extends DolphinData {

    public static final String UUID = "0000fffd-0000-1000-8000-00805f9b34fb";

    /**
     * Stays NOERR until a parser sets it from byte 2 of a reply.
     */
    private ErrorCode mErrorCode = ErrorCode.NOERR;
    /**
     * Raw robot error number copied from a signed byte without masking, so it can be negative;
     * both text methods treat 0 as no error.
     */
    private int mDolphineError;
    /**
     * Null until getAck sets it; getWaveAck writes its clean mode only to ParametersData and
     * leaves this field untouched.
     */
    private ConfigParamsRead.CleanMode mCleanMode;
    /**
     * Hex text of the LED byte, identical to the text given to ParametersData.
     */
    private String mLedSettings;
    /**
     * Cycle length, split into hours and minutes by dividing by 60; stays 0 when the status is not
     * NOERR.
     */
    private Integer mCycleTime = 0;
    /**
     * Set only by getAck, as the unsigned byte value 0..255.
     */
    private Integer mClimbingWallTime = 0;
    /**
     * Decimal text of the program checksum after one has been added to it.
     */
    private String mProgramCS;
    /**
     * Shared by all instances and overwritten with the ParametersData singleton at the end of each
     * complete decode.
     */
    private static ParametersData parametersData;


    public ErrorCode getErrorCode() {
        return mErrorCode;
    }

    public CleanMode getCleanMode() {
        return mCleanMode;
    }

    public Integer getCycleTime() {
        return mCycleTime;
    }

    public String getLedState() {
        return mLedSettings;
    }

    public String getProgramCS() {
        return mProgramCS;
    }

    public Integer getClimbingWallTime() {
        return mClimbingWallTime;
    }

    /**
     * Maps the stored error number to a one-line label prefixed with "Error n: ", for example 14
     * gives "Error 14: Robot is stuck"; 0 gives null instead of text.
     */
    public String getWaveErrorText() {
        switch (mDolphineError) {
            case 1:
                return "Error " + mDolphineError + ": " + "DC in";
            case 2:
                return "Error " + mDolphineError + ": " + "Out of water";
            case 3:
                return "Error " + mDolphineError + ": " + "Impeller 1 overload";
            case 4:
                return "Error " + mDolphineError + ": " + "Impeller 1 underload";
            case 5:
                return "Error " + mDolphineError + ": " + "Impeller 2 overload";
            case 6:
                return "Error " + mDolphineError + ": " + "Impeller 2 underload";
            case 7:
                return "Error " + mDolphineError + ": " + "Drive 1 overload";
            case 8:
                return "Error " + mDolphineError + ": " + "Drive 1 underload";
            case 9:
                return "Error " + mDolphineError + ": " + "Drive 2 overload";
            case 10:
                return "Error " + mDolphineError + ": " + "Drive 2 underload";
            case 11:
                return "Error " + mDolphineError + ": " + "Wall/floor sensor";
            case 12:
                return "Error " + mDolphineError + ": " + "DC in voltage 23V";
            case 13:
                return "Error " + mDolphineError + ": " + "Wall floor sensor 2";
            case 14:
                return "Error " + mDolphineError + ": " + "Robot is stuck";
            case 15:
                return "Error " + mDolphineError + ": " + "Navigation system";
            case 16:
                return "Error " + mDolphineError + ": " + "Power supply overload";
            case 17:
                return "Error " + mDolphineError + ": " + "Impeller 1 Motor " +
                        "failure";
            case 18:
                return "Error " + mDolphineError + ": " + "Impeller 2 Motor " +
                        "failure";
            case 19:
                return "Error " + mDolphineError + ": " + "Right drive motor " +
                        "fail";
            case 20:
                return "Error " + mDolphineError + ": " + "Left drive motor " +
                        "fail";
            case 21:
                return "Error " + mDolphineError + ": " + "Servo underload";
            case 22:
                return "Error " + mDolphineError + ": " + "Servo overload";
            case 23:
                return "Error " + mDolphineError + ": " + "CF_Servo_Motor_Driver " +
                        "failure";
            case 24:
                return "Error " + mDolphineError + ": " + "CF_ImpellerController_1";
            case 25:
                return "Error " + mDolphineError + ": " + "CF_ImpellerNoCurrent_1";
            // 26 and 30 leave the switch and reach the final return, which gives "Suction unit
            // fail".
            case 26:
            case 30:
                break;
            case 27:
                return "Error " + mDolphineError + ": " + "CF_DriveNoCurrent_1 ";
            case 28:
                return "Error " + mDolphineError + ": " + "CF_ImpellerController_2";
            case 29:
                return "Error " + mDolphineError + ": " + "CF_ImpellerNoCurrent_2";
            case 31:
                return "Error " + mDolphineError + ": " + "CF_DriveNoCurrent_2";
            case 32:
                return  "Error " + mDolphineError + ": " + "CF_tilt_sensor";
            case 33:
                return "Error " + mDolphineError + ": " + "CF_gyro_sensor";
            case 34:
                return "Error " + mDolphineError + ": " + "technician stamp";
            case 0:
                return null;
            // Reached by numbers above 34 and by negative ones, since the stored value comes from
            // a signed byte.
            default:
                return "Error " + mDolphineError + ": " + "Unknown";

        }
        return "Error " + mDolphineError + ": " + "Suction unit fail";
    }



    /**
     * Uses the same "Error n: " prefix with a different table, where some codes carry multi-line
     * troubleshooting steps; any number not listed, including 26 and above or a negative value,
     * falls out of the switch to "Unknown", and 0 gives null.
     */
    public String getDolphinErrorText() {
        switch (mDolphineError) {
            case 1:
                return "Error " + mDolphineError + ": " + "DC in voltage";
            case 2:
                return "Error " + mDolphineError + ": " + "Out of water";
            // 3 and 5 share the impeller-overload instructions; 7 and 9 return near-identical
            // drive-overload text.
            case 3:
            case 5:
                return "Error " + mDolphineError + ": " + "Impeller overload problem has been detected.\n" +
                        "Please follow these steps:\n" +
                        "1. Unplug the power supply.\n" +
                        "2. Clean the debris from the impeller opening.\n" +
                        "3. Dismantle the impeller compartment if the debris is inaccessible.\n" +
                        "4. Re-assemble the robot, plug in the power supply, and try to operate again.\n" +
                        "5. If the above doesn’t help, contact your dealer." +
                        "For more information, click here.";
            case 4:
                return "Error " + mDolphineError + ": " + "Impeller 1 underload";
            case 6:
                return "Error " + mDolphineError + ": " + "Impeller 2 underload";
            case 7:
                return "Error " + mDolphineError + ": " + "Drive overload problem has been detected.\n" +
                        "Please follow these steps:\n" +
                        "1. Unplug the power supply.\n" +
                        "2. Remove any object or blockage from the driving system.\n" +
                        "3. Plug in the power supply and try to operate again.\n" +
                        "4. If the above doesn’t help, please contact your dealer.\n" +
                        "For more information, please click here.";
            case 8:
                return "Error " + mDolphineError + ": " + "Drive 1 underload";
            case 9:
                return "Error " + mDolphineError + ": " + "Drive overload problem has been detected. " +
                        "Please follow these steps:\n" +
                        "1. Unplug the power supply.\n" +
                        "2. Remove any object or blockage from the driving system.\n " +
                        "3. Plug in the power supply and try to operate again.\n" +
                        "4. If the above doesn’t help, please contact your dealer.\n " +
                        "For more information, please click here.";
            case 10:
                return "Error " + mDolphineError + ": " + "Drive 2 underload";
            case 11:
                return "Error " + mDolphineError + ": " + "Wall/floor sensor";
            case 12:
                return "Error " + mDolphineError + ": " + "DC in voltage 23V";
            case 13:
                return "Error " + mDolphineError + ": " + "Wall floor sensor 2";
            case 14:
                return "Error " + mDolphineError + ": " + "Robot stuck";
            case 15:
                return "Error " + mDolphineError + ": " + "Power supply overheat";
            case 16:
                return "Error " + mDolphineError + ": " + "Power supply overload";
            case 17:
                return "Error " + mDolphineError + ": " + "Impeller 1 Driver " +
                        "failure";
            case 18:
                return "Error " + mDolphineError + ": " + "Impeller 2  Driver" +
                        " failure";
            case 19:
                return "Error " + mDolphineError + ": " + "Drive 1 Driver failure";
            case 20:
                return "Error " + mDolphineError + ": " + "Drive 2  Driver " +
                        "failure";
            case 21:
                return "Error " + mDolphineError + ": " + "Servo over  load";
            case 22:
                return "Error " + mDolphineError + ": " + "Impeller 1 Motor " +
                        "failure";
            case 23:
                return "Error " + mDolphineError + ": " + "Impeller 2  Motor " +
                        "failure";
            case 24:
                return "Error " + mDolphineError + ": " + "Drive 1 Motor " +
                        "failure";
            case 25:
                return "Error " + mDolphineError + ": " + "Drive 2  Motor " +
                        "failure";
            case 0:
                return null;

        }
        return "Error " + mDolphineError + ": " + "Unknown";
    }

    /**
     * Builds a three-byte request with 0xAB and 0x01 in the first two positions and the third
     * initially zero, then runs updateCRC from DolphinData on the whole array, last so that it
     * sees both set bytes.
     */
    @Override
    public byte[] getBytes() {
        byte[] data = new byte[3];
        Arrays.fill(data, (byte) 0);
        data[0] = (byte) 0xAB;
        data[1] = (byte) 0x01;
        updateCRC(data);
        return data;
    }

    /**
     * Returns the ParametersData stored by the last complete decode or by setParametersData; null
     * before either happens.
     */
    public static ParametersData getParametersData() {
        return parametersData;
    }

    public static void setParametersData(ParametersData parametersData) {
        InternalParamsRead.parametersData = parametersData;
    }

    /**
     * Decodes a reply into a new instance. Returns null for a null array or when any exception
     * occurs; for a non-NOERR status it returns an instance holding only the error code, with
     * nothing written to ParametersData. Positions are relative to offset and the highest index
     * read is offset + 126, so with offset 3 the array needs at least 130 bytes or decoding throws
     * and null is returned.
     */
    public static InternalParamsRead getAck(byte[] ack) {
        Log.i("ALEX TAG", "Show bytes: " + ((ack != null) ? DolphinData.toString(ack) : "byte is null"));
        if (ack == null) {
            Log.e("", "Error parsing InternalParamsRead 128: ack == null");
            return null;
        }
        InternalParamsRead reading = new InternalParamsRead();
        // Field positions start two bytes in when the power supply is off and three in any other
        // state.
        int offset = 2;
        try {
            ParametersData parametersData = ParametersData.getInstance();
            if (DolphinDataManager.getInstance().getmPS_state() == ConfigParamsRead.PS_state.off) {
                Log.e("", "Reading 128 from OFF");
            } else {
                Log.e("", "Reading 128 from ON");
                offset = 3;
            }

            // The status byte is used as an ErrorCode ordinal, 0 being NOERR and 7
            // DOLPHIN_NON_ACK; a byte outside 0..7, including a negative one, throws and is caught
            // below, giving null.
            reading.mErrorCode = ErrorCode.values()[ack[2]];
            if (reading.mErrorCode == ErrorCode.NOERR) {
                Log.e("", "Nexus, GETTING 128 No errors");
                // Read without masking, so bytes above 0x7F become negative error numbers.
                reading.mDolphineError = ack[offset + 118];
                // Masked to 0..255; passed on as the climb interval text and used by the
                // clean-mode rule below.
                reading.mClimbingWallTime = ack[offset + 31] & 0xFF;
                parametersData.setClimbEvery(reading.mClimbingWallTime + "");

                // Two clean-mode bytes are read: offset+41 is the primary one, and offset+9
                // matters only when it decodes to tic_tac.
                CleanMode cleanModeold = CleanMode.get(ack[offset + 9]);
                reading.mCleanMode = CleanMode.get(ack[offset + 41]);

                // A regular mode combined with a climbing time of exactly 234 is reported as
                // floor_only.
                if (reading.mCleanMode == CleanMode.regular &&
                        reading.mClimbingWallTime == 234) {
                    reading.mCleanMode = CleanMode.floor_only;

                }

                // Checked after the floor_only rule, so tic_tac in the offset+9 byte overrides
                // both.
                if (cleanModeold == CleanMode.tic_tac) {
                    reading.mCleanMode = CleanMode.tic_tac;
                }


                // When the byte maps to no CleanMode, the reading falls back to regular but
                // ParametersData's clean mode is not set.
                if (reading.mCleanMode != null)
                    parametersData.setCleanMode(reading.mCleanMode.name());
                else reading.mCleanMode = CleanMode.regular;
                // DolphinDataManager always receives a non-null mode because of the fallback
                // above.
                DolphinDataManager.getInstance().setCleanMode(reading.mCleanMode);
                String hlow;
                String hhigh;
                // Cycle time is little-endian with offset+10 as the low byte; each byte is padded
                // to two hex digits so the joined string keeps place value, since without padding
                // high 0x01 and low 0x05 would join as "15" instead of "0105".
                hlow = Integer.toHexString(ack[offset + 10] & 0xFF);
                hhigh = Integer.toHexString(ack[offset + 11] & 0xFF);
                if (hlow.length() == 1) {
                    hlow = "0" + hlow;
                }
                if (hhigh.length() == 1) {
                    hhigh = "0" + hhigh;
                }
                // Example: low 0x2C and high 0x01 give "012c", which is 300.
                reading.mCycleTime = ((int) Long.parseLong("" + hhigh + hlow, 16));

                // 300 minutes becomes 5 hours and 0 minutes, stored as "5H 0M".
                int hours = reading.mCycleTime / 60;
                int min = reading.mCycleTime % 60;

                parametersData.setDolCycle(hours + "" + "H" + " " + min + "" + "M");

                Log.d("MorganTest", "Getting 128 data...");
                // The robot name is fixed for this layout; getWaveAck sets "Wave" instead.
                parametersData.setmRobotName("S300");

                // Serial parts are decimal and padded to at least two digits: 7 becomes "07", 123
                // stays "123".
                int ser = ack[offset + 1] & 0xFF;
                String serialPart1;
                if (ser <= 9)
                    serialPart1 = "0" + ser;
                else serialPart1 = "" + ser;

                ser = ack[offset + 2] & 0xFF;
                String serialPart2;
                if (ser <= 9)
                    serialPart2 = "0" + ser;
                else serialPart2 = "" + ser;

                String yearNumber;
                // Example: 4 gives "4", while 10 gives the single character with code 58.
                int year = ack[offset + 3] & 0xFF;
                if (year <= 9) {
                    yearNumber = Integer.toString(year);
                } else { //values above 9 are stored as characters offset by '0'
                    year = year + 48;
                    yearNumber = Character.toString((char) year);
                }

                String month = "";
                // Month and site bytes are used as raw characters, and only when checkIfValid
                // accepts the unsigned value; otherwise they add nothing to the serial.
                if (parametersData.checkIfValid(ack[offset + 4] & 0xFF))
                    month = Character.toString((char) (ack[offset + 4] & 0xFF));

                String siteNumber = "";
                if (parametersData.checkIfValid(ack[offset + 5] & 0xFF))
                    siteNumber = Character.toString((char) (ack[offset + 5] & 0xFF));

                String factoryNumber = "";
                // The factory digit sits at offset+37, apart from the other serial bytes, and
                // follows the same digit-or-character rule as the year.
                int factoryN = ack[offset + 37] & 0xFF;
                if (!(factoryN > 9))
                {
                    factoryNumber = Integer.toString(factoryN);
                } else { //values above 9 are stored as characters offset by '0'
                    factoryN = factoryN + 48;
                    factoryNumber = Character.toString((char) factoryN);
                }


                // The serial is joined in the order factory, two serial parts, year, month, site,
                // but only when isSerialValid returns true; otherwise the text "Error" is stored.
                parametersData.setSN(parametersData.isSerialValid() ? factoryNumber + serialPart1 + serialPart2 + yearNumber + month + siteNumber : "Error");


                // The LED byte is converted without masking: 0x05 gives "5", while 0x85 gives
                // "ffffff85".
                String ledstatus = "" + Integer.toHexString(ack[offset + 36]);
                parametersData.setLedState(ledstatus);
                reading.mLedSettings = ledstatus;

                // Robot type is a 24-bit big-endian value from offset+6 to offset+8; bytes 0x00,
                // 0x0D, 0x05 give "000d05", which is 3333.
                String dolTypeHigh = "" + Integer.toHexString(ack[offset + 6] & 0XFF);
                if (dolTypeHigh.length() == 1) {
                    dolTypeHigh = "0" + dolTypeHigh;
                }
                String dolTypeMiddle = "" + Integer.toHexString(ack[offset + 7] & 0XFF);
                if (dolTypeMiddle.length() == 1) {
                    dolTypeMiddle = "0" + dolTypeMiddle;
                }
                String dolTypeLow = "" + Integer.toHexString(ack[offset + 8] & 0XFF);
                if (dolTypeLow.length() == 1) {
                    dolTypeLow = "0" + dolTypeLow;
                }
                String dolTypeHex = "" + dolTypeHigh + dolTypeMiddle + dolTypeLow;
                int dolType = ((int) Long.parseLong((dolTypeHex), 16));
                parametersData.setDolType("" + dolType);
                // Stored as a number in DolphinDataManager; getWaveAck later compares this value
                // with 3333.
                DolphinDataManager.getInstance().setmDolType(dolType);


                // Pool length is the unsigned byte written in decimal.
                String poolSize = "" + (ack[offset + 30] & 0xFF);
                parametersData.setPoolLength(poolSize);


                // Motor hours are little-endian from offset+19 (low) and offset+20 (high), so low
                // 0x00 and high 0x04 give 1024; minutes come unpadded from the byte at offset+21.
                String motorHexLow = "" + Integer.toHexString((ack[offset + 19] & 0xFF));
                if (motorHexLow.length() == 1) {
                    motorHexLow = "0" + motorHexLow;
                }

                String motorHexHigh = "" + Integer.toHexString((ack[offset + 20] & 0xFF));
                if (motorHexHigh.length() == 1) {
                    motorHexHigh = "0" + motorHexHigh;
                }


                String motorHr = "" + motorHexHigh + motorHexLow;
                int motorHours = ((int) Long.parseLong((motorHr), 16));


                String motorMinute = "" + (ack[offset + 21] & 0xFF);


                String motor = "" + motorHours + "H" + " " + motorMinute + "Min";
                parametersData.setMotor(motor);


//  Part cycles

                String partCyclesLow = "" + Integer.toHexString(ack[offset + 24] & 0xFF);
                // Part cycles use the same little-endian pair, offset+24 low and offset+25 high,
                // stored as a decimal string.
                if (partCyclesLow.length() == 1) {
                    partCyclesLow = "0" + partCyclesLow;
                }
                String partCyclesHigh = "" + Integer.toHexString(ack[offset + 25] & 0xFF);
                if (partCyclesHigh.length() == 1) {
                    partCyclesHigh = "0" + partCyclesHigh;
                }
                String partCycles = "" + Long.parseLong(partCyclesHigh + partCyclesLow, 16);
                parametersData.setPartCycles(partCycles);

///			Program CS
                String CSLow = "" + Integer.toHexString(ack[offset + 28] & 0xFF);
                // Program checksum comes from offset+28 (low) and offset+29 (high); only the low
                // part is padded because the high part leads the string, where a missing leading
                // zero does not change the value.
                String CSHigh = "" + Integer.toHexString(ack[offset + 29] & 0xFF);

                if (CSLow.length() == 1) {
                    CSLow = "0" + CSLow;
                }

                String finalCS = CSHigh + CSLow;

                // Example: high 0x12 and low 0x04 give "1204", which is 4612.
                int checkSum = (Integer.valueOf(finalCS, 16));
                // One is added before storing, so the example gives "4613" in this reading and hex
                // "1205" in ParametersData.
                checkSum = checkSum + 1;

                reading.mProgramCS = "" + checkSum;
                parametersData.setProgramCS(Integer.toHexString(checkSum));


//  PCB time

                String pcbLow = "" + Integer.toHexString((ack[offset + 16] & 0xFF));
                // PCB time uses offset+16 (low) and offset+17 (high) for hours and offset+18 for
                // minutes, the same scheme as motor time.
                if (pcbLow.length() == 1) {
                    pcbLow = "0" + pcbLow;
                }

                String pcbHigh = "" + Integer.toHexString((ack[offset + 17] & 0xFF));
                if (pcbHigh.length() == 1) {
                    pcbHigh = "0" + pcbHigh;
                }

                String pcbHr = "" + pcbHigh + pcbLow;
                int pcbHours = ((int) Long.parseLong((pcbHr), 16));


                int pcbMinute = (ack[offset + 18] & 0xFF);


                String pcb = pcbHours + "H" + " " + pcbMinute + "Min";
                parametersData.setPCB(pcb);
                // Besides the display text, the numeric hours and minutes go to
                // DolphinDataManager.
                DolphinDataManager.getInstance().setPCBHours(pcbHours);
                DolphinDataManager.getInstance().setmPCBMinutes(pcbMinute);

//	Drive Turn

                String driveLow = "" + Integer.toHexString((ack[offset + 22] & 0xFF));
                // Drive turn count is the little-endian pair at offset+22 (low) and offset+23
                // (high).
                if (driveLow.length() == 1) {
                    driveLow = "0" + driveLow;
                }

                String driveHigh = "" + Integer.toHexString((ack[offset + 23] & 0xFF));
                if (driveHigh.length() == 1) {
                    driveHigh = "0" + driveHigh;
                }

                String driveHex = "" + driveHigh + driveLow;
                int turns = ((int) Long.parseLong((driveHex), 16));

                parametersData.setTurnNo(turns + "");

//    Filter state


                String filterHigh = "" + Integer.toHexString(ack[offset + 34] & 0xFF);
                // Filter state reverses the byte order used elsewhere: offset+34 is the high byte
                // and offset+35 the low one.
                if (filterHigh.length() == 1) {
                    filterHigh = "0" + filterHigh;
                }


                String filterLow = "" + Integer.toHexString(ack[offset + 35] & 0xFF);
                if (filterLow.length() == 1) {
                    filterLow = "0" + filterLow;
                }

                String filterHex = "" + filterHigh + filterLow;

                Long.parseLong(filterHex, 16);

                // Stored as the four-digit hex text, not as a number.
                parametersData.setFilterState(filterHex);


                // Summary string of the error log, built from decimal and hex pieces of each
                // entry.
                StringBuilder errors = new StringBuilder();
                int i = 0;

                // i takes 47, 55, ..., 119, so ten entries are read, each spanning offset+i to
                // offset+i+7.
                for (i = 47; i < 127; i += 8) // Error log, 8 bytes per entry
                {
                    int code = ack[offset + i] & 0xff;

                    Log.d("ErrorLog", "Code: " + code);

                    // The tenth entry, at i = 119, is also reported on its own as the last error
                    // code.
                    if (i == 119) parametersData.setLastErrorCode(code);

                    // A zero code still adds "0" to the summary but produces no log item.
                    errors.append(code);
                    if (code > 0) {
                        int argument1 = ack[offset + i + 1] & 0xff;
                        int argument2 = ack[offset + i + 2] & 0xff;
                        int time = ack[offset + i + 3] & 0xff;

                        // The entry argument is a 16-bit value with the second byte as high:
                        // argument1 0x34 and argument2 0x12 give "1234", which is 4660.
                        String arg1Temp = Integer.toHexString(argument2);
                        if (arg1Temp.length() == 1) {
                            arg1Temp = "0" + arg1Temp;
                        }
                        String arg2Temp = Integer.toHexString(argument1);
                        if (arg2Temp.length() == 1) {
                            arg2Temp = "0" + arg2Temp;
                        }

                        String argument = arg1Temp + arg2Temp;
                        // Dropping one leading zero does not change the parsed value.
                        if (argument.startsWith("0"))
                            argument = argument.replaceFirst("0", "");
                        int argument1dec = (int) Long.parseLong((argument), 16);

                        // The summary receives both argument bytes and the time byte in decimal,
                        // not the combined argument.
                        errors.append(argument1);
                        errors.append(argument2);
                        errors.append(time);

                        String error_time_timeFront = "";
                        String error_time_timeEnd = "";
                        // Error time is little-endian at offset+i+4 (low) and offset+i+5 (high),
                        // and its decimal value goes into the log item.
                        error_time_timeEnd = Integer.toHexString(ack[offset + i + 4] & 0xFF);		//low time
                        if (error_time_timeEnd.length() == 1)
                            error_time_timeEnd = "0" + error_time_timeEnd;
                        error_time_timeFront = Integer.toHexString(ack[offset + i + 5] & 0xFF);	//high time
                        if (error_time_timeFront.length() == 1)
                            error_time_timeFront = "0" + error_time_timeFront;


                        String hexerror_time = error_time_timeFront + error_time_timeEnd;

                        String error_time = Long.parseLong(hexerror_time, 16) + "";

                        // The summary gets the hex bytes low first, the reverse of the order used
                        // to compute the value.
                        errors.append(error_time_timeEnd);
                        errors.append(error_time_timeFront);

                        String errorDateEnd = "";
                        errorDateEnd = Integer.toHexString(ack[offset + i + 6] & 0xFF);
                        if (errorDateEnd.length() == 1)
                            errorDateEnd = "0" + errorDateEnd;
                        String errorDateFront = Integer.toHexString(ack[offset + i + 7] & 0xFF);
                        if (errorDateFront.length() == 1)
                            errorDateFront = "0" + errorDateFront;

                        // The date uses the same little-endian pair, at offset+i+6 and offset+i+7.
                        String date = Long.parseLong(errorDateFront + errorDateEnd, 16) + "";			//error date
                        errors.append(errorDateEnd);
                        errors.append(errorDateFront);

                        // Each nonzero entry becomes one ErrorLogItem holding the code, the
                        // combined argument, the time byte, the error time and the date, all but
                        // the code as strings.
                        parametersData.addErrorItem(new ErrorLogItem(code, argument1dec + "", time + "",
                                error_time + "",
                                date));
                    }

                }

                parametersData.setErrorsString("" + errors.toString());

                // The singleton is published in the static field and its receiver notified only
                // after every setter above has run, so notification follows a complete decode.
                setParametersData(parametersData);
                parametersData.notifyRecevier();

            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as an array too short for the offsets or a status byte outside
            // the enum, makes the result null; values already set on ParametersData or
            // DolphinDataManager before the throw stay set.
            reading = null;
        }


        // Logged for every non-null result, including NOERR.
        if (reading != null) {
            Log.e("", "Error reading 128: " + reading.mErrorCode);
        }

        return reading;
    }

    /**
     * Decodes the Wave reply layout using fixed indices. Like getAck it returns null for a null
     * array or on any exception; on a non-NOERR status it asks BLEManager to read the parameters
     * again and returns an instance carrying only the status. The error log ends at index 129, so
     * a shorter array throws and yields null.
     */
    public static InternalParamsRead getWaveAck(byte[] ack) {
        Log.i("ALEX TAG" , "Show bytes: " + ((ack != null) ? Arrays.toString(ack) : "byte is null"));
        int i = 0;
        if (ack == null) {
            Log.i("ALEX TAG" , "1");
            Log.e("", "Error parsing InternalParamsRead 128: ack == null");
            return null;
        }
        InternalParamsRead reading = new InternalParamsRead();
        // Offset stays 0 and is used only for the status byte; every other index below is
        // absolute.
        int offset = 0;
        try {
            Log.i("ALEX TAG" , "2");
            ParametersData parametersData = ParametersData.getInstance();


            // Same ordinal mapping as getAck: a byte outside 0..7 throws and leads to null.
            reading.mErrorCode = ErrorCode.values()[ack[offset + 2]];
            if (reading.mErrorCode == ErrorCode.NOERR) {
                Log.i("ALEX TAG" , "3");

                // The robot type comes from the value getAck stored in DolphinDataManager, not
                // from this reply: 3333 stays 3333, and any other value is reported as 3334.
                if(DolphinDataManager.getInstance().getmDolType() == 3333){
                    parametersData.setmRobotName("Wave");
                    parametersData.setDolType("3333");
                }else{
                    Log.i("ALEX TAG" , "4");
                    parametersData.setmRobotName("Wave");
                    parametersData.setDolType("3334");
                }
                Log.i("ALEX TAG" , "5");
                // Index 122 is the byte the log loop below reads as the code of its tenth entry (3
                // + 119); it is read unmasked, so it can be negative.
                reading.mDolphineError = ack[122];


                // This layout carries no climb interval, so the field is set to empty text.
                parametersData.setClimbEvery("");
                String cleanModeWave = "";
                // The mode text stays empty and isShaped false for any byte not listed in the
                // switch on ack[45]; for example, 48 gives "Lines To R" shaped and 49 the same
                // mode not shaped.
                boolean isShaped = false;
                // even values mark the shaped variant of each mode
                switch (ack[45]){
                    case 0:
                        cleanModeWave = "CrisCros L";
                        isShaped = true;
                        break;
                    case 16:
                        cleanModeWave = "CrisCros R";
                        isShaped = true;
                        break;
                    case 32:
                        cleanModeWave = "Lines To L";
                        isShaped = true;
                        break;
                    case 48:
                        cleanModeWave = "Lines To R";
                        isShaped = true;
                        break;
                    case 64:
                        cleanModeWave = "Obstacles L";
                        isShaped = true;
                        break;
                    case 80:
                        cleanModeWave = "Obstacles R";
                        isShaped = true;
                        break;
                    case 96:
                        cleanModeWave = "Maze";
                        isShaped = true;
                        break;
                    case 97:
                        cleanModeWave = "Maze";
                        break;
                    case 17:
                        cleanModeWave = "CrisCros R";
                        break;
                    case 1:
                        cleanModeWave = "CrisCros L";
                        break;
                    case 49:
                        cleanModeWave = "Lines To R";
                        break;
                    case 33:
                        cleanModeWave = "Lines To L";
                        break;
                    case 81:
                        cleanModeWave = "Obstacles R";
                        break;
                    case 65:
                        cleanModeWave = "Obstacles L";
                        break;
                }
                Log.i("ALEX TAG" , "6");
                parametersData.setCleanMode(cleanModeWave);
                parametersData.setShaped(isShaped);


                // Cycle time uses ack[13] as low and ack[14] as high, padded and joined as in
                // getAck.
                String cycleTimeHexLow = Integer.toHexString(ack[13] & 0xFF);
                String cycleTimeHexHigh = Integer.toHexString(ack[14] & 0xFF);
                if(cycleTimeHexHigh.length() == 1) {
                    cycleTimeHexHigh = "0" + cycleTimeHexHigh;
                }
                if(cycleTimeHexLow.length() == 1){
                    cycleTimeHexLow = "0" + cycleTimeHexLow;
                }

                reading.mCycleTime = ((int) Long.parseLong((cycleTimeHexHigh + cycleTimeHexLow), 16));
                // Only whole hours are shown: 150 minutes gives "2H".
                parametersData.setDolCycle((reading.mCycleTime / 60) + "H");

                String serialPart1 = "";
                // Serial parts at indices 4 and 5 are padded to two digits as in getAck.
                int ser= ack[4]&0xFF;
                if(ser<=9)
                    serialPart1 = "0"+ser;
                else serialPart1 = ""+ser;

                String serialPart2 = "";
                ser=ack[5]&0xFF;
                if(ser<=9)
                    serialPart2 = "0"+ser;
                else serialPart2 = ""+ser;

                String yearNumber="";
                // Unlike getAck, the year is always written as a decimal number, so 12 gives "12".
                yearNumber = Integer.toString( ack[6]&0xFF);

                String month = "";
                if(parametersData.checkIfValid(ack[7]&0xFF))
                    month = Character.toString((char)(ack[7]&0xFF));



                String siteNumber = "";
                if(parametersData.checkIfValid(ack[8]&0xFF))
                    siteNumber= Character.toString((char)(ack[8]&0xFF));

                String factoryNumber = "";
                // The factory byte at index 40 follows the digit-or-character rule, adding 48
                // above 9.
                ser=ack[40]&0xFF;
                if(ser<=9)
                    factoryNumber = Integer.toString(ser);
                else factoryNumber =Character.toString((char)(ser+48));



                parametersData.setSN( (parametersData.isSerialValid()) ? (factoryNumber+serialPart1+serialPart2+yearNumber+month+siteNumber): "Error");


                // Byte 41 feeds both the LED text, converted without masking, and the line spacing
                // below.
                String ledstatus = "" + Integer.toHexString(ack[41]);
                parametersData.setLedState(ledstatus);
                reading.mLedSettings = ledstatus;

                String waterLine = "";
                // 1, 2 and 3 give Fine, Medium and Coarse; any other value leaves the spacing
                // empty.
                switch (ack[41]) {
                    case 1:
                        waterLine = "Fine";
                        break;
                    case 2:
                        waterLine = "Medium";
                        break;
                    case 3:
                        waterLine = "Coarse";
                        break;
                }

                parametersData.setLineSpacing(waterLine);

                // Pool length is the unsigned byte at index 33, in decimal.
                String poolSize = "" + (ack[33] & 0xFF);
                parametersData.setPoolLength(poolSize);


                // Motor hours come from ack[22] (low) and ack[23] (high), and minutes from
                // ack[24].
                String motorHexLow = "" + Integer.toHexString((ack[22] & 0xFF));
                if (motorHexLow.length() == 1) {
                    motorHexLow = "0" + motorHexLow;
                }

                String motorHexHigh = "" + Integer.toHexString((ack[23] & 0xFF ));
                if (motorHexHigh.length() == 1) {
                    motorHexHigh = "0" + motorHexHigh;
                }
                String motorHr = ""+motorHexHigh + motorHexLow;
                int motorHours = ((int) Long.parseLong((motorHr), 16));

                String motorMinute = "" + (ack[24] & 0xFF);

                String motor = ""+ motorHours+"H" +" "+ motorMinute+"Min";
                parametersData.setMotor(motor);


//  Part cycles

                String  partCyclesLow = ""+Integer.toHexString(ack[27] & 0xFF);
                // Part cycles come from ack[27] (low) and ack[28] (high).
                if (partCyclesLow.length() == 1) {
                    partCyclesLow = "0" + partCyclesLow;
                }
                String  partCyclesHigh = ""+Integer.toHexString(ack[28] & 0xFF);
                if (partCyclesHigh.length() == 1) {
                    partCyclesHigh = "0" + partCyclesHigh;
                }
                String partCycles=""+Long.parseLong(partCyclesHigh+partCyclesLow, 16);
                parametersData.setPartCycles(partCycles);

///			Program CS
                String  CSLow = ""+Integer.toHexString(ack[31] & 0xFF);
                // The checksum at ack[31] (low) and ack[32] (high) gets the same plus-one step as
                // in getAck.
                String  CSHigh = ""+Integer.toHexString(ack[32] & 0xFF);

                if (CSLow.length() == 1) {
                    CSLow = "0" + CSLow;
                }

                String finalCS = CSHigh+CSLow;


                int checkSum = (Integer.valueOf(finalCS, 16));
                checkSum = checkSum + 1;


                reading.mProgramCS = ""+checkSum;
                parametersData.setProgramCS(Integer.toHexString(checkSum));


//  	PCB time

                String pcbLow = "" + Integer.toHexString((ack[19] & 0xFF));
                // PCB hours come from ack[19] (low) and ack[20] (high), and minutes from ack[21].
                if (pcbLow.length() == 1) {
                    pcbLow = "0" + pcbLow;
                }

                String pcbHigh = "" + Integer.toHexString((ack[20] & 0xFF));
                if (pcbHigh.length() == 1) {
                    pcbHigh = "0" + pcbHigh;
                }

                String pcbHr = "" + pcbHigh + pcbLow;
                int pcbHours = ((int) Long.parseLong((pcbHr), 16));

                int pcbMinute = (ack[21] & 0xFF);

                String pcb = pcbHours + "H" + " " + pcbMinute + "Min";
                parametersData.setPCB(pcb);
                DolphinDataManager.getInstance().setPCBHours(pcbHours);
                DolphinDataManager.getInstance().setmPCBMinutes(pcbMinute);


//  	Drive Turn

                String turnLow =""+ Integer.toHexString((ack[25] & 0xFF) );
                // Drive turns come from ack[25] (low) and ack[26] (high).
                if (turnLow.length() == 1 ) {
                    turnLow = "0" + turnLow;
                }

                String turnHigh =""+ Integer.toHexString((ack[26] & 0xFF));
                if (turnHigh.length() == 1 ) {
                    turnHigh = "0" + turnHigh;
                }
                String turnHex = ""+turnHigh + turnLow;
                int turns = ((int) Long.parseLong((turnHex), 16));

                parametersData.setTurnNo(turns + "");

//    Filter state


                String filterHigh =""+ Integer.toHexString(ack[37] & 0xFF);
                // Filter state takes ack[37] as high and ack[38] as low, stored as hex text.
                if (filterHigh.length() == 1 ) {
                    filterHigh = "0" + filterHigh;
                }


                String filterLow =""+ Integer.toHexString(ack[38] & 0xFF );
                if (filterLow.length() == 1 ) {
                    filterLow = "0" + filterLow;
                }

                String filterHex = ""+filterHigh+filterLow;

                Long.parseLong(filterHex, 16);

                parametersData.setFilterState(filterHex);


                StringBuilder errors = new StringBuilder();
                // Same ten-entry loop as getAck with the base fixed at 3, so the entries cover
                // absolute indices 50 to 129.
                for (i=47; i < 127; i+=8) // Error log, 8 bytes per entry
                {
                    int  code =  ack[3 + i] & 0xff;

                    Log.d("ErrorLog", "Code: " + code);

                    if(i == 119)  parametersData.setLastErrorCode(code);

                    errors.append(code);
                    if(code > 0){
                        int argument1 =  ack[3+i+1] & 0xff;
                        int argument2 =  ack[3+i+2] & 0xff;
                        int time =  ack[3+i+3] & 0xff;

                        String arg1Temp = Integer.toHexString(argument2);
                        if (arg1Temp.length() == 1) { arg1Temp = "0" + arg1Temp; }
                        String arg2Temp = Integer.toHexString(argument1);
                        if (arg2Temp.length() == 1) { arg2Temp = "0" + arg2Temp; }

                        String argument = arg1Temp + arg2Temp;
                        if (argument.startsWith("0")) { argument = argument.replaceFirst("0", ""); }
                        int argument1dec = (int)Long.parseLong((argument), 16);

                        errors.append(argument1);
                        errors.append(argument2);
                        errors.append(time);

                        String error_time_timeFront = "";
                        String  error_time_timeEnd = "";
                        error_time_timeEnd = Integer.toHexString( ack[3+i+4] & 0xFF );		//low time
                        if (error_time_timeEnd.length() == 1) error_time_timeEnd = "0" + error_time_timeEnd;
                        error_time_timeFront =Integer.toHexString(ack[3+i+5] & 0xFF);	//high time
                        if(error_time_timeFront.length() == 1) error_time_timeFront = "0" + error_time_timeFront;


                        String hexerror_time = error_time_timeFront + error_time_timeEnd;

                        String error_time = Long.parseLong(hexerror_time, 16)+"";

                        errors.append(error_time_timeEnd);
                        errors.append(error_time_timeFront);

                        String errorDateEnd = "";
                        errorDateEnd = Integer.toHexString( ack[3+i+6] & 0xFF );
                        if(errorDateEnd.length() == 1) errorDateEnd = "0" + errorDateEnd;
                        String errorDateFront = Integer.toHexString( ack[3+i+7] & 0xFF );
                        if(errorDateFront.length() == 1) errorDateFront = "0" + errorDateFront;

                        String date = Long.parseLong(errorDateFront + errorDateEnd, 16) + "";			//error date
                        errors.append(errorDateEnd);
                        errors.append(errorDateFront);

                        parametersData.addErrorItem(new ErrorLogItem(code, argument1dec +"" , time + "",
                                error_time + "",
                                date));
                    }

                }

                // Published and notified only after a complete decode, as in getAck.
                parametersData.setErrorsString(errors.toString());
                setParametersData(parametersData);
                Log.i("ALEX TAG" , "Start notify");
                parametersData.notifyRecevier();
            }else {
                // For a non-NOERR status another read is requested, and this call still returns
                // the instance holding only that status.
                Log.i("ALEX TAG" , "retry");
                BLEManager.getInstance().readInternalParams();
            }

        } catch (Exception e) {
            Log.e("ALEX TAG" , "Error is: " + e.getMessage());
            e.printStackTrace();
            // Any exception gives null; setters that already ran keep their values.
            reading = null;
        }


        if (reading != null) {
            Log.e("", "Error reading 128: " + reading.mErrorCode);
        }

        return reading;
    }


    /**
     * Expected reply length; neither parser reads past index 129.
     */
    public static int getAckDataLength() {
        return 132;
    }


    /**
     * Status values matched by ordinal to byte 2 of a reply, so the declaration order must follow
     * the byte values: NOERR is 0 and DOLPHIN_NON_ACK is 7.
     */
    public enum ErrorCode {
        NOERR,
        CRC_ERROR,
        UART_DOLPHIN_SEND_ERROR,
        PACKET_SENT_TOO_SOON,
        Invalid_CMD,
        DOLPHIN_ACK_TIMEOUT,
        DOLPHIN_ACK_BAD_CSM,
        DOLPHIN_NON_ACK
    }
}
