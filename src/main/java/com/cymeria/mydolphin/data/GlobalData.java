/*
 * Process-wide singleton keeping an application Context and a Handler, plus shared constants: a
 * debug flag, a self-test duration, share targets and integer codes named after screens and
 * results. create must run before getInstance returns anything but null. The Handler is bound to
 * the looper of the thread that first calls create.
 */
package com.cymeria.mydolphin.data;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class GlobalData {

	private static GlobalData mInstance = null;

	public static boolean DEBUG_MODE = false;
	/**
	 * Seconds; static and not final, so other code may change it at run time.
	 */
	public static int SELF_TEST_TIME_IN_SEC = 35;

	/**
	 * Mix of package names and short keywords.
	 */
	public static String[] AppAllowedToShare = { "facebook", "com.android.mms", "tweeter",
			"com.google.android.talk", "com.google.android.gm", "com.whatsapp", "sms", "mail" };

	public static final int MainActivity = 10;
	public static final int CycleTimeActivity = 20;
	public static final int DelayActivity = 30;
	public static final int WeeklyTimerActivity = 40;
	public static final int GeneralActivity = 50;
	public static final int ManualModeActivity = 60;
	public static final int DeviceActivity = 70;
	public static final int CleaningModeActivity = 80;
	public static final int EnableBluetoothRequestActivity = 90;
	public static final int FormActivity = 100;
	public static final int NotFoundActivity = 101;
	public static final int PwsNotRecognizeRobotResult = 102;
	public static final int MoreInfoActivity = 900;
	public static final int BackToMainResult = 1010;
	public static final int QuitAppResult = 1020;

	private Context mContext;
	private Handler mHandler;

	/**
	 * Only the first call stores a Context and builds the Handler; later calls return the same
	 * instance and ignore their argument.
	 */
	public static GlobalData create(Context mContext) {
		if (mInstance == null) {
			mInstance = new GlobalData();
			mInstance.mContext = mContext;
			mInstance.mHandler = new Handler();
		}
		return mInstance;
	}

	public static GlobalData getInstance() {
		return mInstance;
	}

	private GlobalData() {
	}

	public Context getContext() {
		return mContext;
	}

	public Handler getHandler() {
		return mHandler;
	}

	public String getString(int id) {
		return mContext.getString(id);
	}

	/**
	 * Posts to the stored Handler so the toast is shown on that handler's thread, whichever thread
	 * calls this.
	 */
	public void showToast(final int resId) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
			}
		});

	}
}
