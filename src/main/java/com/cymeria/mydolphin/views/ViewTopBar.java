/*
 * Drives the device screen's top bar: it binds the bar's buttons and status label from an inflated
 * view, owns two popup windows (power on/off and Bluetooth signal), and forwards user actions to a
 * single Listener set with setListener. Clicking the status label or status icon toggles the
 * on/off popup. Choosing On or Off there updates the label through setStatus, stores the state in
 * DolphinDataManager and reports it to the listener. While the back button is disabled, the status
 * label instead asks for confirmation before reporting an off state. Callers push device state in
 * through the public setters, which repaint views.
 */
package com.cymeria.mydolphin.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.activities.DeviceActivity;
import com.cymeria.mydolphin.data.Callback;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.GetStatusRead;
import com.cymeria.mydolphin.util.LogUtil;

import java.io.Serializable;

public class ViewTopBar implements Serializable {
    private Context context;
    private ImageView mBagBtn;
    private ImageView mAlertBtn;
    private ImageView mBluetoothBtn;
    private ImageView mStatus;
    private Listener mListener;
    private StatusPopupViewHolder mStatusPopupViewHolder;
    private SignalPopupViewHolder mSignalPopupViewHolder;
    /**
     * Last state applied by setStatus; it is compared there so the popup is closed only when the
     * state actually changes.
     */
    private ConfigParamsRead.PS_state mPS_state;
    private TextView mBackBtn;
    /**
     * Gates both the back button and the status label: while false, tapping the label opens the
     * power-off confirmation instead of the popup.
     */
    private boolean backEnabled=true;
    private TextView statusSrt;
    private NetworkManager networkManager;

    public ViewTopBar(View view) {
        this.context = view.getContext();
        networkManager = NetworkManager.getInstance(view.getContext());
        statusSrt = view.findViewById(R.id.txtStatusStr);
        // The popup holders are created at the end of the constructor; these handlers read them
        // only when clicked, after construction has finished.
        statusSrt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!backEnabled) {
                    //Turn off the Dolphin ?
                    showInterfering(view.getContext());
                    return;
                }

