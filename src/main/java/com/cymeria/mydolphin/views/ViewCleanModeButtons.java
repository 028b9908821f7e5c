/*
 * Wraps an existing ViewGroup whose children are mode buttons, each holding a label, an icon and
 * optionally an info view. The constructor tags each child and its info view with the child index,
 * wires two shared click listeners that report that index to a Listener, and translates every
 * label through NetworkManager. Selection is shown by disabling the chosen child and re-enabling
 * the previously selected one, so at most one button looks selected.
 */
package com.cymeria.mydolphin.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;

import java.util.ArrayList;
import java.util.List;

public class ViewCleanModeButtons {

	private ArrayList<View> mButtons;
	/**
	 * -1 means nothing selected; getSelectedButtonText returns an empty string in that state.
	 */
	private int mSelectedButtonPosition = -1;
	private ViewGroup mViewGroup;
	private Listener mListener;
	private NetworkManager networkManager;

	public interface Listener {
		void onButtonClicked(int position, String title);
		void onInfoClicked(int position);
	}

	public ViewCleanModeButtons(ViewGroup group) {
		networkManager = NetworkManager.getInstance(group.getContext());
		mViewGroup=group;
		int childCount = group.getChildCount();
		mButtons = new ArrayList<View>(childCount);

		View.OnClickListener buttonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The tag is the child index stored by the constructor loop; the label text is
				// translated again before being passed to the Listener.
				final int position = (Integer) v.getTag();
				if (mListener != null) {
					TextView lable = v.findViewById(R.id.lable);
					mListener.onButtonClicked(position, NetworkManager.getInstance(v.getContext()).translateString(lable.getText().toString()));
				}
			}
		};
		View.OnClickListener infoClickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final int position = (Integer) v.getTag();
				if (mListener != null) {
					mListener.onInfoClicked(position);					
				}
			}
		};

		for (int i = 0; i < childCount; i++) {
			View child = group.getChildAt(i);
			child.setTag(i);
			child.setOnClickListener(buttonClickListener);
			View info= child.findViewById(R.id.info);
			if (info != null) {
				info.setOnClickListener(infoClickListener);
				info.setTag(i);
			}
			mButtons.add(child);
		}
		// Every child must contain an R.id.lable view, or this loop throws a NullPointerException.
		for(int i=0 ; i<childCount ; i++){
			TextView lable=group.getChildAt(i).findViewById(R.id.lable);
			lable.setText(networkManager.translateString(lable.getText().toString()));
		}
	}

	/**
	 * The position must be a valid child index, and children must be ViewGroups for the cast to
	 * succeed.
	 */
	public void setSelectedButton(final int position) {
		if (mSelectedButtonPosition >= 0) {
			ViewGroup v = (ViewGroup) mButtons.get(mSelectedButtonPosition);
			setButtonEnabled(v, true);
		}
		mSelectedButtonPosition = position;
		ViewGroup v = (ViewGroup) mButtons.get(mSelectedButtonPosition);
		setButtonEnabled(v, false);
	}

	public String getSelectedButtonText() {
		if (mSelectedButtonPosition < 0)
			return ("");

		View button = mButtons.get(mSelectedButtonPosition);
		TextView text = button.findViewById(R.id.lable);

		return text.getText().toString();
	}

	/**
	 * Each button must contain R.id.lable and R.id.icon views; only the info view may be absent.
	 */
	private void setButtonEnabled(final ViewGroup v, final boolean enabled) {
		v.setEnabled(enabled);

		final int childCount = v.getChildCount();
		TextView txt = v.findViewById(R.id.lable);
		txt.setEnabled(enabled);
		ImageView img = v.findViewById(R.id.icon);
		img.setEnabled(enabled);
		img = v.findViewById(R.id.info);
		if (img != null)
			img.setEnabled(enabled);

		// Untagged children are decorations; tagged ones are the buttons/info views
		for (int i = 0; i < childCount; i++) {
			final View child = v.getChildAt(i);
			if(child.getTag() == null)
			{
				child.setEnabled(enabled);
			}
		}
	}

	/**
	 * Children at indexes 0 and 1 stay visible; every later child becomes INVISIBLE and still
	 * keeps its space in the layout.
	 */
	public void enableLimitedMode() {
		for (int i = 0; i < mViewGroup.getChildCount(); i++) {
			View child = mViewGroup.getChildAt(i);
			if(i>1)
			{
				child.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void setListener(Listener listener) {
		this.mListener = listener;
	}

	/**
	 * Entries are 1-based: a value of 1 hides child 0. getChildAt returns null for an out-of-range
	 * index, so such entries are skipped, and GONE lets the layout close the gap.
	 */
	public void excludeItems(List<Integer> excludedPrograms) {
		for (Integer i : excludedPrograms) {
			View child = mViewGroup.getChildAt(i-1);
			if(child==null)
				continue;
			child.setVisibility(View.GONE);
		}
		
	}

}
