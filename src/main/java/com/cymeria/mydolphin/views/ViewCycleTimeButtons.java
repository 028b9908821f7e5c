/*
 * Builds one full-width, centred TextView button per TitleValuePair, appends each to the given
 * LinearLayout, and reports clicks to a Listener with the button index and its pair. The selected
 * button is shown by disabling it. disableButtons disables every button and gives it a grey
 * background.
 */
package com.cymeria.mydolphin.views;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.data.TitleValuePair;

import java.util.ArrayList;

public class ViewCycleTimeButtons {

	private ArrayList<View> mButtons;
	private int mSelectedButtonPosition;
	private Listener mListener;
	private NetworkManager networkManager;
	private ArrayList<TitleValuePair> mCycleTimeValues;

	public interface Listener {
		void onButtonClicked(int position, TitleValuePair cycleTimeValue);
	}

	public ViewCycleTimeButtons(LinearLayout parent, ArrayList<TitleValuePair> values) {
		networkManager = NetworkManager.getInstance(parent.getContext());
		mCycleTimeValues = values;
		LinearLayout.LayoutParams params = null;
		mButtons = new ArrayList<View>(mCycleTimeValues.size());
		Resources res = parent.getContext().getResources();
		ColorStateList textSelector = null;
		try {
			// If the colour list cannot be loaded, the error is printed and construction
			// continues.
			textSelector = ColorStateList.createFromXml(res,res.getXml(R.drawable.selector_turquoise_btn_text));
		} catch (Exception e) {
			e.printStackTrace();
		}


		// A single LayoutParams instance is shared by all buttons; its height and margins come
		// from dimension resources.
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)res.getDimension(R.dimen.cycle_times_buttons_height));
		int margins = (int) res.getDimension(R.dimen.cycle_times_buttons_margins);
		params.setMargins(margins, margins, margins, margins); 
		float textSize = res.getDimension(R.dimen.cycle_times_buttons_text_size);


		for (int i = 0; i < values.size(); i++) {
			TitleValuePair pair = values.get(i);
			TextView textView = new TextView(parent.getContext());
			textView.setLayoutParams(params);
			textView.setText(pair.getTitle());
			textView.setBackgroundResource(R.drawable.selector_turquoise_single_choice_bg);
			textView.setTextColor(textSelector);
			// getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from being
			// scaled a second time.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			textView.setGravity(Gravity.CENTER);
			// Copied into a final local so each anonymous listener captures its own index, not the
			// loop variable.
			final int position = i;

			parent.addView(textView);
			mButtons.add(textView);

			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onButtonClicked(position,
								mCycleTimeValues.get(position));
					}
				}
			});
		}
	}

	/**
	 * mSelectedButtonPosition starts at 0, so the first call re-enables button 0 before disabling
	 * the new one. The list must not be empty.
	 */
	public void setSelectedButton(final int position) {
		mButtons.get(mSelectedButtonPosition).setEnabled(true);
		mSelectedButtonPosition = position;
		mButtons.get(mSelectedButtonPosition).setEnabled(false);
	}

	public void disableButtons() {
		for (View button : mButtons) {
			button.setEnabled(false);
			button.setBackgroundResource(R.color.disabled_gray);
		}
	}

	public void setListener(Listener listener) {
		this.mListener = listener;
	}
}
