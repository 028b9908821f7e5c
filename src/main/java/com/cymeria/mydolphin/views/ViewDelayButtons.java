/*
 * Wraps seven TextView buttons found in a parent view: a delay-off button at index 0 and buttons
 * for 1 to 6 hours at indexes 1 to 6. Each button's tag holds its index, and one shared click
 * listener passes that index to a Listener. The selected button is shown by pressed state and
 * black text. Disabling detaches the click listener and fades a button to 20% alpha, and enabling
 * restores both.
 */
package com.cymeria.mydolphin.views;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;

import java.util.ArrayList;

public class ViewDelayButtons {

	private Context mContext;
	private ArrayList<TextView> mButtons;
	private int mSelectedButtonPosition;
	private Listener mListener;
	private NetworkManager networkManager;
	private TextView delayTitle;
	private View.OnClickListener onClickListener;

	public interface Listener {
		void onButtonClicked(int position);
	}

	public ViewDelayButtons(View parent) {
		networkManager = NetworkManager.getInstance(parent.getContext());
		mContext = parent.getContext();
		mButtons = new ArrayList<TextView>(7);

		TextView delay1BTN = parent.findViewById(R.id.one_hour_btn);
		TextView delay2BTN = parent.findViewById(R.id.two_hours_btn);
		TextView delay3BTN = parent.findViewById(R.id.three_hours_btn);
		TextView delay4BTN = parent.findViewById(R.id.four_hours_btn);
		TextView delay5BTN = parent.findViewById(R.id.five_hours_btn);
		TextView delay6BTN = parent.findViewById(R.id.six_hours_btn);

		// Only the unit word is translated; the number prefix is added here, so the third button
		// reads "3 " followed by the translated word.
		String hours = networkManager.translateString("Hours");
		delay1BTN.setText("1 " + hours);
		delay2BTN.setText("2 " + hours);
		delay3BTN.setText("3 " + hours);
		delay4BTN.setText("4 " + hours);
		delay5BTN.setText("5 " + hours);
		delay6BTN.setText("6 " + hours);

		delayTitle = parent.findViewById(R.id.set_delay_title);
		delayTitle.setText(networkManager.translateString(delayTitle.getText().toString()));

		TextView delayOffText = parent.findViewById(R.id.delay_off_btn);
		delayOffText.setText(networkManager.translateString(delayOffText.getText().toString()));

		// The insertion order fixes the positions: 0 is off and n is n hours.
		mButtons.add(delayOffText);
		mButtons.add(delay1BTN);
		mButtons.add(delay2BTN);
		mButtons.add(delay3BTN);
		mButtons.add(delay4BTN);
		mButtons.add(delay5BTN);
		mButtons.add(delay6BTN);

		onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onButtonClicked((Integer) v.getTag());
				}
			}
		};
		
		for (int i = 0; i < mButtons.size(); i++) {
			View button = mButtons.get(i);
			// The tag is the index that onClick reports, so it must match the list position.
			button.setTag(i);
			button.setOnClickListener(onClickListener);
		}
	}

	public int getSelctedButton() {
		return mSelectedButtonPosition;
	}
	public String getButtonText(int position){
		
		return mButtons.get(position).getText().toString();
	}
	public String getSelctedButtonText() {
		return getButtonText(mSelectedButtonPosition);
	}

	/**
	 * mSelectedButtonPosition starts at 0, so the first call resets the off button before marking
	 * the new one. The position must be between 0 and 6.
	 */
	public void setSelectedButton(final int position) {
		mButtons.get(mSelectedButtonPosition).setPressed(false);
		mButtons.get(mSelectedButtonPosition).setTextColor(Color.WHITE);
		mSelectedButtonPosition = position;
		mButtons.get(mSelectedButtonPosition).setPressed(true);
		mButtons.get(mSelectedButtonPosition).setTextColor(Color.BLACK);
	}

	public void setListener(Listener listener) {
		this.mListener = listener;
	}

	/**
	 * The button stays visible but dimmed, and its clicks no longer reach the Listener.
	 * enableDelayOff reattaches the same shared listener.
	 */
	public void disableDelayOff() {		
		mButtons.get(0).setAlpha(0.2f);
		mButtons.get(0).setOnClickListener(null);
	}

	public void enableDelayOff() {
		mButtons.get(0).setAlpha(1f);
		mButtons.get(0).setOnClickListener(onClickListener);
	}

	/**
	 * Applies the same dimming and listener removal to all seven buttons; enableAllButtons
	 * reverses it for each one.
	 */
	public void disableAllButtons() {
		for (int i = 0; i < mButtons.size(); i++) {
			mButtons.get(i).setAlpha(0.2f);
			mButtons.get(i).setOnClickListener(null);
		}
	}

	public void enableAllButtons() {
		for (int i = 0; i < mButtons.size(); i++) {
			mButtons.get(i).setAlpha(1f);
			mButtons.get(i).setOnClickListener(onClickListener);
		}
	}

}
