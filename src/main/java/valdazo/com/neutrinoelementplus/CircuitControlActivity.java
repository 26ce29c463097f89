/*
 * Shows and controls one selected output circuit of a device reached over Bluetooth LE, keeping
 * every setting in DISTIData's shared static fields and sending changes through
 * HomeActivity.writeCharacteristic. User actions (slider, mode spinner, memory switch, forward and
 * reverse buttons) only change DISTIData values and raise update flags. A Timer posts to a
 * main-thread Handler every 333 ms. Each tick refreshes the clock, heading, current and speed, and
 * checkConnection then sends at most one command frame, picked by the first raised flag, or else a
 * status request. onResume must call setNameAndProgress before breakerCheck and startTimer,
 * because both depend on the ckt, servo and autoMode values it loads; onPause stops the timer and
 * the sensors.
 */
package valdazo.com.neutrinoelementplus;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CircuitControlActivity extends Activity {
	private final static String TAG = "Neutrino Slider";
    private SeekBar circuitSeekBar;
    private TextView circuitTextView;
    private TextView statusBarVoltageTextView;
    private TextView statusBarHeadingTextView;
    private TextView statusBarElevationTextView;
	private TextView statusBarTemperatureTextView;
    private TextView circuitCurrentTextView;
    private Spinner circuitModeSpinner;
    private TextView onScreenTimeView;
    private TextView onScreenSpeedView;
    private TextView onScreenCktDisabled;
    private LinearLayout sliderView;
    private LinearLayout servoView;
    private ArrayAdapter<CharSequence> circuitModeAdapter;
    private Handler timeHandler;
    private TimerTask updateTask;
    private Timer updateTimer;
    private Switch circuitMemorySwitch;
    /**
     * Compass heading in whole degrees (0 to 360). It is static, written by sensorEventListener
     * and read on each tick by updateHeading, which adds the screen-rotation offset.
     */
    private static double heading_ctl;
    private Button forwardButton;
    private Button reverseButton;

    /**
     * Latest three-axis accelerometer and magnetometer readings. Each sensor event overwrites one
     * array, and the rotation matrix is rebuilt from whichever pair is current.
     */
    private final float[] mGravs = new float[3];
    private final float[] mGeoMags = new float[3];

    /**
     * Sized 16 so getRotationMatrix fills the 4x4 form. After getOrientation, mOrientation[0]
     * holds the azimuth in radians.
     */
    private final float[] mRotationM = new float[16];
    private final float[] mInclinationM = new float[16];
    private final float[] mOrientation = new float[4];
    private SensorManager sensorManager;

    /**
     * Upper four bits of the selected circuit's temperature index set point, taken in
     * setNameAndProgress. CheckAutoMode compares it with DISTIData.CktRELAY.
     */
    private byte autoMode = 0;

    /**
     * Set by breakerCheck when the circuit's current limit is zero. While true, the buttons ignore
     * touches, the +/- handlers do nothing and checkSwitched forces the bar to 0.
     */
    private boolean breakerOFF = false;

    private int progress;
    /**
     * One-based circuit number; DISTIData arrays are indexed with ckt - 1. The forward and reverse
     * buttons overwrite it with 4 or 3, so cktSave keeps the switch-state value for updateMODE to
     * restore.
     */
    private int ckt;
    private int cktSave;
    /**
     * generalStore1 word of the selected circuit. Its low four bits hold the mode number (the
     * constants below) and its other bits are carried through unchanged.
     */
    private short cktMode;
    /**
     * Saved generalStore1 words of circuits 3 and 4, used when the partner circuit leaves servo
     * mode. If the saved word was in servo mode, its low byte is cleared, so it restores as
     * Variable (0).
     */
    private short cm3Restore;
    private short cm4Restore;

	/**
	 * Mode numbers kept in the low nibble of a generalStore1 word.
	 */
	public final static short Variable = 0x0000;
	public final static short Switched = 0x0001;
	public final static short Momentary = 0x0002;
	public final static short Flash = 0x0003;
	public final static short FlashInv = 0x0004;
	public final static short Brake = 0x0005;
	public final static short Servo = 0x0006;
	/**
	 * Spinner position used to show Servo mode; onItemSelected maps this position back to Servo
	 * (6).
	 */
	public final static short ServoShort = 0x0003;
	public final static short Link = 0x0007;

	/**
	 * True for every mode except Variable. Slider changes then snap to 0 or 100 instead of moving
	 * in steps.
	 */
	private boolean switched = false;
	private boolean servo = false;
    /**
     * Snapshot of all six PWM flags taken on resume. updateMODE uses it to decide whether a
     * restored partner circuit keeps its PWM flag.
     */
    private static boolean [] pwmRestore = {false,false,false,false,false,false};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_control);

        circuitTextView = findViewById(R.id.circuitLabelTextView);
        circuitSeekBar = findViewById(R.id.circuitSeekBar);
        circuitModeSpinner = findViewById(R.id.cktModeSpinner);
        circuitMemorySwitch = findViewById(R.id.circuitMemorySwitch);
        statusBarVoltageTextView = findViewById(R.id.voltageTextView);
        statusBarHeadingTextView = findViewById(R.id.headingTextView);
        statusBarElevationTextView = findViewById(R.id.altitudeTextView);
		statusBarTemperatureTextView = findViewById(R.id.temperatureTextView);
        circuitCurrentTextView = findViewById(R.id.currentText);
        onScreenTimeView = findViewById(R.id.onScreenClockView);
        onScreenSpeedView = findViewById(R.id.onScreenSpeedView);
        onScreenCktDisabled = findViewById(R.id.onScreenCiruitDisabed);
        sliderView = findViewById(R.id.sliderView);
        servoView = findViewById(R.id.servoView);
        forwardButton = findViewById(R.id.forwardButton);
        reverseButton = findViewById(R.id.reverseButton);

        // Listeners are registered in onResume and removed in onPause, not here.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Only the release of a drag is handled, so a drag produces a single slider write rather
        // than one write per step.
        circuitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                checkSwitched();

            }

        });

        circuitModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {


                // Position 3 always becomes Servo mode (6) whichever list is loaded; other
                // positions pass through as the mode number.
                int index = 0;

                if(pos == ServoShort)
                    index = Servo;
                else
                    index = pos;


                updateMODE(index);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        circuitMemorySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Stores the memory flag of the current circuit and raises the update flag;
                // checkConnection later packs all six flags into one CKTMEMFLAGSCMD frame.
                if (circuitMemorySwitch.isChecked()) {
                    DISTIData.setCircuitMemoryFlag(ckt - 1, true);
                } else {
                    DISTIData.setCircuitMemoryFlag(ckt - 1, false);
                }
                DISTIData.setCktMemoryUpdateFlag(true);

            }

        });

        forwardButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Forward drives circuit 4 (slider index 3) to 100 while held and to 0 on release.
                // When the breaker is off, the touch is not consumed and nothing changes.
                if (breakerOFF == false) {

                    // Pointing ckt at circuit 4 makes the next voltage-set frame in
                    // checkConnection go to P4VSETCMD.
                    ckt = 4;

                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        DISTIData.setSliderValue(3, (byte) 100);
                        DISTIData.setVoltageValueUpdateFlag(true);
                        forwardButton.setTextColor(getResources().getColor(R.color.White));
                        return true;
                    }

                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        DISTIData.setSliderValue(3, (byte) 0);
                        DISTIData.setVoltageValueUpdateFlag(true);
                        forwardButton.setTextColor(getResources().getColor(R.color.Gold));
                        return true;

                    }
                }
                // Other actions, such as moves, and all touches while the breaker is off return
                // false, so the view's default handling still runs.
                return false;
            }
        });

        reverseButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (breakerOFF == false) {

                    // Reverse is the mirror of forward: it drives circuit 3 (slider index 2) and
                    // points ckt at 3 for the next voltage-set frame.
                    ckt = 3;

                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        DISTIData.setSliderValue(2, (byte) 100);
                        DISTIData.setVoltageValueUpdateFlag(true);
                        reverseButton.setTextColor(getResources().getColor(R.color.White));
                        return true;
                    }

                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        DISTIData.setSliderValue(2, (byte) 0);
                        DISTIData.setVoltageValueUpdateFlag(true);
                        reverseButton.setTextColor(getResources().getColor(R.color.Gold));
                        return true;

                    }
                }
                return false;
            }
        });

        // Created in onCreate, so handleMessage runs on the main thread and can update views
        // posted from the timer thread. Each message runs one full refresh, ending with
        // checkConnection, which also sends the pending command.
        timeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                updateClock();
                updateHeading();
                updateCurrent();
                updateTickCount();
                checkConnection();

            }
        };

    }

     @Override
     public void onRestart() {
         super.onRestart();
         return;
     }

    @Override
    protected void onPause() {

        super.onPause();

        // Stops compass updates while hidden; onResume registers both sensors again.
        sensorManager.unregisterListener(sensorEventListener);

        // A cancelled Timer cannot be scheduled again, so it is dropped here and startTimer builds
        // a new one on the next resume.
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }

    }

    @Override
    protected void onResume() {

        super.onResume();
        // Keep-screen-on is cleared on resume; checkConnection sets it again on the first tick
        // that finds a ready connection.
        if((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
             getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Loads ckt, mode, servo and autoMode first, because breakerCheck reads them to decide the
        // breaker state and which view to show.
        setNameAndProgress();
        breakerCheck();

        // Both sensors go to the same listener, which tells the events apart by sensor type.
        sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);

        startTimer();

        checkFaults();

        // Restarts the speed timeout counted in upDateLocations.
        DISTIData.SpeedCounter = 0;

    }

    void startTimer() {

        // The task only posts an empty message; all view and DISTIData work happens on the
        // Handler's thread.
        updateTask = new TimerTask() {
            public void run() {

                timeHandler.sendEmptyMessage(0);


            }
        };

        updateTimer = new Timer();
        // First run after 333 ms and then every 333 ms, about three ticks per second; the tick
        // counts below are in these units.
        updateTimer.schedule(updateTask, 333, 333);

    }

    /**
     * Turns heading_ctl into one of eight compass labels after adding an offset for screen
     * rotation: 90 degrees for ROTATION_270 and 270 for every other rotation.
     */
    private void updateHeading() {

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            double heading_ctl = CircuitControlActivity.heading_ctl;    // the offset is for this tick only
            int rotation = display.getRotation();
            if(rotation == Surface.ROTATION_270){
                heading_ctl = heading_ctl + 90;
            }else{
                heading_ctl = heading_ctl + 270;
            }
            // A single wrap is enough because the input is at most 360 and the offset at most 270.
            // For example, 100 + 270 = 370 wraps to 10, which shows "N".
            if(heading_ctl>=360) heading_ctl=heading_ctl-360;

            // Each label covers 45 degrees centred on its point. North is split across the wrap:
            // above 337.5 or from 0 to 22.5.
            if((heading_ctl>337.5) || (heading_ctl>=0 && heading_ctl <=22.5))
                statusBarHeadingTextView.setText("N");
            else if(heading_ctl>22.5 && heading_ctl<=67.5)
                statusBarHeadingTextView.setText(getResources().getString(R.string.NorthEast));
            else if(heading_ctl>67.5&&heading_ctl<=112.5)
                statusBarHeadingTextView.setText(getResources().getString(R.string.East));
            else if(heading_ctl>112.5&&heading_ctl<=157.5)
                statusBarHeadingTextView.setText(getResources().getString(R.string.SouthEast));
            else if(heading_ctl>157.5&&heading_ctl<=202.5)
                statusBarHeadingTextView.setText(getResources().getString(R.string.South));
            else if(heading_ctl>202.5&&heading_ctl<=247.5)
                statusBarHeadingTextView.setText(getResources().getString(R.string.SouthWest));
            else if(heading_ctl>247.5&&heading_ctl<=292.5)
                statusBarHeadingTextView.setText(getResources().getString(R.string.West));
            else
                statusBarHeadingTextView.setText(getResources().getString(R.string.NorthWest));
        }
        
    }

    /**
     * 10800 ticks of 333 ms is about one hour, so the sunset calculation is requested roughly
     * hourly while this screen runs.
     */
    private void updateTickCount() {

        DISTIData.tickCount++;

        if(DISTIData.tickCount >= 10800) {

            DISTIData.tickCount = 0;
            DISTIData.setCalculateSunSet(true);
        }

    }
    
    /**
     * In servo mode ckt tracks the last button pressed, so when the other servo circuit still has
     * a non-zero slider, its current is shown instead. Otherwise the selected circuit's current is
     * shown.
     */
    private void updateCurrent() {

        if(servo == true && ckt == 4 && DISTIData.getSliderValue(2) != 0) {

            circuitCurrentTextView.setText(DISTIData.getCircuitCurrentValuesString(2));

        }
        else if(servo == true && ckt == 3 && DISTIData.getSliderValue(3) != 0) {

            circuitCurrentTextView.setText(DISTIData.getCircuitCurrentValuesString(3));
        }
        else {
            circuitCurrentTextView.setText(DISTIData.getCircuitCurrentValuesString(ckt - 1));
        }
    }


    /**
     * Runs once per tick. It refreshes speed and elevation, then, while connected, may send one
     * frame, apply received updates, redraw faults and keep the screen on. When not connected, it
     * only releases keep-screen-on.
     */
    private void checkConnection() {


		upDateLocations();

        if(DISTIData.isBleReadyFlag() && DISTIData.isVersionElementFlag()) {

            // After a request that expects a reply, allReadySentCnt is set to sentCount and
            // counted down one per tick, and sending resumes when it reaches 0. With sentCount 3,
            // a request sent on tick t is followed by the next frame on tick t+3.
            if (DISTIData.allReadySentCnt != 0) {

                DISTIData.allReadySentCnt--;

            }

            if (DISTIData.allReadySentCnt == 0) {

                // Flags are served in this fixed priority order, one per tick, and a flag is
                // cleared only after its frame is sent. A lower flag therefore waits while any
                // higher one stays raised, and a status request goes out only when none is raised.
                if (DISTIData.isVoltageValueUpdateFlag()) {

                    // Sends the slider byte of the selected circuit only. A value saved for
                    // another circuit is not sent until ckt points at that circuit.
                    switch (ckt) {

                        case 1: {
                            // Frame layout: two sync bytes, the total frame length (0x06 for this
                            // six-byte frame), the command byte, the payload, then EOM.
                            byte[] p1vset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x06, SessionController.CommandState.P1VSETCMD.getVal(), DISTIData.getSliderValue(0), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p1vset);
                        }
                        break;
                        case 2: {
                            byte[] p2vset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x06, SessionController.CommandState.P2VSETCMD.getVal(), DISTIData.getSliderValue(1), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p2vset);
                        }
                        break;
                        case 3: {
                            byte[] p3vset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x06, SessionController.CommandState.P3VSETCMD.getVal(), DISTIData.getSliderValue(2), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p3vset);
                        }
                        break;
                        case 4: {
                            byte[] p4vset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x06, SessionController.CommandState.P4VSETCMD.getVal(), DISTIData.getSliderValue(3), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p4vset);
                        }
                        break;
                        case 5: {
                            byte[] p5vset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x06, SessionController.CommandState.P5VSETCMD.getVal(), DISTIData.getSliderValue(4), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p5vset);
                        }
                        break;
                        case 6: {
                            byte p6vset[] = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x06, SessionController.CommandState.P6VSETCMD.getVal(), DISTIData.getSliderValue(5), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p6vset);
                        }
                    }

                    DISTIData.setVoltageValueUpdateFlag(false);

                } else if (DISTIData.isGeneralStore1Flag()) {

                    // 0x11 is the 17-byte length. The six mode words from generalStore1 fill bytes
                    // 4 to 15 as big-endian pairs.
                    byte[] genstore1 = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x11, SessionController.CommandState.GENSAVEREQCMD1.getVal(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, SessionController.EOM};
                    int j = 4;

                    for (int i = 0; i < 6; i++) {

                        // High byte first. For example, 0x1206 becomes 0x12 followed by 0x06.
                        genstore1[j++] = (byte) ((DISTIData.generalStore1[i] & 0xff00) >> 8);
                        genstore1[j++] = (byte) (DISTIData.generalStore1[i] & 0xff);

                    }
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, genstore1);
                    DISTIData.setGeneralStore1Flag(false);

                } else if (DISTIData.isVstatFlag()) {

                    byte[] vstat = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x05, SessionController.CommandState.CIRCUITVSTATCMD.getVal(), SessionController.EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, vstat);
                    DISTIData.setVstatFlag(false);
                    // A status-type request, so it starts the reply wait described above.
                    DISTIData.allReadySentCnt = DISTIData.sentCount;

                } else if (DISTIData.isCurrentLimitFlag()) {

                    // Zero current limit with a running output: first zero the slider, seek bar
                    // and temperature set point, and send a 0 voltage frame while leaving the flag
                    // raised. On the next tick the slider is 0, so the else branch sends the limit
                    // frame and clears the flag.
                    switch (ckt) {

                        case 1: {

                            if (DISTIData.getCurrentLimitBCD(0) == 0 && DISTIData.getSliderValue(0) != 0) {

                                DISTIData.setSliderValue(0, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(0, (short) 0);
                                byte[] p1vset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x06, SessionController.CommandState.P1VSETCMD.getVal(), 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p1vset);

                            } else {
                                // The current limit is sent as two bytes, high byte first, in a
                                // seven-byte frame.
                                byte[] p1cset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x07, SessionController.CommandState.P1CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(0) >> 8) & 0xff), (byte) (DISTIData.getCurrentLimitBCD(0) & 0xff), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p1cset);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                        }
                        break;
                        case 2: {
                            if (DISTIData.getCurrentLimitBCD(1) == 0 && DISTIData.getSliderValue(1) != 0) {

                                DISTIData.setSliderValue(1, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(1, (short) 0);
                                byte[] p2vset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x06, SessionController.CommandState.P2VSETCMD.getVal(), 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p2vset);

                            } else {
                                byte[] p2cset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x07, SessionController.CommandState.P2CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(1) >> 8) & 0xff), (byte) (DISTIData.getCurrentLimitBCD(1) & 0xff), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p2cset);
                                DISTIData.setCurrentLimitFlag(false);
                            }
                        }
                        break;
                        case 3: {
                            if (DISTIData.getCurrentLimitBCD(2) == 0 && DISTIData.getSliderValue(2) != 0) {

                                DISTIData.setSliderValue(2, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(2, (short) 0);
                                byte[] p3vset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x06, SessionController.CommandState.P3VSETCMD.getVal(), 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p3vset);

                            } else {

                                byte[] p3cset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x07, SessionController.CommandState.P3CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(2) >> 8) & 0xff), (byte) (DISTIData.getCurrentLimitBCD(2) & 0xff), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p3cset);
                                DISTIData.setCurrentLimitFlag(false);

                            }
                        }
                        break;
                        case 4: {

                            if (DISTIData.getCurrentLimitBCD(3) == 0 && DISTIData.getSliderValue(3) != 0) {

                                DISTIData.setSliderValue(3, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(3, (short) 0);
                                byte[] p4vset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x06, SessionController.CommandState.P4VSETCMD.getVal(), 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p4vset);

                            } else {

                                byte[] p4cset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x07, SessionController.CommandState.P4CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(3) >> 8) & 0xff), (byte) (DISTIData.getCurrentLimitBCD(3) & 0xff), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p4cset);
                                DISTIData.setCurrentLimitFlag(false);

                            }
                        }
                        break;
                        case 5: {
                            if (DISTIData.getCurrentLimitBCD(4) == 0 && DISTIData.getSliderValue(4) != 0) {

                                DISTIData.setSliderValue(4, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(4, (short) 0);
                                byte[] p5vset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x06, SessionController.CommandState.P5VSETCMD.getVal(), 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p5vset);

                            } else {

                                byte[] p5cset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x07, SessionController.CommandState.P5CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(4) >> 8) & 0xff), (byte) (DISTIData.getCurrentLimitBCD(4) & 0xff), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p5cset);
                                DISTIData.setCurrentLimitFlag(false);

                            }
                        }
                        break;
                        case 6: {
                            if (DISTIData.getCurrentLimitBCD(5) == 0 && DISTIData.getSliderValue(5) != 0) {

                                DISTIData.setSliderValue(5, (byte) 0);
                                circuitSeekBar.setProgress(0);
                                DISTIData.setTemperatureIndexSetPoint(5, (short) 0);
                                byte[] p6vset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x06, SessionController.CommandState.P6VSETCMD.getVal(), 0, SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p6vset);

                            } else {

                                byte[] p6cset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x07, SessionController.CommandState.P6CSETCMD.getVal(), (byte) ((DISTIData.getCurrentLimitBCD(5) >> 8) & 0xff), (byte) (DISTIData.getCurrentLimitBCD(5) & 0xff), SessionController.EOM};
                                HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p6cset);
                                DISTIData.setCurrentLimitFlag(false);

                            }
                        }
                    }

                } else if (DISTIData.isCircuitNameFlag()) {

                    // The command byte at index 3 depends on the circuit, and the name bytes are
                    // copied in from index 4.
                    byte[] cmdnst = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, SessionController.EOM};
                    byte[] name = new byte[16];

                    switch (ckt) {

                        case 1:
                            name = SessionController.circuitNameToByteArray(0);
                            cmdnst[3] = SessionController.CommandState.CKT1NAMEUPDATECMD.getVal();
                            break;
                        case 2:
                            name = SessionController.circuitNameToByteArray(1);
                            cmdnst[3] = SessionController.CommandState.CKT2NAMEUPDATECMD.getVal();
                            break;
                        case 3:
                            name = SessionController.circuitNameToByteArray(2);
                            cmdnst[3] = SessionController.CommandState.CKT3NAMEUPDATECMD.getVal();
                            break;
                        case 4:
                            name = SessionController.circuitNameToByteArray(3);
                            cmdnst[3] = SessionController.CommandState.CKT4NAMEUPDATECMD.getVal();
                            break;
                        case 5:
                            name = SessionController.circuitNameToByteArray(4);
                            cmdnst[3] = SessionController.CommandState.CKT5NAMEUPDATECMD.getVal();
                            break;
                        case 6:
                            name = SessionController.circuitNameToByteArray(5);
                            cmdnst[3] = SessionController.CommandState.CKT6NAMEUPDATECMD.getVal();
                            break;
                    }

                    for (int i = 0; i < name.length; i++) {

                        cmdnst[i + 4] = name[i];
                    }

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, cmdnst);
                    DISTIData.setCircuitNameFlag(false);

                } else if (DISTIData.isCktMemoryUpdateFlag()) {

                    // Bits 0 to 5 are the memory flags of circuits 1 to 6, bit 6 means 24-hour
                    // clock and bit 7 means Celsius. For example, memory on for circuits 1 and 3,
                    // a 24-hour clock and Fahrenheit give 0x45.
                    byte cmdflag = 0;
                    byte mask = 1;

                    // The mask starts at 1 and shifts left once per circuit, so circuit i + 1 maps
                    // to bit i.
                    for (int i = 0; i < 6; i++, mask <<= 1) {
                        if (DISTIData.isCircuitMemoryFlag(i) == true) {

                            cmdflag |= mask;

                        }
                    }

                    if (DISTIData.isClock24mode())
                        cmdflag |= 0x40;

                    if (!DISTIData.istempFahrenheit())
                        cmdflag |= 0x80;

                    byte[] ctlmemflg = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x06, SessionController.CommandState.CKTMEMFLAGSCMD.getVal(), cmdflag, SessionController.EOM};

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, ctlmemflg);
                    DISTIData.setCktMemoryUpdateFlag(false);

                } else if (DISTIData.isCktPWMUpdateFlag()) {

                    // The same packing as the memory byte, but bits 0 to 5 are the PWM (switched)
                    // flags, bit 6 is elevation mode and bit 7 is miles per hour.
                    byte cmdflag = 0;
                    byte mask = 1;

                    for (int i = 0; i < 6; i++, mask <<= 1) {
                        if (DISTIData.isCircuitPWMFlag(i) == true) {

                            cmdflag |= mask;

                        }
                    }

                    if (DISTIData.isElevationMode())
                        cmdflag |= 0x40;

                    if (DISTIData.isMilesPerHour())
                        cmdflag |= 0x80;


                    byte[] ctlpwmflg = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x06, SessionController.CommandState.CKTPWMFLAGSCMD.getVal(), cmdflag, SessionController.EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, ctlpwmflg);
                    DISTIData.setCktPWMUpdateFlag(false);

                } else if (DISTIData.isTemperatureSetPointFlag()) {

                    // Six temperature index set points, each as a big-endian pair, in the same
                    // 17-byte layout as the general store frame.
                    byte[] tempct = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x11, SessionController.CommandState.TEMPCTLSAVEREQCMD.getVal(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, SessionController.EOM};
                    int j = 4;

                    for (int i = 0; i < 6; i++) {

                        tempct[j++] = (byte) (DISTIData.getTemperatureIndexSetPoint(i) >> 8 & 0xff);
                        tempct[j++] = (byte) (DISTIData.getTemperatureIndexSetPoint(i) & 0xff);

                    }
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tempct);
                    DISTIData.setTemperatureSetPointFlag(false);

                } else if (DISTIData.isSendTemperatureReqFlag() && DISTIData.isSendNameReceivedFlag()) {

                    // Sent only after the circuit names have arrived; it marks the set points as
                    // requested and starts the reply wait.
                    byte[] tctlsend = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x05, SessionController.CommandState.TEMPCTLSENDREQCMD.getVal(), SessionController.EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, tctlsend);
                    DISTIData.allReadySentCnt = DISTIData.sentCount;
                    DISTIData.setSendTemperatureReqFlag(false);
                    DISTIData.setTemperatureSetPointSentFlag(true);

                } else if (DISTIData.isProgRelaySaveFlag()) {

                    // 0x0b is the 11-byte length, carrying one programmable relay byte per circuit
                    // at indices 4 to 9.
                    byte[] prs = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x0b, SessionController.CommandState.PROGRELAYSAVECMD.getVal(), 0, 0, 0, 0, 0, 0, SessionController.EOM};

                    for (int i = 0; i < 6; i++) {

                        prs[i + 4] = DISTIData.getProgRelay(i);
                    }

                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, prs);
                    DISTIData.setProgRelaySaveFlag(false);

                } else if (DISTIData.isSendprogRelayReqFlag() && DISTIData.isSendNameReceivedFlag()) {

                    // Like the temperature request, this waits until the names have been received,
                    // then starts the reply wait.
                    byte[] sprs = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x05, SessionController.CommandState.PROGRELAYSENDCMD.getVal(), SessionController.EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, sprs);
                    DISTIData.allReadySentCnt = DISTIData.sentCount;
                    DISTIData.setSendprogRelayReqFlag(false);
                    DISTIData.setProgRelaySentFlag(true);

                } else if (DISTIData.isDelayTimeFlag()) {

                    // Sends only the delay index of the selected circuit, in the six-byte frame
                    // used for voltage.
                    switch (ckt) {

                        case 1: {

                            byte[] p1tset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x06, SessionController.CommandState.P1TSETCMD.getVal(), DISTIData.getDelayValueIndex(0), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p1tset);
                        }
                        break;
                        case 2: {

                            byte[] p2tset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x06, SessionController.CommandState.P2TSETCMD.getVal(), DISTIData.getDelayValueIndex(1), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p2tset);
                        }
                        break;
                        case 3: {

                            byte[] p3tset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x06, SessionController.CommandState.P3TSETCMD.getVal(), DISTIData.getDelayValueIndex(2), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p3tset);
                        }
                        break;
                        case 4: {

                            byte[] p4tset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x06, SessionController.CommandState.P4TSETCMD.getVal(), DISTIData.getDelayValueIndex(3), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p4tset);
                        }
                        break;
                        case 5: {

                            byte[] p5tset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x06, SessionController.CommandState.P5TSETCMD.getVal(), DISTIData.getDelayValueIndex(4), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p5tset);
                        }
                        break;
                        case 6: {

                            byte[] p6tset = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x06, SessionController.CommandState.P6TSETCMD.getVal(), DISTIData.getDelayValueIndex(5), SessionController.EOM};
                            HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, p6tset);
                        }
                    }

                    DISTIData.setDelayTimeFlag(false);

                } else if (DISTIData.isSendNameFlag()) {


                    // Requests the circuit names and, if no version request has been sent or
                    // answered yet, raises the version request flag for other code to act on.
                    byte[] getcktname = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x05, SessionController.CommandState.CKTNAMESREQCMD.getVal(), SessionController.EOM};
                    HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, getcktname);
                    DISTIData.allReadySentCnt = DISTIData.sentCount;


                    if (!DISTIData.isVersionReqSentFlag() && !DISTIData.isVersionReceivedFlag())
                        DISTIData.setSendVersionReqFlag(true);


                    DISTIData.setSendNameFlag(false);
                } else {

                    // With nothing pending, the tick asks the device for status, which also starts
                    // the reply wait.
                    requestStatusUpdate();

                }

                // Counts only ticks on which the sending branch ran. After 1800 of them (about ten
                // minutes at best), if both the relay table and the temperature table have been
                // received, both are marked for a new request.
                DISTIData.dbCheckLoop++;

                if (DISTIData.dbCheckLoop >= 1800) {

                    DISTIData.dbCheckLoop = 0;

                    if (DISTIData.isProgRelayReceivedFlag() && DISTIData.isTemperatureReceivedFlag()) {
                        DISTIData.setTemperatureSetPointSentFlag(false);
                        DISTIData.setTemperatureReceivedFlag(false);
                        DISTIData.setSendTemperatureReqFlag(true);
                        DISTIData.setProgRelaySentFlag(false);
                        DISTIData.setProgRelayReceivedFlag(false);
                        DISTIData.setSendprogRelayReqFlag(true);
                        DISTIData.setDbCheckFlag(true);
                    }
                }
            }

            // A received update pulls the stored slider, voltage and temperature into the views,
            // so values changed on the device replace what the bar showed.
            if (DISTIData.isUpdateReceivedFlag()) {

                upDateLabels();

                DISTIData.setUpdateReceivedFlag(false);

            }

            // Runs on every connected tick, so blinking fault labels toggle once per tick.
            checkFaults();

            // The screen is kept on only while the connection is ready; the else branch releases
            // it.
            if((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        }
        else {
            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Asks for a status frame and starts the reply wait in allReadySentCnt.
     */
    private void requestStatusUpdate(){

        byte[] reqst = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x05, SessionController.CommandState.STATUSREQCMD.getVal(), SessionController.EOM};
        HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, reqst);
        DISTIData.allReadySentCnt = DISTIData.sentCount;

    }
   
    /**
     * Formats the clock with US symbols so AM/PM stays fixed: "HH:mm:ss" in 24-hour mode,
     * otherwise "h:mm:ss a" such as 3:07:09 PM.
     */
    private void updateClock() {

		if (DISTIData.isClock24mode()) {

			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
			onScreenTimeView.setText(sdf.format(new Date()));

		} else {

			SimpleDateFormat sdf = new SimpleDateFormat("h:mm:ss a", Locale.US);
			onScreenTimeView.setText(sdf.format(System.currentTimeMillis()));
			
		}

    }

    /**
     * Moves the seek bar to the stored slider value of the current circuit and refreshes voltage
     * and temperature.
     */
    private void upDateLabels() {

        circuitSeekBar.setProgress(DISTIData.getSliderValue(ckt - 1));
        statusBarVoltageTextView.setText(DISTIData.getVoltageValueString());
		statusBarTemperatureTextView.setText(DISTIData.getTemperatureValueString());
       
    }
 
    /**
     * Loads the selected circuit and all of its state from DISTIData and fills every view. It must
     * run before breakerCheck.
     */
    private void setNameAndProgress() {
    	
    	// The switch state is treated as a one-based circuit number, and cktSave keeps it for
    	// updateMODE.
    	ckt = DISTIData.getSwitchState();
        cktSave = ckt;
    	circuitSeekBar.setProgress(DISTIData.getSliderValue(ckt - 1));
        switched = DISTIData.isCircuitPWMFlag(ckt - 1);
        circuitMemorySwitch.setChecked(DISTIData.isCircuitMemoryFlag(ckt - 1));
    	circuitTextView.setText(DISTIData.getCircuitNameSettingString(ckt - 1));
        forwardButton.setText(DISTIData.getCircuitNameSettingString(3));
        reverseButton.setText(DISTIData.getCircuitNameSettingString(2));
		// Keeps the top four bits of the set point. For example, 0x2345 & ~0x0fff gives 0x2000,
		// and >> 12 gives 2.
		autoMode  = (byte) ((DISTIData.getTemperatureIndexSetPoint(ckt-1) & ~0x0fff) >> 12);
        cktMode = DISTIData.generalStore1[ckt - 1];

        for(int i = 0; i< 6; i++){

            pwmRestore[i] = DISTIData.isCircuitPWMFlag(i);

        }

        // Servo is decided from the mode nibble only, for example 0x0106 & mask gives 6.
        servo = (cktMode & DISTIData.CKT_MODE_MASK) == Servo;


        // Only circuits 3 and 4 can pair for servo use, so they get the full mode list and the
        // other circuits the short one.
        if(ckt == 4 || ckt == 3) {

            circuitModeAdapter = ArrayAdapter.createFromResource(this, R.array.cktModeArray, R.layout.spinner_item);

        }else {

            circuitModeAdapter = ArrayAdapter.createFromResource(this, R.array.cktModeArrayShort, R.layout.spinner_item);
        }

        circuitModeSpinner.setAdapter(circuitModeAdapter);

        // Servo is shown at spinner position 3; other modes use their number as the position.
        if(servo)
            circuitModeSpinner.setSelection(ServoShort,true);
        else{

            int m = cktMode & DISTIData.CKT_MODE_MASK;

            circuitModeSpinner.setSelection(m,true);

        }

		statusBarHeadingTextView.setText(DISTIData.getHeadingString());
		statusBarElevationTextView.setText(DISTIData.getElevationString());
		statusBarTemperatureTextView.setText(DISTIData.getTemperatureValueString());
        statusBarVoltageTextView.setText(DISTIData.getVoltageValueString());
		// Speed starts at zero until upDateLocations shows the value in DISTIData.SpeedString.
		onScreenSpeedView.setText(DISTIData.isMilesPerHour() ? "0.0 MPH" : "0.0 KPH");


        // Saves the partner circuit's word before any mode change. If the partner is already in
        // servo mode, the 0xff00 mask keeps its upper byte and zeroes the mode, so a later restore
        // brings it back as Variable.
        if(ckt == 4){
            cm3Restore = DISTIData.generalStore1[2];
            if((DISTIData.generalStore1[2] & DISTIData.CKT_MODE_MASK)== Servo){
              cm3Restore = (short)(0xff00 & cm3Restore);
            }
        }else if(ckt == 3){
            cm4Restore = DISTIData.generalStore1[3];
            if((DISTIData.generalStore1[3] & DISTIData.CKT_MODE_MASK)== Servo){
                cm4Restore = (short)(0xff00 & cm4Restore);
            }
        }


    }

    /**
     * Decides whether the breaker is off, shows the slider or servo controls to match the mode,
     * dims the controls when off and sets the status label.
     */
    private void breakerCheck(){

        breakerOFF = false;

        if(servo == true){

            servoDisplay(true);

            // In servo mode the buttons drive both circuits 3 and 4, so a zero limit on either one
            // disables the pair.
            if(DISTIData.getCurrentLimitBCD(3)  == 0 || DISTIData.getCurrentLimitBCD(2) == 0 ){

                breakerOFF = true;

            }

        }else {

            servoDisplay(false);

            if(DISTIData.getCurrentLimitBCD(ckt - 1) == 0 ){

                breakerOFF = true;

            }

        }

        // Controls are dimmed to half opacity rather than hidden; the touch handlers check
        // breakerOFF themselves.
        if(breakerOFF) {
            sliderView.setAlpha(0.5F);
            servoView.setAlpha(0.5F);
        } else {
            sliderView.setAlpha(1F);
            servoView.setAlpha(1F);
        }

        // The breaker warning takes the status label first; the relay-controlled note is checked
        // only when the breaker is on.
        if(breakerOFF == true){

            onScreenCktDisabled.setText(getResources().getString(R.string.breaker_off_warning));
            onScreenCktDisabled.setTextColor(getResources().getColor(R.color.Red));
            onScreenCktDisabled.setVisibility(View.VISIBLE);

        }
        else
            CheckAutoMode();


    }

    /**
     * Applies a new mode m to the current circuit. It snaps the slider for switched modes, updates
     * the PWM flags, writes the mode into the circuit's word and, for circuits 3 and 4, puts the
     * partner into servo mode or restores it.
     */
    private void updateMODE(int m){


        // The buttons may have left ckt at 3 or 4, so the switch-state circuit is restored before
        // any index is used.
        ckt = cktSave;

        if(m == Servo) {
            servo = true;
            servoDisplay(true);
        }
        else{
            servo = false;
            servoDisplay(false);
        }


        if(m != Variable)
            switched = true;
        else
            switched = false;


        if(switched == true){
            // The bar snaps at 50: progress 50 goes to 0 and 51 goes to 100. Saving raises the
            // voltage flag, so the new level is sent before the mode frames.
            progress = circuitSeekBar.getProgress();

            circuitSeekBar.setProgress(progress <= 50 ? 0 : 100);
            saveProgress();
            DISTIData.setCircuitPWMFlag(ckt - 1, true);
        }
        else {
            DISTIData.setCircuitPWMFlag(ckt - 1, false);
        }

        // Choosing Servo on circuit 4 also puts circuit 3 in servo mode with PWM on. Leaving servo
        // on circuit 4 while 3 is still servo restores 3's saved word, with PWM off if the
        // restored mode is Variable or if PWM was off at resume.
        if(ckt == 4){

            if(m == Servo){

                DISTIData.generalStore1[2] &= 0xfff0;
                DISTIData.generalStore1[2] |= (m & DISTIData.CKT_MODE_MASK);
                DISTIData.setCircuitPWMFlag(2, true);
            }
            else if((DISTIData.generalStore1[2] & DISTIData.CKT_MODE_MASK) == Servo){

                DISTIData.generalStore1[2] = cm3Restore;

                if((cm3Restore & DISTIData.CKT_MODE_MASK) == Variable){
                    DISTIData.setCircuitPWMFlag(2, false);
                }
                else if(!pwmRestore[2]){
                    DISTIData.setCircuitPWMFlag(2, false);
                }
            }
        }else if(ckt == 3){

            if(m == Servo){
                DISTIData.generalStore1[3] &= 0xfff0;
                DISTIData.generalStore1[3] |= (m & DISTIData.CKT_MODE_MASK);
                DISTIData.setCircuitPWMFlag(3, true);
            }
            else if((DISTIData.generalStore1[3] & DISTIData.CKT_MODE_MASK) == Servo){

                DISTIData.generalStore1[3] = cm4Restore;

                if((cm4Restore & DISTIData.CKT_MODE_MASK) == Variable){
                    DISTIData.setCircuitPWMFlag(3, false);
                }
                else if(!pwmRestore[3]){
                    DISTIData.setCircuitPWMFlag(3, false);
                }
            }
        }

        // Keeps the upper 12 bits and replaces the mode nibble. For example, 0x0103 with m = 6
        // gives 0x0106.
        cktMode = (short) (cktMode & 0xfff0);
        cktMode = (short) (cktMode | (m & DISTIData.CKT_MODE_MASK));

        DISTIData.generalStore1[ckt - 1] = cktMode;

        // Both flags are raised together. checkConnection serves the general store first and the
        // PWM flags on a later tick.
        DISTIData.setCktPWMUpdateFlag(true);
        DISTIData.setGeneralStore1Flag(true);

        // The mode can switch between one and two controlling circuits, so the breaker state is
        // recomputed.
        breakerCheck();

    }

    /**
     * Exactly one of the slider and servo panels is visible at a time.
     */
    private void servoDisplay(boolean s){

        if(s == true){
            sliderView.setVisibility(View.GONE);
            servoView.setVisibility(View.VISIBLE);
        }else{
            servoView.setVisibility(View.GONE);
            sliderView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Handler for the + button. In switched mode it jumps to 100; otherwise it steps up by 10 and
     * caps at 100, so 85 becomes 95 and 95 becomes 100.
     */
    public void incrementSlider(View incrementSliderButton) {

       if(breakerOFF == false) {
           progress = circuitSeekBar.getProgress();

           if (switched) {

               circuitSeekBar.setProgress(100);


           } else {

               circuitSeekBar.setProgress(progress < 90 ? progress + 10 : 100);
           }

           saveProgress();
       }
    }

    /**
     * Handler for the - button. In switched mode it jumps to 0; otherwise it steps down by 10 and
     * floors at 0, so 15 becomes 5 and 5 becomes 0.
     */
    public void decrementSlider(View decrementSliderButton) {

        if(breakerOFF == false) {
            progress = circuitSeekBar.getProgress();

            if (switched) {

                circuitSeekBar.setProgress(0);


            } else {

                circuitSeekBar.setProgress(progress > 10 ? progress - 10 : 0);


            }

            saveProgress();
        }
    }

    /**
     * Opens the circuit edit screen. Changes made there are read back through setNameAndProgress
     * when this screen resumes.
     */
    public void goToSettings(View settingsButton) {

		Intent intent = new Intent(CircuitControlActivity.this, CircuitEditActivity.class);
		startActivity(intent);

    }
    
	public void goToAppPreferences(View appPreferencesButton) {

		Intent intent = new Intent(CircuitControlActivity.this, EnvironmentalSettingsActivity.class);
		startActivity(intent);

	}

	/**
	 * Called when a drag ends. Switched circuits snap below 50 to 0 and 50 or more to 100, and a
	 * tripped breaker forces 0. The result is always saved, so a drag with the breaker off still
	 * writes 0.
	 */
	private void checkSwitched(){

        if(breakerOFF == false)
 		{
            progress = circuitSeekBar.getProgress();

            if (switched){
                if (progress < 50) {
                    circuitSeekBar.setProgress(0);
                } else{
                    circuitSeekBar.setProgress(100);
                }

            }
        }
        else {
            circuitSeekBar.setProgress(0);
        }

        saveProgress();
    }

    /**
     * Progress stays between 0 and 100, so the byte cast keeps the value. The raised flag makes
     * the next free tick send it to circuit ckt.
     */
    private void saveProgress(){

        DISTIData.setSliderValue(ckt - 1, (byte) circuitSeekBar.getProgress());
        DISTIData.setVoltageValueUpdateFlag(true);

    }


    /**
     * Computes the heading from the latest gravity and magnetic vectors whenever either one
     * changes. Events from other sensors are ignored.
     */
    private final SensorEventListener sensorEventListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_MAGNETIC_FIELD:
                    System.arraycopy(event.values, 0, mGeoMags, 0, 3);
                    break;

                case Sensor.TYPE_ACCELEROMETER:
                    System.arraycopy(event.values, 0, mGravs, 0, 3);
                    break;

                default:
                    return;
            }

            // getRotationMatrix returns false when it cannot derive an orientation, and
            // heading_ctl then keeps its last value.
            if (SensorManager.getRotationMatrix(mRotationM, mInclinationM, mGravs, mGeoMags)) {

                SensorManager.getOrientation(mRotationM, mOrientation);
                // Azimuth runs from -180 to 180 degrees, so adding 180 gives 0 to 360. For
                // example, -90 becomes 90.
                heading_ctl = Math.round((Math.toDegrees(mOrientation[0]) + 180));
               

            }

        }
    };

    /**
     * Runs each tick to refresh elevation and speed. It clears the shown speed to 0.0 after seven
     * ticks (about 2.3 s), unless the counter is reset first.
     */
    private void upDateLocations(){

		statusBarElevationTextView.setText(DISTIData.getElevationString());

        DISTIData.SpeedCounter++;

        if(DISTIData.SpeedCounter >= 7){
             DISTIData.SpeedCounter=0;
             DISTIData.SpeedString = "0.0";
             DISTIData.speedHex = 0;
         }

		onScreenSpeedView.setText(DISTIData.isMilesPerHour() ? DISTIData.SpeedString + " MPH" : DISTIData.SpeedString + " KPH");


    }

    /**
     * When the circuit's auto mode equals the relay value, a green relay-controlled note is shown;
     * otherwise the label is hidden but keeps its space.
     */
    private void CheckAutoMode(){

       if(autoMode == DISTIData.CktRELAY) {

           onScreenCktDisabled.setText(getResources().getString(R.string.relayControlled));
           onScreenCktDisabled.setTextColor(getResources().getColor(R.color.Green));
           onScreenCktDisabled.setVisibility(View.VISIBLE);

       }else{

           onScreenCktDisabled.setVisibility(View.INVISIBLE);

       }

    }

    /**
     * Reads two fault bits per circuit from the fault status: circuit n uses bits 2(n-1) and
     * 2(n-1)+1. Either bit turns the name red, and the higher bit makes it blink. Bits 12 and 13
     * do the same for the voltage readout.
     */
    private void checkFaults() {

        short faultStatus = DISTIData.getFaultStatus();
        boolean is_faulted = false;
        boolean is_blinking = false;

        // For circuit 3, for example, the mask is 0x0030 and 0x0020 is the blink bit, so a status
        // of 0x0020 both faults and blinks the name.
        switch (ckt) {

            case 1:
                if ((faultStatus & 0x0003) != 0) {

                    if ((faultStatus & 0x0002) != 0)
                        is_blinking = true;

                    is_faulted = true;

                }
                break;

            case 2:
                if ((faultStatus & 0x000c) != 0) {

                    if ((faultStatus & 0x0008) != 0)
                        is_blinking = true;

                    is_faulted = true;
                }
                break;

            case 3:
                if ((faultStatus & 0x0030) != 0) {

                    if ((faultStatus & 0x0020) != 0)
                        is_blinking = true;

                    is_faulted = true;
                }
                break;

            case 4:
                if ((faultStatus & 0x00c0) != 0) {

                    if ((faultStatus & 0x0080) != 0)
                        is_blinking = true;

                    is_faulted = true;

                }
                break;

            case 5:
                if ((faultStatus & 0x0300) != 0) {

                    if ((faultStatus & 0x0200) != 0)
                        is_blinking = true;

                    is_faulted = true;

                }
                break;

            case 6:
                if ((faultStatus & 0x0c00) != 0) {

                    if ((faultStatus & 0x0800) != 0)
                        is_blinking = true;

                    is_faulted = true;

                }
                break;

        }

        // Blinking toggles visibility on each call. A steady fault forces the label visible so it
        // never stays hidden after blinking stops.
        if (is_faulted == true) {
            circuitTextView.setTextColor(getResources().getColor(R.color.Red));

            if (is_blinking == true) {
                if (circuitTextView.getVisibility() == View.VISIBLE) {
                    circuitTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuitTextView.setVisibility(View.VISIBLE);
                }
            }

            else if(circuitTextView.getVisibility() == View.INVISIBLE) {
                 circuitTextView.setVisibility(View.VISIBLE);

            }


        } else {

            circuitTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuitTextView.setVisibility(View.VISIBLE);

        }

        // Bit 12 or 13 marks a voltage fault, and bit 13 also makes the readout blink, following
        // the same rules as the circuit name.
        if ((faultStatus & 0x3000) != 0) {

            statusBarVoltageTextView.setTextColor(getResources().getColor(R.color.Red));

            if ((faultStatus & 0x2000) != 0) {
                if (statusBarVoltageTextView.getVisibility() == View.VISIBLE) {
                    statusBarVoltageTextView.setVisibility(View.INVISIBLE);
                } else {
                    statusBarVoltageTextView.setVisibility(View.VISIBLE);
                }
            }

            else if(statusBarVoltageTextView.getVisibility() == View.INVISIBLE) {
                statusBarVoltageTextView.setVisibility(View.VISIBLE);
            }


        } else {
            statusBarVoltageTextView.setTextColor(getResources().getColor(R.color.Gold));
            statusBarVoltageTextView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Opens the overview screen for all circuits.
     */
    public void goToCompositeView(View compositeViewLabel) {

        Intent intent = new Intent(CircuitControlActivity.this, CircuitStatusActivity.class);
        startActivity(intent);

    }


}
