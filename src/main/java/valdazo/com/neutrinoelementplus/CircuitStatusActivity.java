/*
 * Shows six circuits' names, current readings, breaker limits and the alarm and shutdown voltages,
 * all read from the static DISTIData store. Each time the activity resumes it starts a Timer that
 * fires about every 333 ms. The Timer only posts a message, and the main-thread Handler does the
 * work: it refreshes the current readings, advances the shared tick counter and runs
 * checkConnection. While the BLE link is ready, checkConnection sends at most one command frame
 * per tick, redraws the fault colours and keeps the screen on. onPause cancels the Timer, and each
 * breaker button records its circuit in DISTIData before opening the breaker-setting activity.
 */
package valdazo.com.neutrinoelementplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity behind the circuit status screen; the view fields stay valid from onCreate until the
 * activity is destroyed, and every refresh writes to them on the main thread.
 */
public class CircuitStatusActivity extends Activity {

    private final static String TAG = "Neutrino";

    private TextView circuit1NameTextView;
    private TextView circuit2NameTextView;
    private TextView circuit3NameTextView;
    private TextView circuit4NameTextView;
    private TextView circuit5NameTextView;
    private TextView circuit6NameTextView;
    private TextView circuit1CurrentTV;
    private TextView circuit2CurrentTV;
    private TextView circuit3CurrentTV;
    private TextView circuit4CurrentTV;
    private TextView circuit5CurrentTV;
    private TextView circuit6CurrentTV;
    private TextView shutDownVoltageTextView;
    private TextView totalBreakerTextView;
    private TextView totalCurrentTextView;
    private Button alarmVoltageButton;
    private Button circuit1BreakerButton;
    private Button circuit2BreakerButton;
    private Button circuit3BreakerButton;
    private Button circuit4BreakerButton;
    private Button circuit5BreakerButton;
    private Button circuit6BreakerButton;
    private ProgressBar circuit1ProgressBar;
    private ProgressBar circuit2ProgressBar;
    private ProgressBar circuit3ProgressBar;
    private ProgressBar circuit4ProgressBar;
    private ProgressBar circuit5ProgressBar;
    private ProgressBar circuit6ProgressBar;
    /**
     * The Handler runs the refresh on the main thread, the TimerTask only posts to it, and the
     * Timer is rebuilt on each resume because a cancelled Timer cannot be scheduled again.
     */
    private Handler timeHandler;
    private TimerTask updateTask;
    private Timer updateTimer;
    /**
     * Circuit number, 1 to 6, taken from DISTIData when the activity resumes; checkConnection's
     * switch uses it to choose which circuit's limit to send, and any other value matches no case,
     * so nothing is sent and the current-limit flag stays set.
     */
    private int ckt;

