/*
 * Requests one configuration parameter from the device and parses the reply. getBytes sends only
 * the start byte, the parameter's CommandType code and a CRC. The reply goes to the static getAck,
 * which finds the start byte, reads the echoed code and an ErrorCode ordinal, and decodes the data
 * that follows into a type chosen by that code. The nested enums map raw reply bytes to clean
 * modes, power-supply states, timer owners and delay selections, and Feature turns a bitmask into
 * enabled features. Weekly_Program and delay_time replies also depend on DolphinDataManager's wave
 * selection.
 */
package com.cymeria.mydolphin.model.data;

import android.util.Log;

import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.Time;
import com.cymeria.mydolphin.data.WeeklyTimerData;

import java.util.Arrays;

/**
 * {@link DolphinData} implementation
 */
public class ConfigParamsRead extends DolphinData {

    public static final String UUID = "0000fffa" + BASE_UUID;

    public enum CommandType {
        Cycle_Time((byte) 0x01),
        Climbing_Period((byte) 0x02),
        delay_time((byte) 0x03),
        Weekly_Program((byte) 0x04),
        Working_Clean_Mode((byte) 0x05),
        repeat_weekly_scheduler_flag((byte) 0x06),
        number_of_weeks_passed_from_BIST_RTC_burning((byte) 0x07),
        Pool_Length((byte) 0x08),
        RTC((byte) 0x09),
        FW_version((byte) 0x0A),
        Feature_Enable_OR_Disable((byte) 0x0B),
        Read_COM_board_serial_number((byte) 0x0C),
        PS_State((byte) 0x0D),
        Owner_of_Weekly_Timer_and_Delay((byte) 0x0E),
        MMI_delay_selection((byte) 0x0F),
        Delay_mode_set_time((byte) 0x10),
        Led_Settings((byte) 0x24),
        SelfTest((byte) 0x14),
        SelfTest_OK((byte) 0x32),
        SelfTest_Error((byte) 0x34),
        ;

        public final byte CODE;

        CommandType(byte code) {
            this.CODE = code;
        }

        /**
         * Returns the constant with the given code, or null when none matches; the
         * SelfTest_OK/SelfTest_Error check only emits an empty debug log.
         */
        public static CommandType get(byte code) {
            if (code == SelfTest_OK.CODE || code == SelfTest_Error.CODE) Log.d("", "");
            for (CommandType value : CommandType.values()) {
                if (value.CODE == code) {
                    return value;
                }
            }
            return null;
        }
    }//CommandType

    public static enum ErrorCode {
        NOERR,
        CRC_ERROR,
        WRONG_PARAMETER_REQUEST,
        ERROR_TBD,
        FLASH_MEMORY_ERROR,
    }

    public enum Feature {
        speed,
        weekly_timer,
        delayed_start,
        filter_status;

        /**
         * Only features[1] is read: bit 0x08 is speed, 0x02 weekly_timer, 0x04 delayed_start and
         * 0x01 filter_status. The result is indexed by ordinal, with null for cleared bits, so
         * 0x0A yields [speed, weekly_timer, null, null].
         */
        private static Feature[] getFeatures(byte[] features) {
            Feature[] plausibleFeatures = new Feature[Feature.values().length];

            if ((features[1] & 0x08) > 0) plausibleFeatures[speed.ordinal()] = speed;
            if ((features[1] & 0x02) > 0) plausibleFeatures[weekly_timer.ordinal()] = weekly_timer;
            if ((features[1] & 0x04) > 0) plausibleFeatures[delayed_start.ordinal()] = delayed_start;
            if ((features[1] & 0x01) > 0) {
                plausibleFeatures[filter_status.ordinal()] = filter_status;
            }

            return plausibleFeatures;
        }

        /**
         * True when this constant's slot in the getFeatures result is filled.
         */
        private boolean enabled(byte[] features) {
            return getFeatures(features)[this.ordinal()] == this;
        }
    }

    public static enum CleanMode {
        /**
         * regular and floor_only share code 1, so get(1) always returns regular, the first
         * declared.
         */
        regular(((byte) 1)),
        floor_only(((byte) 1)),
        ultraclean(((byte) 2)),
        swimmer(((byte) 3)),
        waterline(((byte) 4)),
        fast_mode(((byte) 5)),
        line_to(((byte) 6)),
        dynamic_fast_clean(((byte) 7)),
        /**
         * The cast wraps 152 to -104, which matches the signed byte read from a reply.
         */
        tic_tac((byte) 152),
        ;

