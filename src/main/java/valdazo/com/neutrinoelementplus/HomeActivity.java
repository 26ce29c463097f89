/*
 * Runs the main dashboard screen and the Bluetooth LE link to the controller: it scans for devices
 * whose advertised name starts with DISTIData.nameMatchArray, connects over GATT and enables
 * indications on the control characteristic. Incoming notifications are reassembled into whole
 * frames and handed to SessionController.processInputData. A Timer posts to a main-thread Handler
 * every 333 ms, and each tick refreshes the clock, compass direction, speed and sunset counter,
 * then runs checkConnection. checkConnection reads request flags kept in DISTIData and decides
 * which command frames to write, paced by a tick countdown. Static fields here and in DISTIData
 * carry the connection state, so onCreate must build the Handler before onResume starts the Timer,
 * and onPause must stop the Timer.
 */
package valdazo.com.neutrinoelementplus;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class HomeActivity extends FragmentActivity implements
                                                NbbDialogFragment.NoticeDialogListener,
                                                VersionDialogFragment.NoticeDialogListener {
    /**
     * Static, so the partial wake lock taken in checkConnection is shared by every instance of
     * this activity; checkConnection makes a new lock whenever none exists or the last one is no
     * longer held.
     */
    public static PowerManager powerManager;
    public static PowerManager.WakeLock wakeLock;

    /**
     * Request code for the enable-Bluetooth prompt; onActivityResult reruns setUpBLE only when
     * this code returns with RESULT_OK.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final String TAG = "Neutrino Home";

    /**
     * Latest accelerometer and magnetometer vectors, each overwritten only by its own sensor's
     * events; heading is not updated until getRotationMatrix succeeds with both filled in.
     */
    private final float[] mGravs = new float[3];
    private final float[] mGeoMags = new float[3];
    /**
     * Sixteen-element buffers are a size that getRotationMatrix and getOrientation both accept;
     * mOrientation receives azimuth, pitch and roll in radians at indexes 0 to 2.
     */
    private final float[] mRotationM = new float[16];
    private final float[] mInclinationM = new float[16];
    private final float[] mOrientation = new float[4];
    private final int REQUEST_CODE_GPS = 123;

    private SensorManager sensorManager;
    private Context context;
    private TextView statusBarVoltageTextView,
                        statusBarHeadingTextView,
                        statusBarTemperatureTextView,
                        statusBarElevationTextView,
                        circuit1NameTextView,
                        circuit2NameTextView,
                        circuit3NameTextView,
                        circuit4NameTextView,
                        circuit5NameTextView,
                        circuit6NameTextView,
                        connectionStatus,
                        onScreenSpeedView,
                        onScreenMKPHView,
                        onScreenTimeView,
                        onScreenAMPMView,
                        onScreenSECView;
    /**
     * Compass heading in degrees, 0 to 360, written by sensorEventListener and read by
     * updateHeading on every tick.
     */
    private static double heading;
    private ProgressBar circuit1ProgressBar,
                        circuit2ProgressBar,
                        circuit3ProgressBar,
                        circuit4ProgressBar,
                        circuit5ProgressBar,
                        circuit6ProgressBar;
    private Handler timeHandler;
    /**
     * sendNameLoop counts ticks spent waiting for the circuit-names reply; bufLength and
     * bufPointer track the frame being reassembled in onCharacteristicChanged; localNBBindex is
     * the position of a scanned address in DISTIData.nbbArray.
     */
    private static int sendNameLoop,
                        bufLength,
                        bufPointer,
                        localNBBindex;
    /**
     * True once the green connected label has been drawn, so checkConnection sets it only once per
     * connection; onPause and loss of the link clear it so the label is drawn again.
     */
    private static boolean connected;
    /**
     * Frame under assembly across notifications; null between frames, so bytes that arrive without
     * a frame header are dropped.
     */
    private static byte[] dataBuffer;
    /**
     * Static so that the static writeCharacteristic can reach the adapter and GATT handle.
     */
    private static BluetoothAdapter BleAdapter;
    private static BluetoothGatt BleGatt;
    private static BluetoothManager BleManager;
    /**
     * Address passed to the last connectGatt; connect reuses BleGatt when asked for this same
     * address again.
     */
    private String  BleDeviceAddress;

    private List<BluetoothGattService> BleGattServices = new ArrayList<BluetoothGattService>();
    private List<BluetoothGattCharacteristic> BleCharacteristics = new ArrayList<BluetoothGattCharacteristic>();

    /**
     * Target of every outgoing command frame; onServicesDiscovered assigns it to each
     * characteristic it examines and stops on the control UUID, so it keeps the last one examined
     * if none matches.
     */
    public static BluetoothGattCharacteristic BleGattCharacteristic;

    /**
     * Parsed once from DISTIData.CHARACTERISTIC_UUID and used both to find the control
     * characteristic and to decide whether to write its descriptor.
     */
    private final static UUID UUID_NEUTRINO_DISTI_CONTROL =
            UUID.fromString(DISTIData.CHARACTERISTIC_UUID);

    /**
     * A new task and Timer are made in each onResume and cancelled in onPause.
     */
    private TimerTask updateTask;
    private Timer updateTimer;
    /**
     * Written by parseName as a side effect and read by the scan callback right after that call,
     * within the same UI-thread Runnable.
     */
    private static boolean nameMatch;

    /**
     * Taken when the activity is constructed and used to show both alert dialogs.
     */
    private final FragmentManager fragMan = getSupportFragmentManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        statusBarVoltageTextView = findViewById(R.id.voltageTextView);
        statusBarHeadingTextView = findViewById(R.id.headingTextView);
        statusBarElevationTextView = findViewById(R.id.altitudeTextView);
        statusBarTemperatureTextView = findViewById(R.id.temperatureTextView);
        onScreenAMPMView = findViewById(R.id.onScreenAMview);
        onScreenSECView = findViewById(R.id.onScreenSECview);
        onScreenSpeedView = findViewById(R.id.onScreenSpeedTextView);
        onScreenTimeView = findViewById(R.id.onScreenClockTextView);
        onScreenMKPHView = findViewById(R.id.speedUnitTextView);

        connectionStatus = findViewById(R.id.connectionStatus);

        // Shows the last values held in DISTIData before any new data arrives over Bluetooth.
        statusBarHeadingTextView.setText(DISTIData.getHeadingString());
        statusBarElevationTextView.setText(DISTIData.getElevationString());
        statusBarTemperatureTextView.setText(DISTIData.getTemperatureValueString());
        statusBarVoltageTextView.setText(DISTIData.getVoltageValueString());

        onScreenSpeedView.setText("0.0");

        // The permission request is asynchronous; the result comes back in
        // onRequestPermissionsResult, and Android requires this location permission before BLE
        // scans return devices.
        permissionCheck();

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        context = SessionController.context();
        // If Bluetooth is off, setUpBLE opens the system prompt and scanning starts later from
        // onActivityResult instead of here.
        setUpBLE();

        // The Handler is created on the main thread, so every tick runs on the UI thread and may
        // touch views; it must exist before onResume calls startTimer, because the TimerTask sends
        // to it.
        timeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Order matters only in that checkConnection comes last and acts on flags and
                // counters the other steps may have changed in this tick.
                updateClock();
                updateHeading();
                updateTickCount();
                checkConnection();
            }
        };
    }

    public void onDestroy() {
        super.onDestroy();
        // With false, scanBleDevice stops the scan only if DISTIData.BleScanning is set; the GATT
        // handle is left as it is.
        scanBleDevice(false);
    }

    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops heading updates and the 333 ms ticks while the screen is hidden; clearing
        // connected makes the first tick after resume redraw the connection label.
        sensorManager.unregisterListener(sensorEventListener);
        // A cancelled Timer cannot be scheduled again, so it is dropped here and startTimer builds
        // a fresh one.
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
        connected = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keep-screen-on is cleared on every resume; checkConnection sets it again on the first
        // tick that finds the link ready.
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The first tick fires after 333 ms and its message waits in the main queue until onResume
        // returns, so the circuit views below are found before upDateLabels or checkFaults use
        // them in a tick.
        startTimer();
        setCircuitNamesAndProgress();
        // Must follow setCircuitNamesAndProgress, which assigns the circuit name views that
        // checkFaults colours.
        checkFaults();

        // Both sensors feed the same listener, and either event recomputes heading from the last
        // pair of readings.
        sensorManager.registerListener(sensorEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(sensorEventListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_UI);
        // upDateLocations zeroes the speed when this counter reaches 7 ticks, about 2.3 s at 333
        // ms, so it restarts from 0 on each resume.
        DISTIData.SpeedCounter = 0;
    }

    /**
     * When the permission is already granted the flag is set at once; otherwise the flag waits for
     * onRequestPermissionsResult.
     */
    private void permissionCheck() {

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_CODE_GPS);
        } else {
            DISTIData.setPermissionFlag(true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == REQUEST_CODE_GPS) {

            // An empty result array, as for a cancelled request, is treated the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted
                DISTIData.setPermissionFlag(true);
                Toast.makeText(this, "Permission Granted", Toast.LENGTH_LONG).show();
            } else {
                // permission denied
                DISTIData.setPermissionFlag(false);
                Toast.makeText(this, "Permission NOT Granted", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * TimerTask runs on the Timer's own thread, so it only posts an empty message; the Handler
     * does the work on the UI thread. Ticks begin after 333 ms and repeat every 333 ms, about
     * three per second, and every tick counter in this class counts these.
     */
    private void startTimer() {

        updateTask = new TimerTask() {
            @Override
            public void run() {
                timeHandler.sendEmptyMessage(0);
            }
        };
        updateTimer = new Timer();
        updateTimer.schedule(updateTask, 333, 333);
    }

    /**
     * In 12-hour mode "h:mm" has no leading zero, so 21:05 shows as 9:05 with a PM label;
     * Locale.US keeps the AM/PM marker in English. Seconds are shown in both modes.
     */
    private void updateClock() {
        if (DISTIData.isClock24mode()) {                                               // 24h Mode
            SimpleDateFormat sdfMilitary24hLocal = new SimpleDateFormat("HH:mm", Locale.US);
            onScreenTimeView.setText(sdfMilitary24hLocal.format(new Date()));
            onScreenAMPMView.setVisibility(View.INVISIBLE);
        } else {

            SimpleDateFormat sdfAmPm = new SimpleDateFormat("h:mm", Locale.US);
            onScreenTimeView.setText(sdfAmPm.format(System.currentTimeMillis()));
            SimpleDateFormat sdfAM = new SimpleDateFormat("a", Locale.US);
            onScreenAMPMView.setText(sdfAM.format(System.currentTimeMillis()));
            onScreenAMPMView.setVisibility(View.VISIBLE);
        }

        SimpleDateFormat sdfSeconds = new SimpleDateFormat("ss", Locale.US);
        onScreenSECView.setText(sdfSeconds.format(System.currentTimeMillis()));
    }

    private void updateHeading() {

        // No label is written on a tick when the default display is null.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // A local copy, so the screen-rotation offset below is added only for this tick and
            // never builds up in the static field.
            double heading = HomeActivity.heading;  // the offset is for this tick only
            // ROTATION_270 adds 90 degrees and every other rotation adds 270. Since heading is at
            // most 360, the sum stays below 720 and one subtraction brings it back into 0 to 360;
            // for example 300 plus 270 is 570, which becomes 210 and shows SW.
            if (display.getRotation() == Surface.ROTATION_270) {
                heading += 90.0;
            } else {
                heading += 270.0;
            }

            if (heading >= 360.0) {
                heading -= 360.0;
            }

            // Eight 45-degree sectors centred on each direction; a value exactly on a boundary
            // goes to the lower sector, so 22.5 is N and 67.5 is NE.
            if (heading > 337.5 || (heading >= 0 && heading <= 22.5)) {
                // N
                statusBarHeadingTextView.setText(getResources().getString(R.string.North));

            } else if (heading > 22.5 && heading <= 67.5) {
                // NE
                statusBarHeadingTextView.setText(getResources().getString(R.string.NorthEast));

            } else if (heading > 67.5 && heading <= 112.5) {
                // E
                statusBarHeadingTextView.setText(getResources().getString(R.string.East));

            } else if (heading > 112.5 && heading <= 157.5) {
                // SE
                statusBarHeadingTextView.setText(getResources().getString(R.string.SouthEast));

            } else if (heading > 157.5 && heading <= 202.5) {
                // S
                statusBarHeadingTextView.setText(getResources().getString(R.string.South));

            } else if (heading > 202.5 && heading <= 247.5) {
                // SW
                statusBarHeadingTextView.setText(getResources().getString(R.string.SouthWest));

            } else if (heading > 247.5 && heading <= 292.5) {
                // W
                statusBarHeadingTextView.setText(getResources().getString(R.string.West));

            } else {
                // NW
                statusBarHeadingTextView.setText(getResources().getString(R.string.NorthWest));
            }
        }

    }

    /**
     * Per-tick scheduler: refreshes speed, shows the new-device dialog, draws the connection
     * label, sends queued command frames when the countdown allows, refreshes labels and fault
     * colours, manages keep-screen-on and the wake lock, and cycles the LE scan.
     */
    private void checkConnection() {

    upDateLocations();

    // The low nibble of AlertFlag is 0x01 after the scan callback adds a new device; ORing 0x02
    // makes it 0x03, so the dialog shows once until initFlags clears AlertFlag to zero.
    if ((DISTIData.AlertFlag & 0x0F) == 0x01) {
        showNbbAlert();
        DISTIData.AlertFlag |= 0x02;
    }

    // Set by onDescriptorWrite once indications are enabled, and cleared on disconnect or a failed
    // descriptor write.
    if (DISTIData.isBleReadyFlag()) {
        if (!DISTIData.isSendNameReceivedFlag()) {
            // nbbIndex points at the name entry of the connected device in nbbArray, so the label
            // shows that name.
            connectionStatus.setText(
                    String.format(getResources().getString(R.string.connecting) + " %s",
                            DISTIData.nbbArray.get(DISTIData.nbbIndex)));
            connectionStatus.setTextColor(getResources().getColor(R.color.Yellow));
            // The post-increment compares the old value, so with a start of 0 the test passes when
            // the old value is 10, on the eleventh tick (about 3.7 s); the names request is then
            // queued again and counting restarts.
            if (sendNameLoop++ >= 10) {
                DISTIData.setSendNameFlag(true);
                sendNameLoop = 0;
            }
        } else {
            if (!connected) {
                connectionStatus.setText(
                        String.format(getResources().getString(R.string.connected) + " %s",
                                DISTIData.nbbArray.get(DISTIData.nbbIndex)));
                connectionStatus.setTextColor(getResources().getColor(R.color.Green));
                connected = true;
            }
        }

        // allReadySentCnt is a tick countdown set after each request; decrementing before the zero
        // test means a value of N lets the next frame go out on the Nth tick after the send. Save
        // frames below do not set it, so the next tick may send again.
        if (DISTIData.allReadySentCnt != 0) {
            DISTIData.allReadySentCnt--;
        }

        if (DISTIData.allReadySentCnt == 0) {

            // Every frame is SYNC_BYTE_1, SYNC_BYTE_2, a length byte, the command, optional data
            // and EOM; the length byte counts the whole frame, so a frame without data is 0x05.
            if (DISTIData.isSendNameFlag()) {
                byte[] send = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x05,
                        SessionController.CommandState.CKTNAMESREQCMD.getVal(), SessionController.EOM};
                writeCharacteristic(BleGattCharacteristic, send);
                DISTIData.allReadySentCnt = DISTIData.sentCount;

                // Follow-up requests are queued behind the names request: version if neither sent
                // nor received, temperature only once a version has been received, and
                // programmable relay plus general store 1 if neither sent nor received.
                if (!DISTIData.isVersionReqSentFlag() && !DISTIData.isVersionReceivedFlag()) {
                    DISTIData.setSendVersionReqFlag(true);
                }
                if (!DISTIData.isSendTemperatureReqFlag() && !DISTIData.isTemperatureReceivedFlag() && DISTIData.isVersionReceivedFlag()) {
                    DISTIData.setSendTemperatureReqFlag(true);
                }
                if (!DISTIData.isProgRelaySentFlag() && !DISTIData.isProgRelayReceivedFlag()) {
                    DISTIData.setSendprogRelayReqFlag(true);
                    DISTIData.setFetchGeneralStore1Flag(true);
                }

                DISTIData.setSendNameFlag(false);

            } else if (DISTIData.isSendVersionReqFlag() && DISTIData.isSendNameReceivedFlag()) {
                // The version request waits for the names reply; setting the sent flag stops the
                // names branch from queuing it again.
                byte[] send = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x05,
                        SessionController.CommandState.VERSIONREQCMD.getVal(), SessionController.EOM};
                writeCharacteristic(BleGattCharacteristic, send);
                DISTIData.allReadySentCnt = DISTIData.sentCount;
                DISTIData.setSendVersionReqFlag(false);
                DISTIData.setVersionReqSentFlag(true);
            }

            // Runs only after the version reply set the element flag. The else-if chain handles
            // the first pending item per tick, so saves come before their matching requests and a
            // status request is sent when nothing else is pending; this can follow a names or
            // version frame in the same tick.
            if ( DISTIData.isVersionElementFlag() ) {
                // Element specific routines

                if (DISTIData.isTemperatureSetPointFlag() ) {
                    // Six 16-bit set points go into bytes 4 to 15, high byte first, in a 17-byte
                    // (0x11) frame; for example a set point of 300 (0x012C) becomes 0x01, 0x2C.
                    int loop = 0, i = 4;
                    byte[] send = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x11,
                            SessionController.CommandState.TEMPCTLSAVEREQCMD.getVal(),
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            SessionController.EOM};
                    do {
                        send[i++] = (byte) ((DISTIData.getTemperatureIndexSetPoint(loop) >> 8) & 0x0FF);
                        send[i++] = (byte) (DISTIData.getTemperatureIndexSetPoint(loop) & 0x0FF);
                    } while (++loop < 6);
                    writeCharacteristic(BleGattCharacteristic, send);
                    DISTIData.setTemperatureSetPointFlag(false);


                } else if (DISTIData.isSendTemperatureReqFlag() && DISTIData.isSendNameReceivedFlag()) {
                    // Marks the temperature request as sent so the names branch does not queue it
                    // again before a reply.
                    byte[] send = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x05,
                            SessionController.CommandState.TEMPCTLSENDREQCMD.getVal(),
                            SessionController.EOM};
                    writeCharacteristic(BleGattCharacteristic, send);
                    DISTIData.allReadySentCnt = DISTIData.sentCount;
                    DISTIData.setSendTemperatureReqFlag(false);
                    DISTIData.setTemperatureSetPointSentFlag(true);


                } else if (DISTIData.isProgRelaySaveFlag()) {
                    // Six single-byte relay values fill bytes 4 to 9 of an 11-byte (0x0B) frame.
                    int loop = 0;
                    byte[] send = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x0B,
                            SessionController.CommandState.PROGRELAYSAVECMD.getVal(),
                            0, 0, 0, 0, 0, 0, SessionController.EOM};
                    do {
                        send[loop + 4] = DISTIData.getProgRelay(loop);
                    } while (++loop < 6);
                    writeCharacteristic(BleGattCharacteristic, send);
                    DISTIData.setProgRelaySaveFlag(false);


                } else if (DISTIData.isSendprogRelayReqFlag() && DISTIData.isSendNameReceivedFlag()) {
                    // Sets the relay sent flag, which stops the names branch from queuing this
                    // request again.
                    byte[] send = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x05,
                            SessionController.CommandState.PROGRELAYSENDCMD.getVal(),
                            SessionController.EOM};
                    writeCharacteristic(BleGattCharacteristic, send);
                    DISTIData.allReadySentCnt = DISTIData.sentCount;
                    DISTIData.setSendprogRelayReqFlag(false);
                    DISTIData.setProgRelaySentFlag(true);


                } else if (DISTIData.isFetchGeneralStore1Flag()) {
                    byte[] send = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x05,
                            SessionController.CommandState.GENSENDREQCMD1.getVal(),
                            SessionController.EOM};
                    writeCharacteristic(BleGattCharacteristic, send);
                    DISTIData.allReadySentCnt = DISTIData.sentCount;
                    DISTIData.setFetchGeneralStore1Flag(false);


                } else if (DISTIData.isVstatFlag()) {
                    byte[] send = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x05,
                            SessionController.CommandState.CIRCUITVSTATCMD.getVal(),
                            SessionController.EOM};
                    writeCharacteristic(BleGattCharacteristic, send);
                    DISTIData.setVstatFlag(false);
                    DISTIData.allReadySentCnt = DISTIData.sentCount;


                } else if (DISTIData.isCktMemoryUpdateFlag()) {
                    // Bits 0 to 5 carry the memory flags of circuits 1 to 6, bit 6 means 24-hour
                    // clock and bit 7 means Celsius; circuits 1 and 3 in 24-hour mode with
                    // Fahrenheit give 0x01 | 0x04 | 0x40 = 0x45.
                    byte memoryFlags = 0, mask = 1;
                    int loop = 0;
                    do {
                        if (DISTIData.isCircuitMemoryFlag(loop)) {
                            memoryFlags |= mask;
                        }
                        mask <<= 1;
                    } while (++loop < 6);
                    if (DISTIData.isClock24mode()) {
                        memoryFlags |= 0x40;
                    }
                    if (!DISTIData.istempFahrenheit()) {
                        memoryFlags |= 0x80;
                    }

                    byte[] send = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x06,
                            SessionController.CommandState.CKTMEMFLAGSCMD.getVal(),
                            memoryFlags, SessionController.EOM};
                    writeCharacteristic(BleGattCharacteristic, send);
                    DISTIData.setCktMemoryUpdateFlag(false);


                } else if (DISTIData.isCktPWMUpdateFlag()) {

                    // Bits 0 to 5 carry the PWM flags of circuits 1 to 6, bit 6 the elevation mode
                    // and bit 7 miles per hour; circuit 6 with MPH gives 0x20 | 0x80 = 0xA0, sent
                    // as the raw byte.
                    byte pwmFlags = 0, mask = 1;
                    int loop = 0;
                    do {
                        if (DISTIData.isCircuitPWMFlag(loop)) {
                            pwmFlags |= mask;
                        }
                        mask <<= 1;
                    } while (++loop < 6);
                    if (DISTIData.isElevationMode()) {
                        pwmFlags |= 0x40;
                    }
                    if (DISTIData.isMilesPerHour()) {
                        pwmFlags |= 0x80;
                    }

                    byte[] send = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x06,
                            SessionController.CommandState.CKTPWMFLAGSCMD.getVal(),
                            pwmFlags, SessionController.EOM};
                    writeCharacteristic(BleGattCharacteristic, send);
                    DISTIData.setCktPWMUpdateFlag(false);


                } else if (DISTIData.isGeneralStore1Flag()) {
                    // Six 16-bit general store values are packed high byte first into bytes 4 to
                    // 15 of a 17-byte frame, the same layout as the set-point save.
                    int loop = 0, i = 4;
                    byte[] send = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x11,
                            SessionController.CommandState.GENSAVEREQCMD1.getVal(),
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            SessionController.EOM};
                    do {
                        send[i++] = (byte) ((DISTIData.generalStore1[loop] & 0xFF00) >> 8);
                        send[i++] = (byte) (DISTIData.generalStore1[loop] & 0x00FF);
                    } while (++loop < 6);
                    writeCharacteristic(BleGattCharacteristic, send);
                    DISTIData.setGeneralStore1Flag(false);


                } else {
                    requestStatusUpdate();
                }
                // Counts only ticks that reach this point with the countdown at zero, so 1800 of
                // them is about 10 minutes only when no countdown is running. A re-read starts
                // only when both the relay and temperature data have arrived; their flags are
                // reset and both requests queued again.
                if (++DISTIData.dbCheckLoop >= 1800) {                      // if 10 minutes have passed
                    DISTIData.dbCheckLoop = 0;                              // re-init counter
                    if (DISTIData.isProgRelayReceivedFlag()) {
                        if (DISTIData.isTemperatureReceivedFlag()) {    // Perform re-read of data base
                            DISTIData.setTemperatureSetPointSentFlag(false);
                            DISTIData.setTemperatureReceivedFlag(false);
                            DISTIData.setSendTemperatureReqFlag(true);
                            // re-initialize
                            DISTIData.setProgRelaySentFlag(false);
                            DISTIData.setProgRelayReceivedFlag(false);
                            DISTIData.setSendprogRelayReqFlag(true);
                            DISTIData.setDbCheckFlag(true);
                        }
                    }

                }
            }
        }

        // Labels are refreshed only when new data was flagged, and the flag is cleared so this
        // happens once per update.
        if(DISTIData.isUpdateReceivedFlag()) {
           upDateLabels();
           DISTIData.setUpdateReceivedFlag(false);
        }

        checkFaults();
        // The screen is kept on only while the link is ready; onResume and loss of the link clear
        // the flag again.
        if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The lock times out after 10 minutes; on the first tick after that it is no longer held,
        // so a new lock is made and acquired, renewing it for as long as the link stays ready.
        if (wakeLock == null || !wakeLock.isHeld()) {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NeutrinoProWakelockTag");
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        }

        // A version reply without the element flag shows the version dialog; ORing 0x10 into the
        // upper nibble keeps it to one showing until initFlags clears AlertFlag.
        if(DISTIData.isVersionReceivedFlag() && !DISTIData.isVersionElementFlag()) {
            if((DISTIData.AlertFlag & 0xF0) == 0) {
                showVersionAlert();
                DISTIData.AlertFlag |= 0x10;
            }
        }
    } else {
        // Comparing with the no-connection string makes the red label, clearing keep-screen-on and
        // releasing the wake lock happen once per loss instead of every tick.
        if(!connectionStatus.getText().toString().equals(getResources().getString(R.string.noConnection))) {
            connectionStatus.setText(getResources().getString(R.string.noConnection));
            connectionStatus.setTextColor(getResources().getColor(R.color.Red));
            connected = false;
            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    // While a scan session is active, every fifth tick (about 1.7 s) calls scanBleDevice(true),
    // which, since BleScanning is already set, turns the radio scan off or on and resets the
    // count, so scanning alternates on and off.
    if (DISTIData.BleScanning) {
        DISTIData.scanLoopCount++;

        if (DISTIData.scanLoopCount == 5) {
            scanBleDevice(true);
        }
    }

}

    /**
     * The view lookups are repeated on each resume, and the views are then filled from DISTIData
     * at once.
     */
    private void setCircuitNamesAndProgress() {
        circuit1NameTextView = findViewById(R.id.circuit1NameTextView);
        circuit1ProgressBar = findViewById(R.id.circuit1ProgressBar);
        circuit2NameTextView = findViewById(R.id.circuit2NameTextView);
        circuit2ProgressBar = findViewById(R.id.circuit2ProgressBar);
        circuit3NameTextView = findViewById(R.id.circuit3NameTextView);
        circuit3ProgressBar = findViewById(R.id.circuit3ProgressBar);
        circuit4NameTextView = findViewById(R.id.circuit4NameTextView);
        circuit4ProgressBar = findViewById(R.id.circuit4ProgressBar);
        circuit5NameTextView = findViewById(R.id.circuit5NameTextView);
        circuit5ProgressBar = findViewById(R.id.circuit5ProgressBar);
        circuit6NameTextView = findViewById(R.id.circuit6NameTextView);
        circuit6ProgressBar = findViewById(R.id.circuit6ProgressBar);

       upDateLabels();
    }

    /**
     * The fallback request when no other Element frame is pending; it starts the countdown like
     * the other requests.
     */
    private void requestStatusUpdate() {
        byte[] send = {SessionController.SYNC_BYTE_1, SessionController.SYNC_BYTE_2, (byte) 0x05,
                SessionController.CommandState.STATUSREQCMD.getVal(),
                SessionController.EOM};
        writeCharacteristic(BleGattCharacteristic, send);
        DISTIData.allReadySentCnt = DISTIData.sentCount;
    }

    /**
     * SpeedCounter counts ticks since it was last reset; on the seventh it reaches 7 and speed is
     * shown as "0.0" with speedHex cleared.
     */
    private void upDateLocations() {
        statusBarElevationTextView.setText(DISTIData.getElevationString());

        if (++DISTIData.SpeedCounter >= 7) {
            DISTIData.SpeedCounter = 0;
            DISTIData.SpeedString = "0.0";
            DISTIData.speedHex = 0;
        }

        onScreenSpeedView.setText(DISTIData.SpeedString);
        onScreenMKPHView.setText(DISTIData.isMilesPerHour()?"MPH":"KPH");
    }

    /**
     * Circuit indexes here are 0 to 5; progress bars take the slider values as given.
     */
    private void upDateLabels() {
        circuit1NameTextView.setText(DISTIData.getCircuitNameSettingString(0));
        circuit2NameTextView.setText(DISTIData.getCircuitNameSettingString(1));
        circuit3NameTextView.setText(DISTIData.getCircuitNameSettingString(2));
        circuit4NameTextView.setText(DISTIData.getCircuitNameSettingString(3));
        circuit5NameTextView.setText(DISTIData.getCircuitNameSettingString(4));
        circuit6NameTextView.setText(DISTIData.getCircuitNameSettingString(5));

        circuit1ProgressBar.setProgress(DISTIData.getSliderValue(0));
        circuit2ProgressBar.setProgress(DISTIData.getSliderValue(1));
        circuit3ProgressBar.setProgress(DISTIData.getSliderValue(2));
        circuit4ProgressBar.setProgress(DISTIData.getSliderValue(3));
        circuit5ProgressBar.setProgress(DISTIData.getSliderValue(4));
        circuit6ProgressBar.setProgress(DISTIData.getSliderValue(5));

        statusBarVoltageTextView.setText(DISTIData.getVoltageValueString());
        statusBarTemperatureTextView.setText(DISTIData.getTemperatureValueString());
    }

    /**
     * 10,800 ticks of 333 ms is 3,596,400 ms; the counter lives in DISTIData, so it keeps counting
     * across instances of this activity.
     */
    private void updateTickCount() {
        // Update Sunrise Sunset times by incrementing tickCount
        DISTIData.tickCount++;
        if (DISTIData.tickCount >= 10800) {         // Update every 10,800 ticks (about one hour)
            DISTIData.tickCount = 0;
            DISTIData.setCalculateSunSet(true);
        }
    }

    /**
     * Events from other sensor types return before any computation. Azimuth in -pi to pi radians
     * becomes 0 to 360 degrees after adding 180 and is rounded to a whole degree; an azimuth of
     * -1.0 rad gives -57.3 + 180 = 122.7, stored as 123.
     */
    private final SensorEventListener sensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {

            switch (sensorEvent.sensor.getType()) {

                case Sensor.TYPE_ACCELEROMETER:
                    System.arraycopy(sensorEvent.values, 0, mGravs, 0, 3);
                    break;

                case Sensor.TYPE_MAGNETIC_FIELD:
                    System.arraycopy(sensorEvent.values, 0, mGeoMags, 0, 3);
                    break;

                default:
                    return;
            }

            if (SensorManager.getRotationMatrix(mRotationM, mInclinationM, mGravs, mGeoMags)) {
                SensorManager.getOrientation(mRotationM, mOrientation);

                heading = Math.toDegrees(mOrientation[0]) + 180.0;
                heading = Math.round(heading);

            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * Resets the handshake so that after a reconnect the names, version, temperature and relay
     * data are all fetched again; clearing AlertFlag lets both dialogs appear again. The names
     * request flag itself is set later by setFlags.
     */
    private void initFlags() {
        DISTIData.setSendNameReceivedFlag(false);
        DISTIData.setVersionReceivedFlag(false);
        DISTIData.setVersionReqSentFlag(false);
        DISTIData.setSendVersionReqFlag(false);

        DISTIData.setTemperatureSetPointSentFlag(false);
        DISTIData.setTemperatureReceivedFlag(false);
        DISTIData.setSendTemperatureReqFlag(false);
        DISTIData.setProgRelayReceivedFlag(false);
        DISTIData.setProgRelaySentFlag(false);
        DISTIData.setSendprogRelayReqFlag(false);
        DISTIData.setVersionElementFlag(false);
        DISTIData.setStatusReceivedFlag(false);
        DISTIData.AlertFlag = 0x00;
    }

    /**
     * Called from setCharacteristicNotification before the descriptor write; the queued requests
     * wait in checkConnection until the ready flag is set, and sendNameLoop restarts the
     * eleven-tick retry count.
     */
    private void setFlags() {
        DISTIData.setSendNameFlag(true);
        DISTIData.setSendVersionReqFlag(true);

        DISTIData.setSendTemperatureReqFlag(true);
        DISTIData.setSendprogRelayReqFlag(true);
        sendNameLoop = 0;
    }


    /**
     * UI button Click routines
     *
     */
    public void goToCircuit1Preferences(View view) {

        // Switch states here are 1 to 6, while the DISTIData getters used in this class take 0 to
        // 5.
        DISTIData.setSwitchState(1);
        startActivity(new Intent(this, CircuitControlActivity.class));
    }

    public void goToCircuit2Preferences(View view) {
        DISTIData.setSwitchState(2);
        startActivity(new Intent(this, CircuitControlActivity.class));
    }

    public void goToCircuit3Preferences(View view) {
        DISTIData.setSwitchState(3);
        startActivity(new Intent(this, CircuitControlActivity.class));
    }

    public void goToCircuit4Preferences(View view) {
        DISTIData.setSwitchState(4);
        startActivity(new Intent(this, CircuitControlActivity.class));
    }

    public void goToCircuit5Preferences(View view) {
        DISTIData.setSwitchState(5);
        startActivity(new Intent(this, CircuitControlActivity.class));
    }

    public void goToCircuit6Preferences(View view) {
        DISTIData.setSwitchState(6);
        startActivity(new Intent(this, CircuitControlActivity.class));
    }

    public void goToAppPreferences(View view) {
        startActivity(new Intent(this, EnvironmentalSettingsActivity.class));
    }

    public void goToCompositeView(View view) {
        startActivity(new Intent(this, CircuitStatusActivity.class));
    }

    // Two fault bits per circuit: any set bit turns the name red, the upper bit makes it blink.
    private void checkFaults() {
        // Circuit n uses bits 2(n-1) and 2(n-1)+1, and bits 12 to 13 cover the voltage. Blinking
        // is done by flipping visibility on each call, once per 333 ms tick; for example 0x0009
        // shows circuit 1 steady red and circuit 2 blinking red.
        short faultStatus = DISTIData.getFaultStatus();

        if ((faultStatus & 0x03) != 0) {
            circuit1NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((faultStatus & 0x02) != 0) {
                if (circuit1NameTextView.getVisibility() == View.VISIBLE) {
                    circuit1NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit1NameTextView.setVisibility(View.VISIBLE);
                }
            } else {
                // With only the lower bit set, a name left hidden by an earlier blink is shown
                // again.
                if(circuit1NameTextView.getVisibility() == View.INVISIBLE){
                    circuit1NameTextView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            circuit1NameTextView.setTextColor(getResources().getColor(R.color.Gold));
            circuit1NameTextView.setVisibility(View.VISIBLE);
        }

        if ((faultStatus & 0x0C) != 0) {
            circuit2NameTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((faultStatus & 0x08) != 0) {
                if (circuit2NameTextView.getVisibility() == View.VISIBLE) {
                    circuit2NameTextView.setVisibility(View.INVISIBLE);
                } else {
                    circuit2NameTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(circuit2NameTextView.getVisibility() == View.INVISIBLE){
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
                } else {
                    circuit3NameTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(circuit3NameTextView.getVisibility() == View.INVISIBLE){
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
                } else {
                    circuit4NameTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if(circuit4NameTextView.getVisibility() == View.INVISIBLE){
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
                } else {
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
                } else {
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

        // Voltage uses the same two-bit rule with bits 12 and 13.
        if ((faultStatus & 0x3000) != 0) {
            statusBarVoltageTextView.setTextColor(getResources().getColor(R.color.Red));
            if ((faultStatus & 0x2000) != 0) {
                if(statusBarVoltageTextView.getVisibility() == View.VISIBLE) {
                    statusBarVoltageTextView.setVisibility(View.INVISIBLE);
                } else {
                    statusBarVoltageTextView.setVisibility(View.VISIBLE);
                }
            } else {
                statusBarVoltageTextView.setVisibility(View.VISIBLE);
            }
        } else {
            statusBarVoltageTextView.setTextColor(getResources().getColor(R.color.Gold));
            statusBarVoltageTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both dialogs are shown under the same fragment tag.
     */
    private void showNbbAlert() {
        DialogFragment nbbDialog = new NbbDialogFragment();
        nbbDialog.show(fragMan, "Alert Dialog Fragment");
    }

    /**
     * This one method serves both listener interfaces and only logs.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        Log.i(TAG, "Okay Detected.");
    }

    private void showVersionAlert() {
        DialogFragment versionDialog = new VersionDialogFragment();
        versionDialog.show(fragMan, "Alert Dialog Fragment");
    }


    /**
     * If the user turns Bluetooth on, setup runs again and starts scanning; a refusal leaves the
     * screen without a scan.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            setUpBLE();
        }
    }

    /**
     * Has three outcomes: ask the user to enable Bluetooth, report missing LE support, or stop or
     * start scanning depending on whether a link is already ready, which can hold over from
     * earlier since the flag is shared.
     */
    private void setUpBLE() {

        // Initializes a Bluetooth adapter; get a reference to
        // BluetoothAdapter through BluetoothManager.

        BleManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BleAdapter = BleManager.getAdapter();

        // Ensures Bluetooth is available on the device and it is enabled. If not,
        // displays a dialog requesting user permission to enable Bluetooth.
        if (BleAdapter == null || !BleAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "No BLE Support.", Toast.LENGTH_LONG).show();
        } else {
            if(DISTIData.isBleReadyFlag()) {
                scanBleDevice(false);
            } else {
                scanBleDevice(true);
            }
        }
    }


    /**
     * BleScanning marks an active scan session and BleScanOn whether the radio scan is running
     * now. enable true starts a session when none is active and no link is ready; any other enable
     * true call toggles the radio scan. enable false ends an active session.
     */
    private void scanBleDevice(final boolean enable) {

        if (enable) {
            if (!DISTIData.BleScanning && !DISTIData.isBleReadyFlag()) {

                BleAdapter.startLeScan(BleScanCallback);
                DISTIData.BleScanning = true;
                DISTIData.BleScanOn = true;
                DISTIData.scanLoopCount = 0;
            } else {
                if (DISTIData.BleScanOn) {
                    BleAdapter.stopLeScan(BleScanCallback);
                    DISTIData.BleScanOn = false;
                } else {
                    BleAdapter.startLeScan(BleScanCallback);
                    DISTIData.BleScanOn = true;
                }

                DISTIData.scanLoopCount = 0;
            }
        } else if (DISTIData.BleScanning) {
            BleAdapter.stopLeScan(BleScanCallback);
            DISTIData.BleScanning = false;
            DISTIData.BleScanOn = false;
            DISTIData.scanLoopCount = 0;
        }
    }


    /**
     * Scan results are handed to the UI thread, so nbbArray and nameMatch are changed on the same
     * thread as the timer ticks.
     */
    private final BluetoothAdapter.LeScanCallback BleScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    runOnUiThread(new Runnable() {   // handle the scan result on the UI thread

                        @Override
                        public void run() {
                            // parseName runs inside this log string before nameMatch is appended,
                            // and Java evaluates the concatenation left to right, so both the
                            // logged and the tested nameMatch come from this scan record.
                            Log.i(TAG, "Scan Callback " + device + " RSSI " + rssi + " Name: " + parseName(scanRecord) + " Match " + nameMatch);
                            if (nameMatch) {

                                // nbbArray holds triples of name, address and connection marker; a
                                // new device is added as a placeholder name, its address and
                                // connNO, and flags the new-device alert if none has been
                                // processed.
                                if (DISTIData.nbbArray.contains(device.getAddress())) {
                                    Log.i(TAG, "nbbArray already contains device " + device);
                                } else {
                                    DISTIData.nbbArray.add(getResources().getString(R.string.nameMe));
                                    DISTIData.nbbArray.add(device.getAddress());
                                    DISTIData.nbbArray.add(getResources().getString(R.string.connNO));
                                    if ((DISTIData.AlertFlag & 0x0F) == 0x00) { // If no Alerts have been processed
                                        DISTIData.AlertFlag |= 0x01;
                                    }
                                }
                                // The entry after the address is the marker, and only a connYES
                                // device is connected; nbbIndex is set one before the address, at
                                // the name. A device added just now carries connNO, so it is not
                                // connected on this pass.
                                localNBBindex = DISTIData.nbbArray.indexOf(device.getAddress());
                                if (DISTIData.nbbArray.get(localNBBindex + 1).equals(getResources().getString(R.string.connYES))) {
                                    if (connect(device.getAddress())) {
                                        scanBleDevice(false);
                                        DISTIData.nbbIndex = (localNBBindex - 1);
                                    }
                                }
                            }

                        }
                    });
                }
            };


    /**
     * Returns false for a missing adapter, address or device. Reuse of BleGatt applies only while
     * the handle is open, since disconnect sets it to null and a fresh connectGatt is made.
     */
    private boolean connect(String address) {
        if (BleAdapter == null || address == null) {
            return false;
        }

        // Previously connected device. Try to reconnect.
        if (BleDeviceAddress != null && address.equals(BleDeviceAddress) && BleGatt != null) {

            return BleGatt.connect();
        }

        final BluetoothDevice device = BleAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }
        // We want to directly connect to the device, so we set autoConnect
        // parameter to false.
        BleGatt = device.connectGatt(this, false, BleGattCallback);
        // The result of connectGatt arrives later in BleGattCallback; returning true here means
        // only that the attempt started.
        BleDeviceAddress = address;
        return true;
    }


    /**
     * Connection sequence: connect, discoverServices, find the control characteristic, write its
     * configuration descriptor, then onDescriptorWrite sets the ready flag that lets
     * checkConnection send.
     */
    private final BluetoothGattCallback BleGattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {

                        Log.i(TAG, "Connected to GATT server.");
                        // Attempts to discover services after successful connection.
                        Log.i(TAG, "Attempting to start service discovery: " +
                                BleGatt.discoverServices());

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                        // Clearing BleScanning before scanBleDevice(true) sends that call to its
                        // start branch, so a fresh scan session begins and the device can be found
                        // and connected again.
                        Log.i(TAG, "Disconnected from GATT server.");
                        DISTIData.setBleReadyFlag(false);
                        initFlags();
                        if ( BleGattServices != null) {
                            BleGattServices.clear();
                            BleCharacteristics = null;
                            BleGatt.close();
                            BleGatt = null;
                        }

                        DISTIData.BleScanning = false;       // Required flag to restart scanBleDevice()
                        scanBleDevice(true);                      // Attempt to reconnect
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // After Discovery of Services
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        Log.i(TAG, "onServicesDiscovered received: " + status + " " + gatt.getService(UUID.fromString(DISTIData.SERVICE_UUID)));
                        // The labelled break leaves both loops at the first characteristic with
                        // the control UUID, and notification setup is started only for that one.
                        BleGattServices = getSupportedGattServices();

                        services:
                        for (BluetoothGattService gattService : BleGattServices) {
                            BleCharacteristics = gattService.getCharacteristics();
                            for (BluetoothGattCharacteristic Characteristic : BleCharacteristics) {

                                BleGattCharacteristic = Characteristic;
                                if (UUID_NEUTRINO_DISTI_CONTROL.equals(BleGattCharacteristic.getUuid())) {
                                    setCharacteristicNotification(BleGattCharacteristic, true);
                                    break services;
                                }
                            }
                        }
                    } else {
                        Log.i(TAG, "onServicesDiscovered Failed: " + status);
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {

                    // A notification of at least 3 bytes that starts with both sync bytes begins a
                    // new frame, dropping any partial one; its unsigned length byte sizes the
                    // buffer, which keeps the header.
                    byte[] dPackage = characteristic.getValue();
                            if (dPackage != null && dPackage.length > 0) {

                        int loop = 0;
                        if ((dPackage.length > 2) && (dPackage[0] == SessionController.SYNC_BYTE_1) && (dPackage[1] == SessionController.SYNC_BYTE_2)) {
                            bufLength = dPackage[2];
                            bufLength &= 0x000000FF;
                            bufPointer = 0;
                            dataBuffer = new byte[bufLength];
                        }

                        // Later notifications keep filling the buffer and extra bytes past the
                        // length are dropped. For a 26-byte frame, a 20-byte notification leaves
                        // bufPointer at 20 and a following 6-byte one completes it; a length byte
                        // of 0 gives an empty frame passed on at once.
                        if (dataBuffer != null) {
                            while (loop < dPackage.length && bufPointer < bufLength) {
                                dataBuffer[bufPointer++] = dPackage[loop++];
                            }

                            if (bufPointer == bufLength) {
                                // dataBuffer is cleared before processing, so fragments without a
                                // header that arrive next are ignored until a new frame starts.
                                byte[] completeBuffer = dataBuffer;
                                dataBuffer = null;
                                SessionController.processInputData(completeBuffer);
                            }
                        }
                    }
                }

                @Override
                public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                }


                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    // Only one descriptor is written in this class, so success here means
                    // indications are on and checkConnection may start sending queued requests.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        DISTIData.setBleReadyFlag(true);
                    } else {
                        DISTIData.setBleReadyFlag(false);
                        initFlags();        // reset flags for Restart
                    }
                }

            };

    /**
     * Static, so other classes can send frames; it returns without writing when no GATT handle
     * exists. The result of BleGatt.writeCharacteristic is not used, and the spacing between
     * frames comes from the ticks and allReadySentCnt.
     */
    public static void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] send) {
        if (BleAdapter == null || BleGatt == null) {
            Log.i(TAG, "BluetoothAdapter not initialized");
            return;
        }
        characteristic.setValue(send);
        BleGatt.writeCharacteristic(characteristic);
    }

    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (BleAdapter == null || BleGatt == null) {
            Log.i(TAG, "BluetoothAdapter not initialized");
            return;
        }
        Log.i(TAG, "Characteristic Notification " + characteristic.getUuid());
        // Enables delivery of changes to onCharacteristicChanged on this side; the peripheral
        // starts sending only after the descriptor write below.
        boolean resultSet = BleGatt.setCharacteristicNotification(characteristic, enabled);
        if (!resultSet) {
            Log.i(TAG, "Enable Notification Failed");
            return;
        } else if (UUID_NEUTRINO_DISTI_CONTROL.equals(characteristic.getUuid())) {
            // WRITE_TYPE_DEFAULT asks for acknowledged writes on the control characteristic.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            Log.i(TAG, "Characteristic " + enabled + " Properties " + characteristic.getProperties() + " Permissions " + characteristic.getPermissions());

            final UUID UUID_TI_CCC = UUID.fromString(DISTIData.CLIENT_CHARACTERISTIC_CONFIG);

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_TI_CCC);

            // Queues the initial requests even when the descriptor is missing; with no descriptor
            // write, onDescriptorWrite never sets the ready flag, so they are not sent.
            setFlags();

            if (descriptor != null) {
                // Enabling writes ENABLE_INDICATION_VALUE, asking for acknowledged indications;
                // disabling writes two zero bytes.
                byte[] val = enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : new byte[]{0x00, 0x00};
                descriptor.setValue(val);
                BleGatt.writeDescriptor(descriptor);
                Log.i(TAG, "Characteristic Descriptor " + descriptor.getUuid());
            } else {
                Log.i(TAG, "Characteristic Descriptor = null");
            }

        }
    }

    /**
     * Returns null when no GATT handle exists.
     */
    private List<BluetoothGattService> getSupportedGattServices() {
        if (BleGatt == null) return null;

        return BleGatt.getServices();
    }

    /**
     * Two lowercase hex digits per byte, zero-padded, so {0x0A, (byte) 0xFF} gives "0aff" and an
     * empty array gives an empty string.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for(byte B : bytes) {
            int i = B & 0xFF;
            if(i < 0x10) sb.append('0');
            sb.append(Integer.toHexString(i));
        }
        return sb.toString();
    }


    /*      BLE Scan Record      */
    private String parseName(byte[] scanRecord) {
        // Walks advertising fields laid out as length, type and data, where length counts the type
        // byte; it stops at a zero length or when fewer than three bytes remain, and returns null
        // with nameMatch false when no name field is found.
        int startByte;
        nameMatch = false;
        startByte = 0;
        while (startByte < scanRecord.length - 2) {
            int fieldLength = scanRecord[startByte++] & 0xFF;    // Length of this BT field
            if (fieldLength == 0) {    // zero is End of Record
                break;        // Abort processing Record
            }
            int fieldName = scanRecord[startByte++] & 0xFF;      // First byte is BT field type
            switch (fieldName) {
                case 0x08:              // Device's Shortened Name Field
                case 0x09:              // Device's Complete Name Field
                    // Subtracting the type byte gives the name length, clamped to the bytes left;
                    // for example 05 09 followed by four characters yields a four-byte name.
                    fieldLength -= 1;
                    fieldLength = Math.min(fieldLength, scanRecord.length - startByte);
                    byte[] nameArray = new byte[fieldLength];

                    int i = 0;
                    while (fieldLength > 0) {
                        fieldLength--;
                        nameArray[i++] = scanRecord[startByte++];    // Strip name from array
                    }

                    // nameMatch ends true only if every byte of nameMatchArray equals the name
                    // byte at the same position, so the name must start with that prefix; a
                    // shorter name fails at its end and the loop stops at the first mismatch.
                    int loop = 0;
                    do {
                        if (loop >= nameArray.length || nameArray[loop] != DISTIData.nameMatchArray[loop])
                            nameMatch = false;
                        else nameMatch = true;
                    } while (++loop < DISTIData.nameMatchArray.length && nameMatch);

                    return new String(nameArray);

                case 0xff:              // Manufacturer specific data field
                    // Skips the data of this field, since length minus the type byte already read
                    // is its data size; other types are skipped the same way.
                    startByte = startByte + fieldLength - 1;
                    break;

                default:            // skip all others
                    startByte = startByte + fieldLength - 1;
            }
        }
        return null;
    }
}
