/*
 * Holds app-wide registration state: whether the registration form is showing and which listener
 * to tell when it closes. launchRegistrationForm sets the flag, stores the listener and starts the
 * Splash activity; getListener and setShowingForm let other code read the listener and reset the
 * flag, since nothing here calls the listener or clears the flag.
 */
package com.cymeria.mydolphin.model;

import android.content.Context;
import android.content.Intent;

import com.cymeria.mydolphin.activities.Splash;

public class RegistrationManager
{
    private static RegistrationManager mInstance;
    private boolean mShowingForm;
    private OnRegistrationScreenClosedListener mListener;

    public interface OnRegistrationScreenClosedListener
    {
        void onRegistrationScreenClosed(boolean shouldOpenHomeActivity);
    }

    private RegistrationManager()
    {
        mShowingForm = false;
    }

    public static RegistrationManager getInstance()
    {
        if(mInstance == null)
            mInstance = new RegistrationManager();

        return mInstance;
    }

    public void launchRegistrationForm(Context ctx, OnRegistrationScreenClosedListener l)
    {
        mShowingForm= true;
        // Only one listener is kept; a later launch replaces it.
        mListener = l;

        Intent i = new Intent(ctx, Splash.class);
        // NEW_TASK lets the activity start from a non-Activity context such as the application
        // context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    public boolean isShowingForm()
    {
        return mShowingForm;
    }

    public void setShowingForm(boolean val)
    {
        mShowingForm = val;
    }

    public OnRegistrationScreenClosedListener getListener()
    {
        return mListener;
    }
}
