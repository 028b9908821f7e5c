package com.cymeria.mydolphin.model.data;

import android.util.Log;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Request the status of the Dolphin
 */

public class GetStatusRead extends DolphinData  implements Serializable
{
	private static final long serialVersionUID = 929234213121121965L;

	public static final String UUID = "0000fffc-0000-1000-8000-00805f9b34fb";
	
	private ErrorCode mErrorCode = ErrorCode.NOERR;
	private FilterStatus mFilterStatus = FilterStatus.clean;
	private WorkingStatus mWorkingStatus = WorkingStatus.finished;
	private int mCurrent_cycle_timeout_min;
	private int mCurrent_cycle_timeout_sec = 0;
	private int mLast_cycle_length_min = 0;
	private int mLast_cycle_length_sec = 0;
	
	public static enum FilterStatus
	{
		 clean(((byte)0x00))
		,full(((byte)0x01))
		,partially_full(((byte)0x02))
		;
		
		public final byte CODE;
		
		FilterStatus(byte code)
		{
			this.CODE = code;
		}
		
		/**
		 * Returns null for an unknown code, so getFilterStatus can return null after getAck.
		 */
		public static FilterStatus get (byte code)
		{
			for (FilterStatus errCode : FilterStatus.values())
			{
				if (errCode.CODE == code)
				{
					return errCode;	
				}
			}
			return null;
		}
	}
	
	public FilterStatus getFilterStatus()
	{
		return this.mFilterStatus;
	}
	
	public static enum WorkingStatus
	{
		 at_work(((byte)0x00))
		,finished(((byte)0x01))
		,fault(((byte)0x02))
		;
		
		public final byte CODE;
		
		WorkingStatus(byte code)
		{
			this.CODE = code;
		}
		
		/**
		 * Returns null for an unknown code, so getWorkingStatus can return null after getAck.
		 */
		public static WorkingStatus get (byte code)
		{
			for (WorkingStatus errCode : WorkingStatus.values())
			{
				if (errCode.CODE == code)
				{
					return errCode;	
				}
			}
			return null;
		}
	}
	
	/**
	 * The declaration order is the wire value: getAck indexes values() by the received byte, so
	 * reordering or inserting constants changes decoding.
	 */
	public static enum ErrorCode
	{
		NOERR
		,CRC_ERROR
		,UART_DOLPHIN_SEND_ERROR
		,PACKET_SENT_TOO_SOON_AFTER_CONNECTION
		,INVALID_CMD
		,DOLPHIN_ACK_TIMEOUT
		,DOLPHIN_ACK_BAD_CSM
		,DOLPHIN_NON_ACK
	}
	
	public WorkingStatus getWorkingStatus() 
	{
		return this.mWorkingStatus;
	}

	public ErrorCode getErrorCode()
	{
		return this.mErrorCode;
	}
	
	public int getCurrentCycleTimeoutMin()
	{
		return this.mCurrent_cycle_timeout_min;
	}
	
	public int getCurrentCycleTimeoutSec()
	{
		return this.mCurrent_cycle_timeout_sec;
	}
	
	public int getLastCycleLengthMin()
	{
		return this.mLast_cycle_length_min;
	}
	
	public int getLastCycleLengthSec()
	{
		return this.mLast_cycle_length_sec;
	}
	
	/**
	 * Compares every decoded field. The parameter is typed GetStatusRead, so calls through an
	 * Object reference use Object.equals instead.
	 */
	public boolean equals(final GetStatusRead other)
	{
		return (null != other
				&& this.mErrorCode == other.mErrorCode
				&& this.mFilterStatus == other.mFilterStatus
				&& this.mWorkingStatus == other.mWorkingStatus
				&& this.mCurrent_cycle_timeout_min == other.mCurrent_cycle_timeout_min
				&& this.mCurrent_cycle_timeout_sec == other.mCurrent_cycle_timeout_sec
				&& this.mLast_cycle_length_min == other.mLast_cycle_length_min
				&& this.mLast_cycle_length_sec == other.mLast_cycle_length_sec
				);
	}

	/**
	 * Three bytes: start byte, length, and a final byte left at zero before updateCRC runs.
	 */
	@Override
	public byte[] getBytes()
	{
		byte[] result = new byte[3]; 
		Arrays.fill(result, (byte) 0x00);
		
		result[0] = (byte)0xAB; // Start byte
		result[1] = (byte)0x01; // length (excluding start byte and crc)
		
		this.updateCRC (result);
		
		return result;
	}

	/**
	 * @return expected ACK data length
	 */
	public static int getAckDataLength ()
	{
		return 12;
	}
	
	/**
	 * Decodes a status ACK. Returns null for null input or when no 0xAB start byte is followed by
	 * the length byte and all ten bytes it heads. The length byte after the start byte is skipped,
	 * and decoding begins at the error byte.
	 */
	public static GetStatusRead getAck(final byte[] data)
	{
		if (data == null)
		{
			return null;
		}

		GetStatusRead result = null;

		int length = data.length;
		
		// find start byte
		int pos = 0;
		// If 0xAB never occurs, pos ends at length, so the ++pos check fails and null is returned.
		for (; pos < length; pos++)
		{
			if (data[pos] == (byte)0xAB)
			{
				break;
			}
		}

		// next byte holds the data length; the error byte and the fields follow it
		if (++pos + 10 <= length)
		{
			int packet_length = data[pos++];
			
			result = new GetStatusRead();
			int tmp_pos = pos;
			byte err = data[tmp_pos++];
			// The error byte is an ErrorCode ordinal. A negative or out-of-range value keeps the
			// default NOERR.
			if (err >= 0 && err < ErrorCode.values().length)
			{
				result.mErrorCode = ErrorCode.values()[err];	
			}
			
			// the rest is only parsed when there is no error
			if (result.mErrorCode == ErrorCode.NOERR)
			{
				// Dolphin's filter status:
				result.mFilterStatus = FilterStatus.get(data[tmp_pos++]);
				Log.i("GetStatusRead", "command getting packet " + DolphinData.toString(data));
				// Range from 0x00 to 0x02
				result.mWorkingStatus = WorkingStatus.get(data[tmp_pos++]);
				
				// current cycle timeout, minutes (2 bytes)
				result.mCurrent_cycle_timeout_min = unsignedIntFromByteArray(Arrays.copyOfRange(data, tmp_pos, tmp_pos += 2));
				// current cycle timeout, seconds
				result.mCurrent_cycle_timeout_sec = data[tmp_pos++];
				
				// length of last washing cycle, minutes (2 bytes)
				result.mLast_cycle_length_min = unsignedIntFromByteArray(Arrays.copyOfRange(data, tmp_pos, tmp_pos += 2));
				// length of last washing cycle, seconds
				result.mLast_cycle_length_sec = data[tmp_pos++];
			}
		}
		return result;
	}

}
