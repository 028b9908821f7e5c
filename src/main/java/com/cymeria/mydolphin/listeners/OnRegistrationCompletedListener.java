/*
 * Callback reporting whether registration succeeded, with a ParseException passed alongside.
 */
package com.cymeria.mydolphin.listeners;

import com.parse.ParseException;

public interface OnRegistrationCompletedListener {
	void onRegistrationCompleted(boolean isSucceeded, ParseException e);
}
