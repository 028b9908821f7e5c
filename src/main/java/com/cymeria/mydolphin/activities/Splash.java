/*
 * Shows a splash screen, then opens either the terms screen or registration, depending on whether
 * the user has accepted the terms. On the first run it polls every 300 ms until the translation
 * download finishes; on later runs it waits 3 seconds. checkTerms then tries, in order, the local
 * "accepted_terms" flag, the signed-in Parse user's AcceptTerms field, the presence of the
 * "firstTime" key, and finally a "Devices" lookup by advertising id. launchActivity ends every
 * path by finishing the splash. The install referrer is fetched once per install, and its value is
 * only logged.
 */
package com.cymeria.mydolphin.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.DolphinDataManager;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.util.LogUtil;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.ref.WeakReference;
import java.util.List;

public class Splash extends BaseActivity {
	/**
	 * Delay in milliseconds before checkTerms runs on a run that is not the first.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 3000;
	/**
	 * Polling period in milliseconds for checkTranslation.
	 */
	private final int SPLASH_FIRST_INTERVAL = 300;
	/**
	 * Number of failed translation polls so far, used only to decide when to show the
	 * slow-connection notice.
	 */
	private int counter = 0;
	/**
	 * Created in onCreate on the main thread, so every runnable posted to it runs on the UI thread
	 * and may touch views.
	 */
	private Handler firstHandler;
	private TextView splashText;
	private TextView slowConnectionText;
	private InstallReferrerClient referrerClient;
	private boolean isAcceptTerms = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		initReferrerClient();

