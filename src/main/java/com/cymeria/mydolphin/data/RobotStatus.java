/*
 * Empty class: it declares no fields or methods of its own.
 */
package com.cymeria.mydolphin.data;

public class RobotStatus {
}
