/*
 * Chooses the off-timer delay for the selected circuit from the delay_array list. onResume reloads
 * the circuit and its stored delay index from DISTIData, refreshes the labels, rebuilds the
 * spinner and selects the stored entry. Each selection is written straight back to DISTIData with
 * the delay flag raised.
 */
package valdazo.com.neutrinoelementplus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class CircuitTimerDelaySetActivity extends Activity {
    private int ckt; // Selected circuit number
    private int index; // Pointer into the timer delay array
    private String[] delayArray; // Array of strings that correspond to delay types
    private Spinner circuitTimerSpinner;
    private TextView circuitNameTextView, circuitDelayTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_timer_delay_set);

        circuitTimerSpinner = findViewById(R.id.delaySpinner);
        circuitNameTextView = findViewById(R.id.circuitNameTextView);
        circuitDelayTextView = findViewById(R.id.circuitDelayTextView);
        //onResume calls setName
        getIndex();

        // Spinner onItem click callback
        circuitTimerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Saving happens on every selection callback, so a selection made by code in
                // onResume is written and flagged as well as one made by the user.
                saveSelection(position);
                updateLabels(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        getIndex();         // get the current index of the circuit timer delay value
        setName();
        // Re-populate spinner options on resume
        populateSpinner();
        circuitTimerSpinner.setSelection(index);
    }

    private void setName() {
        circuitNameTextView.setText(DISTIData.getCircuitNameSettingString(ckt-1));
        // Update label
        updateLabels(index);
    }

    /**
     * Must run before setName or updateLabels, which use ckt, index and delayArray. onCreate calls
     * it too, so delayArray exists before the listener can fire.
     */
    private void getIndex() {
        // Get the button pushed from the main activity then set the output
        // variable accordingly
        ckt = DISTIData.getSwitchState();
        /* Get the saved delay index (not the string) for this output
         * from the global variables. */
        index = DISTIData.getDelayValueIndex(ckt - 1);
        // get delay array
        delayArray = this.getResources().getStringArray(R.array.delay_array);
    }

    private void populateSpinner() {
        // Create new array adapter using the string array and a spinner layout
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(this, R.array.delay_array, R.layout.spinner_item);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_item);
        // Apply the adapter to the spinner
        circuitTimerSpinner.setAdapter(arrayAdapter);
    }


    /*  Save the delay index for the selected circuit to the global
     *  variables and set the delay time flag. */
    private void saveSelection(int position) {
        DISTIData.setDelayValueIndex(ckt - 1, (byte) position);
        DISTIData.setDelayTimeFlag(true);
    }

    private void updateLabels(int position) {
        // Entry 26 is shown with DISTIData's shutdown-voltage string rather than its array text;
        // CircuitEditActivity does the same for the last delay_array entry.
        if (position == 26) {
            circuitDelayTextView.setText(DISTIData.getShutdownVoltageString());
        } else {
            circuitDelayTextView.setText(delayArray[position]);
        }

    }

}
