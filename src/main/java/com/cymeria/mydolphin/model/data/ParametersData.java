/*
 * Holds robot parameters and an error log in one shared, lazily created instance. Most values are
 * strings set and read one by one. The constructor calls cleanData, so the fourteen fields it
 * resets start as empty strings, while mLedState, lineSpacing and mErrorsStr start as null.
 * Whoever fills the fields calls notifyRecevier when done, and that call reaches the one listener
 * registered through setOnParametersReceviedListener. The error log is a separate list that grows
 * through addErrorItem and is emptied only by clear.
 */
package com.cymeria.mydolphin.model.data;

import android.util.Log;

import com.cymeria.mydolphin.data.ErrorLogItem;

import java.util.ArrayList;
import java.util.List;

public class ParametersData 
{
	public interface OnParametersReceviedListener
	{
		public void onParametersRecevied();
	}
	
	/**
	 * Only one listener is kept: each set replaces the previous one, and setting null turns
	 * notification off.
	 */
	private OnParametersReceviedListener mListener;
	
	private static ParametersData mInstance = null;
	private String mRobotName;
	private String mSN;
	private String mLedState;
	private String mDolType;
	private String mPoolLength;
	private String mClimbEvery;
	private String mMotor;
	private String mPartCycles;
	private String mProgramCS;
	private String mDolCycle;
	private String mCleanMode;
	private String mPCB;
	private String mTurnNo;
	private String mFilterState;
	private String lineSpacing;
	private String mErrorsStr;
	/**
	 * Starts true; once set false, checkIfValid rejects every character regardless of its value.
	 */
	private boolean mSerialValid = true;
	private int mLastErrorCode;
	private List<ErrorLogItem> mErrors = new ArrayList<ErrorLogItem>();

	private ParametersData()
	{
		cleanData();
	}
	
	/**
	 * The class lock guards only the creation of the instance, so concurrent first calls still
	 * share one object; the getters and setters take no lock.
	 */
	public synchronized static ParametersData getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new ParametersData();
		}
		
		return mInstance;
	}
		
	public String getLineSpacing() {
		return lineSpacing;
	}

	public void setLineSpacing(String lineSpacing) {
		this.lineSpacing = lineSpacing;
		
	}

	public String getmRobotName() 
	{
		return mRobotName;
	}
	
	public void setmRobotName(String robotName) 
	{
		this.mRobotName = robotName;
	}
	
	public String getSN() 
	{
		return mSN;
	}
	
	public void setSN(String SN) 
	{
		this.mSN = SN;
	}
	public String getLedState() 
	{
		return mLedState;
	}
	public void setLedState(String ledState) 
	{
		this.mLedState = ledState;
	}
	public String getDolType() 
	{
		return mDolType;
	}
	
	public void setDolType(String dolType) 
	{
		this.mDolType = dolType;
	}
	public String getPoolLength() 
	{
		return mPoolLength;
	}
	public void setPoolLength(String poolLength) 
	{
		this.mPoolLength = poolLength;
	}
	

	public String getClimbEvery() 
	{
		return mClimbEvery;
	}
	public void setClimbEvery(String climbEvery) 
	{
		this.mClimbEvery = climbEvery;
	}
	public String getMotor() 
	{
		return mMotor;
	}
	public void setMotor(String motor) 
	{
		this.mMotor = motor;
	}
	public String getPartCycles() 
	{
		return mPartCycles;
	}
	public void setPartCycles(String partCycles) 
	{
		this.mPartCycles = partCycles;
	}
	
		
  
	public String getProgramCS() 
	{
		return mProgramCS;
	}
	public void setProgramCS(String programCS) 
	{
		this.mProgramCS = programCS;
	}
	public String getDolCycle() 
	{
		return mDolCycle;
	}
	public void setDolCycle(String dolCycle) 
	{
		this.mDolCycle = dolCycle;
	}
	public String getCleanMode() 
	{
		return mCleanMode;
	}
	public void setCleanMode(String cleanMode) 
	{
		this.mCleanMode = cleanMode;
	}
	public String getPCB() 
	{
		return mPCB;
	}
	public void setPCB(String pCB) 
	{
		this.mPCB = pCB;
	}
	public String getTurnNo() 
	{
		return mTurnNo;
	}
	public void setTurnNo(String turnNo) 
	{
		this.mTurnNo = turnNo;
	}
	public String getFilterState() 
	{
		return mFilterState;	
	}
	public void setFilterState(String filterState) 
	{
		this.mFilterState = filterState;
	}
	
	public void setSerialValid(boolean valid)
	{
		mSerialValid = valid;
	}
	
	public boolean isSerialValid()
	{
		return mSerialValid;
	}
	
	public boolean isShaped() {
		return isShaped;
	}

	public void setShaped(boolean isShaped) {
		this.isShaped = isShaped;
	}
	
	public String getScanMode() {
		return scanMode;
	}

	public void setScanMode(String scanMode) {
		this.scanMode = scanMode;
	}
	private boolean isShaped;
	private String scanMode;


	/**
	 * Empties only the error list; the string fields keep their values, unlike cleanData.
	 */
	public void clear() 
	{
		mErrors.clear();		
	}
	
	/**
	 * Resets fourteen string fields to empty strings; mLedState, lineSpacing, mErrorsStr, the
	 * flags, the last error code and the error list keep their current values.
	 */
	public void cleanData()
	{
		
		mCleanMode = "";
		mClimbEvery = "";
		mDolCycle = "";
		mDolType = "";
		mFilterState = "";
		mMotor = "";
		mPartCycles = "";
		mPCB = "";
		mPoolLength = "";
		mProgramCS = "";
		mRobotName = "";
		mSN = "";
		mTurnNo = "";
		scanMode = "";		
	}
	
	public void setOnParametersReceviedListener(OnParametersReceviedListener listener)
	{
		mListener = listener;
	}
	
	/**
	 * Runs the listener on the calling thread; if none is registered, the call only logs.
	 */
	public void notifyRecevier()
	{
		Log.d("DanaTest", "...Done");
		if (mListener != null)
		{
			mListener.onParametersRecevied();
		}
	}
	
	
	/**
	 * Accepts only ASCII letters: 65 to 90 are 'A' to 'Z' and 97 to 122 are 'a' to 'z'. For
	 * example, 107 ('k') returns true and 55 ('7') returns false.
	 */
	public boolean checkIfValid(int ch)
	{
		if (!mSerialValid)
		{
			return false;
		}
		
		if ((ch >= 65 && ch <= 90) || (ch >= 97 && ch <= 122))
		{
			return true;
		}else
		{
			return false;
		}
	}
	
	public void addErrorItem (ErrorLogItem item)
	{
		mErrors.add(item);
	}
	
	/**
	 * Returns the stored list itself, so a caller's changes to it show up here.
	 */
	public List<ErrorLogItem> getErrors()
	{
		return mErrors;
	}
	
	public void setErrorsString(String errorsString)
	{
		this.mErrorsStr = errorsString;
	}
	
	public String getErrorsString()
	{
		return this.mErrorsStr;
	}

	public void setLastErrorCode(int mLastErrorCode) 
	{
		this.mLastErrorCode = mLastErrorCode;
	}
	
	public int getLastErrorcode()
	{
		return this.mLastErrorCode;
	}
	
}
