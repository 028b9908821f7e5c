/*
 * Classifies a Robot by looking up its motor-unit serial in the Parse backend and copies what it
 * finds onto that robot. validate first queries "Dolphins1" with the linked "ModelId" record
 * included, and falls back to "MotorUnits" when nothing matches. When the serial is empty or
 * invalid, it decides the type locally from the model name. Each branch except the early return
 * for a 'W' ends by calling the listener. The matched record kept in mParseObject is what
 * getFeatures and saveObject read, so they give results only after a lookup matched or
 * setParseObject was called.
 */
package com.cymeria.mydolphin.data;

import android.util.Log;

import com.cymeria.mydolphin.util.Analytics;
import com.cymeria.mydolphin.util.LogUtil;
import com.cymeria.mydolphin.util.MyDateUtils;
import com.cymeria.mydolphin.util.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FeaturesValidation implements Serializable {

	/**
	 * Transient, like modelData, so serializing this object drops both records; after
	 * deserialization they are null and getFeatures returns an empty map until validate or
	 * setParseObject runs again.
	 */
	private transient ParseObject mParseObject;
	private Robot mRobot;
	private int mType = 0;

	/**
	 * Static, so it counts lookups started by every instance together; validate increments it once
	 * per remote robot query.
	 */
	static int counter;
	static int responseCounter;
	private transient ParseObject modelData;
	private String mImageUrl;
	/**
	 * Set when fetching a matched record fails; nothing here sets it back to false.
	 */
	private boolean mConnectionIssue = false;

	public FeaturesValidation(Robot robot) {
		this.mRobot = robot;
	}

	public void validate(final boolean hasInternetConnection, final RobotValidationListener listner) {
		final String muSerial = mRobot.getMUSerial();
		// A non-empty serial that passes the utility check goes to the remote lookup; anything
		// else is classified from the model name in the else branch.
		if (muSerial.equals("") == false && Utils.isValidRobot(muSerial)) {
			// A 'W' as the seventh character ends validation here, leaving the robot type
			// untouched and the listener uncalled.
			if (muSerial.charAt(6) == 'W') {
				return;
			}

			Log.d("Validation", "Checking if robot with: " + muSerial);

			ParseQuery<ParseObject> query = ParseQuery.getQuery("Dolphins1");

			counter++;
			query.whereEqualTo("CurrentMUSerial", muSerial);
			query.include("ModelId");
			query.findInBackground(new FindCallback<ParseObject>() {
				public void done(List<ParseObject> rt, ParseException e) {
					// A query failure sets the type to -1 and still completes, so callers see -1
					// as a possible type.
					if (e != null) {
						mRobot.setType(-1);
						listner.onValidationCompleted();
						return;
					}

					if (rt.size() > 0) {

						Log.d("Validation", "Match found - robot: " + muSerial);

						// Only the first match is used when several records share the serial.
						mParseObject = rt.get(0);

						modelData = ParseObject.create("Dolphins1");

						try {
							mParseObject.fetchIfNeeded();
						} catch (ParseException e1) {
							e1.printStackTrace();
						}

						// The included "ModelId" pointer supplies the model record; without it, or
						// without an "Image" field, the robot is hidden.
						modelData = mParseObject.getParseObject("ModelId");
						if (modelData != null && modelData.has("Image")) {
							// Online, only brand "cymeria" (case ignored) becomes a full robot and
							// gets its details copied; offline the brand is not checked and no
							// details are copied.
							if (hasInternetConnection) {
								if (!mParseObject.get("brand").toString().equalsIgnoreCase("cymeria")) {
									mRobot.setType(Robot.TYPE_HIDDEN);
								} else {
									LogUtil.i("SET TYPE TYPE_ROBOT brand");
									mRobot.setType(Robot.TYPE_ROBOT);
									getDolphoinInfoAsync(modelData);

								}
							} else {
								LogUtil.i("SET TYPE TYPE_ROBOT brand hasInternetConnection");
								mRobot.setType(Robot.TYPE_ROBOT);
							}
						} else {

							mRobot.setType(Robot.TYPE_HIDDEN);
						}

						listner.onValidationCompleted();
					} else {
						Log.d("Validation", "Checking if MU with: " + muSerial);

						// Second lookup, reached only when the robot table had no row for this
						// serial.
						ParseQuery<ParseObject> query = ParseQuery.getQuery("MotorUnits");

						query.whereEqualTo("MUSerial", muSerial);

						query.findInBackground(new FindCallback<ParseObject>() {

							@Override
							public void done(List<ParseObject> rt, ParseException e) {
								if (e != null) {
									mRobot.setType(-1);
									Analytics.foundAndNotExistsRobotEvent(this.getClass().getName(), mRobot.getMUSerial());
									listner.onValidationCompleted();
									return;
								}

								if (rt.size() > 0) {

									Log.d("Validation", "Match found - MU: " + muSerial);

									mParseObject = rt.get(0);

									try {
										// A failed fetch is recorded in mConnectionIssue, but the
										// record returned by the query is still used below.
										mParseObject.fetchIfNeeded();
									} catch (ParseException e1) {
										e1.printStackTrace();
										mConnectionIssue = true;
									}

									mRobot.setBrand(mParseObject.getString("brand"));

									// Offline the brand and manufacture date are still set, but
									// the type keeps whatever value it had before.
									if (hasInternetConnection) {
										mRobot.setType(Robot.TYPE_MU);
									}
									mRobot.setManufactureDate(MyDateUtils
											.getDateForCalendar(mParseObject.getString("LastFirmWareUpdated")));

									listner.onValidationCompleted();
								} else {

									Log.d("Validation", "No match found - Hidden: " + muSerial);

									Log.d("Validation", "No match found - Hidden: " + muSerial);
									Analytics.foundAndNotExistsRobotEvent(this.getClass().getName(), mRobot.getMUSerial());
									mRobot.setType(Robot.TYPE_HIDDEN);
									listner.onValidationCompleted();
								}
							}
						});
					}
				}
			});
		} else {
			// Invalid or empty serial: substrings of the model name choose the type, and the
			// listener is called before validate returns.
			if (mRobot.getModel().contains("WavePS")) {
				mRobot.setType(Robot.TYPE_WAVEPS);
				mRobot.setSerial(muSerial);
			} else if (mRobot.getModel().contains("_PWS")) {
				mRobot.setType(Robot.TYPE_MYPWS);
				mRobot.setSerial(muSerial);
			} else
				mRobot.setType(Robot.TYPE_HIDDEN);

			listner.onValidationCompleted();

		}
	}

	/**
	 * Blocking query for any "cymeria" MotorUnits record whose serial starts with the same first
	 * five characters. It returns true only when one is found and fully fetched, storing it as
	 * mParseObject. The serial needs at least five characters or substring throws.
	 */
	private boolean isSerialMU(String serial) {
		List<ParseObject> rt = new ArrayList<ParseObject>();

		ParseQuery<ParseObject> query = ParseQuery.getQuery("MotorUnits");

		query.whereStartsWith("MUSerial", serial.substring(0, 5));
		query.whereEqualTo("brand", "cymeria");
		try {
			rt = query.find();

		} catch (ParseException e) {
			e.printStackTrace();
			mConnectionIssue = true;
			return false;
		}

		if (rt.size() == 0)
			return false;

		mParseObject = rt.get(0);

		try {
			mParseObject.fetch();
		} catch (ParseException e1) {
			e1.printStackTrace();
			mConnectionIssue = true;
			return false;
		}

		return true;
	}

	/**
	 * Copies image, description, serial, part name, feature flags and manufacture date from the
	 * model record and mParseObject onto the robot. mParseObject must already be assigned; a null
	 * model record does nothing.
	 */
	private void getDolphoinInfoAsync(ParseObject modelData) {
		if (modelData != null) {
			mImageUrl = modelData.getString("Image");
			String description = modelData.getString("ModelDescription");
			mRobot.setImage(mImageUrl);
			mRobot.setDescription(description);
			mRobot.setSerial(mParseObject.getString("RobotSerial"));
			mRobot.setPartName(mParseObject.getString("PartName"));
			mRobot.setWeeklyRepeaterStatus(mParseObject.getBoolean("WeeklyRepeater"));
			mRobot.setFilterBagStatus(mParseObject.getBoolean("FilterBag"));
			mRobot.setIsLedAllowedStatus(mParseObject.getBoolean("LedAllowed"));
			mRobot.setmCust("CUST");
			mRobot.setManufactureDate(MyDateUtils.getDateForCalendar(mParseObject.getString("LastFirmWareUpdated")));
		}
	}

	/**
	 * Builds a fresh map of six flags, keyed by app-side names, from the matched record's columns;
	 * empty when no record is held.
	 */
	public HashMap<String, Boolean> getFeatures() {
		HashMap<String, Boolean> features = new HashMap<String, Boolean>();

		if (mParseObject == null)
			return features;

		features.put("ledAllowed", mParseObject.getBoolean("LedAllowed"));
		features.put("cleanModePro", mParseObject.getBoolean("CleanModePro"));
		features.put("cleanMode", mParseObject.getBoolean("CleanMode"));
		features.put("weeklyTimer", mParseObject.getBoolean("WeeklyTimer"));
		features.put("delayMode", mParseObject.getBoolean("DelayMode"));
		features.put("cycle", mParseObject.getBoolean("CycleSelector"));

		return features;
	}

	public interface RobotValidationListener {
		public void onValidationCompleted();
	}

	public void clear() {
		removeSavedRobot();
	}

	/**
	 * Unpins the previously saved robot and model first, then pins the current record. The model
	 * record is pinned only for TYPE_ROBOT, which validate sets only after checking that the model
	 * record exists.
	 */
	public void saveObject() {

		removeSavedRobot();

		if (mParseObject == null) {
			return;
		}
		try {

			mParseObject.pin();
			if (mRobot.getType() == Robot.TYPE_ROBOT)
				modelData.pin();

		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unpins the first locally stored "Dolphins1" and "Models1" records; each lookup has its own
	 * try, so a failure on the first still lets the second run.
	 */
	public void removeSavedRobot() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Dolphins1");
		query.fromLocalDatastore();
		try {
			query.getFirst().unpin();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		ParseQuery<ParseObject> modelQuery = ParseQuery.getQuery("Models1");
		modelQuery.fromLocalDatastore();
		try {
			modelQuery.getFirst().unpin();
		} catch (ParseException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Lets getFeatures and saveObject work on a record that did not come from validate.
	 */
	public void setParseObject(ParseObject parseObject) {
		this.mParseObject = parseObject;
	}

}
