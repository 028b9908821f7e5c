package com.cymeria.mydolphin.listeners;

//Listener to start and stop connecting when the application goes to the foreground or background
public interface VisibilityListener {
	/**
	 * Neither callback takes arguments, and the caller decides when each fires.
	 */
	void onShow();
	void onHide();
}
