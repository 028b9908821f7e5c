/*
 * Holds an hour and a minute, neither range-checked, and prints them as H:MM with the minute
 * zero-padded but not the hour, for example 7:05. Its equals takes a Time, so it overloads rather
 * than overrides Object.equals.
 */
package com.cymeria.mydolphin.data;

import java.io.Serializable;

public class Time implements Serializable
{
	private static final long serialVersionUID = 663348891680914599L;
	private int mHour;
	private int mMinute;

	public Time()
	{

	}

	public Time(int hour, int minute)
	{
		mHour = hour;
		mMinute = minute;
	}

	public int getHour()
	{
		return mHour;
	}

	public void setHour(int hour)
	{
		mHour = hour;
	}

	public int getMinute()
	{
		return mMinute;
	}

	public void setMinute(int minute)
	{
		mMinute = minute;
	}

	@Override
	public String toString()
	{
		return mHour + ":" + (mMinute >= 10 ? mMinute : "0" + mMinute);
	}

	public boolean equals(Time other)
	{
		if (other == null)
		{
			return false;
		}

		return mMinute == other.mMinute && mHour == other.mHour;

	}
	
	
	
}