        public final byte CODE;

        private CleanMode(byte code) {
            this.CODE = code;
        }

        public static CleanMode get(byte code) {
            for (CleanMode value : CleanMode.values()) {
                if (value.CODE == code) {
                    return value;
                }
            }
            return null;
        }
    }

    public static enum PS_state {
        off((byte) 0x00),
        on((byte) 0x01),
        hold((byte) 0x02),
        programing((byte) 0x03),
        bist((byte) 0x04),
        ;

        public final byte CODE;

        private PS_state(byte code) {
            this.CODE = code;
        }

        public static PS_state get(byte code) {
            for (PS_state value : PS_state.values()) {
                if (value.CODE == code) return value;
            }
            return null;
        }
    }

    public static enum Owner_of_Weekly_Timer_and_Delay {
        MMI((byte) 0x00),
        RA((byte) 0x01),
        ;

        public final byte CODE;

        private Owner_of_Weekly_Timer_and_Delay(byte code) {
            this.CODE = code;
        }

        public static Owner_of_Weekly_Timer_and_Delay get(byte code) {
            for (Owner_of_Weekly_Timer_and_Delay value : Owner_of_Weekly_Timer_and_Delay.values()) {
                if (value.CODE == code) return value;
            }
            return null;
        }
    }

    public static enum MMI_delay_selection {
        NONE((byte) 0x00),
        SHORT((byte) 0x01),
        LONG((byte) 0x02),
        ;

        public final byte CODE;

        MMI_delay_selection(byte code) {
            this.CODE = code;
        }

        public static MMI_delay_selection get(byte code) {
            for (MMI_delay_selection value : MMI_delay_selection.values()) {
                if (value.CODE == code) {
                    return value;
                }
            }
            return null;
        }
    }

    private CommandType mCommandType;

    public ConfigParamsRead(CommandType type) {
        // A null type leaves mCommandType unset; getBytes needs a non-null type.
        if (type == null) return;
        mCommandType = type;
    }

    public CommandType getCommandType() {
        return mCommandType;
    }

    @Override
    public byte[] getBytes() {
        byte type = mCommandType.CODE;
        // Three bytes: start marker, parameter code, then the CRC that updateCRC computes over the
        // first two.
        byte[] bytes = new byte[3];
        Arrays.fill(bytes, (byte) 0);
        bytes[0] = SOP;
        bytes[1] = type;
        updateCRC(bytes);
        return bytes;
    }

