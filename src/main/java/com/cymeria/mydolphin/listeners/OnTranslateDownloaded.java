package com.cymeria.mydolphin.listeners;

/**
 * Listener for a translated string downloaded from Parse.
 *
 */
public interface OnTranslateDownloaded {
	/**
	 * Receives the downloaded translation as a plain string.
	 */
	void TranslateDownloaded (String translation);
}