                if (mStatusPopupViewHolder.mPopupWindow.isShowing())
                    mStatusPopupViewHolder.mPopupWindow.dismiss();
                else
                    showPopup(v, mStatusPopupViewHolder.mPopupWindow);
            }
        });
        mBackBtn = view.findViewById(R.id.back_btn);
        // The label's layout text is used as the key passed to translateString.
        mBackBtn.setText(networkManager.translateString(mBackBtn.getText().toString()));
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.backOnClick(v);
            }
        });
        mAlertBtn = view.findViewById(R.id.alert_btn);
        mAlertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null)
                    mListener.alertOnClick(v);
            }
        });
        mBagBtn = view.findViewById(R.id.bag_img);
        mBluetoothBtn = view.findViewById(R.id.bluetooth_btn);
        mStatus = view.findViewById(R.id.status);
        mStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mStatusPopupViewHolder.mPopupWindow.isShowing())
                    mStatusPopupViewHolder.mPopupWindow.dismiss();
                else
                    showPopup(v, mStatusPopupViewHolder.mPopupWindow);
            }
        });

        mStatusPopupViewHolder = new StatusPopupViewHolder(view);
        mSignalPopupViewHolder =new SignalPopupViewHolder(view);
    }

    /**
     * Closing the signal popup also runs its dismiss listener, which reports
     * bluetoothOnClick(false) to the listener.
     */
    public void dismissAllPopups(){
        mStatusPopupViewHolder.mPopupWindow.dismiss();
        mSignalPopupViewHolder.mPopupWindow.dismiss();
    }
    /**
     * Scales sp by the display metrics and truncates to int, e.g. 18 sp at a scaled density of 2.0
     * and default font scale gives 36 px.
     */
    public static int convertSpToPixels(float sp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());

    }
    /**
     * Both popups are closed first so at most one is showing. The popup's top-left corner is then
     * placed at the anchor's bottom-left screen corner, taken from locateView.
     */
    private void showPopup(View anchor, PopupWindow popup) {
        dismissAllPopups();

        Rect rc = locateView(anchor);
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, rc.left, rc.bottom);
    }

    /**
     * The dialog callback's state is the Boolean answer. On yes, only onStateClick(off) is sent,
     * and the label itself is not changed here.
     */
    private void showInterfering(Context context) {

        DialogFactory.getInstance().createYesNoDialog(context, "You are about to turn the Dolphin off, are you sure?", new Callback() {
            @Override
            public void onComplete(Object state, Error error) {
                if ((Boolean)state == true) {
                    if(mListener != null)
                        mListener.onStateClick(ConfigParamsRead.PS_state.off);
                }
            }
        }).show();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Null is treated as off but also hides the label, so no text shows while the popup still
     * offers On.
     */
    public void setStatus(ConfigParamsRead.PS_state ps_state) {
        if(ps_state == null) {
            ps_state = ConfigParamsRead.PS_state.off;
            statusSrt.setVisibility(View.GONE);
        } else {
            statusSrt.setVisibility(View.VISIBLE);
        }

        // The popup is closed only on a real change, so repeated calls with the same state leave
        // an open popup alone.
        if (mPS_state != ps_state) {
            if(mStatusPopupViewHolder.mPopupWindow != null)
                mStatusPopupViewHolder.mPopupWindow.dismiss();

            mPS_state = ps_state;
        }
        // Each case picks which popup button is offered (the opposite action), the label colour
        // and its translated text.
        switch (ps_state) {
            case on:
                mStatusPopupViewHolder.on_btn.setVisibility(View.GONE);
                mStatusPopupViewHolder.off_btn.setVisibility(View.VISIBLE);
                statusSrt.setTextColor(Color.parseColor("#58C8DF"));
                statusSrt.setText(networkManager.translateString(GlobalData.getInstance().getString(R.string.on)));
                // Only the on state switches the characteristics service updater on; no case here
                // switches it off.
                DolphinDataManager.getInstance().setCheckCharacteristicsServiceUpdater(true);
                statusSrt.setTextSize(18);
                break;
            case off:
                mStatusPopupViewHolder.on_btn.setVisibility(View.VISIBLE);
                mStatusPopupViewHolder.off_btn.setVisibility(View.GONE);
                statusSrt.setTextColor(Color.parseColor("#47535d"));
                statusSrt.setText(networkManager.translateString(GlobalData.getInstance().getString(R.string.off)));
                statusSrt.setTextSize(18);
                break;
            // Any state other than on or off shows the hold label and offers Off.
            default:
                mStatusPopupViewHolder.on_btn.setVisibility(View.GONE);
                mStatusPopupViewHolder.off_btn.setVisibility(View.VISIBLE);
                statusSrt.setTextColor(Color.parseColor("#FDB515"));
                statusSrt.setText(networkManager.translateString(GlobalData.getInstance().getString(R.string.hold)));
                statusSrt.setTextSize(18);
                // DeviceActivity's static action-button view may be gone when this runs; the
                // failure is only logged and the label change still stands.
                try {
                    DeviceActivity.mViewMainScreenActionButtons.setUpButtons(false, false, false);
                }catch (Exception ex){
                    LogUtil.e("DeviceActivity is already dead");
                }
                break;
        }


    }

    /**
     * Icon choice is delegated to the signal holder, which writes to the top-bar Bluetooth button,
     * not to the popup.
     */
    public void setSignal(int rssi) {
        mSignalPopupViewHolder.setRssiSignalView(rssi);
    }

    public void setAlertEnabled(boolean enabled) {
        mAlertBtn.setImageResource(enabled ? R.drawable.ic_error: R.drawable.ic_error_grey);
    }

    /**
     * True hides the back button but keeps its space in the layout. False shows it and replaces
     * its click handler, so from then on it calls exitOnClick instead of backOnClick.
     */
    public void setBackAsExit(boolean hide) {
        if(hide){
            mBackBtn.setVisibility(View.INVISIBLE);
        }else{
            mBackBtn.setVisibility(View.VISIBLE);
            mBackBtn.setTextColor(Color.parseColor("#ffffff"));
            mBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.exitOnClick(v);
                }
            });
        }
    }
    /**
     * Unlike setBackEnabled, this also disables the button view itself and greys it out.
     */
    public void enableBackButton(boolean flag){
        this.backEnabled = flag;
        mBackBtn.setEnabled(flag);
        mBackBtn.setTextColor(Color.parseColor(flag?"#ffffff":"#90A7ABAE"));
    }

    /**
     * filterStatus must not be null, since switching on a null enum throws NullPointerException. A
     * value with no case here leaves the icon unchanged, and only clean clears the selected state.
     */
    public void setBagFilterStatus(GetStatusRead.FilterStatus filterStatus) {
        switch (filterStatus) {
            case clean:
                mBagBtn.setSelected(false);
                mBagBtn.setImageResource(R.drawable.ic_trash);
                break;
            case full:
            case partially_full:
                mBagBtn.setImageResource(R.drawable.ic_filter);
                break;
        }
    }

    /**
     * Owns the Bluetooth signal popup and maps RSSI readings to the top-bar Bluetooth icon.
     */
    private class SignalPopupViewHolder {

        private View MainView;
        private PopupWindow mPopupWindow;
        private ImageView signal_icon;
        /**
         * Indexed by signal band: 0 weak, 1 middle, 2 strong, as chosen in setRssiSignalView.
         */
        private int[] mDrawables =
                {
                    R.drawable.ic_ble_red,
                    R.drawable.ic_ble_yellow,
                    R.drawable.ic_ble_blue,
                };

         SignalPopupViewHolder(View view) {


            MainView = LayoutInflater.from(view.getContext()).inflate(R.layout.popup_ble_signal, null);
            mPopupWindow = new PopupWindow(MainView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            signal_icon = MainView.findViewById(R.id.signal_icon);

            // Any close of this popup, including one from dismissAllPopups, is reported as
            // bluetoothOnClick(false).
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (mListener != null)
                        mListener.bluetoothOnClick(false);
                }

            });

        }

        /**
         * Higher (less negative) RSSI is stronger. For example, -95 picks index 0, and -85 and -75
         * both pick index 1. Since the last test is strict, -70 or above picks index 2.
         */
        public void setRssiSignalView(int rssi){

            if (rssi < -90){
                mBluetoothBtn.setImageResource(mDrawables[0]);
            }else if (rssi < -80){
                mBluetoothBtn.setImageResource(mDrawables[1]);
            }else if (rssi < -70){
                mBluetoothBtn.setImageResource(mDrawables[1]);
            }else{
                mBluetoothBtn.setImageResource(mDrawables[2]);
            }
        }
    }


    /**
     * Owns the power on/off popup; setStatus shows only one of its two buttons at a time.
     */
    private class StatusPopupViewHolder {
        private View MainView;
        private PopupWindow mPopupWindow;
        private View on_btn;
        private View off_btn;

        StatusPopupViewHolder(View view) {
            MainView = LayoutInflater.from(view.getContext()).inflate(R.layout.popup_on_off, null);
            mPopupWindow = new PopupWindow(MainView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            on_btn = MainView.findViewById(R.id.on_btn);
            on_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The local label is updated first, then the shared state, and then the popup
                    // is closed. The explicit dismiss covers the case where setStatus saw no
                    // change and left the popup open.
                    setStatus(ConfigParamsRead.PS_state.on);

                    DolphinDataManager.getInstance().setPS_state(ConfigParamsRead.PS_state.on);
                    mPopupWindow.dismiss();
                    if (mListener != null) {
                        Log.d("", "STATUS: Pressed button to change status");
                        mListener.onStateClick(ConfigParamsRead.PS_state.on);

                    }
                }
            });
            // Mirror of the On handler, for the off state.
            off_btn = MainView.findViewById(R.id.off_btn);
            off_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setStatus(ConfigParamsRead.PS_state.off);
                    DolphinDataManager.getInstance().setPS_state(ConfigParamsRead.PS_state.off);
                    mPopupWindow.dismiss();
                    if (mListener != null) {
                        Log.d("", "STATUS: Pressed button to change status");
                        mListener.onStateClick(ConfigParamsRead.PS_state.off);
                    }
                }
            });
        }
    }

    /**
     * Returns the view's bounds in screen coordinates, or null for a null view or when the
     * location lookup throws NullPointerException.
     */
    public static Rect locateView(View v)
    {
        int[] loc_int = new int[2];
        if (v == null) return null;
        try
        {
            v.getLocationOnScreen(loc_int);
        } catch (NullPointerException npe)
        {
            return null;
        }
        Rect location = new Rect();
        location.left = loc_int[0];
        location.top = loc_int[1];
        // Width and height are the laid-out size, so a view not yet measured gives an empty rect
        // at its location.
        location.right = location.left + v.getWidth();
        location.bottom = location.top + v.getHeight();
        return location;
    }

    public boolean isBackEnabled() {
        return backEnabled;
    }

    /**
     * Sets only the flag used by the status label click; the back button's look and enabled state
     * are left as they were.
     */
    public void setBackEnabled(boolean backEnabled) {
        this.backEnabled = backEnabled;
    }

    public void displayFilterBag(boolean flagState) {
        if(flagState==true) {
            mBagBtn.setVisibility(View.VISIBLE);
        }else{
            mBagBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the status label and the bag icon, removing both from the layout.
     */
    public void hideButtonForWave(){
        statusSrt.setVisibility(View.GONE);
        mBagBtn.setVisibility(View.GONE);
    }

    /**
     * False does nothing, so this never makes the bag icon visible again; displayFilterBag does
     * that.
     */
    public void hidePSIcon(boolean flag){
        if(flag){
            mBagBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Receiver of top-bar actions; the status popup, the power-off confirmation, the signal popup
     * and the back and alert buttons report through it.
     */
    public interface Listener {

        void backOnClick(View v);

        void exitOnClick(View v);

        void alertOnClick(View v);

        void bagOnClick(View v);

        void onStateClick(ConfigParamsRead.PS_state state);

        /**
         * Called with false when the signal popup closes.
         */
        void bluetoothOnClick(boolean s);
    }
}
