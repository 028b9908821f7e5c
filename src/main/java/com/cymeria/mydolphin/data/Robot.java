/*
 * Holds one discovered robot: its id, model string and signal strength, plus catalogue details
 * (part name, image, description, brand, flags) that are filled in later from Parse objects. The
 * constructor parses the rssi and derives the MU serial from the model. getMUSerial can also set
 * the type for short models. Feature lookups, saving and setParseObject all go through the
 * FeaturesValidation built in validate(), so validate must run before them. Robots sort by
 * descending signal strength.
 */
package com.cymeria.mydolphin.data;

import android.content.Context;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.util.Utils;
import com.parse.ParseObject;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class Robot implements Comparable<Robot>, Serializable {

	public final static int TYPE_HIDDEN = 0;
	public final static int TYPE_ROBOT = 1;
	public final static int TYPE_MU = 2;
	public final static int TYPE_MYPWS = 3;
	public final static int TYPE_WAVE300 = 4;
	public final static int TYPE_WAVE150200 = 5;
	public final static int TYPE_WAVEPS = 6;
	public final static int TYPE_IOTPWS = 7;
	public final static int TYPE_IOT_WITH_MU = 8;
	public final static int TYPE_CANT_CONNECT = -1;


	String mID = "";
	String mModel = "";
	String mRssi = "";

	private int mType;

	private String mImageUrl = "";

	/**
	 * Starts as TYPE_CANT_CONNECT until a caller sets another state.
	 */
	private int mRobotConnectionState = TYPE_CANT_CONNECT;


	/**
	 * Numeric copy of mRssi, compared by compareTo.
	 */
	private int mRssiNum;

	private String mCust;

	private String mPartName = "";

	private String mDescription = "";

	private Date manufactureDate;

	/**
	 * Cached by the constructor; for long models getMUSerial returns this once it is non-null.
	 */
	private String mMUSerial;
	private String brand;
	private String mSerial;

	/**
	 * Created only in validate(); getFeatures, save, cleanLastParseObject and setParseObject use
	 * it, so they need validate to have run first.
	 */
	private FeaturesValidation mValidationManager;

	private boolean mFilterBagEnabled;

	private boolean mWeeklyRepeater;

	private boolean mLedAllowed;


	public Robot(String ID, String model, String rssi) {

		mID = ID;
		mModel = model;
		mRssi = rssi;
		// rssi must be a decimal integer string, otherwise Integer.valueOf throws and no robot is
		// built.
		mRssiNum = Integer.valueOf(rssi);
		// mMUSerial is still null here, so a long model is decoded fresh rather than read from the
		// cache.
		mMUSerial = getMUSerial();
	}

	public String getID() {
		return mID;
	}

	public String getRssi() {
		return mRssi;
	}

	public String getModel() {
		return mModel;
	}
	
	public int getmRobotConnectionState() {
		return mRobotConnectionState;
	}

	public void setmRobotConnectionState(int mRobotConnectionState) {
		this.mRobotConnectionState = mRobotConnectionState;
	}


	/**
	 * A null model, or one of 12 or more characters, takes the decoding branch; a null model then
	 * fails on substring and yields an empty string. A shorter model is returned unchanged if it
	 * ends in _PWS or is a new robot, and mType is set as a side effect on each such call. Any
	 * other short model gives an empty string.
	 */
	public String getMUSerial() {
		String MUSerial = "";

		//Long model strings carry a hex-encoded MU serial
		if (mModel == null || mModel.length() >= 12) {

			// Returns the value the constructor cached, even when that value is empty.
			if (mMUSerial != null) {
				return mMUSerial;
			}

			try {
				// Example: 110C0F054142 gives 0x11=17, which is past 9, so it becomes '0'+17 =
				// 'A'; 0C gives month 12, 0F gives year 15, and 05 gives '0'+5 = '5'. The pairs 41
				// and 42 become 'A' and 'B', so the serial is A12155AB.
				String cloNumber = mModel.substring(0, 2);
				String moNumber = mModel.substring(2, 4);
				String yearNumber = mModel.substring(4, 6);
				String weekNumber = mModel.substring(6, 8);
				String clientNumberFirst = mModel.substring(8, 10);
				String clientNumberSecond = mModel.substring(10, 12);

				int cloNumVal = Integer
						.valueOf(cloNumber, 16);
				String cloNumberChar;
				if (cloNumVal <= 9)
					cloNumberChar = String.valueOf(cloNumVal);
				else
					cloNumberChar = Character
							.toString((char) ('0' + cloNumVal));

				int moValue = Integer.valueOf(moNumber, 16);

				String month = String.valueOf(moValue);
				if (month.length() == 1)
					month = "0" + month;
				int yearValue = Integer.valueOf(yearNumber, 16);
				String year = String.valueOf(yearValue);

				if (year.length() == 1)
					year = "0" + year;

				int clientNumberFirstValue = Integer.valueOf(
						clientNumberFirst, 16);
				int clientNumberSecondValue = Integer.valueOf(
						clientNumberSecond, 16);
				// The week value is offset from '0' and kept only if it lands on a digit or
				// capital letter; otherwise it is dropped and the serial is one character shorter.
				int secondChar = '0'
						+ Integer.valueOf(weekNumber, 16);
				String weekString = "";
				if (secondChar >= 'A' && secondChar <= 'Z'
						|| (secondChar >= '0' && secondChar <= '9'))
					weekString = Character.toString((char) secondChar);
				// The two client pairs are used as raw character codes rather than as numbers.
				String clientNumberString = Character
						.toString((char) clientNumberFirstValue)
						+ Character
						.toString((char) clientNumberSecondValue);

				MUSerial = cloNumberChar + month + year
						+ weekString + clientNumberString;
			} catch (Exception e) {
				// A bad hex pair, or a null model, ends here with the empty string, since MUSerial
				// is only assigned after every pair parses.
				return MUSerial;
			}
		} else {
			if (mModel.endsWith("_PWS")) {
				// The IOT_ prefix is checked without regard to case; other _PWS models keep their
				// current type.
				if (mModel.toUpperCase().startsWith("IOT_")) {
					mType = TYPE_IOTPWS;
				}
				return mModel;
			} else if (Utils.isNewRobot(mModel)) {
                setNewRobot();
                return mModel;
            } else {
				return "";
			}
		}
		return MUSerial;
	}

	public HashMap<String, Boolean> getFeatures() {
		return mValidationManager.getFeatures();
	}

	public void setSerial(String serial){
		mSerial = serial;
	}

	public String getSerial() {
		return mSerial;
	}

	/**
	 * Validates the robot's features, using the current network state.
	 */
	public void validate(Context activity, FeaturesValidation.RobotValidationListener listener) {
		// Replaces the validation manager with a new one, so a Parse object given to the old one
		// through setParseObject is no longer reached from this robot.
		mValidationManager = new FeaturesValidation(this);
		NetworkManager.getInstance(activity);
		mValidationManager.validate(NetworkManager.isNetworkConnected(activity), listener);
	}

	public String getImage() {
		//back to https
		if(mImageUrl.startsWith("http://")){
			mImageUrl = mImageUrl.replace("http://","https://");
		}

		return mImageUrl;
	}



	public void setImage(String mImageUrl) {
		this.mImageUrl = mImageUrl;
	}

	public void setType(int type) {
		mType = type;

	}

	public void setPartName(String partName) {
		this.mPartName = partName;
	}

	public String getPartName() {
		return mPartName;
	}

	public void save() {
		mValidationManager.saveObject();
	}

	public void cleanLastParseObject() {
		mValidationManager.clear();
	}

	public int getType() {
		return mType;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getDescription() {
		return mDescription;
	}


	public Date getManufactureDate() {
		return manufactureDate;
	}

	public void setmCust(String cust) {
		this.mCust = cust;
	}

	public String getmCust() {
		return mCust;
	}

	public void setManufactureDate(Date manufactureDate) {
		this.manufactureDate = manufactureDate;
	}

	public void setParseObject(ParseObject robotObject) {
		setPartName(robotObject.getString("PartName"));
		// The filter bag flag is always set to true, whatever the Parse object holds.
		setFilterBagStatus(true);
		setWeeklyRepeaterStatus(robotObject.getBoolean("WeeklyRepeater"));
		mValidationManager.setParseObject(robotObject);

	}

	public void setModel(ParseObject model) {
		// A null model leaves the current image url in place.
		if (model != null) {
			setImage(model.getString("Image"));
		}
	}

	public void setFilterBagStatus(boolean filterBagEnabled) {
		mFilterBagEnabled = filterBagEnabled;

	}


	/**
	 * Orders by descending rssi, so sorting a list puts the strongest signal first; equal values
	 * compare as 0.
	 */
	@Override
	public int compareTo(Robot another) {
		if (mRssiNum > another.mRssiNum) {
			return -1;
		} else if (mRssiNum < another.mRssiNum) {
			return 1;
		}

		return 0;

	}

	public boolean getFilterBagEnabled() {
		return mFilterBagEnabled;
	}

	public void setWeeklyRepeaterStatus(boolean enabled){
		mWeeklyRepeater = enabled;
	}

	public boolean getWeeklyRepeaterEnabled(){
		return mWeeklyRepeater;
	}

	public void setIsLedAllowedStatus(boolean enabled) {
		mLedAllowed = enabled;

	}

	public boolean getIsLedAllowedEnabled() {
		return mLedAllowed;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getBrand(){
		return brand;
	}

    /**
     * Sets the type to TYPE_IOT_WITH_MU and the description; getMUSerial calls it for short models
     * that Utils.isNewRobot accepts.
     */
    private void setNewRobot () {
        mType = TYPE_IOT_WITH_MU;
        mDescription = "Dolphin";
    }

	/**
	 * Returns the same drawable for every robot, whatever its type or model.
	 */
	public int getImageResource() {
		return R.drawable.m22_623_light;
	}
}