		NetworkManager.getInstance(getApplicationContext());
		splashText = findViewById(R.id.splash_text);
		slowConnectionText = findViewById(R.id.splash_text2);
        firstHandler = new Handler();
        // A missing key counts as a first run, so a fresh install takes the polling path.
        if (DolphinApp.getSharedPreferences().getBoolean("firstTime", true)) {
			splashText.setText("Downloading language...");
			firstHandler.postDelayed(checkTranslation, SPLASH_FIRST_INTERVAL);
		}
        else {
	        firstHandler.postDelayed(new Runnable() {
	            @Override
	            public void run() {
	                checkTerms();
	            }
	        }, SPLASH_DISPLAY_LENGTH);
        }
	}

	private void initReferrerClient() {
		SharedPreferences sharedPreferences = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
		boolean isFirstTime = sharedPreferences.getBoolean("Referrer_key", true);
		if (!isFirstTime) {
			return;
		}
		// Set first time to false and make referrer request only once.
		sharedPreferences.edit().putBoolean("Referrer_key", false).apply();

		// The client is kept in a field so that onStop and onDestroy can end the connection; on
		// later runs it stays null and those calls are skipped.
		referrerClient = InstallReferrerClient.newBuilder(this).build();
		referrerClient.startConnection(new InstallReferrerStateListener() {
			@Override
			public void onInstallReferrerSetupFinished(int responseCode) {
				LogUtil.i("onInstallReferrerSetupFinished show result: "+responseCode);
				// Only OK reads the referrer, and the value is only logged. Every other code is
				// ignored.
				switch (responseCode) {
					case InstallReferrerClient.InstallReferrerResponse.OK:
						try {
							LogUtil.i("onInstallReferrerSetupFinished getInstallReferrer: "+ referrerClient.getInstallReferrer().getInstallReferrer());
						} catch (RemoteException e) {
							e.printStackTrace();
							LogUtil.i("onInstallReferrerSetupFinished error: "+e.getMessage());
						}
						break;
					case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
						break;
					case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
						break;
				}
			}

			@Override
			public void onInstallReferrerServiceDisconnected() {
				LogUtil.i("onInstallReferrerServiceDisconnected");
			}
		});
	}


    // 1st run of app
    private Runnable checkTranslation = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself until the download reports done. The notice appears once, on the
			// poll where counter reaches 50, about 15 seconds after the first poll (51 × 300 ms).
			if (DolphinDataManager.getInstance().isTranslateDownloaded())
				checkTerms();
			else {
				if (counter==50) {
					slowConnectionText.setText("The Connection appears to be slow...");
					slowConnectionText.setVisibility(View.VISIBLE);
				}
				firstHandler.postDelayed(checkTranslation, SPLASH_FIRST_INTERVAL);
				counter++;
			}
		}
	};

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	public void checkTerms() {
		// Check if already accepted
		if (DolphinApp.getSharedPreferences().getBoolean("accepted_terms", false)) {
			launchActivity(getClassByApproveTerms(true));
		} else {
			// With a signed-in user, the server copy of that user is fetched again by objectId, so
			// the AcceptTerms value read is the stored one.
			if (ParseUser.getCurrentUser() != null) {
				Log.e(Splash.class.getSimpleName(), "User is not null");
				ParseQuery<ParseUser> query = ParseUser.getQuery();
				query.whereEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
				// If the query fails or returns no users, the terms count as not accepted.
				query.findInBackground(new FindCallback<ParseUser>() {
					public void done(List<ParseUser> users, ParseException e) {
						if (e == null) {
							if (users.size() > 0) {
								ParseUser user = users.get(0);
								// Exactly one launch happens per callback; the return stops the
								// fallback launch below.
								launchActivity(getClassByApproveTerms(user.getBoolean("AcceptTerms")));
								return;
							}
						}
						launchActivity(getClassByApproveTerms(false));
					}
				});
			} else {
				// If this is 2nd time opening the App, the terms were accepted on the first
				if (DolphinApp.getSharedPreferences().contains("firstTime")) {
					launchActivity(getClassByApproveTerms(true));
				} else {
					// The task holds the activity only through a weak reference and later reports
					// back through getTermsAgreementByUniqeId or launchActivity.
					new UniqueUDIDAsyncTask(this).execute();
				}
			}
		}
	}

	/**
	 * Looks up the advertising id off the UI thread, because that call blocks, then picks the next
	 * step on the UI thread in onPostExecute.
	 */
	private class UniqueUDIDAsyncTask extends AsyncTask<Void, Void, String> {
		private WeakReference<Context> contextRef;

		private UniqueUDIDAsyncTask(Context context) {
			this.contextRef = new WeakReference<Context>(context);
		}

		@Override
		protected String doInBackground(Void... voids) {
			AdvertisingIdClient.Info idInfo = null;
			try {
				// Any failure here leaves idInfo null; idInfo.getId() below then throws, that
				// exception is caught, and null is returned.
				idInfo = AdvertisingIdClient.getAdvertisingIdInfo(contextRef.get());
			} catch (GooglePlayServicesNotAvailableException e) {
				// Google Play services is not available entirely.
				e.printStackTrace();
			} catch (GooglePlayServicesRepairableException e) {
				// Encountered a recoverable error connecting to Google Play services.
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			String advertId = null;
			try{
				advertId = idInfo.getId();
			}catch (Exception e){
				e.printStackTrace();
			}
			return advertId;
		}

		@Override
		protected void onPostExecute(String advertId) {
			if (advertId != null) {
				getTermsAgreementByUniqeId(advertId);
			}else {
				Log.e(Splash.class.getSimpleName(), "UDID task failed");
				launchActivity(getClassByApproveTerms(false));
			}
		}
	}


	/**
	 * A matching "Devices" row means this device was seen before. Its id is saved locally with
	 * "skipped" set to true, and its AcceptTerms value decides the next screen. No match or a
	 * query error sends the user to the terms screen.
	 */
	private void getTermsAgreementByUniqeId(final String uniqeId) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Devices");
		query.whereEqualTo("UDID", uniqeId);
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {
				boolean isAccept = false;
				if (e == null) {
					if (objects.size() > 0) {
						DolphinApp.getSharedPreferences().edit().putString("uniqueId", uniqeId).apply();
						DolphinApp.getSharedPreferences().edit().putBoolean("skipped", true).apply();
						isAccept = objects.get(0).getBoolean("AcceptTerms");
					}
				}
				launchActivity(getClassByApproveTerms(isAccept));
			}
		});
	}

	/**
	 * Maps the acceptance flag to the next screen: true opens RegistrationActivity, false opens
	 * TermsActivity.
	 */
	private Class getClassByApproveTerms(Boolean isAccept) {
		Class launchActivityClass = TermsActivity.class;
		if (isAccept) {
			launchActivityClass = RegistrationActivity.class;
		}
		return launchActivityClass;
	}

	private void launchActivity(Class activityClass) {
		Intent mainIntent = new Intent(getApplicationContext(), activityClass);
		startActivity(mainIntent);
		// Finishing removes the splash from the back stack, so pressing back from the next screen
		// does not return here.
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (referrerClient != null)
			referrerClient.endConnection();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// a splash left before its delay ends launches nothing
		firstHandler.removeCallbacksAndMessages(null);
		if (referrerClient != null)
			referrerClient.endConnection();
	}
}
