/*
 * Gives each robot screen a top bar wired to itself and to DolphinDataManager, plus a binding to
 * StatusUpdaterService that registers the screen as a listener. A subclass calls setContentView to
 * create the bar, then bindToDataUpdateService; onServiceConnected adds the screen as a listener
 * and then calls the onStatusUpdaterServiceConnected hook. onResume and onPause keep a static weak
 * reference to the foreground screen, which DeviceActivity reads to place its dialogs.
 * onServiceUpdateStatus redraws the bar on the UI thread, and a BackToMainResult passes back
 * through each opener's onActivityResult.
 */
package com.cymeria.mydolphin.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.model.BLEManager;
import com.cymeria.mydolphin.model.StatusUpdaterService;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.GetStatusRead;
import com.cymeria.mydolphin.views.DialogFactory;
import com.cymeria.mydolphin.views.ViewTopBar;
import com.cymeria.mydolphin.views.ViewUpdater;

import java.lang.ref.WeakReference;

/**
 * Base of the screens of a connected robot: they share the top bar and follow the robot's state
 * through StatusUpdaterService.
 */
public class AppActivity extends BaseActivity implements ViewTopBar.Listener, ViewUpdater {

    /**
     * getClass() is the runtime subclass, so logs from CleaningModeActivity carry
     * "CleaningModeActivity", not "AppActivity".
     */
    protected final String TAG = getClass().getSimpleName();
    protected BLEManager mBLEManager = BLEManager.getInstance();
    protected DolphinDataManager mDolphinDataManager = DolphinDataManager.getInstance();
    protected ViewTopBar mTopBar;
    /**
     * Set in onServiceConnected and nulled on disconnect or in onDestroy; onDestroy removes the
     * listener and unbinds only while it is set.
     */
    private StatusUpdaterService mStatusUpdaterService;
    /**
     * True from onResume until onPause.
     */
    private boolean mVisible;
    /** The robot screen in the foreground, if any. */
    private static WeakReference<AppActivity> sVisibleScreen = new WeakReference<>(null);

    /**
     * One instance for the screen's lifetime, because unbindService must get the same connection
     * object that bindService got.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mStatusUpdaterService = ((StatusUpdaterService.LocalBinder) service).getService();
            // The screen is registered before the hook runs, so a subclass hook sees a service
            // that already delivers updates to it.
            mStatusUpdaterService.addListener(AppActivity.this);
            onStatusUpdaterServiceConnected(mStatusUpdaterService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the reference is dropped here; with it null, onDestroy later skips both remove
            // and unbindService.
            mStatusUpdaterService = null;
        }
    };

    /**
     * Sets up the top bar that the layout includes.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // A layout without R.id.top_bar leaves mTopBar null; onResume and the status runnable
        // check for that.
        View topBarView = findViewById(R.id.top_bar);
        if (topBarView != null) {
            mTopBar = new ViewTopBar(topBarView);
            mTopBar.setListener(this);
            // DolphinDataManager holds one top bar; the screen that last set its content claims
            // it, and onResume claims it back when an earlier screen returns.
            mDolphinDataManager.setTopBar(mTopBar);
        }
    }

    public Context getContext() {
        return this;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Null when no robot screen is resumed, or when the last one recorded has been collected.
     */
    static AppActivity getVisibleScreen() {
        return sVisibleScreen.get();
    }

    /**
     * Called once the service is bound and this screen listens to it.
     */
    protected void onStatusUpdaterServiceConnected(StatusUpdaterService service) {
    }

    public void bindToDataUpdateService() {
        bindService(new Intent(this, StatusUpdaterService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void checkIsBagIconHide() {
        // Passes isBagIconHide's value straight to setTopBarFilterShown, without negating it.
        mDolphinDataManager.setTopBarFilterShown(mDolphinDataManager.isBagIconHide());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVisible = true;
        sVisibleScreen = new WeakReference<>(this);
        if (mTopBar != null) {
            mDolphinDataManager.setTopBar(mTopBar);
        }
        // Redraws the bar from the data manager right away, so a returning screen does not wait
        // for the next service update.
        onServiceUpdateStatus();
    }

    @Override
    protected void onPause() {
        mVisible = false;
        // Clears the entry only if it still points here, so pausing a screen does not wipe another
        // screen's entry.
        if (sVisibleScreen.get() == this) {
            sVisibleScreen.clear();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Only a screen that completed binding unbinds; if the connection never arrived, nothing
        // is removed or unbound.
        if (mStatusUpdaterService != null) {
            mStatusUpdaterService.remove(this);
            mStatusUpdaterService = null;
            unbindService(mServiceConnection);
        }
        super.onDestroy();
    }

    /**
     * Refreshes the top bar from DolphinDataManager.
     */
    @Override
    public void onServiceUpdateStatus() {
        // Whatever thread calls this, the views are touched only on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mTopBar == null) {
                    return;
                }
                mTopBar.setStatus(mDolphinDataManager.getPS_state());
                mTopBar.setSignal(mDolphinDataManager.getRssi());
                GetStatusRead statusRead = mDolphinDataManager.getGetStatusRead();
                // A null filter status leaves the bag icon as it was.
                if (statusRead.getFilterStatus() != null) {
                    mTopBar.setBagFilterStatus(statusRead.getFilterStatus());
                }
                // The alert shows exactly when an error string exists, the same string
                // alertOnClick puts in its dialog.
                mTopBar.setAlertEnabled(mDolphinDataManager.getDolphinError() != null);
            }
        });
    }

    @Override
    public void onStateClick(ConfigParamsRead.PS_state state) {
        // Any other state, such as hold, sends nothing.
        if (state == ConfigParamsRead.PS_state.on) {
            mBLEManager.turnOnRobot();
        } else if (state == ConfigParamsRead.PS_state.off) {
            mBLEManager.turnOffRobot();
        }
    }

    @Override
    public void backOnClick(View v) {
        onBackPressed();
    }

    /**
     * Back to the robot list: each robot screen passes this result on to the one that opened it.
     */
    @Override
    public void exitOnClick(View v) {
        // The opener's onActivityResult sees this code and finishes too, so the chain unwinds
        // through every robot screen opened for result.
        setResult(GlobalData.BackToMainResult);
        finish();
    }

    @Override
    public void alertOnClick(View v) {
        String error = mDolphinDataManager.getDolphinError();
        if (error != null) {
            DialogFactory.getInstance().createErrorMessageDialog(this, error).show();
        }
    }

    @Override
    public void bagOnClick(View v) {
    }

    @Override
    public void bluetoothOnClick(boolean s) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other result codes are ignored here.
        if (resultCode == GlobalData.BackToMainResult) {
            setResult(GlobalData.BackToMainResult);
            finish();
        }
    }
}
