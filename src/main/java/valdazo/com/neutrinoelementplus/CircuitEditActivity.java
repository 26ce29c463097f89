/*
 * Acts as the per-circuit settings hub. It renames the circuit and shows the current breaker,
 * off-timer and auto state, and each button opens the screen that edits that setting. onResume
 * reads the selected circuit from DISTIData before breakerCheck uses it, so the two calls must
 * keep that order. Name edits are saved on every text change once they fit, and the auto and timer
 * controls are disabled while the breaker is OFF.
 */
package valdazo.com.neutrinoelementplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CircuitEditActivity extends Activity {

    private static final String TAG = "Circuit Edit";
    private int ckt;
    private LinearLayout autoCircuit;
    private LinearLayout offTimer;
    private EditText circuitNameEditText;
    private Button circuitBreakerButton, autoCircuitButton, circuitTimerButton;
    private String[] stringArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_edit);

        //setup buttons and the circuit name field
        circuitBreakerButton = findViewById(R.id.circuitBreakerSettingButton);
        //timer button
        circuitTimerButton = findViewById(R.id.OffTimerSettingButton);
        //auto set button
        autoCircuitButton = findViewById(R.id.autoCircuitButton);
        // Add listener to Edit Text
        circuitNameEditText = findViewById(R.id.circuitNameEditText);
        autoCircuit = findViewById(R.id.autoCircuit);
        offTimer = findViewById(R.id.offTimer);
        circuitNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setCircuitNameOnChange();
            }
        }); //add main add listener
    }


    // method for when the activity opens again
    @Override
    public void onResume() {
        super.onResume();
        setCircuitNameOnStart();
        breakerCheck();
    }

    private void setCircuitNameOnStart() {
        /* get the number of button from the main screen.
        onResume gets the current state of the button so
        that the UI can be set to the right output.*/
        ckt = DISTIData.getSwitchState();
        /* setting the delay label on box
        get saved delay setting for this output from the DISTI global variables
        getter call*/
        short delayValue = DISTIData.getDelayValueIndex(ckt - 1);
        // get delay array
        stringArray = this.getResources().getStringArray(R.array.delay_array);
        // The saved name is shown only as a hint, since the code never sets the field's text.
        circuitNameEditText.setHint(DISTIData.getCircuitNameSettingString(ckt - 1));
        // show the current breaker setting
        circuitBreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(ckt - 1)));
        // The last delay entry stands for the shutdown-voltage option, so the button shows
        // DISTIData's voltage string instead of the array text.
        if (delayValue == (stringArray.length - 1)) {
            /*If the last array entry is selected, set the button to the shutdown voltage setting. */
            circuitTimerButton.setText(DISTIData.getShutdownVoltageString());
        } else {
            circuitTimerButton.setText(stringArray[delayValue]);
        }
        // get setpoint global
        short setpoint = DISTIData.getTemperatureIndexSetPoint(ckt - 1);
        // get high 4 bits and shift by 12 to get interrupt type
        int interruptType = (setpoint & 0xf000) >> 12;
        // Bits 12-15 equal to 7 mark program-relay mode, as in AutoSetActivity: set point 0x7003
        // shows the on text and 0x0003 the off text.
        if(interruptType == DISTIData.CktRELAY){
            autoCircuitButton.setText(getResources().getText(R.string.onText));
        } else{
            autoCircuitButton.setText(getResources().getText(R.string.offText));
        }
    }

    /**
     * Called after every edit. Names over 16 characters turn red and are not saved, so the last
     * accepted name stays in DISTIData. Shorter names are saved, echoed into the hint and flagged.
     */
    private void setCircuitNameOnChange() {
        String newCircuitNameString = circuitNameEditText.getText().toString();
        //if the name is over the allotted number of letters, it will turn red until value is good
        if (newCircuitNameString.length() > 16) {
            circuitNameEditText.setTextColor(getResources().getColor(R.color.Red));
        } else {
            //if the name is fine, it will turn gold and the name will save
            circuitNameEditText.setTextColor(getResources().getColor(R.color.Gold));
            DISTIData.setCircuitNameSettingString(ckt - 1, newCircuitNameString);
            circuitNameEditText.setHint(DISTIData.getCircuitNameSettingString(ckt - 1));
            DISTIData.setCircuitNameFlag(true); // flag Name has changed
        }
    }

    /**
     * 0x0000 is the OFF breaker value, so both the buttons and their container rows for auto and
     * timer are dimmed and made unclickable. Any other value restores them.
     */
    private void breakerCheck(){
        // Disallow Auto and timer settings if breaker is OFF
        if (DISTIData.getCurrentLimitBCD(ckt - 1) == 0) {
            autoCircuitButton.setClickable(false);
            autoCircuit.setClickable(false);
            autoCircuit.setAlpha(0.5f);
            circuitTimerButton.setClickable(false);
            offTimer.setClickable(false);
            offTimer.setAlpha(0.5f);
        } else {
            autoCircuitButton.setClickable(true);
            autoCircuit.setClickable(true);
            autoCircuit.setAlpha(1.0f);
            circuitTimerButton.setClickable(true);
            offTimer.setClickable(true);
            offTimer.setAlpha(1.0f);
        }
    }


    public void goToAppPreferences(View view) {
        Intent AppPreferencesIntent = new Intent(this, EnvironmentalSettingsActivity.class);
        startActivity(AppPreferencesIntent);
    }


    //This section handles the transition to other activities.
    public void goToCircuitBreakerSettingView(View view) {
        // These intents carry no extras; the shown target screens read the circuit from
        // DISTIData.getSwitchState() themselves.
        Intent CircuitBreakerIntent = new Intent(this, CircuitBreakerSetActivity.class);
        startActivity(CircuitBreakerIntent);
    }

    public void goToCircuitTimerSettingView(View view) {
        Intent CircuitTimerIntent = new Intent(this, CircuitTimerDelaySetActivity.class);
        startActivity(CircuitTimerIntent);
    }


    public void goToAutoSettingView(View view) {
        Intent CircuitAutoIntent = new Intent(this, AutoSetActivity.class);
        startActivity(CircuitAutoIntent);
    }


}
