/*
 * Lets the user pick a low-voltage alarm level from a spinner and shows the matching shutdown
 * level. The alarm and shutdown string arrays are parallel: the same spinner position reads both.
 * Each selection stores both strings, the BCD value for that position and the index in DISTIData.
 * onResume rebuilds the spinner and restores the stored index, so the screen reopens on the last
 * choice.
 */
package valdazo.com.neutrinoelementplus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

public class VoltageAlarmSetActivity extends Activity
{
    //View objects
    private Spinner alarmVoltageSpinner;
    private TextView alarmVoltage;
    private TextView shutDownVoltage;

    private String alarmArray[];
    private String shutdownArray[];


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voltage_alarm_set);

        //Instantiate UI views

        //Spinner
        alarmVoltageSpinner = findViewById(R.id.voltageAlarmSpinner);

        //Text views
        alarmVoltage = findViewById(R.id.alarmVoltageTextView);
        shutDownVoltage = findViewById(R.id.shutdownVoltageTextView);

        // The arrays this listener reads are filled in onResume, after the listener is set but
        // before the spinner gets an adapter to select from.
        alarmVoltageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {

                alarmVoltage.setText(alarmArray[position]);
                // shutdown_array must have at least as many entries as alarm_array, whose entries
                // fill the spinner, or this index goes out of range.
                shutDownVoltage.setText(shutdownArray[position]);

                DISTIData.setAlarmVoltageString(alarmArray[position]);
                DISTIData.setShutdownVoltageString(shutdownArray[position]);
                DISTIData.setAlarmValueBCD(DISTIData.getAlarmValBCD(position));
                DISTIData.setalarmVoltageIndex(position);


                // The alarm flag is raised only while the BLE ready flag is set; a choice made
                // otherwise is stored but not flagged.
                if (DISTIData.isBleReadyFlag())
                {
                    DISTIData.setAlarmValueFlag(true);
                }

            }


            public void onNothingSelected(AdapterView<?> parentView)
            {

            }
        });

    }

    private void populateSpinner()
    {
        //Alarm array
        alarmArray = getResources().getStringArray(R.array.alarm_array);

        //Shutdown array
        shutdownArray = getResources().getStringArray(R.array.shutdown_array);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.alarm_array, R.layout.spinner_item);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.spinner_item);

        // Apply the adapter to the spinner
        alarmVoltageSpinner.setAdapter(adapter);


    }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume, so the arrays and adapter are rebuilt before the stored index is
        // applied.
        populateSpinner();

        //Set the UI values
        alarmVoltage.setText(DISTIData.getAlarmVoltageString());
        shutDownVoltage.setText(DISTIData.getShutdownVoltageString());

        alarmVoltageSpinner.setSelection(DISTIData.getalarmVoltageIndex());

    }


}
