/*
 * Builds the fixed 19-byte remote-control packets for the characteristic whose UUID is defined
 * here, and decodes the short acknowledgement that comes back. A command is created with a
 * CommandType and an optional ARGS value, or through the factory methods that also set a LED or
 * joystick byte. getBytes then lays out the start byte, command code and payload, and lets the
 * base class write the CRC into the last byte. getAck turns the third acknowledgement byte into an
 * Error named after an ErrorCode, or null when it reports success.
 */
package com.cymeria.mydolphin.model.data;

import android.util.Log;

import java.util.Arrays;

/**
 * {@link DolphinData} implementation
 */
public class BTCommand extends DolphinData {

    public static final String UUID = "0000fff8" + BASE_UUID;
    /**
     * Shared across all instances. Each Card_Test packet built with CatdTest_TestingByte
     * increments it and writes it into byte 1, so successive packets carry 1, 2, 3 and so on,
     * wrapping from 127 to -128.
     */
    public static byte testB = 0;

    public enum CommandType {
        Joystick_cmd((byte) 0x03),
        Quite_RC_mode((byte) 0x04),
        Reset_Faults((byte) 0x05),
        Shutdown_dolphin((byte) 0x06),
        Startup_dolphin((byte) 0x07),
        Home((byte) 0x08),
        Reset_Dolphin((byte) 0x09),
        Reset_Filter_Indication((byte) 0x0A),
        Autoclean_Enable((byte) 0x0B),
        Wall_Sensor((byte) 0x0D),
        Card_Test((byte) 0x0E),
        Ping((byte) 0x0F),
        Leds((byte) 0x10),;

        public final byte CODE;

        CommandType(byte code) {
            this.CODE = code;
        }

        /**
         * Linear search over the declared codes; returns null for a byte that no constant carries.
         */
        public static CommandType get(byte code) {
            for (CommandType value : CommandType.values()) {
                if (value.CODE == code) {
                    return value;
                }
            }
            return null;
        }
    }//CommandType

    public static enum ARGS {
        None,
        OFF,
        ON,
        CardTest_VDD,
        CardTest_Tilt,
        CardTest_Impeller,
        CardTest_Drive,
        CardTest_Gyro,
        CardTest_TechStamp,
        CardTest_Servo,
        CardTest_Servo_Calib,
        CatdTest_TestingByte,
    }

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
        CMD_Is_Processed_Yet,
        CMD_Is_Relevant_In_BIST_Mode_Only,
    }//ErrorCode

    private byte mLedsValue;
    private byte mSpeedRangeA, mSpeedRangeB;

    private CommandType mCommandType;
    /**
     * Only read for Autoclean_Enable and Card_Test; other command types ignore it.
     */
    private ARGS mArg;

    public BTCommand(CommandType commandType) {
        this(commandType, null);
    }

    public BTCommand(CommandType commandType, ARGS arg) {
        mArg = arg;
        mCommandType = commandType;
    }

    public CommandType getCommandType() {
        return mCommandType;
    }

    @Override
    public byte[] getBytes() {
        // Layout: byte 0 is the start marker, byte 1 the command code, the payload starts at byte
        // 2, and byte 18 holds the CRC written by updateCRC; unused payload bytes stay zero.
        byte[] bytes = new byte[19];
        Arrays.fill(bytes, (byte) 0);
        bytes[0] = SOP;
        bytes[1] = mCommandType.CODE;

        int byte2keep = 0;
        switch (mCommandType) {
            case Leds:
                bytes[2] = mLedsValue;
                break;
            case Joystick_cmd:
                bytes[2] = mSpeedRangeA;
                bytes[3] = mSpeedRangeB;
                break;
            case Autoclean_Enable:
                // OFF sends 0 and ON sends 1 in byte 2; any other argument leaves byte2keep at 0.
                switch (mArg) {
                    case OFF:
                        byte2keep = 0;
                        break;
                    case ON:
                        byte2keep = 1;
                        break;
                }
                bytes[2] = (byte) byte2keep;
                break;
            case Card_Test:
                switch (mArg) {
                    // This case has no break: after the command code in byte 1 is replaced by the
                    // incremented counter, control falls into CardTest_VDD, so byte 2 becomes 1.
                    case CatdTest_TestingByte:
                        testB++;
                        bytes[1] = testB;
                    case CardTest_VDD:
                        byte2keep = 1;
                        break;
                    case CardTest_Tilt:
                        byte2keep = 2;
                        break;
                    case CardTest_Impeller:
                        byte2keep = 3;
                        break;
                    case CardTest_Drive:
                        byte2keep = 4;
                        break;
                    case CardTest_Gyro:
                        byte2keep = 5;
                        break;
                    case CardTest_Servo:
                        byte2keep = 6;
                        break;
                    case CardTest_Servo_Calib:
                        byte2keep = 7;
                        break;
                }
                // Arguments without a case above, such as CardTest_TechStamp, leave byte 2 at 0.
                bytes[2] = (byte) byte2keep;
                break;
        }
        // Must run after every payload byte is set, since the CRC covers bytes 0 to 17.
        updateCRC(bytes);
        Log.d("Self", "Sending packets: " + DolphinData.toString(bytes));
        return bytes;
    }

    /**
     * Returns a fixed 8-byte sequence that does not depend on this command's type or arguments and
     * gets no CRC from updateCRC.
     */
    public byte[] getTestBytes() {
        byte[] bytes = new byte[8];
        Arrays.fill(bytes, (byte) 0);

        bytes[0] = (byte) 0x4d;
        bytes[1] = (byte) 0x52;
        bytes[2] = (byte) 0x0a;
        bytes[3] = (byte) 0x00;
        bytes[4] = (byte) 0x35;
        bytes[5] = (byte) 0x01;
        bytes[6] = (byte)0x01;
        bytes[7] = (byte)0x41;

        return bytes;
    }

    /**
     * Only the low byte of each int is kept: toBytes(300) is {0,0,1,44}, so a range of 300 is sent
     * as 44.
     */
    public static BTCommand getJoystickCommand(int rangeA, int rangeB) {
        BTCommand command = new BTCommand(CommandType.Joystick_cmd);
        byte[] rA = BTCommand.toBytes(rangeA);
        byte[] rB = BTCommand.toBytes(rangeB);
        command.mSpeedRangeA = rA[3];
        command.mSpeedRangeB = rB[3];
        return command;
    }

    public static BTCommand getLedsCommand(String brightnessValue) {
        BTCommand command = new BTCommand(CommandType.Leds);
        // The string is parsed as a decimal int, so non-numeric text throws NumberFormatException;
        // only the low byte survives, e.g. 256 sends 0.
        command.mLedsValue = BTCommand.toBytes(Integer.parseInt(brightnessValue))[3];
        return command;
    }


    /**
     * Byte 2 of the acknowledgement is the ErrorCode ordinal: 4 gives an Error named Invalid_CMD,
     * while 0, a negative byte or an index past the table returns null. The array must hold at
     * least three bytes.
     */
    static public Error getAck(byte[] ack) {
        if (ack == null || ack.length == 0) {
            return new Error("ack == null or ack.length == 0");
        }

        if (ack[2] >= 0 && ack[2] < ErrorCode.values().length && ack[2] != 0) {
            return new Error(ErrorCode.values()[ack[2]].name());
        }
        return null;
    }

    /**
     * Number of bytes expected in the acknowledgement to a BTCommand.
     */
    static public int getAckDataLength() {
        return 4;
    }
}
