/*
 * Single-method callback a view implements to react to service status updates.
 */
package com.cymeria.mydolphin.views;

public interface ViewUpdater {
    void onServiceUpdateStatus();
}
