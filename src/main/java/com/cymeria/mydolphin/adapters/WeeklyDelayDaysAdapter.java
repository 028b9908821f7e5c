/*
 * Shows one row per weekday, seven in all, starting from today by the device clock and going
 * forward. Each row looks up its day's time in the WeeklyTimerData. A day with a time is styled as
 * selected, shows that time and offers a cancel label, while a day without one offers a set label
 * and hides the time. The day order is fixed in the constructor, and setData does not refresh the
 * list, so the caller must call notifyDataSetChanged after it.
 */
package com.cymeria.mydolphin.adapters;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.data.WeeklyTimerData;

import java.util.Calendar;

/**
 * Adapter for Weekly timer, and weekly delay
 */
public class WeeklyDelayDaysAdapter extends BaseAdapter {
	private String TAG = getClass().getSimpleName();

	/**
	 * A default instance, so binding works before setData is called.
	 */
	private WeeklyTimerData mData = new WeeklyTimerData();
	private int[] mDaysOrder; // The first item is the current day on week
	private int mSelectedTextColor;
	/**
	 * A state list from a selector, so the colour of unselected text follows the row's state.
	 */
	private ColorStateList mUnselectedTextColor;

	/**
	 * GlobalData's context must be set before construction.
	 */
	public WeeklyDelayDaysAdapter() {
		createDaysOrder();
		mSelectedTextColor = GlobalData.getInstance().getContext().getResources().getColor( R.color.dark_gray_bg );
		mUnselectedTextColor = GlobalData.getInstance().getContext().getResources().getColorStateList( R.drawable.selector_turquoise_btn_text );
	}

	public void setData( WeeklyTimerData weeklyTimerData ) {
		if( weeklyTimerData != null ) {
			mData = weeklyTimerData;
		}
	}

	/**
	 * We need to represent the days from today, according to the device date
	 */
	private void createDaysOrder() {
		// If the device number for today is 5, the order becomes 5, 6, 0, 1, 2, 3, 4, since the
		// modulo keeps device days in 0 to 6.
		int today = Calendar.getInstance().get( Calendar.DAY_OF_WEEK );
		int deviceToday = WeeklyTimerData.getDeviceDayFromCalendarDayOfTheWeek( today );
		mDaysOrder = new int[7];
		mDaysOrder[0] = deviceToday;
		// Setup all the other days by incrementing 1 for each day
		for( int i = 1; i < 7; ++i ) {
			mDaysOrder[i] = ( mDaysOrder[i - 1] + 1 ) % 7; // Keep increasing the days, but when it will reach 7 then it will move back to 0, on modulo 7
		}
	}

	/**
	 * position must be 0 to 6, or the array index throws.
	 */
	public int getDay( int position ) {
		return mDaysOrder[position];
	}

	@Override
	public int getCount() {
		return 7;
	}


	/** @return the day time of the row's day */
	@Override
	public Object getItem( int position ) {
		return mData.getDayTime( getDay( position ) );
	}

	@Override
	public long getItemId( int position ) {
		return position;
	}

	@Override
	public View getView( int position, View view, ViewGroup parent ) {
		Holder holder;
		if( view == null ) {
			holder = new Holder();
			view = holder.mView;
			view.setTag( holder );
		} else {
			holder = (Holder) view.getTag();
		}

		NetworkManager networkManager = NetworkManager.getInstance(holder.mView.getContext() );
		holder.mDayText.setText( networkManager.translateString( mData.getDayName( getDay(position ) ) ) );
		// A null time means the day is unset. Both branches set background, colours, time
		// visibility and label, so a recycled row keeps nothing from its last day; INVISIBLE keeps
		// the time's space, so rows do not shift.
		if( mData.getDayTime( getDay( position ) ) != null ) {
			// Display as selected
			holder.mView.setBackgroundResource( R.drawable.framed_button_selected_bg );
			holder.mDayText.setTextColor( mSelectedTextColor );
			holder.mSetText.setTextColor( mSelectedTextColor );

			holder.mTime.setVisibility( View.VISIBLE );
			holder.mTime.setText( mData.getDayTime( getDay( position ) ).toString() );

			holder.mSetText.setText( networkManager.translateString( GlobalData.getInstance().getContext().getString( R.string.cancel ) ) );
		} else {
			holder.mView.setBackgroundResource( R.drawable.selector_turquoise_single_choice_bg );
			holder.mDayText.setTextColor( mUnselectedTextColor );
			holder.mSetText.setTextColor( mUnselectedTextColor );

			holder.mTime.setVisibility( View.INVISIBLE );

			holder.mSetText.setText( networkManager.translateString( GlobalData.getInstance().getContext().getString( R.string.set_capital ) ) );
		}
		return view;
	}

	public class Holder {
		View mView;
		TextView mDayText;
		TextView mSetText;
		TextView mTime;

		Holder() {
			mView = LayoutInflater.from( GlobalData.getInstance().getContext() ).inflate( R.layout.row_weekly_timer_day, null );
			mDayText = mView.findViewById( R.id.day_text );
			mSetText = mView.findViewById( R.id.set_text );
			mTime = mView.findViewById( R.id.time );
		}
	}
}
