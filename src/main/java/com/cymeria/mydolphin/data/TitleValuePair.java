/*
 * Pairs a title with a string value. getIntValue parses the value as a double and truncates, so
 * "3.9" gives 3, and a null or unparseable value gives 0.
 */
package com.cymeria.mydolphin.data;

public class TitleValuePair {
	private String mTitle;
	private String mValue;
	
	public TitleValuePair(String title, String value){
		mTitle = title;
		mValue = value;
	}
	
	public String getTitle(){
		return mTitle;
	}
	
	public String getValue(){
		return mValue;
	}
	
	public int getIntValue(){
		int value = 0;
		
		try {
			value = Double.valueOf(mValue).intValue();
		}
		catch (Exception e) {
			value = 0;
		}
		
		return value;
	}
}
