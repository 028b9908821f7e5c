/*
 * Builds 46-byte packets that write one configuration parameter to the device, and decodes the
 * short acknowledgement. The constructor converts the int arguments into a 43-byte argument block
 * whose layout depends on the CommandType. getBytes frames that block after the start byte and
 * code and writes the CRC into the last byte. getAck reads an ErrorCode ordinal from byte 2 and
 * returns a named Error or null.
 */
package com.cymeria.mydolphin.model.data;

import java.util.Arrays;

/**
 * {@link DolphinData} implementation
  */
public class ConfigParamsWrite extends DolphinData {

    public static final String UUID = "0000fff9" + BASE_UUID;

    public enum CommandType {
        cycle_time((byte) 0x01),
        climbing_wall_time((byte) 0x02),
        delay_mode_time((byte) 0x03),
        Weekly_Program((byte) 0x04),
        Working_Clean_Mode((byte) 0x05),
        repeat_weekly_scheduler_flag((byte) 0x06),
        Pool_Length((byte) 0x08),
        RTC((byte) 0x09),
        Feature_Enable_OR_Disable((byte) 0x0B),
        Led_Settings((byte) 0x24),
        Self_Test((byte) 0x0E);

        public final byte CODE;

        CommandType(byte code) {
            this.CODE = code;
        }

        public static CommandType get(byte code) {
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
        RC_COMMAND_CRC_ERROR,
        UART_DOLPHIN_SEND_ERROR,
        The_packet_was_sent_too_soon_after_connection,
        Invalid_CMD,
        DOLPHIN_ACK_TIMEOUT,
        DOLPHIN_ACK_BAD_CSM,
        DOLPHIN_NON_ACK,
        DOLPHIN_NONE_ACK_2,
        DOLPHIN_ACK_BAD_CSM_2,
        Invalid_ARGS,
        Failed_to_write_RTC_to_flash,
        Failed_to_write_Weekly_Scheduler_to_flash,
        ;
    }//ErrorCode

    private CommandType mCommandType;
    /**
     * 43 bytes, zero-filled, copied into packet bytes 2 through 44.
     */
    private byte[] mArgs;

    public ConfigParamsWrite(int[] args, CommandType commandType) {
        // With null arguments or a null type, both fields stay null and nothing is encoded.
        if (args == null) return;
        if (commandType == null) return;
        mArgs = new byte[43];
        mCommandType = commandType;

        Arrays.fill(mArgs, (byte) 0);
        int i, j;
        switch (commandType) {
            case RTC:
                // RTC and Feature_Enable_OR_Disable store the low byte of each int in order, so at
                // most 43 arguments fit.
                for (i = 0, j = 0; i < args.length; i++, j++) {
                    mArgs[j] = toBytes(args[i])[3];
                }
                break;
            case Weekly_Program:
                for (i = 0, j = 0; i < args.length; i++, j++) {
                    mArgs[j] = toBytes(args[i])[3];
                }
                // A 0xFF terminator follows the last entry, so at most 42 arguments fit; the read
                // side stops at the same 0xFF marker.
                mArgs[j] = (byte) 0xFF;
                break;
            case Feature_Enable_OR_Disable:
                for (i = 0, j = 0; i < args.length; i++, j++) {
                    mArgs[j] = toBytes(args[i])[3];
                }
                break;
            default:
                // Other types send args[0] low byte first: 300 becomes {44, 1, 0, 0}, the order
                // that ConfigParamsRead decodes for delay_time.
                byte[] int2bytes = toBytes(args[0]);
                mArgs[0] = int2bytes[3];
                mArgs[1] = int2bytes[2];
                mArgs[2] = int2bytes[1];
                mArgs[3] = int2bytes[0];
        }
    }

    @Override
    public byte[] getBytes() {
        // Layout: byte 0 is the start marker, byte 1 the code, bytes 2 to 44 the arguments, and
        // byte 45 the CRC.
        byte[] bytes = new byte[46];
        Arrays.fill(bytes, (byte) 0);
        bytes[0] = SOP;
        bytes[1] = getCommandType().CODE;
        int i = 2;
        if (mArgs != null) {
            for (byte arg : mArgs) {
                bytes[i++] = arg;
            }
            updateCRC(bytes);
        }
        return bytes;
    }

    static public Error getAck(byte[] ack) {
        if (ack == null || ack.length == 0) {
            return new Error("ack == null or ack.length == 0");
        }

        // Same decoding as BTCommand.getAck, but against this class's longer table; for example,
        // byte 11 gives Failed_to_write_RTC_to_flash.
        if (ack[2] >= 0 && ack[2] < ErrorCode.values().length && ack[2] != 0) {
            return new Error(ErrorCode.values()[ack[2]].name());
        }
        return null;
    }


    public CommandType getCommandType() {
        return mCommandType;
    }

    static public int getAckDataLength() {
        return 4;
    }


}