    /**
     * Returns an Error when no data follows a start byte, or when the reply's error byte is not
     * NOERR; an out-of-range byte maps to null and reports "mErrorCode = null". Otherwise it
     * returns an object whose type depends on the parameter, or null when the device sends 0xFF as
     * "no value" or the type has no decoder. Callers must tell Error apart from data with
     * instanceof.
     */
    static public Object getAck(byte[] ack) {
        int index = 0;

        //looking for SOP
        while (index < ack.length && ack[index] != BTCommand.SOP) index++;
        // Steps past the start byte; if none was found, or it is the last byte, the packet is
        // rejected.
        if (++index >= ack.length) {
            return new Error("invalid packet "+DolphinData.toString(ack));
        }
        // index now points at the echoed code, then at the error byte, and after the next
        // increment at the first data byte.
        CommandType commandType = CommandType.get(ack[index++]);
        ErrorCode error = ack[index] >= 0 && ack[index] < ErrorCode.values().length ? ErrorCode.values()[ack[index]] : null;
        index++;
        if (error != ErrorCode.NOERR) {
            return new Error("mErrorCode = " + error);
        } else {
            switch (commandType) {
                case Cycle_Time:
                    Object cycleTime = null;
                    if (ack[index] != (byte) 0xFF) {
                        // The reply value is multiplied by 6, so a byte of 10 gives 60.
                        cycleTime = ack[index] * 6;
                    }
                    return cycleTime;
                case Working_Clean_Mode:
                    if (ack[index] != (byte) 0xFF) {
                        return CleanMode.get(ack[index]);
                    }
                    break;
                case Weekly_Program:
                    WeeklyTimerData weeklyTimer = null;
                    // When a wave is selected, no bytes are parsed and null is returned.
                    if (!DolphinDataManager.getInstance().isWaveSelected()) {
                        weeklyTimer = new WeeklyTimerData();
                        // entries of day, hour, minute until a negative day byte
                        while (index < ack.length && (ack[index] != (byte) 0xFF)) {
                            byte day = ack[index++];
                            if (day < 0) break;
                            // Each entry is three bytes: a day byte of 3 followed by 8 and 30 sets
                            // day 3 to Time(8, 30).
                            Time start = new Time(ack[index++], ack[index++]);
                            weeklyTimer.setDay(day, start);
                        }
                        return weeklyTimer;
                    } else return weeklyTimer;
                case Feature_Enable_OR_Disable:
                    if ((ack[index]) != 0xFF) {
                        // Two data bytes are copied, but getFeatures decides only from the second.
                        byte[] features = new byte[2];
                        features[0] = ack[index++];
                        features[1] = ack[index];

                        return Feature.getFeatures(features);
                    }
                    break;
                case Pool_Length:
                    if (ack[index] != (byte) 0xFF) {
                        // The signed byte is widened, so 25 is returned as Integer 25.
                        return (int) ack[index];
                    }
                    break;
                case RTC:
                    if (ack[index] != (byte) 0xFF) {
                        // Returns {day as Integer, Time} read from three consecutive bytes.
                        Object[] rtc = new Object[2];
                        rtc[0] = (int) (ack[index++]);//start day;
                        rtc[1] = new Time(ack[index++],/*hour*/ ack[index]);//minutes
                        return rtc;
                    }
                    break;
                case Climbing_Period:
                    if (ack[index] != (byte) 0xFF) {
                        return ((int) ack[index]);
                    }
                    break;
                case delay_time:
                    if (!DolphinDataManager.getInstance().isWaveSelected()) {
                        if (ack[index] != (byte) 0xFF) {
                            // Little-endian 16-bit value: the bytes 0x2C, 0x01 give 0x2C | 0x100 =
                            // 300, and the masks keep bytes above 0x7F from sign-extending. A
                            // first byte of 0xFF returns 0; with a wave selected the case breaks
                            // and null is returned.
                            return 0x00FF & ack[index] | (0x00FF & ack[index + 1]) << 8;
                        }
                        return 0;
                    }
                    break;
                case Owner_of_Weekly_Timer_and_Delay:
                    if (ack[index] != (byte) 0xFF) {
                        return Owner_of_Weekly_Timer_and_Delay.get(ack[index]);
                    }
                    break;
                case MMI_delay_selection:
                    if (ack[index] != (byte) 0xFF) {
                        return MMI_delay_selection.get(ack[index]);
                    }
                    break;
                case FW_version:
                    if (ack[index] != (byte) 0xFF) {
                        // Copies 43 bytes from the first data byte, leaving 0xFF bytes as zero;
                        // trim then strips those zero and whitespace characters from both ends.
                        // The reply must hold index+43 bytes, which the 47-byte length from
                        // getAckDataLength allows when the start byte is at position 0.
                        byte[] fileData = new byte[43];
                        for (int i = 0; i < fileData.length; ++i, ++index) {
                            if (ack[index] != (byte) 0xFF) fileData[i] = ack[index];
                        }
                        return new String(fileData).trim();
                    }
                    break;
                case PS_State:
                    if (ack[index] != (byte) 0xFF) {
                        PS_state state = PS_state.get(ack[index]);
                        // The programing state is reported to callers as hold.
                        if (state == PS_state.programing) {
                            state = PS_state.hold;
                        }

                        return state;
                    }
                    break;
                case repeat_weekly_scheduler_flag:
                    if (ack[index] != (byte) 0xFF) {
                        // Any value other than 1, including 0, yields false.
                        return ack[index] == 1; //1 == repeat; 0 == no repeat
                    }
                    break;

                default:
                    // Types without a decoder, such as Led_Settings or SelfTest, end here and
                    // return null.
                    Log.d("", "");
            }
        }
        return null;
    }

    /**
     * Buffer length expected for a read reply; it covers the largest payload, the 43-byte
     * FW_version string plus the start, code and error bytes.
     */
    static public int getAckDataLength() {
        return 47;
    }
}
