/*
 * Holds the four views of one robot row, looked up once by id when the holder is made, so a
 * RecyclerView can rebind the row without searching the layout again.
 */
package com.cymeria.mydolphin.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymeria.mydolphin.R;

public class RobotViewHolder extends RecyclerView.ViewHolder  {

	public ImageView mRssiPict;
	public TextView mSerialNumber;
	public ImageView mIcon;
	public TextView mName;

	public RobotViewHolder(View v) {
		super(v);
		mSerialNumber = v.findViewById(R.id.serial_number);
		mName = v.findViewById(R.id.name);
		mIcon = v.findViewById(R.id.icon);
		mRssiPict = v.findViewById(R.id.rssiPict);
	}
}
