/*
 * Feeds hand-built reply frames to the ConfigParamsRead and GetStatusRead parsers and checks what
 * they return, including the 0xFF no-value byte and frames too short to read.
 */
package com.cymeria.mydolphin.model.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cymeria.mydolphin.model.data.ConfigParamsRead.CommandType;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The power supply's replies as the parsers read them.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotRepliesTest {

    /** A configuration read reply without error: SOP, parameter code, NOERR, then the data. */
    private static Object configReply(CommandType type, int... data) {
        // Unset bytes stay 0, so byte 2, the error code, is NOERR, and the data starts at byte 3.
        byte[] ack = new byte[ConfigParamsRead.getAckDataLength()];
        ack[0] = DolphinData.SOP;
        ack[1] = type.CODE;
        for (int i = 0; i < data.length; i++) {
            ack[3 + i] = (byte) data[i];
        }
        return ConfigParamsRead.getAck(ack);
    }

    @Test
    public void theNoValueMarkerGivesNoValue() {
        assertEquals(120, configReply(CommandType.Cycle_Time, 20));
        // The byte 0xFF gives null instead of a number.
        assertNull(configReply(CommandType.Cycle_Time, 0xFF));
        assertEquals(12, configReply(CommandType.Pool_Length, 12));
        assertNull(configReply(CommandType.Pool_Length, 0xFF));
        assertEquals(3, configReply(CommandType.Climbing_Period, 3));
        assertNull(configReply(CommandType.Climbing_Period, 0xFF));
        // The delay is two bytes, low first: 0x2C + 0x01 * 256 = 44 + 256 = 300.
        assertEquals(300, configReply(CommandType.delay_time, 0x2C, 0x01));
        // For the delay, a low byte of 0xFF gives 0 rather than null.
        assertEquals(0, configReply(CommandType.delay_time, 0xFF, 0x01));
    }

    @Test
    public void aStatusCutShortGivesNoStatus() {
        // SOP, length, NOERR, filter full, at work, 1 2 minutes 3 seconds, 4 5 minutes 6 seconds, CRC
        byte[] status = {DolphinData.SOP, 9, 0, 1, 0, 1, 2, 3, 4, 5, 6, 0};
        GetStatusRead read = GetStatusRead.getAck(status);
        assertEquals(GetStatusRead.WorkingStatus.at_work, read.getWorkingStatus());
        // The bytes 4 and 5 read as 45 minutes.
        assertEquals(45, read.getLastCycleLengthMin());
        assertEquals(6, read.getLastCycleLengthSec());
        // Frames cut to 2 or 8 bytes give null.
        assertNull(GetStatusRead.getAck(Arrays.copyOf(status, 2)));
        assertNull(GetStatusRead.getAck(Arrays.copyOf(status, 8)));
    }
}
