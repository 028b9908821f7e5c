package com.cymeria.mydolphin.listeners;

/**
 * Error 128 listener. When error 128 is received, handle a pop up with "Retry"
 * and "Exit" buttons.
 */
public interface OnErrorIn128Listener {
	/**
	 * Takes no arguments, so the implementer decides how to retry or exit.
	 */
	public void errorGetting128();
}
