/*
 * Single-method callback interface; onGetErrors takes no arguments and returns nothing.
 */
package com.cymeria.mydolphin.listeners;

public interface OnGetErrorsFromParseOrRobot {
    void onGetErrors();
}
