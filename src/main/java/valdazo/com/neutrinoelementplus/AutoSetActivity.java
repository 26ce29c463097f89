/*
 * Edits one circuit's automatic control, which is stored as two packed values: a 16-bit set point
 * holding the automatic mode and a temperature index, and a program-relay byte holding a
 * temperature selection and a PWM index. onResume reads the selected circuit from DISTIData, fills
 * the three spinners and positions them from the stored values. Spinner and switch callbacks then
 * rewrite the packed fields in place. onPause puts the mode back into the top four bits and writes
 * the set point and relay to DISTIData, with their flags, when saveFlag is set. The momentary
 * spinner instead edits the circuit's generalStore1 word and saves it at once.
 */
package valdazo.com.neutrinoelementplus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class AutoSetActivity extends Activity {

    // TAG for log messages
    private final static String TAG = "Auto Circuit";
    // CKT index
    private int ckt;

    // Spinners
    private Spinner autoControlSpinner;
    private Spinner pwmSetSpinner;
    private Spinner momentarySpinner;

    private TextView autoValueTextView, circuitPWM, circuitNameTextView;
    private Switch relayEnableSW;

    // Auto control and program relay index
    private byte autoMode = 0;                              // auto mode taken from the upper 4 bits of the set point
    /**
     * Bits 12-15 hold the automatic mode and bits 0-5 the temperature index.
     */
    private short setPoint;                                 // set point set from saved global
    private int pwm_ptr;                                    // pointer value for PWM array
    private String[] altArray, pwmArray;                    // string arrays for spinners
    /**
     * Bits 0-1 hold the relay's temperature selection, and bits from 2 up hold the PWM index.
     */
    private byte progRelay;                                 // set value of the program relay
    /**
     * Copy of this circuit's generalStore1 word. A low nibble of exactly 2 marks a momentary
     * circuit, bits 8-11 hold the momentary index, and updateMOM sets bits 12-15 for PWM circuits.
     */
    private short cktMode;                                  // mode for momentary and level set
    private int pwm_length, mom_length, temp_length;        // array length for error correction
    private boolean switched;                               // flag is DISTI pwm circuit
    private boolean relayEnabled;                           // flag to allow setting of program relay
    private boolean momentary;
    /**
     * Set before code moves the PWM spinner, so the next PWM selection callback only clears it and
     * does not run updatePWM.
     */
    private boolean blockUpdate;
    /**
     * Cleared on every resume. onPause writes to DISTIData only when a switch change, a
     * temperature or PWM selection, a load error or the all-zero reset case has set it.
     */
    private boolean saveFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_set);

        // bind controls to variables
        autoControlSpinner = findViewById(R.id.autoSpinner);
        pwmSetSpinner = findViewById(R.id.pwmSpinner);
        momentarySpinner = findViewById(R.id.momSpinner);

        circuitNameTextView = findViewById(R.id.circuitNameTextView);
        autoValueTextView = findViewById(R.id.autoSelectionTextView);
        circuitPWM = findViewById(R.id.PWMsettingTextView);
        relayEnableSW = findViewById(R.id.relayEnable);

        // set onItem callbacks
        autoControlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateTEMP(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        pwmSetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(blockUpdate){
                    blockUpdate = false;
                }else {
                    updatePWM(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        momentarySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateMOM(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        relayEnableSW.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the switch only selects relay mode 7 and keeps the stored relay byte.
                // Unchecking clears mode, relay and set point and re-runs setSpinner; the switch
                // is already off then, so its setChecked(false) raises no second callback.
                if(relayEnableSW.isChecked()){
                    autoMode = 7;
                } else{
                    autoMode = 0;
                    progRelay = 0;
                    setPoint = 0;
                    circuitPWM.setText(pwmArray[0]);
                    setSpinner();
                }
                // Both paths request a save. This includes the case where setSpinner changes the
                // switch state while restoring stored values.
                saveFlag = true;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        /* No automode or program relay settings. Reset. */
        if(((setPoint & 0xfff) == 0) & (progRelay == 0)) {
            // The low 12 bits hold no index and there is no relay value, so the mode bits are
            // dropped as well and the zero is saved even if nothing else changed.
            setPoint = 0;
            saveFlag = true;      // flag a save is required
        } else {
            // Set automode bits
            setPoint = (short) (setPoint | (autoMode << 12));
        }
        // Before this point, the else branch ORs autoMode into bits 12-15: mode 7 with set point
        // 0x0003 gives 0x7003. The values reach DISTIData at index ckt-1 only when saveFlag was
        // set.
        if(saveFlag){
            // save setPoint and program relay to global and flag them
            DISTIData.setTemperatureIndexSetPoint(ckt-1,setPoint);
            DISTIData.setTemperatureSetPointFlag(true);
            DISTIData.setProgRelay(ckt-1, progRelay);
            DISTIData.setProgRelaySaveFlag(true);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        saveFlag = false;
        // The order is required. setView loads ckt, setPoint, autoMode, cktMode and progRelay;
        // populateSpinners fills the arrays and length fields; setSpinner needs both.
        setView();
        populateSpinners();     // method that populates the spinners
        setSpinner();           // method to set the current spinner positions
    }

    private void setView(){
        ckt = DISTIData.getSwitchState();
        switched = DISTIData.isCircuitPWMFlag(ckt - 1);
        circuitNameTextView.setText(DISTIData.getCircuitNameSettingString(ckt - 1));
        setPoint = DISTIData.getTemperatureIndexSetPoint(ckt-1);
        // Keeps bits 12 and up and shifts them down, so 0x7005 gives mode 7. The short is
        // sign-extended first, so a set top bit yields a negative mode.
        autoMode = (byte) ((setPoint & ~0xfff) >> 12);
        cktMode = DISTIData.generalStore1[ckt-1];
        momentary = (cktMode & DISTIData.CKT_MODE_MASK) == CircuitControlActivity.Momentary;

        // Get saved program relay setting and set program relay enable switch
        if(DISTIData.isProgRelayReceivedFlag()){
            // When the received flag is set, the stored relay byte is used and the switch is live.
            // Otherwise the switch is dimmed and unclickable, and the relay starts at zero.
            relayEnabled = true;
            progRelay = DISTIData.getProgRelay(ckt-1);
            relayEnableSW.setClickable(true);
            relayEnableSW.setAlpha(1.0f);
        } else {
            relayEnabled = false;
            progRelay = 0x00;
            relayEnableSW.setClickable(false);
            relayEnableSW.setAlpha(0.5f);
        }
    }

    private void populateSpinners() {
        updateAutoControlSpinner(); //populate the temperature control selection spinner
        // set momentary spinner visibility
        if(momentary){
            momentarySpinner.setVisibility(View.VISIBLE);
        } else {
            momentarySpinner.setVisibility(View.GONE);
        }

        // populate the PWM selection spinner
        // Array of strings that we always bring in from our resources
        pwmArray = getResources().getStringArray(R.array.pwm_set_array);
        pwm_length = pwmArray.length;        // set arraySpinner max length for error correction
        // Assign array
        ArrayAdapter<CharSequence> arrayAdapterPWM = ArrayAdapter.createFromResource(this, R.array.pwm_set_array, R.layout.spinner_item);
        arrayAdapterPWM.setDropDownViewResource(R.layout.spinner_item);
        // Apply array adapter to the spinner
        pwmSetSpinner.setAdapter(arrayAdapterPWM);

        // populate momentary spinner
        ArrayAdapter<CharSequence> arrayAdapterMom = ArrayAdapter.createFromResource(this, R.array.momArray, R.layout.spinner_item);
        // setSpinner uses this count to range-check the momentary index taken from cktMode.
        mom_length = arrayAdapterMom.getCount();
        arrayAdapterMom.setDropDownViewResource(R.layout.spinner_item);
        momentarySpinner.setAdapter(arrayAdapterMom);
    }

    private void updateAutoControlSpinner(){
        // Get a copy of the label array to track available temperature settings
        altArray = getResources().getStringArray(R.array.relayArrayL);
        // The labels come from relayArrayL while the spinner shows relayArray. temp_length and the
        // label lookup in updateTEMP both rely on the two arrays lining up.
        temp_length = altArray.length;
        // selection spinner adapter
        ArrayAdapter<CharSequence> autoAdapter = ArrayAdapter.createFromResource(this, R.array.relayArray, R.layout.spinner_item);
        autoAdapter.setDropDownViewResource(R.layout.spinner_item);
        autoControlSpinner.setAdapter(autoAdapter);
    }

    /**
     * Only mode 7 decodes the relay byte; other modes take the temperature from the set point's
     * low six bits and start PWM at 0. A bad temperature or PWM index shows a toast and zeroes the
     * set point, relay and PWM pointer with a save requested. A bad momentary index instead resets
     * cktMode in generalStore1 straight away.
     */
    private void setSpinner(){
        int temp_ptr;
        int errFlag = 0;
        // Program relay active
        if (autoMode == DISTIData.CktRELAY){
            // Example: progRelay 0x16 gives temp_ptr 2, and pwm_ptr is 0x14 >> 2 = 5.
            temp_ptr = progRelay & 0x03;
            pwm_ptr = (progRelay & 0x7c) >> 2;
            relayEnableSW.setChecked(true);     // turn relay enable high
        } else {
            temp_ptr = setPoint & DISTIData.INDEXMASK;                    // current temperature index
            pwm_ptr = 0;                                    // current pwm index
            relayEnableSW.setChecked(false);
        }
        // updating spinners, skip the next PWM spinner update
        blockUpdate = true;
        // if index exists -> update
        if(temp_ptr <= (temp_length - 1)){
            autoControlSpinner.setSelection(temp_ptr, true);
        } else {
            Toast.makeText(this, "Temperature selection range error.", Toast.LENGTH_LONG).show();
            errFlag = 1;
        }
        // if index exists -> update
        if(pwm_ptr <= (pwm_length -1)) {
            pwmSetSpinner.setSelection(pwm_ptr,true);
            circuitPWM.setText(pwmArray[pwm_ptr]);          // update PWM label
        } else{
            Toast.makeText(this, "PWM selection range error.", Toast.LENGTH_LONG).show();
            errFlag = 1;
        }
        // Bits 8-11 hold the momentary index, so cktMode 0x0302 gives 3.
        int mom = (cktMode & 0x0f00) >> 8;
        if(mom <= (mom_length - 1)){
            momentarySpinner.setSelection(mom);
        } else {
            cktMode = 0x0000;
            DISTIData.generalStore1[ckt-1] = cktMode;
            DISTIData.setGeneralStore1Flag(true);
            Toast.makeText(this, "Momentary selection range error.",Toast.LENGTH_LONG).show();
        }
        // initialize the setpoint to 0 if there was an error loading spinners
        if (errFlag != 0){
            pwm_ptr = 0;
            setPoint = 0;
            progRelay = 0x00;
            saveFlag = true;
        }
    }

    /**
     * Runs on every temperature selection, including those made by code. Mode 0 forces everything
     * back to off. Mode 7 writes the position into the relay's low two bits, or clears the relay
     * if the switch is unavailable. Other modes write the position into the set point's low six
     * bits.
     */
    private void updateTEMP(int position){
        if(autoMode == DISTIData.CktOFF){
            // not active -> set autoControl spinner to OFF
            autoControlSpinner.setSelection(0,true);
            pwmSetSpinner.setSelection(0,true);
            relayEnableSW.setChecked(false);
        } else{
            if (autoMode == DISTIData.CktRELAY){
                // if relay active
                if(relayEnabled){
                    progRelay = (byte) (progRelay & 0xfc);
                    progRelay = (byte) (progRelay | (position & 0x03));     // update relay
                } else {
                    progRelay = 0x00;
                    autoControlSpinner.setSelection(0,true);
                }
            } else{
                setPoint = (short) (setPoint & 0xffc0);     // clear lower 6 bits
                // Example: 0x7015 & 0xffc0 = 0x7000, and position 3 then gives 0x7003.
                setPoint = (short) (setPoint | (position & DISTIData.INDEXMASK));    // update tempIndex value in the lowest 6 bits
            }
            saveFlag = true;

            int pwmSelection;
            // Position 0 means off, so PWM goes to 0. Otherwise a PWM circuit takes the last
            // pwmValuesArray index, and other circuits reuse the previous PWM index or take 1 as
            // the lowest on setting.
            if(position == 0){
                if(autoMode != DISTIData.CktRELAY){
                    relayEnableSW.setChecked(false);
                }
                pwmSelection = 0;
            } else{
                // If PWM on
                if(switched){
                    pwmSelection = DISTIData.pwmValuesArray.length - 1;
                } else /*If there is no previous pwm value, use lowest on*/
                    if (pwm_ptr == 0){
                    pwmSelection = 1;
                } else {
                    pwmSelection = pwm_ptr;
                }
            }
            pwmSetSpinner.setSelection(pwmSelection, true);     // set PWM spinner
        }
        autoValueTextView.setText(altArray[position]);
    }

    /**
     * Coerces a PWM choice to what the mode allows. Mode 0 pins it to 0 and clears the set point.
     * In mode 7, an empty temperature selection or an unavailable relay forces 0, a PWM circuit is
     * held at the last pwmValuesArray index, and other circuits stay at 1 or above. Only mode 7
     * stores the result, and the label shows the coerced position.
     */
    private void updatePWM(int position) {
        if (autoMode == DISTIData.CktOFF) {
            pwmSetSpinner.setSelection(0,true);
            setPoint = 0;
        } else {
            if (autoMode == DISTIData.CktRELAY) {
                // If there is nothing loaded into program relay or the relayEnableSW is in off mode
                // then set PWM spinner to 0
                if(((progRelay & 0x03) < 1) | !relayEnabled) {
                    position = 0;
                } else if(switched){
                    // if circuit already PWM, don't allow modify
                    if (position != (DISTIData.pwmValuesArray.length - 1)) {
                        position = DISTIData.pwmValuesArray.length - 1;
                    }
                } else {
                    // keep the circuit on at the lowest PWM setting
                    if(position == 0){
                        position = 1;
                    }
                }
                progRelay = (byte) (progRelay & 0x03);
                // Keeps the temperature bits and puts the PWM index from bit 2 up: temperature 2
                // with position 5 gives 0x02 | 0x14 = 0x16.
                progRelay = (byte) (progRelay | ((position & 0x3f) << 2));      // update
                saveFlag = true;
            }

            circuitPWM.setText(pwmArray[position]);     // update PWM label
        }
    }

    /**
     * Clears the whole upper byte and writes the momentary choice into bits 8-11, so 0x0302 with
     * position 1 gives 0x0102. For a PWM circuit, bits 12-15 get the last momArray index and the
     * PWM pointer is pinned to the last pwmValuesArray entry. The word is stored and flagged here,
     * not in onPause.
     */
    private void updateMOM(int position){
        cktMode = (short) (cktMode & 0x00ff);
        if(switched){
            cktMode = (short)(cktMode | (getResources().getStringArray(R.array.momArray).length -1) << 12);
            pwm_ptr = DISTIData.pwmValuesArray.length - 1;
        }
        cktMode = (short) (cktMode | (position & 0x0f) << 8);
        circuitPWM.setText(pwmArray[pwm_ptr]);
        // Set only when the PWM spinner moves, so the resulting callback skips updatePWM.
        blockUpdate = pwmSetSpinner.getSelectedItemPosition() != pwm_ptr;
        pwmSetSpinner.setSelection(pwm_ptr,true);
        DISTIData.generalStore1[ckt-1] = cktMode;
        DISTIData.setGeneralStore1Flag(true);
    }
}
