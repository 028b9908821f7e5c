/*
 * Holds one entry from a robot's error log: a numeric error code, hour and minute strings, a
 * turn-on counter and a value. The constructor picks the readable description once, from one of
 * two code tables, depending on whether the shared DolphinDataManager reports wave as selected.
 * That selection must therefore be set before items are built. Items sort by hour and then minute,
 * both parsed as integers. A separate check compares hours against an offset of twenty.
 */
package com.cymeria.mydolphin.data;

public class ErrorLogItem implements Comparable<ErrorLogItem>{
	
	private String mDescription;
	private String mHour;
	private String mMinutes;
	private String mTurnOnCounter;
	private String mValue;
	private int mErrorCode;
	private int mTimeStamp;	


	public ErrorLogItem(int errorCode,String hour, String min,String turnOnCounter,String value) {
		this.mErrorCode = errorCode;	
		// The description is fixed here from the manager's wave selection at construction time;
		// changing that selection later does not relabel items already built.
		if(DolphinDataManager.getInstance().isWaveSelected())
			this.mDescription = getWaveErrorDescription(errorCode);
		else
			this.mDescription = getErrorDescription(errorCode);
		this.mHour = hour;
		this.mMinutes = min;
		this.mTurnOnCounter = turnOnCounter;
		this.mValue = value;
		// Concatenates before parsing, so hour "12" with minutes "05" gives 1205, while minutes
		// "5" give 125; a non-numeric part throws NumberFormatException and the item is not built.
		this.mTimeStamp = Integer.valueOf(this.mHour + this.mMinutes);
		
	}
	
	public String getDescription(){
		return mDescription;
	}
	
	public String getHour(){
		return mHour;
	}
	
	public String getMinutes(){
		return mMinutes;
	}
		
	public String getTurnOnCounter(){
		return mTurnOnCounter;
	}
	
	public String getValue(){
		return mValue;
	}
	
	/**
	 * Uses the raw strings with no padding, e.g. hour "3" and minutes "07" become "3H 07M".
	 */
	public String getTime(){
		return mHour + "H "+ mMinutes + "M";
	}
	
	public int getErrorCode(){
		return mErrorCode;
	}
	
	/**
	 * Returns true when the other item's hour equals this one's, is greater than this hour minus
	 * 20, or is exactly 20 below with a later minute. With this hour at 50: other hour 31 gives
	 * true (30 < 31), hour 30 gives true only with a later minute, and hour 29 gives false. All
	 * four strings must parse as integers or NumberFormatException is thrown.
	 */
	public boolean compareHoursWith(ErrorLogItem item){
		int selfHour = Integer.valueOf(mHour);
		int anotherHour = Integer.valueOf(item.mHour);
		int selfMinute = Integer.valueOf(this.mMinutes);
		int anotherMinute = Integer.valueOf(item.mMinutes);
		
		if(selfHour == anotherHour)
			return true;
		
		if(selfHour - 20 < anotherHour)
			return true;
		
		 if(selfHour - 20 == anotherHour && selfMinute < anotherMinute)
			return true;
		
		return false;		
	}

	@Override
	public int compareTo(ErrorLogItem another) {
		int selfHour 		= Integer.parseInt(mHour);
		int anotherHour     = Integer.parseInt(another.mHour);
		int selfMinute 		= Integer.parseInt(this.mMinutes);
		int anotherMinute   = Integer.parseInt(another.mMinutes);
		
		if(selfHour > anotherHour)
			return 1;
		if(selfHour < anotherHour)
			return -1;
		
		if(selfHour == anotherHour && selfMinute > anotherMinute)
			return 1;
		if(selfHour == anotherHour && selfMinute < anotherMinute)
			return -1;
		
		return 0;
	}

