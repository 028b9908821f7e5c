/*
 * Drives the robot by hand over BLE, from an on-screen joystick or, if chosen, the phone's tilt.
 * On start it shows a progress dialog and asks the BLE manager to turn autoclean off. Only a
 * successful reply sets ACKED and starts a background thread that calls sendCommand every
 * mInterval ms, sending the mNextCommand the joystick listener last stored. mNextCommand is shared
 * between the UI callbacks and that thread; the code that zeroes or clears it locks on the
 * activity, as sendCommand does. The inactivity timer, the dialog timeout and the back key all
 * leave through onBackPressed, which retries a quit-RC command on a countdown until the robot
 * confirms or the countdown ends; a failed reply, a state click or a PS_state other than on call
 * finish directly.
 */
package com.cymeria.mydolphin.activities;

import android.app.ProgressDialog;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.GlobalData;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.model.BleCallback;
import com.cymeria.mydolphin.model.data.ConfigParamsRead;
import com.cymeria.mydolphin.util.Analytics;
import com.cymeria.mydolphin.views.DialogFactory;
import com.cymeria.mydolphin.views.ViewJoystick;
import com.cymeria.mydolphin.views.ViewTiltModeSwitch;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ManualModeActivity extends AppActivity
{
	private static final long ACK_TIMEOUT = 300;
	private static final long STOP_COMMAND_TIME = 2000;
	private static final long SET_AUTOCLEAN_OFF_TIMEOUT = 60 * 1000;
	private static final long INACTIVITY_BEFORE_FINISH = 60 * 1000;
	private static final long INACTIVITY_CHECK_TIMER = 1000;
	private static final long REPEAT_SEND_COMMAND_TIMER = 3000;
	/**
	 * Passed to the joystick as its movement range; the vibration check in OnMoved compares both
	 * command elements' magnitudes against it.
	 */
	public static final int ENGINE_MOVEMENT_MAX_VALUE = 25;

	private Timer centerTimer;
	/**
	 * Set when the robot confirms autoclean is off; until then release and centring leave
	 * mNextCommand alone and no sender thread runs.
	 */
	private boolean ACKED = false;
	private ViewTiltModeSwitch mViewTiltModeSwitch;
	private ViewJoystick mJoystickView;
	private SensorManager mSensorManager;
	private SensorListener mSensorListener = new SensorListener();
	private BleCallbackInstance mBleCallback = new BleCallbackInstance();
	private boolean mReadyToSend = true;
	private CommandTimeoutHandler mCommandTimeoutHandler = new CommandTimeoutHandler();
	private Timer mInactivityTimer;
	private Timer mRepeatSentCommandTimer;
	private DialogTimeoutDismisser mDialogTimeoutDismisser;
	private long mLastCommandTime;
	private Handler mHandler = GlobalData.getInstance().getHandler();
    private boolean mIsDestroyed = false;
	/**
	 * Limit that the inactivity timer compares with the time since mLastCommandTime: 30 s until
	 * the first send, Long.MAX_VALUE while moving commands go out, and 60 s after a stop has been
	 * sent.
	 */
	private long mInActiveBeforeFinish = INACTIVITY_BEFORE_FINISH / 2;
	private ProgressDialog mProgressDialog;
	private Vibrator mVibrator;
	/**
	 * Pending [tilt, pan] pair, written by the joystick callbacks and read by sendCommand on the
	 * sender thread; null stands for stop, and sendCommand turns it into {0, 0}.
	 */
	private int[] mNextCommand;
    private NetworkManager networkManager;
    private TextView tiltText, titleScreen;
    private Handler handler;
    /**
     * Static, so every instance shares it; it is the sender loop's condition and is cleared by
     * finish, stopRepeatingTask and the quit-RC paths.
     */
    private static boolean canSendJoystickCommands = true;
    private int counter = 0;
    private boolean isInactiveForTimer3Sec = false;
    /**
     * Sleep between sends in ms, so at most about five commands a second reach the BLE manager.
     */
    private int mInterval = 200;
    static int counterSendCommand;

    private static CountDownTimer rcQuitTimerTask;
    /**
     * Retry count for the quit-RC countdown; paths that close the screen directly set it to 0, so
     * a countdown already running finishes on its next tick instead of sending again.
     */
    private int quitRCCounter = 10;

    /**
     * Sends, sleeps and rechecks the flag, so clearing the flag stops the loop within about one
     * interval; an interrupt is only logged and the loop goes on.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {

            while(canSendJoystickCommands){
                Log.i("Manual ", "Running loop");
                sendCommand();
                try {
                    Thread.sleep(mInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * Replaced by stopRepeatingTask with a fresh Thread, because a Thread object can be started
     * only once.
     */
    Thread senderThread = new Thread(mStatusChecker);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_mode);

        networkManager = NetworkManager.getInstance(this);
        titleScreen = findViewById(R.id.title_screen_manual);
        titleScreen.setText(networkManager.translateString(titleScreen.getText().toString()));
        tiltText = findViewById(R.id.tilt_mode_text);
        tiltText.setText(networkManager.translateString(tiltText.getText().toString()));
		mProgressDialog = DialogFactory.getInstance().createProgressDialog(getContext());
		mProgressDialog.show();
		mDialogTimeoutDismisser = new DialogTimeoutDismisser();
		// If no autoclean reply comes within 12 s, DialogTimeoutDismisser dismisses the dialog and
		// leaves through onBackPressed; a reply removes this callback first.
		GlobalData.getInstance().getHandler().postDelayed(mDialogTimeoutDismisser, 12000);
		// The reply is handled by onSetAutocleanEnableCmdComplete, and only a success starts the
		// sender thread.
		mBLEManager.setAutocleanEnabled(false);

        handler = new Handler();

        checkIsBagIconHide();

		Analytics.enterManualDriveEvent(getClass().getName());
        mIsDestroyed = false;
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        
        bindToDataUpdateService();
        
        mViewTiltModeSwitch = new ViewTiltModeSwitch(findViewById(R.id.tilt_mode_switch_ref));
        mViewTiltModeSwitch.setListener(new ViewTiltModeSwitch.Listener()
        {
            @Override
            public void onTiltSwitchClicked(boolean onOff)
			{
				useTiltMode(onOff);
			}
        });

        mJoystickView = findViewById(R.id.joystickView);
        mJoystickView.setXAxisInverted(false);
        mJoystickView.setYAxisInverted(false);
        mJoystickView.setMoveOnAxisOnly(true);
        mJoystickView.setMovementRange(ENGINE_MOVEMENT_MAX_VALUE);
        mJoystickView.setImage(R.drawable.handle, 80, 80, 1);
        mJoystickView.setOnJostickMovedListener(new ViewJoystick.JoystickMovedListener() {

			@Override
			public void OnMoved(int pan, int tilt)
			{
				if (centerTimer != null)
				    centerTimer.cancel();
                if (isVisible())
                {
                    // Folds both axes into one [tilt, pan] pair. Pan 0 with tilt 10 makes pan 10,
                    // giving [10, 10]; pan 10 sets tilt to -10 whatever the stick's tilt, giving
                    // [-10, 10]; pan 0 and tilt 0 give [0, 0].
                    switch (pan) {
                        case 0:
                            if (tilt != 0)
                            {
                                pan = tilt;
                            }
                            else
                            {
                                pan = 0;
                                tilt = 0;
                            }
                            break;

                        default:
                            tilt = -pan;
                    }
                }
                else
                {
                    // While the view is not visible, every move becomes a stop.
                    pan = 0;
                    tilt = 0;
                }

                int[] newCommand = new int[2];
                newCommand[0] = tilt;
                newCommand[1] = pan;

                if (mNextCommand != null) {
                    // Vibrates 200 ms only when both elements differ from the previous command and
                    // both sit at the limit, e.g. going from [10, 10] to [-25, 25].
                    if (newCommand[0] != mNextCommand[0] && newCommand[1] != mNextCommand[1]) {
                        if (Math.abs(newCommand[0]) == ENGINE_MOVEMENT_MAX_VALUE && Math.abs(newCommand[1]) == ENGINE_MOVEMENT_MAX_VALUE) {
                            mVibrator.vibrate(200);
                        }
                    }
                }

                // A new array replaces the old one, so a pair the sender already holds is not
                // changed by this move.
                mNextCommand = newCommand;
            }

            @Override
            public void OnReleased() {
                Log.d("", "hoystick, Released");
                
                // Zeroes the array the sender will read, so release sends a stop. Before the ACK
                // nothing is being sent. The sender drops a sent stop under its lock.
                synchronized (ManualModeActivity.this) {
                    if(ACKED && mNextCommand != null){
                        mNextCommand[0] = 0;
                        mNextCommand[1] = 0;
                    }
                }
            }

			@Override
			public void OnReturnedToCenter()
			{
				Log.d("", "hoystick, in center");
				
				synchronized (ManualModeActivity.this) {
					if(ACKED && mNextCommand != null){
						mNextCommand[0] = 0;
						mNextCommand[1] = 0;
					}
				}
			}
        });
        
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Starts in touch mode, which also unregisters the sensor listener.
        useTiltMode(false);

		mBLEManager.addBleListener(mBleCallback);
		
		Log.w(TAG, "sending hoystick command: setAutocleanEnabled(false)");

        // Starts the one-second inactivity check with the 30 s initial limit.
        if(mInactivityTimer == null) {
            startInactivityTimer();
        }
	}

	void startRepeatingTask() {
        // Runs from the autoclean reply; it must start each Thread object only once, or start
        // throws IllegalThreadStateException.
        canSendJoystickCommands = true;
        senderThread.start();
    }

    void stopRepeatingTask() {Log.d("","ho stopRepeatingTask");
        canSendJoystickCommands = false;
        // senderThread is also a Runnable, so it is removed from the handler by identity; the
        // thread itself ends through the cleared flag. handler is nulled next, so this runs once
        // per instance, from onDestroy.
        handler.removeCallbacks(senderThread);
        handler = null;
        if (senderThread != null){
            senderThread = null;
            senderThread = new Thread(mStatusChecker);
        }

    }
    /**
     * Synchronized on the activity, like the blocks in the joystick callbacks and onPause, so the
     * pair read and sent is not zeroed or cleared halfway.
     */
    private synchronized void sendCommand() {
        if (mNextCommand == null) {
            // A null pending command goes out as a stop, so while idle the robot keeps receiving
            // [0, 0] each interval.
            mNextCommand = new int[]{0, 0};
        }
        counterSendCommand++;
        Log.w(TAG, "sending hoystick command: " + mNextCommand[0] + "," + mNextCommand[1] + "           Num: " + counterSendCommand);
        mBLEManager.sendJoystickCommand(mNextCommand[0], mNextCommand[1]);
        // After a stop is sent, the command is cleared and the limit becomes 60 s counted from the
        // last moving command; a non-zero command stamps the time and lifts the limit. Example:
        // the stick is released at 5 s, so the screen is left at about 65 s unless it moves again.
        if (mNextCommand != null && mNextCommand[0] == 0 && mNextCommand[1] == 0){
            mInActiveBeforeFinish = INACTIVITY_BEFORE_FINISH;
            mNextCommand = null;
        }else {
            mLastCommandTime = new Date().getTime();
            mInActiveBeforeFinish = Long.MAX_VALUE;
        }
    }

	private void startInactivityTimer() {
		mInactivityTimer = new Timer();
		// Stamps the start so the initial 30 s counts from here.
		mLastCommandTime = new Date().getTime();
		mInactivityTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				// Runs on the Timer's thread, first after one second, then every second;
				// destroyFields cancels this timer, so the exit is triggered once.
				if ((new Date().getTime() - mLastCommandTime) >= mInActiveBeforeFinish)
				{
					Log.d("FINISH","startInactivityTimer");
					destroyFields();
					// the dialog can only be shown on the UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onBackPressed();
						}
					});
				}
			}}, INACTIVITY_CHECK_TIMER, INACTIVITY_CHECK_TIMER);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// A plain pause (not finishing, not torn down) only turns tilt off, so the accelerometer
		// is not left registered, and keeps the command state.
		if (!isFinishing() && !mIsDestroyed) {
			mViewTiltModeSwitch.setTiltSwitchOn(false);
			useTiltMode(false);
			Log.d("DIMKA","ho onPause finish");
			return;
		}

		// Reached only when finishing or already torn down; being torn down without finishing is
		// recorded as a failed entry.
		if (!isFinishing())
		{
			Analytics.failedEnterManualDriveEvent(getClass().getName());
		}
		// under the sender's lock, so a send in progress keeps its command
		synchronized (this) {
			mNextCommand = null;
		}
	}

	/**
	 * While tilt drives the joystick, touch is off and the view is dimmed to alpha 200.
	 */
	private void useTiltMode(boolean enable){
		
		mViewTiltModeSwitch.setTiltSwitchOn(enable);
		
		if (enable) {
		    Analytics.tiltManualDriveEvent(getClass().getName());
		    // SensorListener feeds the filtered readings to the joystick view through setPosition.
		    mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            mJoystickView.setAlpha(200);
			mJoystickView.setTouchEnabled(false);
		} else {
            mSensorManager.unregisterListener(mSensorListener);
            mJoystickView.setAlpha(255);
            mJoystickView.returnHandleToCenter();
		    mJoystickView.setTouchEnabled(true);
		}
	}

	@Override
	public void onServiceUpdateStatus() {
		super.onServiceUpdateStatus();
		Log.d("", "ho mDolphinDataManager.getPS_state() = " + mDolphinDataManager.getPS_state());
		// Any PS_state other than on closes the screen at once, without the quit-RC exchange.
		if (mDolphinDataManager.getPS_state() != ConfigParamsRead.PS_state.on) {
			Log.d("", "ho onServiceUpdateStatus finish");
            quitRCCounter= 0;
			finish();
		}
	}

    @Override
    public void finish() {
        // Clears the static loop flag first, so every path that ends through finish also stops the
        // sender thread.
        canSendJoystickCommands = false;
        super.finish();
    }

    @Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (centerTimer != null)
		    centerTimer.cancel();

        if (mSensorManager != null)
            mSensorManager.unregisterListener(mSensorListener);
		
		mBLEManager.removeBleListener(mBleCallback);
		
		if (mProgressDialog != null) {
            mProgressDialog.dismiss();
			mProgressDialog = null;
			Log.w(TAG, "hoystick onBackPressed mProgressDialog closes");
		}

		destroyFields();
		stopRepeatingTask();
	}

       @Override
       public void onBackPressed()
       {
           // Does not call super, so back waits for the quit-RC exchange. It acts only while a
           // dialog exists; onDestroy and onQuiteRcModeCmdComplete set it to null, after which
           // back does nothing.
           if (mProgressDialog != null)
           {
               try
               {
                   if (!mProgressDialog.isShowing())
                   {
                       mProgressDialog.show();
                   }
               }
               catch (Exception e)
               {
               }
               startQRCTimer();
           }
       }

       private void startQRCTimer() {
           // CountDownTimer delivers its ticks on the looper of the thread that creates it, so it
           // is built on the UI thread.
           runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   // Runs 10 s with a tick each second. From 10, each tick that leaves the counter
                   // between 9 and 1 sends quitRcMode again; a tick reaching 0 or below, or
                   // onFinish, closes the screen.
                   rcQuitTimerTask = new CountDownTimer(10000, 1000) {

                       @Override
                       public void onTick(long millisUntilFinished) {
                           quitRCCounter--;
                           Log.d("DIMKA", "quitRCCounter = " + quitRCCounter + " mili " + millisUntilFinished);
                           if (quitRCCounter > 0) {
                               canSendJoystickCommands = false;
                               mBLEManager.quitRcMode();
                               Log.d("DIMKA", "trying to send quitRcMode");
                           }else if (rcQuitTimerTask != null){
                               canSendJoystickCommands = false;
                               Log.d("DIMKA", "cancel to send quitRcMode");
                               runOnUiThread(new Runnable() {
                                   @Override
                                   public void run() {
                                       Log.d("DIMKA", "cancel and finish to send quitRcMode");
                                       finish();
                                   }
                               });
                               rcQuitTimerTask.cancel();
                           }
                       }

                       @Override
                       public void onFinish() {
                           runOnUiThread(new Runnable() {
                               @Override
                               public void run() {
                                   canSendJoystickCommands = false;
                                   Log.d("DIMKA", "finish to send quitRcMode");
                                   finish();
                               }
                           });
                       }
                   };
                   rcQuitTimerTask.start();
               }
           });
       }

       @Override
       public boolean onKeyDown(int keyCode, KeyEvent event) {

           if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

               onBackPressed();
           }

           // Returns true for every key, so none reaches the default handling; only the first
           // event of a held back key starts the exit.
           return true;
       }

	private void destroyFields()
	{
	    // Guarded by mIsDestroyed so it runs once. It is reached from onDestroy and from the
	    // inactivity timer's thread, hence the view changes are posted to the UI thread.
	    if (mIsDestroyed)
	        return;
	    
		mIsDestroyed = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mViewTiltModeSwitch.setTiltSwitchOn(false);
                useTiltMode(false);
            }
        });
		
        mHandler.removeCallbacks(mCommandTimeoutHandler);
        if (mInactivityTimer != null)
        {
        	mInactivityTimer.cancel();
            mInactivityTimer.purge();
            mInactivityTimer = null;
        }
        if (mRepeatSentCommandTimer != null)
        {
            mRepeatSentCommandTimer.cancel();
            mRepeatSentCommandTimer.purge();
            mRepeatSentCommandTimer = null;
        }
	}
	
	@Override
	public void onStateClick(ConfigParamsRead.PS_state state)
	{
		super.onStateClick(state);
		Log.d("FINISH","onStateClick + notNull");
		Log.d("","ho onStateClick finish");
        // Closes at once, without the quit-RC exchange.
        quitRCCounter = 0;
		finish();
	}

    @Override
    public void backOnClick(View view) {
        this.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private class BleCallbackInstance extends BleCallback
	{
		
		@Override
		public void onSetAutocleanEnableCmdComplete(boolean success)
		{
            // Any reply, success or not, cancels the 12 s dismisser.
            if (mDialogTimeoutDismisser != null)
            {
                GlobalData.getInstance().getHandler().removeCallbacks(mDialogTimeoutDismisser);
                mDialogTimeoutDismisser = null;
            }
			if (success) {
				// ACKED is set before sending starts, so release and centring zero the pending
				// pair from the first send on.
				ACKED = true;
				startRepeatingTask();

				if (mProgressDialog == null)
				{
					Log.d("FINISH","onSetAutocleanEnableCmdComplete + mProgressDialog");
				} else {
					Log.w(TAG, "hoystick dismiss onSetAutocleanEnableCmdComplete progress");
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

				}
			} else {
                // Autoclean could not be turned off, so the screen closes without sending any
                // joystick command.
                Log.w(TAG, "hoystick dismiss onSetAutocleanEnableCmdComplete else progress");
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
				Log.d("","ho onSetAutocleanEnableCmdComplete finish");
                quitRCCounter = 0;
				finish();
			}

		}

		@Override
		public void onJoystickCmdComplete() {
		}

        @Override
        public void onQuiteRcModeCmdComplete() {

            // The robot confirmed leaving RC mode: stop sending, stop the retry countdown, drop
            // the dialog and close.
            canSendJoystickCommands = false;
            Log.d("DIMKA", "quitRcMode stoping timer");
            quitRCCounter = 0;
            if (rcQuitTimerTask != null){
                rcQuitTimerTask.cancel();
            }
            finish();
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
				mProgressDialog = null;
            }

            Log.d("DIMKA","onQuiteRcModeCmdComplete finish");
            finish();
        }

    }

    /**
     * Turns accelerometer readings into a joystick handle position.
     */
    private class SensorListener implements SensorEventListener
    {
        /**
         * Each step moves the output 20 % toward the input. Example: output 0, input 10 gives 2,
         * then 3.6. The first sample returns a copy of the input, unfiltered, since the platform
         * reuses the event's array.
         */
        static final float ALPHA = 0.2f; // smoothing factor of the low-pass filter
        protected float[] lowPass( float[] input, float[] output ) {
            if ( output == null ) return input.clone();

            for ( int i=0; i<input.length; i++ ) {
                output[i] = output[i] + ALPHA * (input[i] - output[i]);
            }
            return output;
        }

        protected float[] accelVals;

        @Override
        public void onSensorChanged(SensorEvent event) {

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Smoothed with the previous output, then x is negated for pan and both axes are
                // scaled by 10, e.g. a filtered x of 1.5 gives pan -15 and a y of 2.0 gives tilt
                // 20.
                accelVals = lowPass(event.values, accelVals);
                final float scale = 10;
                final float panValue = -accelVals[0] * scale;
                final float tiltValue = accelVals[1] * scale;
                mJoystickView.setPosition(panValue, tiltValue);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    private class DialogTimeoutDismisser implements Runnable
    {
        @Override
        public void run()
        {
            // Does nothing once a reply has dismissed the dialog or the activity is finishing.
            if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing())
            {
                // The BLE command timeout is reached. Dismiss the dialog and leave manual mode.
                mProgressDialog.dismiss();
                Log.d("","ho DialogTimeoutDismisser finish");
                onBackPressed();
            }
        }
    }

    /**
     * Removed from mHandler by destroyFields; its run only logs.
     */
    private class CommandTimeoutHandler implements Runnable	
    {
		@Override
		public void run() 
		{
			Log.d("","");
		}
    	
    }

}
