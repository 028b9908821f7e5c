/*
 * Wraps the Parse calls for the user account and for per-product cycle-time and
 * excluded-cleaning-mode data, plus a network check and a translation helper. register signs up a
 * new ParseUser. When sign-up fails with one of two codes and the failing email belongs to the
 * user logged in on this device, it updates that account instead, reporting the outcome through
 * the listener. The two fetch methods replace locally pinned rows under a label with fresh server
 * rows. getExcludeCleanMode reads them back, preferring the in-memory list over the local
 * datastore.
 */
package com.cymeria.mydolphin.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cymeria.mydolphin.listeners.OnRegistrationCompletedListener;
import com.cymeria.mydolphin.util.HippoTranslation;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class NetworkManager {

	private static NetworkManager networkManager;
	/**
	 * Static cache set only after a successful exclude-mode fetch and unpin; while null, lookups
	 * go to the local datastore.
	 */
	private static List<ParseObject> excldudeList;

	private HippoTranslation hippoTranslation;

	private NetworkManager(Context context) {
		hippoTranslation = new HippoTranslation(context);
	}

	/**
	 * The Context is used only on the first call, to build the translator.
	 */
	public static NetworkManager getInstance(Context context) {
		if (networkManager == null) {
			networkManager = new NetworkManager(context);
		}
		return networkManager;
	}

	/**
	 * Email doubles as username; the listener receives true with null on success, or false with
	 * the exception.
	 */
	public void register(final String email, final String fullName, final Boolean newsletter,
			final OnRegistrationCompletedListener listener) {
		ParseUser user = new ParseUser();
		user.setEmail(email);
		user.setUsername(email);
		user.put("Name", fullName);
		// a password of its own that nobody knows: the account is used on this phone's session
		user.setPassword(UUID.randomUUID().toString());
		user.put("Brand", "cymeria");

		user.put("AcceptTerms", true);
		user.put("NewsLetter", newsletter);

		// Formats now and parses it back, so AcceptDate is a Date trimmed to whole seconds:
		// 10:15:42.678 becomes "...T10:15.42+0200" and parses to 10:15:42.000.
		SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm.ssZ", Locale.getDefault());
		String nowAsISO = iso8601Format.format(new Date());
		try {
			user.put("AcceptDate", iso8601Format.parse(nowAsISO));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		user.signUpInBackground(new SignUpCallback() {

			@Override
			public void done(com.parse.ParseException e) {
				// Codes 208 or 202 count as an existing account only when the current session
				// user's username equals this email; otherwise the error goes straight to the
				// listener.
				if (e == null)
					listener.onRegistrationCompleted(true, null);
				else if ((e.getCode() == 208 || e.getCode() == 202) && ParseUser.getCurrentUser() != null
						&& email.equals(ParseUser.getCurrentUser().getUsername())) {
					// the existing account is the one logged in on this phone: update it
					ParseUser.becomeInBackground(ParseUser.getCurrentUser().getSessionToken(), new LogInCallback() {
						@Override
						public void done(final ParseUser user, com.parse.ParseException e) {
							// Refreshes the same fields as sign-up, except email, username and
							// password, then saves.
							if (e == null) {
								user.put("Brand", "cymeria");
								user.put("Name", fullName);

								user.put("AcceptTerms", true);
								user.put("NewsLetter", newsletter);

								SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm.ssZ",
										Locale.getDefault());
								String nowAsISO = iso8601Format.format(new Date());
								try {
									user.put("AcceptDate", iso8601Format.parse(nowAsISO));
								} catch (ParseException e1) {
									e1.printStackTrace();
								}

								user.saveInBackground(new SaveCallback() {

									@Override
									public void done(com.parse.ParseException e) {
										if (e == null)
											listener.onRegistrationCompleted(true, null);
										else
											listener.onRegistrationCompleted(false, e);

									}
								});

							} else {
								listener.onRegistrationCompleted(false, e);

							}
						}
					});

				} else
					listener.onRegistrationCompleted(false, e);
			}
		});

	}

	public boolean hasUser() {
		return ParseUser.getCurrentUser() != null;
	}

	/**
	 * Replaces every object pinned under "CycleTime" with the server rows for this product, so
	 * after success the label holds only this product's rows. If the query or the unpin fails, the
	 * old pinned rows stay.
	 */
	public static void fetchCycleTimesFromParse(final String productNumber) {
		if (productNumber == null || productNumber.isEmpty())
			return;

		ParseQuery<ParseObject> query = ParseQuery.getQuery("CycleTime");

		query.whereEqualTo("productNumber", productNumber);
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(final List<ParseObject> values, com.parse.ParseException e) {

				if (e == null) {
					ParseObject.unpinAllInBackground("CycleTime", new DeleteCallback() {

						@Override
						public void done(com.parse.ParseException e) {
							if (e == null) {
								ParseObject.pinAllInBackground("CycleTime", values);
							}

						}
					});
				}

			}
		});

	}

	public static void fetchExcludeCleaningModeFromParse(final String productNumber) {
		if (productNumber == null || productNumber.isEmpty())
			return;

		ParseQuery<ParseObject> query = ParseQuery.getQuery("ExcludeCleanMode");

		query.whereEqualTo("ProductNumber", productNumber);
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(final List<ParseObject> values, com.parse.ParseException e) {

				if (e == null) {
					ParseObject.unpinAllInBackground("ExcludeCleanMode", new DeleteCallback() {

						@Override
						public void done(com.parse.ParseException e) {
							if (e == null) {
								ParseObject.pinAllInBackground("ExcludeCleanMode", values);
								// The cache is set as soon as pinning starts, not when it
								// finishes.
								excldudeList = values;
							}

						}
					});
				}

			}
		});

	}

	/**
	 * Returns the CleanModeToRemove integers for this product. The cached list is filtered by
	 * ProductNumber because it may hold another product's rows: a cache from product A returns an
	 * empty list for product B rather than falling back to the datastore.
	 */
	public static List<Integer> getExcludeCleanMode(String productNumber) {
		if (productNumber == null || productNumber.isEmpty())
			return new ArrayList<Integer>();

		List<Integer> values = new ArrayList<Integer>();

		if (excldudeList != null) {
			for (ParseObject obj : excldudeList) {
				if (productNumber.equals(obj.getString("ProductNumber")))
					values.add(obj.getInt("CleanModeToRemove"));
			}
		} else {

			// Blocking read from the local datastore; a failure is printed and yields an empty
			// list.
			ParseQuery<ParseObject> query = ParseQuery.getQuery("ExcludeCleanMode");
			query.fromLocalDatastore();

			query.whereEqualTo("ProductNumber", productNumber);
			List<ParseObject> rep;
			try {
				rep = query.find();

				for (ParseObject parseObject : rep) {
					values.add(parseObject.getInt("CleanModeToRemove"));
				}
			} catch (com.parse.ParseException e) {
				e.printStackTrace();
			}
		}
		return values;

	}

	/**
	 * True whenever an active network exists, without checking that it is connected or reaches the
	 * internet.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			// There are no active networks.
			return false;
		} else
			return true;
	}

	
	/**
	 * Delegates to the translator built from the first Context given to getInstance.
	 */
	public String translateString(String string){
		return hippoTranslation.translate(string);
	}
	
}
