/*
 * Decides on launch whether to show the registration form, and collects name, email and newsletter
 * choice when it does. The form is shown when RegistrationManager has a form request, or when the
 * user has neither an account nor skipped before. Submitting validates locally, registers through
 * NetworkManager and waits for its callback. Success, skip and back all end in closeForm, which
 * clears the request and tells RegistrationManager's listener before opening the robot list or
 * just finishing.
 */
package com.cymeria.mydolphin.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.listeners.OnRegistrationCompletedListener;
import com.cymeria.mydolphin.model.RegistrationManager;
import com.cymeria.mydolphin.util.Analytics;
import com.cymeria.mydolphin.views.DialogFactory;
import com.parse.ParseException;

/**
 * Where the first run ends: the user registers or skips, then goes on to the robot list. A user
 * who registered or skipped before goes straight on, unless RegistrationManager asks for the form.
 */
public class RegistrationActivity extends BaseActivity implements View.OnClickListener {

    private NetworkManager mNetworkManager;
    private SharedPreferences mPreferences;
    private EditText mEmail;
    private EditText mFullName;
    private CheckBox mNewsletter;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNetworkManager = NetworkManager.getInstance(this);
        mPreferences = DolphinApp.getSharedPreferences();
        // Reaching this screen means the terms were accepted.
        mPreferences.edit().putBoolean("accepted_terms", true).putBoolean("firstTime", false).apply();

        // A form request from RegistrationManager shows the form even to a registered or skipped
        // user.
        if (!RegistrationManager.getInstance().isShowingForm()
                && (mNetworkManager.hasUser() || mPreferences.getBoolean("skipped", false))) {
            openRobotList();
            return;
        }

        setContentView(R.layout.activity_registration);
        mEmail = findViewById(R.id.email_edit);
        mFullName = findViewById(R.id.name_edit);
        mNewsletter = findViewById(R.id.newsletter_checkbox);
        Button submit = findViewById(R.id.submit_btn);
        Button skip = findViewById(R.id.skip_btn);
        // Button labels are passed through translateString at run time.
        submit.setText(mNetworkManager.translateString(submit.getText().toString()));
        skip.setText(mNetworkManager.translateString(skip.getText().toString()));
        submit.setOnClickListener(this);
        skip.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submit_btn:
                submit();
                break;
            case R.id.skip_btn:
                Analytics.skippedEvent(getClass().getName());
                // Stored so later launches pass straight to the robot list.
                mPreferences.edit().putBoolean("skipped", true).apply();
                closeForm(true);
                break;
        }
    }

    private void showError(String message) {
        DialogFactory.getInstance().createErrorMessageDialog(this, mNetworkManager.translateString(message)).show();
    }

    private void submit() {
        // Both fields are trimmed. The name is checked first, so when both are wrong only the name
        // error shows.
        String email = mEmail.getText().toString().trim();
        String fullName = mFullName.getText().toString().trim();
        if (fullName.isEmpty()) {
            showError(getString(R.string.error_full_name));
            return;
        }
        // The email must match Android's Patterns.EMAIL_ADDRESS; on a mismatch no request is sent.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError(getString(R.string.error_email));
            return;
        }

        mProgressDialog = DialogFactory.getInstance().createProgressDialog(this);
        mProgressDialog.show();
        // The dialog stays up until the callback. Success continues as a skip does, while failure
        // shows the server's message and leaves the form open.
        mNetworkManager.register(email, fullName, mNewsletter.isChecked(), new OnRegistrationCompletedListener() {
            @Override
            public void onRegistrationCompleted(boolean isSucceeded, ParseException e) {
                mProgressDialog.dismiss();
                if (isSucceeded) {
                    Analytics.submitEvent(RegistrationActivity.class.getName());
                    closeForm(true);
                } else {
                    Analytics.failedEvent(RegistrationActivity.class.getName());
                    showError(e.getMessage());
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back leaves without opening the robot list.
        closeForm(false);
    }

    /**
     * Clears the form request of RegistrationManager and tells its listener whether the robot list
     * opens.
     */
    private void closeForm(boolean openRobotList) {
        RegistrationManager registrationManager = RegistrationManager.getInstance();
        // The listener is told only when the form was requested, and the flag is cleared first so
        // the request is not repeated.
        if (registrationManager.isShowingForm()) {
            registrationManager.setShowingForm(false);
            if (registrationManager.getListener() != null) {
                registrationManager.getListener().onRegistrationScreenClosed(openRobotList);
            }
        }
        if (openRobotList) {
            openRobotList();
        } else {
            finish();
        }
    }

    private void openRobotList() {
        // finish removes this screen, so back from the robot list does not return to it.
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }
}
