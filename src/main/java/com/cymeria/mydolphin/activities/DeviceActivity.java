/*
 * Shows the connected robot's dashboard and opens its setting screens. onCreate ties a
 * BleCallbackInstance to the info view and the receiving indicator, registers this screen as
 * DolphinDataManager's 128-error and Bluetooth listener, and asks FeaturesValidationManager for
 * the robot's features, whose reply enables buttons. Each service status update redraws the info
 * and the buttons on the UI thread. Setting screens are opened for result so an exit unwinds back
 * through here, and the static error dialog and the disconnect dialog appear on whichever robot
 * screen is in front.
 */
package com.cymeria.mydolphin.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.listeners.OnErrorIn128Listener;
import com.cymeria.mydolphin.listeners.OnUpdateBTConnectionStatus;
import com.cymeria.mydolphin.model.BLEManager;
import com.cymeria.mydolphin.model.BleCallbackInstance;
import com.cymeria.mydolphin.model.FeaturesValidationManager;
import com.cymeria.mydolphin.model.StatusUpdaterService;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.model.data.GetStatusRead;
import com.cymeria.mydolphin.views.ExpandableLayout;
import com.cymeria.mydolphin.views.ViewDeviceScreenActionButtons;
import com.cymeria.mydolphin.views.ViewDeviceScreenInfo;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * The connected robot's dashboard: its state, and the buttons that open its setting screens.
 */