    /**
     * This is called when the activity is first created. It looks up all of the text fields,
     * buttons and progress bars and creates the handler that refreshes the screen.
     * @param savedInstanceState bundle of information passed to the activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated before the lookups below, otherwise findViewById returns
        // null and the first refresh throws.
        setContentView(R.layout.activity_circuit_status);

        // Define the permanent items on the screen

        circuit1NameTextView = this.findViewById(R.id.circuit1NameTextView);
        circuit2NameTextView = this.findViewById(R.id.circuit2NameTextView);
        circuit3NameTextView = this.findViewById(R.id.circuit3NameTextView);
        circuit4NameTextView = this.findViewById(R.id.circuit4NameTextView);
        circuit5NameTextView = this.findViewById(R.id.circuit5NameTextView);
        circuit6NameTextView = this.findViewById(R.id.circuit6NameTextView);
        circuit1CurrentTV = this.findViewById(R.id.circuit1AmperageTextView);
        circuit2CurrentTV = this.findViewById(R.id.circuit2AmperageTextView);
        circuit3CurrentTV = this.findViewById(R.id.circuit3AmperageTextView);
        circuit4CurrentTV = this.findViewById(R.id.circuit4AmperageTextView);
        circuit5CurrentTV = this.findViewById(R.id.circuit5AmperageTextView);
        circuit6CurrentTV = this.findViewById(R.id.circuit6AmperageTextView);
        circuit1ProgressBar = this.findViewById(R.id.circuit1ProgressBar);
        circuit2ProgressBar = this.findViewById(R.id.circuit2ProgressBar);
        circuit3ProgressBar = this.findViewById(R.id.circuit3ProgressBar);
        circuit4ProgressBar = this.findViewById(R.id.circuit4ProgressBar);
        circuit5ProgressBar = this.findViewById(R.id.circuit5ProgressBar);
        circuit6ProgressBar = this.findViewById(R.id.circuit6ProgressBar);
        circuit1BreakerButton = this.findViewById(R.id.circuit1BreakerButton);
        circuit2BreakerButton = this.findViewById(R.id.circuit2BreakerButton);
        circuit3BreakerButton = this.findViewById(R.id.circuit3BreakerButton);
        circuit4BreakerButton = this.findViewById(R.id.circuit4BreakerButton);
        circuit5BreakerButton = this.findViewById(R.id.circuit5BreakerButton);
        circuit6BreakerButton = this.findViewById(R.id.circuit6BreakerButton);
        shutDownVoltageTextView = this.findViewById(R.id.shutDownVoltage);
        totalBreakerTextView = this.findViewById(R.id.totalBreakerTextView);
        totalCurrentTextView = this.findViewById(R.id.totalCurrentTextView);
        alarmVoltageButton = this.findViewById(R.id.alarmVoltageButton);

        // A Handler built with no Looper binds to the creating thread, here the main thread, so
        // handleMessage may touch views; it runs the four steps in this order on every timer tick.
        timeHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                updateClock();
                updateCurrent();
                updateTickCount();
                checkConnection();
            }
        };
    }

    /**
     * This is called when either the user goes to a different activity or "presses HOME".
     * If the app is restored the onResume is called after this function is executed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // cancel stops future runs and purge drops the cancelled task; nulling the field lets this
        // check skip a second cancel, and onResume builds a fresh Timer through startTimer.
        if (updateTimer != null) {
            updateTimer.cancel(); //end the timer
            updateTimer.purge();
            updateTimer = null;
        }
    }

    /**
     * This is called by Android when the app is resumed from the background of the phone
     * or when an activity is finished and goes back to the previous activity. It returns and
     * rebuilds the screen with current values. Also, a timer is initiated that periodically
     * refreshes the display.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Read on every resume, so after returning from the breaker screen the circuit recorded by
        // goToBreakerSet is the one whose limit checkConnection sends.
        ckt =  DISTIData.getSwitchState();
        // The keep-screen-on flag is cleared at each resume; checkConnection sets it again on the
        // next tick if the BLE link is ready. The timer is started before the screen is filled,
        // but its first tick cannot run until this method returns, because the Handler runs on the
        // main thread.
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Start the timer that refreshes the screen every third of a second

        startTimer();

        // Populate Breaker buttons

        populateBreakerButtons();

        // Set names and current progress values

        setNamesAndProgress();

        // Check the circuit faults

        checkFaults();

    }

    // Starts the timer that refreshes the screen.

    private void startTimer(){
        // run() executes on the Timer's own background thread, so it only posts an empty message
        // and leaves the views alone.
        updateTask = new TimerTask() {
            @Override
            public void run() {
                timeHandler.sendEmptyMessage(0);
            }
        };
        updateTimer = new Timer();
        // Both the first delay and the period are 1000/3 = 333 ms by long division, about three
        // ticks a second; updateTickCount relies on this rate.
        updateTimer.schedule(updateTask, 1000L / 3L, 1000L / 3L);
    }

    // Formats the current time; the result is not displayed

    private void updateClock() {
        byte[] time = new byte[4];

        // "HHmm" is a 24-hour clock with no separator, so 2:05 pm gives "1405", and US-ASCII
        // encodes it as four one-byte digits.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm", Locale.US);
        byte[] hhmm = timeFormat.format(System.currentTimeMillis()).getBytes(Charset.forName("US-ASCII"));
    }

    // Sets the names, current slider progresses and shutdown voltage

    private void setNamesAndProgress() {
        // Set names and current slider values
        circuit1NameTextView.setText(DISTIData.getCircuitNameSettingString(0));
        // Circuit n uses index n - 1 in DISTIData, so circuit 1 is 0 and circuit 6 is 5.
        circuit1ProgressBar.setProgress(DISTIData.getSliderValue(0));

        circuit2NameTextView.setText(DISTIData.getCircuitNameSettingString(1));
        circuit2ProgressBar.setProgress(DISTIData.getSliderValue(1));

        circuit3NameTextView.setText(DISTIData.getCircuitNameSettingString(2));
        circuit3ProgressBar.setProgress(DISTIData.getSliderValue(2));

        circuit4NameTextView.setText(DISTIData.getCircuitNameSettingString(3));
        circuit4ProgressBar.setProgress(DISTIData.getSliderValue(3));

        circuit5NameTextView.setText(DISTIData.getCircuitNameSettingString(4));
        circuit5ProgressBar.setProgress(DISTIData.getSliderValue(4));

        circuit6NameTextView.setText(DISTIData.getCircuitNameSettingString(5));
        circuit6ProgressBar.setProgress(DISTIData.getSliderValue(5));

        shutDownVoltageTextView.setText(DISTIData.getShutdownVoltageString());
    }

    // This function populates the Breaker buttons and reads the values

    private void populateBreakerButtons() {
        // Set circuit breaker buttons and breaker total.

        double breakerTotal = 0.0;
        // Sums the six breaker limits in amps: each stored BCD limit is turned into a table index
        // by CircuitBreakerSetActivity, and the index into a value by DISTIData.
        for (int m = 0; m < 6; m++) { breakerTotal += DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(m)));}

        // The loop and switch give the same result as six direct calls; case n writes circuit n +
        // 1's button, with the limit turned into display text by breakerBCD2String.
        for (int n = 0; n < 6; n++) {
            switch (n) {
                case 0 : circuit1BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(0)));
                    break;
                case 1 : circuit2BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(1)));
                    break;
                case 2 : circuit3BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(2)));
                    break;
                case 3 : circuit4BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(3)));
                    break;
                case 4 : circuit5BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(4)));
                    break;
                case 5 : circuit6BreakerButton.setText(CircuitBreakerSetActivity.breakerBCD2String(DISTIData.getCurrentLimitBCD(5)));
                    break;
            }
        }

        // Alarm text comes ready-formatted from DISTIData; the shutdown voltage is set separately
        // in setNamesAndProgress.
        alarmVoltageButton.setText(DISTIData.getAlarmVoltageString());

        // Two decimals, for example 45.5 gives "45.50 A"; String.format uses the default locale,
        // so the decimal separator can be a comma.
        totalBreakerTextView.setText(String.format("%4.2f A",breakerTotal));
        // The total turns red only when it is strictly above 60 A; exactly 60.00 A stays gold.
        if (breakerTotal > 60.0) { totalBreakerTextView.setTextColor(getResources().getColor(R.color.Red));}
        else { totalBreakerTextView.setTextColor(getResources().getColor(R.color.Gold));}
    }

    // This function sets the amperage display for each circuit and calculates the total

    private void updateCurrent() {
        // Running sum of the six readings as plain integers in hundredths of an amp.
        int TotalCurrentBCD;

        TotalCurrentBCD = 0;
        for (byte m = 0; m < 6; m++) {
            // Each reading must be at least five characters with digits at positions 0, 1, 3 and
            // 4, as in "12.34"; position 2 is skipped, and a shorter string throws
            // StringIndexOutOfBoundsException.
            String CurrentValue = DISTIData.getCircuitCurrentValuesString(m);
            int bcd;

            // Each ASCII digit's low four bits are its value, so shift-and-mask packs four digits
            // into BCD nibbles: '1' (0x31) << 12 masked by 0xF000 gives 0x1000, and "12.34" packs
            // to 0x1234.
            bcd = (CurrentValue.charAt(0) << 12) & 0xF000;
            bcd |= ((CurrentValue.charAt(1) << 8) & 0x0F00);
            bcd |= ((CurrentValue.charAt(3) << 4) & 0x00F0);
            bcd |= (CurrentValue.charAt(4) & 0x000F);
            // Unpacks the nibbles back to decimal: 0x1234 gives 4 + 3*10 + 2*100 + 1*1000 = 1234,
            // which is 12.34 A in hundredths.
            TotalCurrentBCD += (bcd & 0x000F) + ((bcd & 0x00F0)>>>4)*10 + ((bcd & 0x0F00)>>>8)*100 + ((bcd & 0xF000)>>>12)*1000;
            // The short cast keeps all 16 bits, so a large reading such as 0x9999 is stored as a
            // negative short with the same bit pattern.
            DISTIData.setCurrentBCD(m,(short) bcd);
            switch(m) {
                case 0: circuit1CurrentTV.setText(CurrentValue);
                    break;
                case 1: circuit2CurrentTV.setText(CurrentValue);
                    break;
                case 2: circuit3CurrentTV.setText(CurrentValue);
                    break;
                case 3: circuit4CurrentTV.setText(CurrentValue);
                    break;
                case 4: circuit5CurrentTV.setText(CurrentValue);
                    break;
                case 5: circuit6CurrentTV.setText(CurrentValue);
                    break;
            }
        }
        // Plain decimal digits of the total; six readings of 99.99 at most give 59994, so the
        // total has at most five digits.
        String Current = BigInteger.valueOf(TotalCurrentBCD).toString();
        // Pads to four digits so the split below always has two digits before and two after the
        // point: a total of 5 becomes "0005", shown as "00.05 A".
        if (Current.length() < 4) { Current = "0000".substring(Current.length()) + Current; }
        // Number of digits above the tens of amps; with 12345 this is 1, and the result is "1" +
        // "23" + "." + "45" = "123.45 A".
        int hundreds = Current.length() - 4;
        char A = Current.charAt(hundreds);
        char B = Current.charAt(hundreds + 1);
        char C = Current.charAt(hundreds + 2);
        char D = Current.charAt(hundreds + 3);
        String total = Current.substring(0, hundreds) + Character.toString(A) + Character.toString(B) + "." + Character.toString(C) + Character.toString(D) + " A";
        totalCurrentTextView.setText(total);
    }

    // This function checks the connection status and ready status and, if necessary, sends
    //  the appropriate BLE command

    private void checkConnection() {
        byte[] TxBuffer;

        // Increments on every tick; unless other code lowers SpeedCounter in between, the speed
        // values are zeroed at the seventh tick, about 2.3 s.
        DISTIData.SpeedCounter++;
        if (DISTIData.SpeedCounter >= 7) {
            DISTIData.SpeedCounter = 0;
            DISTIData.SpeedString="0.0";
            DISTIData.speedHex=0;
        }
        // Commands go out only when DISTIData reports both the BLE-ready and the version flag;
        // otherwise the else branch only releases the keep-screen-on flag.
        if (DISTIData.isBleReadyFlag() && DISTIData.isVersionElementFlag()) {
                // Pacing countdown: a send that sets allReadySentCnt to sentCount holds off the
                // next send for that many ticks. With sentCount 3, the count falls 3, 2, 1, 0 and
                // the next command goes out on the third tick.
                if (DISTIData.allReadySentCnt != 0) {
                    DISTIData.allReadySentCnt--;
                };
                if (DISTIData.allReadySentCnt == 0) {
                    // If there is a special value that has been entered, send it here
                    if (DISTIData.isAlarmValueFlag()) {
                        // Frame layout used throughout: two sync bytes, a length byte equal to the
                        // whole frame size (7 here), the command byte, the payload and the end
                        // marker.
                        TxBuffer = new byte[7];
                        TxBuffer[0] = SessionController.SYNC_BYTE_1;
                        TxBuffer[1] = SessionController.SYNC_BYTE_2;
                        TxBuffer[2] = 0x07;
                        TxBuffer[3] = SessionController.CommandState.ALARMUPDATECMD.getVal();
                        // Payload is the 16-bit alarm value, high byte first: 0x1250 is sent as
                        // 0x12 then 0x50.
                        TxBuffer[4] = (byte)((DISTIData.getAlarmValueBCD()>>8)&0xFF);
                        TxBuffer[5] = (byte)(DISTIData.getAlarmValueBCD()&0xFF);
                        TxBuffer[6] = SessionController.EOM;
                        HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic,TxBuffer);
                        // The flag is cleared right after the write, so the alarm frame is queued
                        // once per time the flag is set.
                        DISTIData.setAlarmValueFlag(false);
                    }
                    else if (DISTIData.isCurrentLimitFlag()) {
                        // Cases 1 to 6 are identical apart from the circuit index (ckt - 1), the
                        // progress bar and the two command codes.
                        switch (ckt) {
                            case 1 :
                                // A zero limit with a non-zero slider takes two steps: this tick
                                // zeroes the slider, bar and temperature set point and sends the
                                // 6-byte set command with payload 0x00, but leaves the flag set.
                                // On the next send the slider is 0, so the else branch sends the
                                // zero limit and clears the flag.
                                if ((DISTIData.getCurrentLimitBCD(0) == 0) && (DISTIData.getSliderValue(0) != 0)) {
                                    DISTIData.setSliderValue(0, (byte) 0);
                                    circuit1ProgressBar.setProgress(0);
                                    DISTIData.setTemperatureIndexSetPoint(0, (short) 0x0000);
                                    TxBuffer = new byte[6];
                                    TxBuffer[0] = SessionController.SYNC_BYTE_1;
                                    TxBuffer[1] = SessionController.SYNC_BYTE_2;
                                    TxBuffer[2] = 0x06;
                                    TxBuffer[3] = SessionController.CommandState.P1VSETCMD.getVal();
                                    TxBuffer[4] = 0x00;
                                    TxBuffer[5] = SessionController.EOM;
                                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, TxBuffer);
                                } else {
                                    // Normal path: sends the 16-bit BCD limit high byte first in a
                                    // 7-byte frame and clears the flag, so the limit is sent only
                                    // once.
                                    TxBuffer = new byte[7];
                                    TxBuffer[0] = SessionController.SYNC_BYTE_1;
                                    TxBuffer[1] = SessionController.SYNC_BYTE_2;
                                    TxBuffer[2] = 0x07;
                                    TxBuffer[3] = SessionController.CommandState.P1CSETCMD.getVal();
                                    TxBuffer[4] = (byte) ((DISTIData.getCurrentLimitBCD(0) >> 8) & 0xFF);
                                    TxBuffer[5] = (byte) (DISTIData.getCurrentLimitBCD(0) & 0xFF);
                                    TxBuffer[6] = SessionController.EOM;
                                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, TxBuffer);
                                    DISTIData.setCurrentLimitFlag(false);
                                }
                                break;
                            // Same two-step handling as case 1, for index 1 and the P2 commands;
                            // cases 3 to 6 follow the same pattern for indexes 2 to 5.
                            case 2:
                                if ((DISTIData.getCurrentLimitBCD(1) == 0) && (DISTIData.getSliderValue(1) != 0)){
                                    DISTIData.setSliderValue(1, (byte) 0);
                                    circuit2ProgressBar.setProgress(0);
                                    DISTIData.setTemperatureIndexSetPoint(1, (short) 0x0000);
                                    TxBuffer = new byte[6];
                                    TxBuffer[0] = SessionController.SYNC_BYTE_1;
                                    TxBuffer[1] = SessionController.SYNC_BYTE_2;
                                    TxBuffer[2] = 0x06;
                                    TxBuffer[3] = SessionController.CommandState.P2VSETCMD.getVal();
                                    TxBuffer[4] = 0x00;
                                    TxBuffer[5] = SessionController.EOM;
                                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, TxBuffer);
                                } else {
                                    TxBuffer = new byte[7];
                                    TxBuffer[0] = SessionController.SYNC_BYTE_1;
                                    TxBuffer[1] = SessionController.SYNC_BYTE_2;
                                    TxBuffer[2] = 0x07;
                                    TxBuffer[3] = SessionController.CommandState.P2CSETCMD.getVal();
                                    TxBuffer[4] = (byte) ((DISTIData.getCurrentLimitBCD(1) >> 8) & 0xFF);
                                    TxBuffer[5] = (byte) (DISTIData.getCurrentLimitBCD(1) & 0xFF);
                                    TxBuffer[6] = SessionController.EOM;
                                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, TxBuffer);
                                    DISTIData.setCurrentLimitFlag(false);
                                }
                                break;
                            case 3:
                                if ((DISTIData.getCurrentLimitBCD(2) == 0) && (DISTIData.getSliderValue(2) != 0)){
                                    DISTIData.setSliderValue(2, (byte) 0);
                                    circuit3ProgressBar.setProgress(0);
                                    DISTIData.setTemperatureIndexSetPoint(2, (short) 0x0000);
                                    TxBuffer = new byte[6];
                                    TxBuffer[0] = SessionController.SYNC_BYTE_1;
                                    TxBuffer[1] = SessionController.SYNC_BYTE_2;
                                    TxBuffer[2] = 0x06;
                                    TxBuffer[3] = SessionController.CommandState.P3VSETCMD.getVal();
                                    TxBuffer[4] = 0x00;
                                    TxBuffer[5] = SessionController.EOM;
                                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, TxBuffer);
                                } else {
                                    TxBuffer = new byte[7];
                                    TxBuffer[0] = SessionController.SYNC_BYTE_1;
                                    TxBuffer[1] = SessionController.SYNC_BYTE_2;
                                    TxBuffer[2] = 0x07;
                                    TxBuffer[3] = SessionController.CommandState.P3CSETCMD.getVal();
                                    TxBuffer[4] = (byte) ((DISTIData.getCurrentLimitBCD(2) >> 8) & 0xFF);
                                    TxBuffer[5] = (byte) (DISTIData.getCurrentLimitBCD(2) & 0xFF);
                                    TxBuffer[6] = SessionController.EOM;
                                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, TxBuffer);
                                    DISTIData.setCurrentLimitFlag(false);
                                }
                                break;
                            case 4:
                                if ((DISTIData.getCurrentLimitBCD(3) == 0) && (DISTIData.getSliderValue(3) != 0)){
                                    DISTIData.setSliderValue(3, (byte) 0);
                                    circuit4ProgressBar.setProgress(0);
                                    DISTIData.setTemperatureIndexSetPoint(3, (short) 0x0000);
                                    TxBuffer = new byte[6];
                                    TxBuffer[0] = SessionController.SYNC_BYTE_1;
                                    TxBuffer[1] = SessionController.SYNC_BYTE_2;
                                    TxBuffer[2] = 0x06;
                                    TxBuffer[3] = SessionController.CommandState.P4VSETCMD.getVal();
                                    TxBuffer[4] = 0x00;
                                    TxBuffer[5] = SessionController.EOM;
                                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, TxBuffer);
                                } else {
                                    TxBuffer = new byte[7];
                                    TxBuffer[0] = SessionController.SYNC_BYTE_1;
                                    TxBuffer[1] = SessionController.SYNC_BYTE_2;
                                    TxBuffer[2] = 0x07;
                                    TxBuffer[3] = SessionController.CommandState.P4CSETCMD.getVal();
                                    TxBuffer[4] = (byte) ((DISTIData.getCurrentLimitBCD(3) >> 8) & 0xFF);
                                    TxBuffer[5] = (byte) (DISTIData.getCurrentLimitBCD(3) & 0xFF);
                                    TxBuffer[6] = SessionController.EOM;
                                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, TxBuffer);
                                    DISTIData.setCurrentLimitFlag(false);
                                }
                                break;
                            case 5:
                                if ((DISTIData.getCurrentLimitBCD(4) == 0) && (DISTIData.getSliderValue(4) != 0)){
                                    DISTIData.setSliderValue(4, (byte) 0);
                                    circuit5ProgressBar.setProgress(0);
                                    DISTIData.setTemperatureIndexSetPoint(4, (short) 0x0000);
                                    TxBuffer = new byte[6];
                                    TxBuffer[0] = SessionController.SYNC_BYTE_1;
                                    TxBuffer[1] = SessionController.SYNC_BYTE_2;
                                    TxBuffer[2] = 0x06;
                                    TxBuffer[3] = SessionController.CommandState.P5VSETCMD.getVal();
                                    TxBuffer[4] = 0x00;
                                    TxBuffer[5] = SessionController.EOM;
                                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, TxBuffer);
                                } else {
                                    TxBuffer = new byte[7];
                                    TxBuffer[0] = SessionController.SYNC_BYTE_1;
                                    TxBuffer[1] = SessionController.SYNC_BYTE_2;
                                    TxBuffer[2] = 0x07;
                                    TxBuffer[3] = SessionController.CommandState.P5CSETCMD.getVal();
                                    TxBuffer[4] = (byte) ((DISTIData.getCurrentLimitBCD(4) >> 8) & 0xFF);
                                    TxBuffer[5] = (byte) (DISTIData.getCurrentLimitBCD(4) & 0xFF);
                                    TxBuffer[6] = SessionController.EOM;
                                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, TxBuffer);
                                    DISTIData.setCurrentLimitFlag(false);
                                }
                                break;
                            case 6:
                                if ((DISTIData.getCurrentLimitBCD(5) == 0) && (DISTIData.getSliderValue(5) != 0)){
                                    DISTIData.setSliderValue(5, (byte) 0);
                                    circuit6ProgressBar.setProgress(0);
                                    DISTIData.setTemperatureIndexSetPoint(5, (short) 0x0000);
                                    TxBuffer = new byte[6];
                                    TxBuffer[0] = SessionController.SYNC_BYTE_1;
                                    TxBuffer[1] = SessionController.SYNC_BYTE_2;
                                    TxBuffer[2] = 0x06;
                                    TxBuffer[3] = SessionController.CommandState.P6VSETCMD.getVal();
                                    TxBuffer[4] = 0x00;
                                    TxBuffer[5] = SessionController.EOM;
                                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, TxBuffer);
                                } else {
                                    TxBuffer = new byte[7];
                                    TxBuffer[0] = SessionController.SYNC_BYTE_1;
                                    TxBuffer[1] = SessionController.SYNC_BYTE_2;
                                    TxBuffer[2] = 0x07;
                                    TxBuffer[3] = SessionController.CommandState.P6CSETCMD.getVal();
                                    TxBuffer[4] = (byte) ((DISTIData.getCurrentLimitBCD(5) >> 8) & 0xFF);
                                    TxBuffer[5] = (byte) (DISTIData.getCurrentLimitBCD(5) & 0xFF);
                                    TxBuffer[6] = SessionController.EOM;
                                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, TxBuffer);
                                    DISTIData.setCurrentLimitFlag(false);
                                }
                                break;
                        }
                    }
                    else if (DISTIData.isVstatFlag()) {
                        // Vstat request with no payload, so the length byte is 5; unlike the alarm
                        // and limit sends, it restarts the pacing countdown.
                        TxBuffer = new byte[5];
                        TxBuffer[0] = SessionController.SYNC_BYTE_1;
                        TxBuffer[1] = SessionController.SYNC_BYTE_2;
                        TxBuffer[2] = 0x05;
                        TxBuffer[3] = SessionController.CommandState.CIRCUITVSTATCMD.getVal();
                        TxBuffer[4] = SessionController.EOM;
                        HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic,TxBuffer);
                        DISTIData.setVstatFlag(false);
                        DISTIData.allReadySentCnt = DISTIData.sentCount;
                    }
                    else if (DISTIData.isSendNameFlag()) {
                        // Send request for circuit names
                        TxBuffer = new byte[5];
                        TxBuffer[0] = SessionController.SYNC_BYTE_1;
                        TxBuffer[1] = SessionController.SYNC_BYTE_2;
                        TxBuffer[2] = 0x05;
                        TxBuffer[3] = SessionController.CommandState.CKTNAMESREQCMD.getVal();
                        TxBuffer[4] = SessionController.EOM;
                        HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, TxBuffer);
                        // The name request restarts the countdown, and it also raises the
                        // version-request flag, but only when a version request has not been sent
                        // and a version has not been received, so that request is not repeated.
                        DISTIData.allReadySentCnt = DISTIData.sentCount;
                        if ((!DISTIData.isVersionReqSentFlag()) && (!DISTIData.isVersionReceivedFlag())) {
                            DISTIData.setSendVersionReqFlag(true);
                        }
                        DISTIData.setSendNameFlag(false);
                    }
                    else {
                        // With no pending flag the link is polled with a status request, which in
                        // turn restarts the countdown.
                        requestStatusUpdate();
                    }
                }
                // The flag is cleared before the redraw, so each received update refreshes the
                // names and sliders once, even though this check runs on every ready tick.
                if (DISTIData.isUpdateReceivedFlag()) {
                    DISTIData.setUpdateReceivedFlag(false);
                    setNamesAndProgress();
                }
                // Runs on every ready tick, so a blinking name toggles every 333 ms, a full blink
                // of about 667 ms; while the link is not ready, faults are redrawn only at
                // onResume.
                checkFaults();
                // If BLE is ready, set keep screen on
                if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
        } else {
            // If BLE is not ready, release the keep screen on
            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Shared status poll: a 5-byte frame with no payload, followed by restarting the pacing
     * countdown.
     */
    private void requestStatusUpdate() {
        final byte[] TxBuffer;
        // Send Command "Request Status"
        TxBuffer = new byte[5];
        TxBuffer[0] = SessionController.SYNC_BYTE_1;
        TxBuffer[1] = SessionController.SYNC_BYTE_2;
        TxBuffer[2] = 0x05;
        TxBuffer[3] = SessionController.CommandState.STATUSREQCMD.getVal();
        TxBuffer[4] = SessionController.EOM;
        HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic,TxBuffer);
        DISTIData.allReadySentCnt = DISTIData.sentCount;
    }

    // Keeps the TickCount counter for calculating the Sunset time

    private void updateTickCount(){
        // The counter lives in DISTIData, so it carries on across activities that run it; at about
        // three ticks a second, 60*30*6 = 10800 ticks is roughly one hour between sunset
        // recalculations.
        DISTIData.tickCount = DISTIData.tickCount + 1;
        if (DISTIData.tickCount >= 60*30*6) {
            DISTIData.tickCount = 0;
            DISTIData.setCalculateSunSet(true); // Re-calculate the sunset time
        }
    }

    // This function handles the circuit status display based on the 12 bits of the fault
    // status, two status bits per circuit. Any set bit turns the circuit name red; the upper
    // bit of the pair makes the circuit name blink.

    private void checkFaults() {
        // Circuit n uses bits 2(n-1) and 2(n-1)+1. With 0x0006, circuit 1 has bit 0x02 set and
        // blinks red; circuit 2 has bit 0x04 but not 0x08, so it shows steady red.
        short faultStatus = DISTIData.getFaultStatus();
        // Check status of circuits
        if ((faultStatus & 0x03) != 0) {
            circuit1NameTextView.setTextColor(getResources().getColor(R.color.Red));
            // The upper bit of the pair blinks the name by flipping its visibility once per call.
            if ((faultStatus & 0x02) != 0) {
                if (circuit1NameTextView.getVisibility() == View.VISIBLE) {
                    circuit1NameTextView.setVisibility(View.INVISIBLE);
                }
                else {
                    circuit1NameTextView.setVisibility(View.VISIBLE);
                }
            } else {
                // If the blink bit clears while the name is hidden, it is shown again so it does
                // not stay invisible.
                if (circuit1NameTextView.getVisibility() == View.INVISIBLE) {
                    circuit1NameTextView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // With no fault bits, the name goes back to gold and visible, whatever blink state it
            // was left in.
            circuit1NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit1NameTextView.setVisibility(View.VISIBLE);
        }
        // Circuit 2 uses mask 0x0C and blinks on 0x08; circuits 3 to 6 follow with 0x30/0x20,
        // 0xC0/0x80, 0x300/0x200 and 0xC00/0x800.
        if ((faultStatus & 0x0C) != 0) {
            circuit2NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((faultStatus & 0x08) != 0) {
                if (circuit2NameTextView.getVisibility() == View.VISIBLE) {
                    circuit2NameTextView.setVisibility(View.INVISIBLE);
                }
                else {
                    circuit2NameTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (circuit2NameTextView.getVisibility() == View.INVISIBLE) {
                    circuit2NameTextView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            circuit2NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit2NameTextView.setVisibility(View.VISIBLE);
        }
        if ((faultStatus & 0x30) != 0) {
            circuit3NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((faultStatus & 0x20) != 0) {
                if (circuit3NameTextView.getVisibility() == View.VISIBLE) {
                    circuit3NameTextView.setVisibility(View.INVISIBLE);
                }
                else {
                    circuit3NameTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (circuit3NameTextView.getVisibility() == View.INVISIBLE) {
                    circuit3NameTextView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            circuit3NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit3NameTextView.setVisibility(View.VISIBLE);
        }
        if ((faultStatus & 0xC0) != 0) {
            circuit4NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((faultStatus & 0x80) != 0) {
                if (circuit4NameTextView.getVisibility() == View.VISIBLE) {
                    circuit4NameTextView.setVisibility(View.INVISIBLE);
                }
                else {
                    circuit4NameTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (circuit4NameTextView.getVisibility() == View.INVISIBLE) {
                    circuit4NameTextView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            circuit4NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit4NameTextView.setVisibility(View.VISIBLE);
        }
        if ((faultStatus & 0x300) != 0) {
            circuit5NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((faultStatus & 0x200) != 0) {
                if (circuit5NameTextView.getVisibility() == View.VISIBLE) {
                    circuit5NameTextView.setVisibility(View.INVISIBLE);
                }
                else {
                    circuit5NameTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (circuit5NameTextView.getVisibility() == View.INVISIBLE) {
                    circuit5NameTextView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            circuit5NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit5NameTextView.setVisibility(View.VISIBLE);
        }
        if ((faultStatus & 0xC00) != 0) {
            circuit6NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((faultStatus & 0x800) != 0) {
                if (circuit6NameTextView.getVisibility() == View.VISIBLE) {
                    circuit6NameTextView.setVisibility(View.INVISIBLE);
                }
                else {
                    circuit6NameTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (circuit6NameTextView.getVisibility() == View.INVISIBLE) {
                    circuit6NameTextView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            circuit6NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit6NameTextView.setVisibility(View.VISIBLE);
        }
    }

    // This gets called from one of the 6 breaker buttons (identified by its tag)
    // and records the circuit number, then starts the breaker setting activity

    public void goToBreakerSet(View view) {
        // The button's tag must be a numeric String: a tag that is not a String throws
        // ClassCastException, and a null or non-numeric tag throws NumberFormatException. The
        // number is stored before the breaker screen opens, and on return onResume reads it into
        // ckt.
        Integer circuit = Integer.parseInt((String) view.getTag());
        DISTIData.setSwitchState(circuit);
        Intent intent = new Intent(this, CircuitBreakerSetActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the voltage alarm screen; on return onResume refreshes the alarm button text through
     * populateBreakerButtons.
     */
    public void goToAlarmSet(View view) {
        Intent intent = new Intent(this, VoltageAlarmSetActivity.class);
        startActivity(intent);
    }

}
