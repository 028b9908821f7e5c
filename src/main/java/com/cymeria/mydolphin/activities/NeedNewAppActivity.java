/*
 * Tells the user to get another app for the given component and links to its store page. onCreate
 * reads the component type, a serial label and the signal strength from intent extras, then
 * initView fills the texts through NetworkManager.translateString and picks the images for a robot
 * or a power supply. The button opens the store through the market scheme and falls back to the
 * web page when no app handles that scheme.
 */
package com.cymeria.mydolphin.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.cymeria.mydolphin.R;
import com.cymeria.mydolphin.data.NetworkManager;
import com.cymeria.mydolphin.data.Robot;
import com.cymeria.mydolphin.util.Constants;
import com.cymeria.mydolphin.util.Utils;

public class NeedNewAppActivity extends AppCompatActivity implements View.OnClickListener {

    Button btnGetApp;
    TextView tvSuggestion;
    TextView tvDownload, tvRobotModel, tvComponent;
    ImageView ivComponent;
    int componentType;
    NetworkManager networkManager;
    String robotModel;
    int rssi;
    ImageView ivBleSignal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_need_new_app);

        networkManager = NetworkManager.getInstance(this);

        // Missing extras fall back to a robot (TYPE_MU) and -60, which setRssiIcon shows at the
        // blue level.
        componentType = getIntent().getIntExtra(Constants.COMPONENT_TYPE_EXTRA, Robot.TYPE_MU);
        // String concatenation turns a missing extra into "S/N null".
        robotModel = "S/N " + getIntent().getStringExtra(Constants.ROBOT_MODEL_EXTRA);
        rssi = getIntent().getIntExtra(Constants.RSSI_EXTRA, -60);
        initView();
    }

    @Override
    public void onClick(View v) {
        try {
            // The market scheme opens the store app; ActivityNotFoundException means none handles
            // it, so the same page opens through the https address.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.cymeria.app")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.cymeria.app")));

        }
    }

    private void initView() {
        tvSuggestion = findViewById(R.id.tv_new_app_suggestion);
        tvDownload = findViewById(R.id.tv_new_app_download);
        ivComponent = findViewById(R.id.iv_component);
        tvRobotModel = findViewById(R.id.tv_robot_model);
        tvComponent = findViewById(R.id.tv_component);
        ivBleSignal = findViewById(R.id.iv_rssi);
        btnGetApp = findViewById(R.id.btn_get_app);
        btnGetApp.setOnClickListener(this);
        // Newlines are removed before the app name is searched, so the bold range is computed on
        // the string actually shown.
        String boldString = networkManager.translateString(getString(R.string.new_app_download)).replace("\n","");
        String appName = networkManager.translateString(getString(R.string.new_app_name));
        // Bolds the first occurrence of the app name, from its start index to start plus its
        // length.
        tvDownload.setText(Utils.boldText(boldString,boldString.indexOf(appName),boldString.indexOf(appName) + appName.length()));

        setRssiIcon();

        // Other types keep the layout's default texts and images; only the button text below is
        // still set.
        switch (this.componentType){
            case Robot.TYPE_MU:
            case Robot.TYPE_IOT_WITH_MU:
                tvSuggestion.setText(networkManager.translateString(getString(R.string.new_app_suggestion_robot)));
                ivComponent.setImageResource(R.drawable.robot_filled);
                if (!TextUtils.isEmpty(robotModel)) {
                    tvRobotModel.setText(robotModel);
                }
                tvComponent.setText(getString(R.string.component_type_robot));
                break;
            case Robot.TYPE_IOTPWS:
                // Moves the signal icon beside the component label for this type.
                rssiIconConstraints();
                tvSuggestion.setText(networkManager.translateString(getString(R.string.new_app_suggestion_pws)));
                ivComponent.setImageResource(R.drawable.ic_power_supply_wifi);
                tvRobotModel.setVisibility(View.GONE);
                tvComponent.setText(getString(R.string.component_type_pws));
                // Replaces the icon setRssiIcon chose, so for this type the shown icon does not
                // follow the signal strength.
                ivBleSignal.setImageResource(R.drawable.ic_ble_signal_new_ble);
                break;
        }

        btnGetApp.setText(networkManager.translateString(getString(R.string.anna_btn)));
    }

    private void setRssiIcon() {
        // Three bands: -60 and above blue, -61 to -86 yellow (both middle branches use the same
        // image), below -86 red; e.g. -80 gives yellow and -90 red.
        if (rssi >= -60) {
            ivBleSignal.setImageResource(R.drawable.ic_robot_ble_blue);
        } else if (rssi < -60 && rssi >= -75) {
            ivBleSignal.setImageResource(R.drawable.ic_robot_ble_yellow);
        } else if (rssi < -75 && rssi >= -86) {
            ivBleSignal.setImageResource(R.drawable.ic_robot_ble_yellow);
        } else {
            ivBleSignal.setImageResource(R.drawable.ic_robot_ble_red);
        }
    }

    private void rssiIconConstraints() {
        ConstraintLayout constraintLayout = findViewById(R.id.activity_need_new_app);
        ConstraintSet constraintSet = new ConstraintSet();
        // Starts from the constraints in the layout resource, not the live layout, then pins
        // iv_rssi's top to tv_component's top and its start to tv_component's end before applying
        // the whole set to the root.
        constraintSet.clone(this, R.layout.activity_need_new_app);
        constraintSet.connect(R.id.iv_rssi, ConstraintSet.TOP, R.id.tv_component, ConstraintSet.TOP);
        constraintSet.connect(R.id.iv_rssi, ConstraintSet.START, R.id.tv_component, ConstraintSet.END);
        constraintSet.applyTo(constraintLayout);
    }
}
