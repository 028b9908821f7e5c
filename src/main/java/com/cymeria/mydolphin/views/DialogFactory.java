/*
 * Builds the app's progress, error and yes/no dialogs from one lazily created shared instance.
 * Every fixed text, such as the wait message and the button labels, goes through the network
 * manager's translateString, while a message from the caller is shown as given. The dialogs come
 * back created but not shown, so the caller decides when to call show and when to dismiss.
 */
package com.cymeria.mydolphin.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.cymeria.mydolphin.data.Callback;
import com.cymeria.mydolphin.data.NetworkManager;

/**
 * Builds the app's dialogs; their fixed texts go through the translation.
 */
public class DialogFactory {

    private static DialogFactory mInstance;

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static DialogFactory getInstance() {
        if (mInstance == null) {
            mInstance = new DialogFactory();
        }
        return mInstance;
    }

    /**
     * Looks up the network manager for the given context on each call, so every dialog uses
     * whatever translations that manager holds when the dialog is built.
     */
    private String translate(Context context, String text) {
        return NetworkManager.getInstance(context).translateString(text);
    }

    public ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(translate(context, "Please wait"));
        // Back and outside touches do not dismiss this dialog, so the caller must dismiss it
        // itself.
        dialog.setCancelable(false);
        return dialog;
    }

    public AlertDialog createErrorMessageDialog(Context context, String message) {
        // The OK button has no listener, so tapping it only closes the dialog.
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(translate(context, "OK"), null)
                .create();
    }

    /**
     * Yes reports onComplete(true, null), No onComplete(false, null).
     */
    public AlertDialog createYesNoDialog(Context context, String message, final Callback callback) {
        // The dialog stays cancelable, so closing it with back or an outside touch calls neither
        // listener and the callback gets no answer.
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(translate(context, "Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onComplete(true, null);
                    }
                })
                .setNegativeButton(translate(context, "No"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onComplete(false, null);
                    }
                })
                .create();
    }
}
