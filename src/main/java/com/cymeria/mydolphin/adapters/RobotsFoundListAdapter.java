/*
 * Shows the devices found in a scan as list rows, binding each Robot to a reused Holder. For each
 * row it picks a label by device type, an icon from the robot's image URL or else a per-type
 * drawable loaded by Picasso, a signal icon from the RSSI band, and the name. Binding also writes
 * a connection state from 0 to 3 back into the Robot, so showing a row changes the model. The list
 * is replaced by setData or grown by add, and both refresh the view.
 */
package com.cymeria.mydolphin.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.data.Robot;
import com.cymeria.mydolphin.util.LogUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

public class RobotsFoundListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {
	private Context mContext;
	private ArrayList<Robot> mData = new ArrayList<Robot>();

	private int mCurrentVisibleItemCount;
	private int mCurrentScrollState;
    private HashMap<String, Robot> robotMap;
	private NetworkManager networkManager;

	public void setMap( HashMap<String, Robot> robotMap){
        this.robotMap = robotMap;
    }

	public RobotsFoundListAdapter( Context context, NetworkManager networkManager ) {
		mContext = context;
		this.networkManager=networkManager;
	}

	/**
	 * Keeps the caller's list itself, not a copy, so later add calls grow that list too. The data
	 * must not be null, because its size is read at once; an empty list only logs a warning and
	 * still refreshes.
	 */
	public void setData( ArrayList<Robot> data ) {
		mData = data;

		if (mData.size()==0){
		    Log.w("Dolphin", "empty");
        }

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}


	@Override
	public Object getItem( int position ) {
		return mData.get( position );
	}

	@Override
	public long getItemId( int position ) {
		return position;
	}

	@Override
	// this method is called when the scrolling of the listview happening.
	// Here we are setting the visible item count in a field
	public void onScroll( AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
		mCurrentVisibleItemCount = firstVisibleItem;
		mCurrentVisibleItemCount = visibleItemCount;
	}

	@Override
	// During the Scrolling this method is called
	public void onScrollStateChanged( AbsListView listView, int scrollState ) {
		this.mCurrentScrollState = scrollState;
		this.isScrollCompleted();
	}

	/**
	 * Checks the current state of the scrolling; nothing is done when it stops
	 **/
	private void isScrollCompleted() {
		if( mCurrentVisibleItemCount > 0 && mCurrentScrollState == SCROLL_STATE_IDLE ) {
		}
	}