	/**
	 * Table used when wave is not selected: codes 1 to 34 map to labels, and any other code,
	 * including 0 and negatives, yields an empty string.
	 */
	private String getErrorDescription(int errorCode){
		String errorName = "";
		
		switch (errorCode) {
			case 1:
				errorName = "DC in voltage";
				break;
			case 2:
				errorName = "Out of water";
				break;
			case 3:
				errorName = "Impeller 1 overload";
				break;
			case 4:
				errorName = "Impeller 1 underload";
				break;
			case 5:
				errorName = "Impeller 2 overload";
				break;
			case 6:
				errorName = "Impeller 2 underload";
				break;
			case 7:
				errorName = "Drive 1 overload";
				break;
			case 8:
				errorName = "Drive 1 underload";
				break;
			case 9:
				errorName = "Drive 2 overload";
				break;
			case 10:
				errorName = "Drive 2 underload";
				break;
			case 11:
				errorName = "Wall/floor sensor";
				break;
			case 12:
				errorName = "DC in voltage 23V";
				break;
			case 13:
				errorName = "Wall floor sensor 2";	
				break;
			case 14:
				errorName = "Robot stuck";
				break;
			case 15:
				errorName = "Power supply overheat";
				break;
			case 16:
				errorName = "Power supply overload";
				break;
			case 17:
				errorName = "Impeller 1 Motor failure";
				break;
			case 18:
				errorName = "Impeller 2 Motor failure";
				break;
			case 19:
				errorName = "Drive 1 Motor failure";
				break;
			case 20:
				errorName = "Drive 2 Motor failure";
				break;
			case 21:
				errorName = "Servo underload";
				break;
			case 22:
				errorName = "Servo overload";
				break;				
			case 23:
				errorName = "CF_Servo_Motor_Driver_failure";
				break;
			case 24:
				errorName = "CF_ImpellerController_1";
				break;
			case 25:
				errorName = "CF_ImpellerNoCurrent_1";
				break;
			case 26:
				errorName = "CF_DriveController_1";
				break;
			case 27:
				errorName = "CF_DriveNoCurrent_1";
				break;
			case 28:
				errorName = "CF_ImpellerController_2";
				break;
			case 29:
				errorName = "CF_ImpellerNoCurrent_2";
				break;
			case 30:
				errorName = "CF_DriveController_2";
				break;
			case 31:
				errorName = "CF_DriveNoCurrent_2";
				break;
			case 32:
				errorName = "CF_tilt_sensor";
				break;
			case 33:
				errorName = "CF_gyro_sensor";
				break;
			case 34:
				errorName = "technician stamp";
				break;
			default:
				errorName = "";
				break;
		}
		return errorName;
	}
	
	/**
	 * Wave table over the same code range, with several labels differing from the other table.
	 * Codes 26 and 30 keep the initial "Suction unit fail". Codes outside 1 to 34 get an empty
	 * string, because the default case overwrites that initial value.
	 */
	private String getWaveErrorDescription(int errorCode){
		String errorName = "Suction unit fail";
		
		switch (errorCode) {
			case 1:
				errorName = "DC in voltage";
				break;
			case 2:
				errorName = "Out of water";
				break;
			case 3:
				errorName = "Impeller 1 overload";
				break;
			case 4:
				errorName = "Impeller 1 underload";
				break;
			case 5:
				errorName = "Impeller 2 overload";
				break;
			case 6:
				errorName = "Impeller 2 underload";
				break;
			case 7:
				errorName = "Right drive overload";
				break;
			case 8:
				errorName = "Right drive underload";
				break;
			case 9:
				errorName = "Left drive overload";
				break;
			case 10:
				errorName = "Left drive underload";
				break;
			case 11:
				errorName = "Robot stuck on wall";
				break;
			case 12:
				errorName = "DC in voltage 23V";
				break;
			case 13:
				errorName = "Wall floor sensor 2";	
				break;
			case 14:
				errorName = "Robot is stuck";
				break;
			case 15:
				errorName = "Navigation system";
				break;
			case 16:
				errorName = "Power supply overload";
				break;
			case 17:
				errorName = "Impeller 1 Motor failure";
				break;
			case 18:
				errorName = "Impeller 2 Motor failure";
				break;
			case 19:
				errorName = "Right drive motor fail";
				break;
			case 20:
				errorName = "Left drive motor fail";
				break;
			case 21:
				errorName = "Servo underload";
				break;
			case 22:
				errorName = "Servo overload";
				break;				
			case 23:
				errorName = "CF_Servo_Motor_Driver_failure";
				break;
			case 24:
				errorName = "CF_ImpellerController_1";
				break;
			case 25:
				errorName = "CF_ImpellerNoCurrent_1";
				break;
			case 26:
			case 30:
				// keeps the "Suction unit fail" default
				break;
			case 27:
				errorName = "CF_DriveNoCurrent_1";
				break;
			case 28:
				errorName = "CF_ImpellerController_2";
				break;
			case 29:
				errorName = "CF_ImpellerNoCurrent_2";
				break;
			case 31:
				errorName = "CF_DriveNoCurrent_2";
				break;
			case 32:
				errorName = "CF_tilt_sensor";
				break;
			case 33:
				errorName = "CF_gyro_sensor";
				break;
			case 34:
				errorName = "technician stamp";
				break;
			default:
				errorName = "";
				break;
		}
		return errorName;
	}
	


}
