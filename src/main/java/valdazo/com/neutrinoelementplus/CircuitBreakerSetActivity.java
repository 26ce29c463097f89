/*
 * Lets the user pick a breaker current for the selected circuit while keeping the combined rating
 * of all six circuits at or under 60. Settings are BCD words, such as 0x1250 for 12.50 A. onResume
 * copies all six from DISTIData into a static local array, fills the spinner and selects the
 * stored value. Each selection updates the local copy and recomputes the total; the global is
 * written only when the total is within the limit. The static BCD lookup and formatting helpers
 * are also used by CircuitEditActivity.
 */
package valdazo.com.neutrinoelementplus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

public class CircuitBreakerSetActivity extends Activity {
    // TAG for log messages
    private final static String TAG = "Neutrino Circuit Breaker Set";

    private TextView circuitNameTextView;
    private Spinner circuitBreakerSpinner;
    private int ckt;
    private String[] amperageArray;
    private ArrayAdapter<CharSequence> spinnerArrayAdapter;
    private TextView circuitAmperageTextView;
    private TextView overCurrentTV;
    /**
     * Holds the result of the latest calcCurrentTotal. updateLabels reads it to decide whether the
     * global may be written.
     */
    boolean overCurrent = false;

    // Local copy of the breaker settings, one per circuit
    private static final short[] localBreakerBCD = new short[6];

    // Supported breaker currents in BCD
    public final static short[] currentValuesBCD = {0x2500, 0x2450, 0x2400, 0x2350, 0x2300, 0x2250, 0x2200, 0x2150,
            0x2100, 0x2050, 0x2000, 0x1950, 0x1900, 0x1850, 0x1800, 0x1750, 0x1700, 0x1650,
            0x1600, 0x1550, 0x1500, 0x1450, 0x1400, 0x1350, 0x1300, 0x1250, 0x1200, 0x1150,
            0x1100, 0x1050, 0x1000, 0x0950, 0x0900, 0x0850, 0x0800, 0x0750, 0x0700, 0x0650,
            0x0600, 0x0550, 0x0500, 0x0450, 0x0400, 0x0350, 0x0300, 0x0250, 0x0200, 0x0000};


    /**
     * Linear search giving the spinner position for a BCD value. Any value not in the table maps
     * to the last index, the 0x0000 OFF entry: 0x2500 gives 0 and 0x1234 gives 47.
     */
    public static int getBreakerValBCDindex(short breakerBCDval) {
        for (int i = 0; i < currentValuesBCD.length; i++) {
            if (breakerBCDval == currentValuesBCD[i]) {
                return i;
            }
        }
        // if value does not exist, return lowest (OFF)
        return currentValuesBCD.length - 1;
    }

