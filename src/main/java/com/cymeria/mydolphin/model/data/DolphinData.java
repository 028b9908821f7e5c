/*
 * Base for every packet sent to the device. Subclasses assemble their bytes in getBytes and call
 * updateCRC, which fills the final byte with an 8-bit CRC of all the bytes before it. The class
 * also holds the Bluetooth LE service and characteristic UUIDs, the start-of-packet marker, and
 * static helpers that split ints into bytes and format byte arrays for logging.
 */
package com.cymeria.mydolphin.model.data;

import android.util.Log;

/**
 * Represents all possible data commands to be
 * transfered over BLE from the Device and
 * to Dolphin
 */
public abstract class DolphinData {

    /**
     * Appending this suffix to an eight-hex-digit prefix forms the full 128-bit UUID in the
     * standard Bluetooth base-UUID form.
     */
    public static final String BASE_UUID = "-0000-1000-8000-00805f9b34fb";
    public static final String CC2540_SERVICE_UUID = "0000fff0" + BASE_UUID;
    public static final String GENERAL_CHARACT_UUID = "0000fff6" + BASE_UUID;
    public static final String TEST_CHARACT_UUID = "0000fff7" + BASE_UUID;
    public static final String UPLOAD_BURN_FIRMWARE_CHARACT_UUID = "0000fffb" + BASE_UUID;

    /**
     * Uses the runtime subclass name, so errors are logged under BTCommand, ConfigParamsRead and
     * so on.
     */
    private final String TAG = getClass().getName();

    public static final byte SOP = (byte) 0xAB;
    public static final byte TESTCOMMAND = (byte) 0x60;

    private byte POLYNOMIAL = (byte) 0xD8; /* 11011000 polynomial */
    private final int WIDTH = (8 * 1);

    /**
     * Bitwise CRC-8 with polynomial 0xD8, initial remainder 0 and no final XOR. Since WIDTH is 8,
     * the byte shift is zero and the top-bit test uses 0x80; each set top bit shifts left and XORs
     * in the polynomial. The byte-typed index limits length to 127.
     */
    private byte crcCalculation (byte[] message, int length) {
        if (message == null || message.length <= 1) {
            Log.e(TAG, "ILLEGAL_ARGUMENTS_FOR_CRC_CALCULATION");
            return 0;
        }

        byte remainder = 0;

        /*
         * Perform modulo-2 division, a byte at a time.
         */
        for (byte byteIndex = 0; byteIndex < length; ++byteIndex)
        {
            /*
             * Bring the next byte into the remainder.
             */
            remainder ^= (message[byteIndex] << (WIDTH - 8));

            /*
             * Perform modulo-2 division, a bit at a time.
             */
            for (byte bit = 8; bit > 0; --bit)
            {
                /*
                 * Try to divide the current data bit.
                 */
                if ((remainder & ((byte)1 << (WIDTH - 1))) != 0)
                {
                    remainder = (byte)((remainder << 1) ^ POLYNOMIAL);
                }
                else
                {
                    remainder = (byte)(remainder << 1);
                }
            }
        }

        /*
         * The final remainder is the CRC result.
         */

        return remainder;
    }

    public abstract byte[] getBytes();

    /**
     * Writes the CRC of bytes 0 to length-2 into the last byte, so callers must fill every other
     * byte first; arrays of length 0 or 1 only log an error.
     */
    public void updateCRC(byte[] msg) {

        if (msg == null || msg.length <= 1) {
            Log.e(TAG, "ILLEGAL_ARGUMENTS_FOR_CRC_CALCULATION");
            return;
        }
        msg[msg.length - 1] = crcCalculation(msg, msg.length - 1);
    }



    /**
     * Accumulates each unsigned byte as a base-10 digit: {1, 2, 3} gives 0*10+1, then 1*10+2, then
     * 12*10+3 = 123. A null array returns 0.
     */
    public static int unsignedIntFromByteArray (byte[] bytes)
    {
        if (bytes == null) return 0;
        int val = 0;
        for (int i = 0; i < bytes.length; i++)
        {
            val *= 10;
            val += 0x000000FF & bytes[i];
        }

        return val;
    }

    /**
     * Produces signed decimal values, e.g. {-85, 3} becomes "[-85,3]"; the substring drops the
     * trailing comma.
     */
    public static String toString(byte[] bytes) {
        String resultString = "[";
        if (bytes == null) {
            return "null";
        }
        if (bytes.length == 0) {
            return "[]";
        }
        for (int i = 0; i < bytes.length; i++) {
            resultString += bytes[i] + ",";
        }
        resultString = resultString.substring(0,resultString.length()-1);
        resultString += "]";
        return resultString;
    }

    /**
     * Big-endian split: index 3 always holds the low byte, which callers read to truncate an int
     * to one byte; 300 gives {0, 0, 1, 44}.
     */
    public static byte[] toBytes(int v) {
        byte[] b = new byte[4];
        b[0] = (byte)(v>>24);
        b[1] = (byte)(v>>16);
        b[2] = (byte)(v>>8);
        b[3] = (byte) v;
        return b;
    }

}
