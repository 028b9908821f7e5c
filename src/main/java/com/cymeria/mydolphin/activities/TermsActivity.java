/*
 * Shows the terms screen, with each label passed through the NetworkManager translation. The terms
 * and privacy buttons fetch a "Terms" record from Parse by type, brand and device language, and
 * fall back to English when none is found. The record's Content goes through the shared url field
 * to WebViewActivity, which renders it as HTML. Accepting opens registration and closes this
 * screen.
 */
package com.cymeria.mydolphin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.views.DialogFactory;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;
import java.util.Locale;

public class TermsActivity extends BaseActivity implements View.OnClickListener {
    private ProgressBar progressBar;
    /**
     * Holds the Content of the last fetched record; set in a query callback just before
     * startWebviewActivity reads it.
     */
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        NetworkManager networkManager = NetworkManager.getInstance(this);
        progressBar = findViewById(R.id.progress_bar);
        TextView title = findViewById(R.id.terms_title);
        TextView info = findViewById(R.id.terms_info);
        Button termsButton = findViewById(R.id.terms_and_condition_btn);
        Button privacyButton = findViewById(R.id.privacy_policy_btn);
        Button accept = findViewById(R.id.accept_btn);

        title.setText(networkManager.translateString(title.getText().toString()));
        String infoText = networkManager.translateString(info.getText().toString());
        // When the translated text equals the short terms_info resource, the longer
        // terms_info_full resource is shown instead.
        if (TextUtils.equals(infoText, getString(R.string.terms_info))) {
            infoText = getString(R.string.terms_info_full);
        }
        info.setText(infoText);
        termsButton.setText(networkManager.translateString(termsButton.getText().toString()));
        privacyButton.setText(networkManager.translateString(privacyButton.getText().toString()));
        accept.setText(networkManager.translateString(accept.getText().toString()));

        termsButton.setOnClickListener(this);
        privacyButton.setOnClickListener(this);
        accept.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String type = null;
        switch (view.getId()) {
            case R.id.terms_and_condition_btn:
                type = "Terms";
                break;
            case R.id.privacy_policy_btn:
                type = "Privacy Policy";
                break;
            case R.id.accept_btn:
                startRegActivity();
                break;
        }

        // The accept button leaves type null, so it starts registration without any fetch.
        if (type != null)
            fetchData(type);
    }

    public void startRegActivity() {
        startActivity(new Intent(getApplicationContext(), RegistrationActivity.class));
        finish();
    }

    public void startWebviewActivity() {
        Intent in = new Intent(getApplicationContext(), WebViewActivity.class);
        in.putExtra("url", url);
        // The html flag tells WebViewActivity that the url extra holds page markup, not an address
        // to load.
        in.putExtra("html", true);
        startActivity(in);
    }

    private void fetchData(final String TYPE) {
        progressBar.setVisibility(View.VISIBLE);

        // Keeps the first two characters of the locale, for example "fr_FR" becomes "fr", to match
        // the Language column.
        final String LANGUAGE = Locale.getDefault().toString().substring(0, 2);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Terms");
        query.whereEqualTo("Type", TYPE)
                .whereEqualTo("Brand", "cymeria")
                .whereEqualTo("Language", LANGUAGE);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                // The error argument is not checked; a failed query or an empty result both lead
                // to the English fallback, and the progress bar stays visible until that fallback
                // finishes.
                if (objects != null && objects.size() > 0) {
                    progressBar.setVisibility(View.GONE);
                    url = objects.get(0).getString("Content");
                    startWebviewActivity();
                }
                else
                    fetchDataFallBackEn(TYPE);
            }
        });
    }

    private void fetchDataFallBackEn(final String TYPE) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Terms");
        query.whereEqualTo("Type", TYPE)
                .whereEqualTo("Brand", "cymeria")
                .whereEqualTo("Language", "en");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                // Hidden before the branch, so the spinner stops whether content was found or the
                // error dialog is shown.
                progressBar.setVisibility(View.GONE);
                if (objects != null && objects.size() > 0) {
                    url = objects.get(0).getString("Content");
                    startWebviewActivity();
                }
                else {
                    DialogFactory.getInstance().createErrorMessageDialog(TermsActivity.this, getString(R.string.error_loading_webpage)).show();
                }
            }
        });
    }
}
