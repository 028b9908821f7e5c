/*
 * Keeps one optional Time per day of the week, with the array length taken from the
 * days_of_the_week string array; a null slot means no time that day. An instance can only be built
 * once GlobalData has a context, since the day names load in a field initializer. clone and
 * setData(WeeklyTimerData) copy each Time. The static methods convert between java.util.Calendar
 * day numbers and a Monday-based device index.
 */
package com.cymeria.mydolphin.data;

import com.cymeria.mydolphin.R;

import java.io.Serializable;

public class WeeklyTimerData implements Serializable
		{

	private static final long serialVersionUID = 3016037224138316063L;
	private String[] mDaysNames = GlobalData.getInstance().getContext().getResources().getStringArray(R.array.days_of_the_week);
	private Time[] mDays;

	public WeeklyTimerData()
	{
		mDays = new Time[mDaysNames.length];
	}

	/**
	 * mDays is set in the constructor, so this stores the given array itself; its length is not
	 * checked against the day names that clear and isEmpty loop over.
	 */
	public void setData(Time[] days)
	{
		if(mDays != null){
			mDays = days;
		}
	}

	public void setDay(int dayIndex, Time time)
	{
		mDays[dayIndex] = time;
	}

	public Time[] getDays()
	{
		return mDays;
	}

	public Time getDayTime(int weekDay)
	{
		return mDays[weekDay];
	}

	public String getDayName(int weekDay)
	{
		return mDaysNames[weekDay];
	}

	/**
	 * Counts the days that have a time set, not the days in the week.
	 */
	public int size()
	{
		int size = 0;
		for (int i = 0; i < mDays.length; i++)
		{
			if (mDays[i] != null)
			{
				size++;
			}

		}

		return size;
	}

	public void clear()
	{
		for (int i = 0; i < mDaysNames.length; i++)
		{
			mDays[i] = null;
		}
	}

	public boolean isEmpty()
	{
		for (int i = 0; i < mDaysNames.length; i++)
		{
			if (mDays[i] != null) return false;
		}

		return true;
	}

	public void setData(WeeklyTimerData weekyData)
	{
		for (int i = 0; i < mDays.length; i++)
		{
			// Reads the other object's slot at each index, so the other array must be at least as
			// long as this one.
			Time tempTime = weekyData.mDays[i];
			if (tempTime != null)
			{
				mDays[i] = new Time(tempTime.getHour(), tempTime.getMinute());

			} else
				mDays[i] = null;

		}

	}

	@Override
	public WeeklyTimerData clone()
	{
		WeeklyTimerData data = new WeeklyTimerData();
		data.setData(this);
		return data;
	}

	public boolean equals(WeeklyTimerData other)
	{
		if (other == null) return false;

		// A null slot matches only a null slot: when only the other slot is set, its equals(null)
		// returns false. Two set slots compare hour and minute.
		for (int i = 0; i < mDays.length; i++)
		{
			Time otherDayTime = other.mDays[i];
			if (mDays[i] != null)
			{
				if (!mDays[i].equals(otherDayTime))
				{
					return false;
				}
			} else if (otherDayTime != null)
			{
				if (!otherDayTime.equals(mDays[i]))
				{
					return false;
				}
			}

		}

		return true;
	}
	
	/** Convert from Calendar day of the week to device format
	 */
	public static int getDeviceDayFromCalendarDayOfTheWeek(int calendarDayOfTheWeek) {

		// Calendar counts 1 for Sunday to 7 for Saturday, while the device counts 0 for Monday to
		// 6 for Sunday; 2 and any value outside 1 to 7 fall to Monday (0).
		switch (calendarDayOfTheWeek) {
		case 1: //Sunday
			return 6;
		case 3://Tuesday
			return 1;
		case 4://Wednesday
			return 2;
		case 5://Thursday
			return 3;
		case 6://Friday
			return 4;
		case 7://Saturday
			return 5;

		default://Monday
			return 0;

		}
	}
	
	//Convert from device day of the week to Calendar day of the week
		public static int getCalendarDayOfTheWeekFromDeviceDay (int deviceDay) {
			
			// Inverse of the method above; any index other than 0 to 5 maps to Sunday (1).
			switch (deviceDay) {
			case 0: // Monday
				return 2;

			case 1:
				return 3;

			case 2:
				return 4;

			case 3:
				return 5;

			case 4:
				return 6;

			case 5:
				return 7;

			default:
				return 1;

			}
		}
}