	@Override
	public View getView( final int position, View view, ViewGroup parent ) {
		Holder holder;
		// On first use a row inflates a Holder and stores it as the view's tag; recycled views
		// take the holder back from the tag.
		if( view == null ) {
			holder = new Holder();
			view = holder.mView;
			view.setTag( holder );
		} else {
			holder = (Holder) view.getTag();
		}

		Robot robot = mData.get( position );

        String name = robot.getDescription();

		// A robot shows its MU serial and the three power-supply kinds show a fixed string. Any
		// other type shows the first non-null of its own serial, its MU serial and the serial held
		// by DolphinDataManager.
		switch ( robot.getType() ) {
            case Robot.TYPE_MU: { // Robot
                holder.mSerialNumber.setText(mContext.getString(R.string.robot_name_display,robot.getMUSerial()));
                break;
            }
            case Robot.TYPE_WAVEPS: { // WAVE
                holder.mSerialNumber.setText(mContext.getString(R.string.wave_pws_name));
                break;
            }
            case Robot.TYPE_IOTPWS: { // power supply wifi
                holder.mSerialNumber.setText(networkManager.translateString(mContext.getString(R.string.new_pws_name)));
                break;
            }
            case Robot.TYPE_MYPWS: { // power supply OLD
                holder.mSerialNumber.setText( networkManager.translateString(mContext.getString(R.string.pws_name)) );
                break;
            }
            default: {
                if (robot.getSerial() != null){
                   holder.mSerialNumber.setText(mContext.getString(R.string.robot_name_display,robot.getSerial()));
                } else if(robot.getMUSerial() != null) {
                    holder.mSerialNumber.setText(mContext.getString(R.string.robot_name_display,robot.getMUSerial()));
                } else {
                    holder.mSerialNumber.setText(mContext.getString(R.string.robot_name_display,DolphinDataManager.getInstance().getSerial()));
                }
            }
		}

		// Set thumbnail
		if( !TextUtils.isEmpty( robot.getImage() ) ) {
			// A non-empty image URL wins over any type drawable, and noFade shows the image
			// without a fade-in.
			Picasso.get().load( robot.getImage() ).noFade().into( holder.mIcon );

		} else {
			switch ( robot.getType() ) {
                // A hidden robot is logged and then falls through to default, so its row shows no
                // icon.
                case Robot.TYPE_HIDDEN:   //Hidden robot
                    LogUtil.e("Robot is need to be hidden");
                default: // no icon: a recycled row keeps none of an earlier robot's
                    Picasso.get().cancelRequest(holder.mIcon);
                    holder.mIcon.setImageDrawable(null);
                    break;
                case Robot.TYPE_MU: // Robot
                case Robot.TYPE_IOT_WITH_MU: { // Robot MU
                    Picasso.get().load(R.drawable.robot_filled_small).into(holder.mIcon);
                    break;
                }
                case Robot.TYPE_MYPWS: { // Power supply BLE
                    Picasso.get().load(R.drawable.power_supply_ble).into(holder.mIcon);
                    break;
                }
                case Robot.TYPE_WAVE300: { // WAVE 300
                    Picasso.get().load(R.drawable.ic_wave300).into(holder.mIcon);
                    break;
                }
                case Robot.TYPE_WAVE150200:
                case Robot.TYPE_WAVEPS: { // WAVE 200 / 150
                    Picasso.get().load(R.drawable.ic_wave200_150).into(holder.mIcon);
                    break;
                }
                case Robot.TYPE_IOTPWS: { // Power supply WiFi
                    Picasso.get().load(R.drawable.ic_power_supply_wifi).into(holder.mIcon);
                    break;
                }
            }
        }


		// set RSSI
		if (Integer.parseInt(robot.getRssi())>= -60) {
			// RSSI bands are tested top down: -60 or more gives state 3 and a blue icon, -61 to
			// -75 gives state 2, and -76 to -86 gives state 1, both yellow. Anything lower gives
			// state 0 and red, so "-80" gives state 1. getRssi must return a decimal integer
			// string, since parseInt throws otherwise.
			robot.setmRobotConnectionState(3);
            holder.mRssiPict.setImageResource(R.drawable.ic_robot_ble_blue);
        }
		else if (Integer.parseInt(robot.getRssi())< -60 && Integer.parseInt(robot.getRssi())>=-75){
			robot.setmRobotConnectionState(2);
            holder.mRssiPict.setImageResource(R.drawable.ic_robot_ble_yellow);
		}
		else if (Integer.parseInt(robot.getRssi())< -75 && Integer.parseInt(robot.getRssi())>=-86){
			robot.setmRobotConnectionState(1);
            holder.mRssiPict.setImageResource(R.drawable.ic_robot_ble_yellow);
		}
		else{
			robot.setmRobotConnectionState(0);
            holder.mRssiPict.setImageResource(R.drawable.ic_robot_ble_red);
		}


		// Set name
		if (robot.getType() == Robot.TYPE_MU){
			// Only a robot of type MU has its description translated; other names are shown as
			// stored.
			holder.mName.setText(networkManager.translateString(name));
		}else {
			holder.mName.setText(name);
		}


		return view;
	}


	/**
	 * True only when every character lies in the Basic Latin block, U+0000 to U+007F. "Pool 1"
	 * gives true, while "Café" gives false at the é; an empty string gives true and a null one
	 * throws.
	 */
	public boolean isEnglish(String str) {
		char[] ch = str.toCharArray();
		boolean isEnglish = false;
		for (char c :
				ch) {
			isEnglish = Character.UnicodeBlock.of(c) == Character.UnicodeBlock.BASIC_LATIN;
			if (!isEnglish) return false;
		}
		return true;
	}

	/**
	 * Appends one robot and refreshes the list, first creating the list if it is null; when the
	 * list came from setData, the caller's list grows too.
	 */
	public void add( Robot originalData ) {
		if( mData == null ) {
			mData = new ArrayList<Robot>();
		}
		mData.add( originalData );
		notifyDataSetChanged();
	}


	public class Holder {
		View mView;
		TextView mSerialNumber;
		TextView mName;
		ImageView mIcon;
		ImageView mRssiPict;

		Holder() {
			// Inflates the row through the context held by GlobalData, not the adapter's own, and
			// with no parent, so the root's XML layout parameters are not applied here.
			mView = LayoutInflater.from( GlobalData.getInstance().getContext() ).inflate( R.layout.row_robots_found, null );
			mSerialNumber = mView.findViewById( R.id.serial_number );
			mName = mView.findViewById( R.id.name );
			mIcon = mView.findViewById( R.id.icon );
			mRssiPict = mView.findViewById( R.id.rssiPict );
		}
	}

}
