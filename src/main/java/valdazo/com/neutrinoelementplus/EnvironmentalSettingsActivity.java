/*
 * Shows and edits four unit and display settings held in DISTIData, along with the app and DISTI
 * version strings and an optional sunrise/sunset panel. onCreate binds the views and gives each
 * switch a listener that writes the switch state into DISTIData and raises one of two update
 * flags. onResume copies the stored values back onto the switches, fills in the versions and
 * refreshes the sun panel. checkSunset is shared by onResume and the clock switch, so the sun
 * panel is rebuilt whenever the clock mode changes.
 */
package valdazo.com.neutrinoelementplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

public class EnvironmentalSettingsActivity extends Activity {   //Class definition. Extends Activity. Includes button press handlers.

    /**
     * Each switch's checked state stands for one DISTIData setting; for speed and temperature,
     * checked means the metric unit, so the stored boolean is the inverse of the switch.
     */
    private Switch heightUnitSettingSwitch;
    private Switch speedUnitSettingSwitch;
    private Switch tempUnitSettingSwitch;
    private Switch clockTypeSettingSwitch;
    private TextView appVersionTextView;
    private TextView distiVersionTextView;
    private TextView sunRiseTextView;
    private TextView sunSetTextView;
    private TextView dateTextView;
    private RelativeLayout sunViewLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {    //onCreate function.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_environmental_settings);   //Sets activity XML to this activity.
        heightUnitSettingSwitch = findViewById(R.id.heightUnitSettingSwitch);  //Finds switch by ID
        speedUnitSettingSwitch = findViewById(R.id.speedUnitSettingSwitch);    //Finds switch by ID
        tempUnitSettingSwitch = findViewById(R.id.tempUnitSettingSwitch);  //Finds switch by ID
        clockTypeSettingSwitch = findViewById(R.id.clockTypeSettingSwitch);    //Finds switch by ID
        appVersionTextView = findViewById(R.id.Version_APP); //Finds textview by ID
        distiVersionTextView = findViewById(R.id.Version_DISTI); //Finds textview by ID
        sunRiseTextView = findViewById(R.id.sunriseTV);  //Finds textview by ID
        dateTextView = findViewById(R.id.dateTV);    //Finds textview by ID
        sunSetTextView = findViewById(R.id.sunsetTV);    //Finds textview by ID
        sunViewLayout = findViewById(R.id.sunViewLayout);  //Finds relative layout by ID
        // Height and speed changes raise the PWM update flag, while temperature and clock changes
        // raise the memory update flag; the listeners only record the flag and send nothing
        // themselves.
        heightUnitSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  //If listener is triggered.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {    //When the switch is changed.
                if (heightUnitSettingSwitch.isChecked()) {  //Checks for switch
                    DISTIData.setElevationMode(true);   //Turns elevation mode on
                } else {
                    DISTIData.setElevationMode(false);  //Turns elevation mode off
                }
                DISTIData.setCktPWMUpdateFlag(true);
            }
        });
        speedUnitSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  //If listener is triggered.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {    //When the switch is changed.
                if (speedUnitSettingSwitch.isChecked()) {   //Checks for switch
                    DISTIData.setMilesPerHour(false);   //Sets to kph data
                } else {
                    DISTIData.setMilesPerHour(true);    //Sets to MPH data
                }
                DISTIData.setCktPWMUpdateFlag(true);
            }
        });
        tempUnitSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  //If listener is triggered.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {    //When the switch is changed.
                if (tempUnitSettingSwitch.isChecked()) {    //Checks for switch
                    DISTIData.settempFahrenheit(false); //Sets to Celcius data
                } else {
                    DISTIData.settempFahrenheit(true);  //Sets to Fahrenheit data
                }
                DISTIData.setCktMemoryUpdateFlag(true);
            }
        });
        clockTypeSettingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  //If listener is triggered.
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {    //When the switch is changed.
                if (clockTypeSettingSwitch.isChecked()) {   //Checks for switch
                    DISTIData.setClock24mode(true); //Sets clock type to 24 hour.
                } else {
                    DISTIData.setClock24mode(false);    //Sets clock type to 12 hour
                }
                DISTIData.setCktMemoryUpdateFlag(true);
                // Rebuilds the sun strings right after the new clock mode is stored, so the panel
                // is redrawn with that mode already in DISTIData.
                checkSunset();
                }
            });
    }

    @Override
    public void onResume() {    //on Resume function.
        super.onResume();
            // setChecked fires a switch's listener only when its state actually changes, so
            // syncing a switch whose stored value differs from its current state also raises that
            // switch's update flag.
            switchInit();
            setVersions();
            checkSunset();
    }

    /**
     * Speed and temperature are negated to match the checked-means-metric mapping: for example,
     * isMilesPerHour() true leaves the speed switch unchecked.
     */
    private void switchInit(){  //Initializes switches
        heightUnitSettingSwitch.setChecked(DISTIData.isElevationMode());    //Sets switch
        speedUnitSettingSwitch.setChecked(!DISTIData.isMilesPerHour()); //Sets switch
        tempUnitSettingSwitch.setChecked(!DISTIData.istempFahrenheit()); //Sets switch
        clockTypeSettingSwitch.setChecked(DISTIData.isClock24mode());   //Sets switch
    }

    private void setVersions(){ //sets version variables.
        appVersionTextView.setText(DISTIData.getAPPVersion());  //Sets the app version
        distiVersionTextView.setText(DISTIData.getDISTIVersion());  //Sets the distiversion
    }

    private void checkSunset() {    //Checks for sunset status.
        // The panel is filled and shown only while the sun flag is set; otherwise it is hidden and
        // its text views are left as they were.
        if (DISTIData.isSunSetFlag()) { //Checks for sunrise and seet flag.
            // setSunString runs first so that slots 0, 1 and 2 hold the current sunrise, date and
            // sunset strings before they are read.
            SessionController.setSunString();   //updates sunrisestring array.
            sunRiseTextView.setText(DISTIData.getSunRiseStrings(0));    //Sets sunrisetime
            dateTextView.setText(DISTIData.getSunRiseStrings(1));   //Sets date
            sunSetTextView.setText(DISTIData.getSunRiseStrings(2)); //Sets sunsettime
            sunViewLayout.setVisibility(View.VISIBLE);  //Shows view.
        } else {    //if flag are not set, do not show view
            // INVISIBLE rather than GONE keeps the layout's space reserved, so the surrounding
            // views do not shift when the panel hides.
            sunViewLayout.setVisibility(View.INVISIBLE);    //make view invisible.
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it opens the NBB list screen on top of this
     * one.
     */
    public void goToNbbList(View v) {   //Gets called when view button is pressed. Changes activities to nbb list.
        startActivity(new Intent(this, NbbListActivity.class)); //Starts nbb list activity.
    }
}
