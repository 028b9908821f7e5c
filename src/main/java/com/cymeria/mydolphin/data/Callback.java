/*
 * Reports the result of an operation as an untyped object plus an Error.
 */
package com.cymeria.mydolphin.data;

public interface Callback {

    public void onComplete(Object object, Error error);

}
