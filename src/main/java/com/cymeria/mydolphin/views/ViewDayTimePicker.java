/*
 * Drives a time-of-day editor for one day: an hours picker (0–23), a minutes picker (0–59), a day
 * label, and set and cancel buttons, all found inside a parent view. setData loads the day index,
 * the translated title and a time. Set reports a Time built from both pickers together with the
 * day index and logs an analytics event. Cancel reports the day index with a null time.
 */
package com.cymeria.mydolphin.views;

import android.view.View;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.data.Time;
import com.cymeria.mydolphin.numberpicker.NumberPicker;
import com.cymeria.mydolphin.util.Analytics;

public class ViewDayTimePicker {
	private int mDayIndex;
	private Listener mListener;
	private TextView mDayTextView;
	private NumberPicker mHoursPicker;
	private NumberPicker mMinutesPicker;
	/**
	 * Pads single digits to two characters, so 7 becomes "07" while 12 stays "12".
	 */
	private NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {

            if (value >= 0 && value < 10) {
                return "0" + value;
            }

            return "" + value;
        }
    };

	public interface Listener {
		void onSetClicked(int dayIndex, Time time);
	}

	private void setNumberPickerViewParams(NumberPicker picker){
		
		picker.setFocusable(true);
    	picker.setFocusableInTouchMode(true);
    	picker.setFormatter(formatter);
    	// With wrapping off, scrolling stops at the minimum and maximum instead of jumping from 59
    	// back to 0.
    	picker.setWrapSelectorWheel(false);
	}
	
	public ViewDayTimePicker(View parent) {

		mHoursPicker = parent.findViewById(R.id.hours_picker);
		mHoursPicker.setMaxValue(23);
		mHoursPicker.setMinValue(0);
		setNumberPickerViewParams(mHoursPicker);
		mMinutesPicker = parent.findViewById(R.id.minutes_picker);
		mMinutesPicker.setMaxValue(59);
		mMinutesPicker.setMinValue(0);		
		setNumberPickerViewParams(mMinutesPicker);
		
		mDayTextView = parent.findViewById(R.id.day_text);

		View setBtn = parent.findViewById(R.id.set_btn);
		setBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a listener, nothing is reported and no analytics event is sent.
				if (mListener != null) {
					final Time time = new Time(mHoursPicker.getValue(),mMinutesPicker.getValue());
					mListener.onSetClicked(mDayIndex,time);
					Analytics.setWeeklyTimerEvent(getClass().getName().toString(),time.toString());
				}
			}
		});


		View cancelBtn = parent.findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					// A null time tells the listener the edit was cancelled rather than set.
					mListener.onSetClicked(mDayIndex,null);
				}
			}
		});

	
	}

	public void setData(int dayIndex, String dayTitle, Time time) {
		mDayIndex=dayIndex;

		mDayTextView
				.setText(NetworkManager.getInstance(GlobalData.getInstance().getContext()).translateString( dayTitle));

		// Without a time, the pickers start at 12:00.
		if (time == null) {
			mHoursPicker.setValue(12);
			mMinutesPicker.setValue(0);
		} else {
			mHoursPicker.setValue(time.getHour());
			mMinutesPicker.setValue(time.getMinute());
		}
		
		
	}

	public void setListener(Listener listener) {
		this.mListener = listener;
	}

}