    // Converting BCD breaker code into a string for display and output
    public static String breakerBCD2String(short brkrBCDval) {

        // buffer for ASCII string "00.00 A"
        byte[] brkrStrBuff = {0x30, 0x30, 0x2e, 0x30, 0x30, 0x20, 0x41};

        // is breaker fully disabled -> output OFF
        if(brkrBCDval != 0x0000) {
            /*
             *   process each nibble through the buffer string
             *   nibble 3: tens place
             *   nibble 2: ones place
             *   nibble 1: tenths place
             *   nibble 0: hundredths place
             */

            // Breaker not OFF, strip BCD digits from brkrSetting value into the buffer string.
            brkrStrBuff[0] = (byte) (0x30 | (brkrBCDval >> 12) & 0x0f);
            // Here & binds tighter than |, so each digit is masked to one nibble before 0x30 is
            // ORed in. 0x1250 fills the buffer with 1, 2, 5, 0 and returns 12.50 A.
            brkrStrBuff[1] = (byte) (0x30 | (brkrBCDval >> 8) & 0x0f);
            brkrStrBuff[3] = (byte) (0x30 | (brkrBCDval >> 4) & 0x0f);
            brkrStrBuff[4] = (byte) (0x30 | brkrBCDval & 0x0f);

            // convert breakerStrBuff byte array to a US string
            return new String(brkrStrBuff, StandardCharsets.US_ASCII);

        } else {
            // Only 0x0000 prints as OFF. The decimal point and the trailing space and A are never
            // overwritten.
            return "OFF";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_breaker_set);

        circuitBreakerSpinner = findViewById(R.id.amperageSpinner);
        circuitNameTextView = findViewById(R.id.circuitNameTextView);
        circuitAmperageTextView = findViewById(R.id.circuitAmperageTextView);
        overCurrentTV = findViewById(R.id.OverCurrentWarningTV);

        // Spinners onItem click callback
        circuitBreakerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateLabels(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void populateSpinner() {
        // ckt is loaded here, and setName and every later ckt-1 index rely on it.
        ckt = DISTIData.getSwitchState();
        // Array of strings that we always bring in from our resources
        amperageArray = this.getResources().getStringArray(R.array.amperage_array25);
        //Assign it to our array adapter
        spinnerArrayAdapter = ArrayAdapter.createFromResource(this, R.array.amperage_array25, R.layout.spinner_item);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        //Apply the adapter to the spinner
        circuitBreakerSpinner.setAdapter(spinnerArrayAdapter);
    }

    private void setName() {
        circuitNameTextView.setText(DISTIData.getCircuitNameSettingString(ckt-1));
        circuitAmperageTextView.setText(breakerBCD2String(getLocalBreakerBCD(ckt - 1)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The order is required: the local copy must be loaded before setName shows it and the
        // selection callback sums it, and populateSpinner must set ckt before setName uses it.
        grabBreakerSetting();   // transfer circuit breaker settings to local variables
        populateSpinner();      // populate spinner options
        setName();              // set circuit text
        setSpinner();           // set spinner position from global
    }

    /**
     * Runs for every selection, including the one setSpinner makes on resume. The position indexes
     * both amperage_array25 and currentValuesBCD, so the two lists must hold the same values in
     * the same order.
     */
    private void updateLabels(int position) {
        // set circuit value label
        circuitAmperageTextView.setText(amperageArray[position]);
        // set local current BCD value from spinner position.
        setLocalBreakerBCD(ckt-1,currentValuesBCD[position]);
        // Only a value that differs from the global is checked. If the total is over the limit,
        // the global keeps its old value and its flag is cleared, while the local copy keeps the
        // rejected value for later totals.
        if (getLocalBreakerBCD(ckt-1)!= DISTIData.getCurrentLimitBCD(ckt-1)) {
            // new current setting -> calculate combined current
            calcCurrentTotal();
            if(!overCurrent){
                // if current is valid, update global value and flag it once BLE is ready
                DISTIData.setCurrentLimitBCD(ckt-1,getLocalBreakerBCD(ckt-1));
                // The flag is raised only while DISTIData reports BLE ready; otherwise the value
                // is stored without it.
                if(DISTIData.isBleReadyFlag()){
                    DISTIData.setCurrentLimitFlag(true);
                }
            }else{
                DISTIData.setCurrentLimitFlag(false);
            }
        }
        // This second pass refreshes the warning even when the value matched the global.
        calcCurrentTotal();
    }

    /**
     * Sums the six local settings by turning each BCD word into its table index and passing that
     * index to DISTIData.getBreakerVal. A total above 60.0 turns the label red, shows the warning
     * and sets overCurrent. Otherwise the label is gold and the warning is hidden but keeps its
     * space.
     */
    private void calcCurrentTotal() {
        double currentLimit = 60.0;
        // add together current values
        double amperageTotal = DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(0))) + DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(1))) + DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(2))) + DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(3))) + DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(4))) + DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(5)));
        // if over 60A error -> don't update
        if(amperageTotal >currentLimit){
            // set warning text to warning color
            circuitAmperageTextView.setTextColor(getResources().getColor(R.color.Red));
            // show warning text
            overCurrentTV.setVisibility(View.VISIBLE);
            overCurrent = true;
        } else {
            circuitAmperageTextView.setTextColor(getResources().getColor(R.color.Gold));
            overCurrentTV.setVisibility(View.INVISIBLE);
            overCurrent = false;
        }
    }

    private void setSpinner() {
        // Selecting this index runs updateLabels through the listener. An unknown stored value
        // selects the OFF entry.
        circuitBreakerSpinner.setSelection(getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(ckt-1)));
    }

    // set local breaker settings from saved global preferences
    private static void grabBreakerSetting() {

        // transfer 6 circuit breaker values (0-5) from globals over to shorts.
        for (int j=0; j<6;j++) {
            // Indexes 0-5 are the six circuits, so ckt-1 must stay in that range.
            localBreakerBCD[j] = DISTIData.getCurrentLimitBCD(j);       // circuit breaker settings
        }
        return;
    }



    // Read local breaker settings in BCD code
    private static short getLocalBreakerBCD(int circuitIndex){
        // The array is static, so it is shared by every instance and keeps its values until
        // grabBreakerSetting reloads it.
        return localBreakerBCD[circuitIndex];
    }


    // Write local breaker settings in BCD code
    private static void setLocalBreakerBCD(int circuitIndex, short breakerBCDval) {
        localBreakerBCD[circuitIndex] = breakerBCDval;
        return;
    }

}
