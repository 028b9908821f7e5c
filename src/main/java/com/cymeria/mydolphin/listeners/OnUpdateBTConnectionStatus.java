package com.cymeria.mydolphin.listeners;

//Listener to communicate Bluetooth connection changes between MainActivity and dialog
public interface OnUpdateBTConnectionStatus {
	/**
	 * These are separate callbacks, so connect and reconnect can be handled differently.
	 */
	void onConnectToBt();
	void onReconnectToBT();
	void onDisconnectFromBT();
}