public class DeviceActivity extends AppActivity implements ViewDeviceScreenActionButtons.Listener,
        OnErrorIn128Listener, OnUpdateBTConnectionStatus {

    /**
     * Static and public: each onCreate replaces it with the newest dashboard's buttons.
     */
    public static ViewDeviceScreenActionButtons mViewMainScreenActionButtons;

    /** Set while the Retry/Exit dialog of a failure run is showing. */
    private static boolean sErrorDialogShowing;

    /**
     * The status runnable returns early while this is null.
     */
    private ViewDeviceScreenInfo mScreenInfo;
    private ExpandableLayout mReceivingData;
    /** Kept here because BLEManager holds its listeners weakly. */
    private BleCallbackInstance mBleCallbackInstance;
    /**
     * Empty until features arrive, so hasFeature reports false for every key until then.
     */
    private HashMap<String, Boolean> mFeatures = new HashMap<>();
    private NetworkManager mNetworkManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        mNetworkManager = NetworkManager.getInstance(this);

        mScreenInfo = new ViewDeviceScreenInfo(findViewById(R.id.device_info));
        mReceivingData = findViewById(R.id.receiving_data);
        // Read once at creation; the buttons, the top bar and the discovery callback all use this
        // value.
        boolean wave = mDolphinDataManager.isWaveSelected();
        mViewMainScreenActionButtons = new ViewDeviceScreenActionButtons(findViewById(R.id.action_buttons), wave);
        mViewMainScreenActionButtons.setListener(this);
        if (wave) {
            // Assumes the layout includes R.id.top_bar, since mTopBar is used without a null check
            // here and below.
            mTopBar.hideButtonForWave();
            findViewById(R.id.settings_buttons).setVisibility(View.GONE);   // limited mode binds none of them
        }
        // The dashboard turns off the back button, so leaving goes through the top bar's exit.
        mTopBar.enableBackButton(false);
        checkIsBagIconHide();

        mBleCallbackInstance = new BleCallbackInstance(mScreenInfo, mReceivingData) {
            @Override
            public void onServicesDiscovered(boolean found) {
                // the Wave's one polling pass asks for none of its data: it is read once here,
                // when its services were found
                if (wave && found) {
                    mBLEManager.getCicleTime();
                }
            }
        };
        mBLEManager.addBleListener(mBleCallbackInstance);
        // This screen becomes the single listener for each; onDestroy clears them only while they
        // are still this screen, so a newer dashboard's registration survives.
        mDolphinDataManager.setOn128ErrorListener(this);
        mDolphinDataManager.setBTListener(this);

        FeaturesValidationManager.getInstance().setRobot(mDolphinDataManager.getCurrentRobot());
        FeaturesValidationManager.getInstance().registerListener(new FeaturesValidationManager.OnParametersReturnedListener() {
            @Override
            public void onParametersReturned(final HashMap<String, Boolean> features) {
                // The reply replaces mFeatures wholesale and is applied on the UI thread, where
                // updateButtons also reads it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mFeatures = features;
                        updateButtons();
                    }
                });
            }
        });

        bindToDataUpdateService();
    }

    @Override
    protected void onStatusUpdaterServiceConnected(StatusUpdaterService service) {
        // Once bound, turns on RSSI reading in the service; the other robot screens shown do not
        // call this.
        service.shouldReadRssi(true);
    }

    @Override
    protected void onDestroy() {
        mBLEManager.removeBleListener(mBleCallbackInstance);
        // Clears the listener only if no other screen has replaced it.
        if (mDolphinDataManager.getOn128ErrorListener() == this) {
            mDolphinDataManager.setOn128ErrorListener(null);
        }
        if (mDolphinDataManager.getBTListener() == this) {
            mDolphinDataManager.setBTListener(null);
        }
        super.onDestroy();
    }

    private boolean hasFeature(String key) {
        // A missing key or a null value counts as false.
        return Boolean.TRUE.equals(mFeatures.get(key));
    }

    /**
     * Cycle and clean mode by the robot's features (left as the top bar set them while on hold),
     * manual drive only while on, weekly timer and delay by the features.
     */
    private void updateButtons() {
        // Hold leaves the upper buttons as they are; on enables manual drive, while off or a null
        // state update them with manual drive false.
        ConfigParamsRead.PS_state state = mDolphinDataManager.getPS_state();
        if (state != ConfigParamsRead.PS_state.hold) {
            mViewMainScreenActionButtons.setUpButtons(hasFeature("cycle"), state == ConfigParamsRead.PS_state.on,
                    hasFeature("cleanMode"));
        }
        // The lower buttons follow the features in every state.
        mViewMainScreenActionButtons.setDownButtons(hasFeature("weeklyTimer"), hasFeature("delayMode"));
    }

    @Override
    public void onServiceUpdateStatus() {
        super.onServiceUpdateStatus();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mScreenInfo == null) {
                    return;
                }
                ConfigParamsRead.PS_state state = mDolphinDataManager.getPS_state();
                // a Wave's power state is never read
                if ((state == null && !mDolphinDataManager.isWaveSelected()) || state == ConfigParamsRead.PS_state.off) {
                    mScreenInfo.hide();
                } else {
                    mScreenInfo.show();
                }
                Integer cycleTime = mDolphinDataManager.getCycleTime();
                // Null or 0 keeps the previous text; 90 becomes "1.5 H", 120 becomes "2 H", and 75
                // gives 1.25, which "0.#" rounds half-even to "1.2 H".
                if (cycleTime != null && cycleTime > 0) {
                    mScreenInfo.setCycleTimeText(new DecimalFormat("0.#").format(cycleTime / 60.0) + " H");
                }
                mScreenInfo.setCleaningModeViews(
                        mDolphinDataManager.getGetStatusRead().getWorkingStatus() == GetStatusRead.WorkingStatus.at_work);
                int cleanModeText = mScreenInfo.getCleanModeText(mDolphinDataManager.getCleanMode());
                // -1 means the mode has no text resource, so the field is shown empty.
                mScreenInfo.setCleanModeText(cleanModeText == -1 ? "" : mNetworkManager.translateString(getString(cleanModeText)));
                updateButtons();
            }
        });
    }

    private void openScreen(Class<?> screen, int requestCode) {
        // Opened for result so a setting screen's BackToMainResult reaches
        // AppActivity.onActivityResult and finishes this dashboard too.
        startActivityForResult(new Intent(this, screen), requestCode);
    }

    @Override
    public void timerOnClick() {
        openScreen(WeeklyTimerActivity.class, GlobalData.WeeklyTimerActivity);
    }

    @Override
    public void cycleOnClick() {
        openScreen(CycleTimeActivity.class, GlobalData.CycleTimeActivity);
    }

    @Override
    public void cleanOnClick() {
        openScreen(CleaningModeActivity.class, GlobalData.CleaningModeActivity);
    }

    @Override
    public void controlOnClick() {
        openScreen(ManualModeActivity.class, GlobalData.ManualModeActivity);
    }

    @Override
    public void generalOnClick() {
        openScreen(GeneralActivity.class, GlobalData.GeneralActivity);
    }

    @Override
    public void delayOnClick() {
        openScreen(DelayActivity.class, GlobalData.DelayActivity);
    }

    /**
     * The data will not come: stop showing that it is on its way.
     */
    @Override
    public void errorGetting128() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Collapses the receiving-data indicator on the UI thread, since this callback
                // need not arrive there.
                mReceivingData.collapse(false);
            }
        });
    }

    /**
     * Internal-parameter reads keep failing: the robot screen in the foreground asks to retry
     * or to go back to the robot list, once per failure run.
     */
    public static void onErrorsIn128() {
        // With no robot screen in front, nothing is shown and the flag stays clear, so the next
        // failure tries again.
        final AppActivity screen = getVisibleScreen();
        if (screen == null || sErrorDialogShowing) {
            return;
        }
        // Set before posting, so calls arriving before the dialog appears return at the check; the
        // dialog cannot be cancelled, so only its buttons clear it.
        sErrorDialogShowing = true;
        screen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NetworkManager networkManager = NetworkManager.getInstance(screen);
                new AlertDialog.Builder(screen)
                        .setMessage(networkManager.translateString(screen.getString(R.string.error_reading_robot)))
                        .setCancelable(false)
                        .setPositiveButton(networkManager.translateString("Retry"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sErrorDialogShowing = false;
                                // Clears the flag and starts a new read; if that one fails too,
                                // the dialog can appear again.
                                BLEManager.getInstance().readInternalParams();
                            }
                        })
                        .setNegativeButton(networkManager.translateString("Exit"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                sErrorDialogShowing = false;
                                // Exits as the top bar's exit would, so BackToMainResult unwinds
                                // the robot screens.
                                screen.exitOnClick(null);
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public void onConnectToBt() {
    }

    @Override
    public void onReconnectToBT() {
    }

    /**
     * A dropped connection: tell the user and go back to the robot list.
     */
    @Override
    public void onDisconnectFromBT() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the foreground robot screen so the dialog sits on the visible window,
                // falling back to this dashboard when none is in front.
                final AppActivity screen = getVisibleScreen() != null ? getVisibleScreen() : DeviceActivity.this;
                new AlertDialog.Builder(screen)
                        .setMessage(mNetworkManager.translateString(getString(R.string.connection_lost)))
                        .setCancelable(false)
                        .setPositiveButton(mNetworkManager.translateString("OK"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Exits the screen that showed the dialog; its result code then
                                // finishes each opener in turn.
                                screen.exitOnClick(null);
                            }
                        })
                        .show();
            }
        });
    }
}
