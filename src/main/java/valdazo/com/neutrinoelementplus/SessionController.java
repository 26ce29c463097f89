/*
 * Acts as the Android application object: it decodes framed byte messages from a device into the
 * shared DISTIData store, and adds GPS-derived speed, elevation and sunrise/sunset times to the
 * same store. processInputData checks the two sync bytes, reads the command byte at index 3 and
 * parses the payload from index 4, then marks that an update was received. onCreate saves the
 * singleton, asks for a sun calculation and starts a one-second timer. The timer goes through a
 * Handler to setupGPS until a location provider is available. After that, MyLocationListener fills
 * in position data and, when asked, computes sun times that sunSet2String turns into BCD values
 * and display text.
 */
package valdazo.com.neutrinoelementplus;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs as the process-wide Application, so onCreate runs before any other component uses context()
 * or the static decoding helpers.
 */
public class SessionController extends Application {

    /**
     * Maps each protocol command to the byte sent on the wire. getVal gives the byte for outgoing
     * frames, and getCommandState maps incoming reply bytes back to constants.
     */
    public enum CommandState {

    // Status Requests
       CIRCUITVSTATCMD((byte) 0xa0),

        // Single Byte Commands
        STATUSREQCMD((byte) 0xa1),
        CKTNAMESREQCMD((byte) 0xa2),     //also receipt of this updates the slider values and current threshold values
        CKTMEMFLAGSCMD((byte) 0xa3),
        TEMPCFLAGCMD((byte) 0xa4),
        CKTPWMFLAGSCMD((byte) 0xa5),
        ALARMUPDATECMD((byte) 0xa6),
        VERSIONREQCMD((byte) 0xa7),
        TEMPCTLSAVEREQCMD((byte) 0xa8),
        TEMPCTLSENDREQCMD((byte) 0xa9),

        /**
         * Save and send codes alternate from 0xaa to 0xaf. getCommandState decodes only the send
         * codes.
         */
        GENSAVEREQCMD1((byte) 0xaa),
        GENSENDREQCMD1((byte) 0xab),
        GENSAVEREQCMD2((byte) 0xac),
        GENSENDREQCMD2((byte) 0xad),
        GENSAVEREQCMD3((byte) 0xae),
        GENSENDREQCMD3((byte) 0xaf),

        // Name Change Commands
        CKT1NAMEUPDATECMD((byte) 0xb0),
        CKT2NAMEUPDATECMD((byte) 0xb1),
        CKT3NAMEUPDATECMD((byte) 0xb2),
        CKT4NAMEUPDATECMD((byte) 0xb3),
        CKT5NAMEUPDATECMD((byte) 0xb4),
        CKT6NAMEUPDATECMD((byte) 0xb5),

        PROGRELAYSAVECMD((byte) 0xb6),
        PROGRELAYSENDCMD((byte) 0xb7),

        /**
         * The temperature, voltage and current set commands are in separate blocks. 0xbe–0xbf and
         * 0xc6–0xc7 are not assigned.
         */
        P1TSETCMD((byte) 0xb8),
        P2TSETCMD((byte) 0xb9),
        P3TSETCMD((byte) 0xba),
        P4TSETCMD((byte) 0xbb),
        P5TSETCMD((byte) 0xbc),
        P6TSETCMD((byte) 0xbd),

        P1VSETCMD((byte) 0xc0),
        P2VSETCMD((byte) 0xc1),
        P3VSETCMD((byte) 0xc2),
        P4VSETCMD((byte) 0xc3),
        P5VSETCMD((byte) 0xc4),
        P6VSETCMD((byte) 0xc5),

        P1CSETCMD((byte) 0xc8),
        P2CSETCMD((byte) 0xc9),
        P3CSETCMD((byte) 0xca),
        P4CSETCMD((byte) 0xcb),
        P5CSETCMD((byte) 0xcc),
        P6CSETCMD((byte) 0xcd);

        /**
         * Wire byte for this command. It is signed, so 0xa0 is stored as -96.
         */
        private final byte value;

        CommandState(byte value) {
            this.value = value;
        }

        public byte getVal() {
            return value;
        }

        /**
         * Recognizes only nine reply codes: a0, a1, a2, a7, a9, ab, ad, af and b7. Any other byte
         * throws RuntimeException, which processInputData catches so that it can drop the frame.
         */
        public static CommandState getCommandState(byte state) {

            // The case labels are cast to byte because the switch compares signed values. Without
            // the cast, 0xa0 would be the int 160 and could never match.
            switch (state) {
                case (byte) 0xa0:
                    return CommandState.CIRCUITVSTATCMD;
                case (byte) 0xa1:
                    return CommandState.STATUSREQCMD;
                case (byte) 0xa2:
                    return CommandState.CKTNAMESREQCMD;
                case (byte) 0xa9:
                    return CommandState.TEMPCTLSENDREQCMD;
                case (byte) 0xaf:
                    return CommandState.GENSENDREQCMD3;
                case (byte) 0xad:
                    return CommandState.GENSENDREQCMD2;
                case (byte) 0xab:
                    return CommandState.GENSENDREQCMD1;
                case (byte) 0xb7:
                    return CommandState.PROGRELAYSENDCMD;
                case (byte) 0xa7:
                    return CommandState.VERSIONREQCMD;
                default:
                    throw new RuntimeException("Unknown value:" + state);
            }
        }
    }

    public static final byte SYNC_BYTE_1 =  (byte) 0xBD; // Sync Byte 1: Byte indicating the start of the protocol frame
    public static final byte SYNC_BYTE_2 = (byte) 0xDB;  // Sync Byte 2: Byte indicating the start of the protocol frame
    public static final byte EOM = (byte) 0xFE;         // END OF MESSAGE, last byte of entire Cmd Frame

    /**
     * Set in onCreate. context() dereferences it, so calling context() before onCreate throws
     * NullPointerException.
     */
    private static SessionController sessionController;

    private static final String TAG = "Neutrino Session";

    /**
     * Counts location fixes between forced sun recalculations. It is static and shared by every
     * listener instance.
     */
    private static int locationCount;

    /**
     * Non-null only while GPS setup is still pending. setupGPS cancels it and sets it to null once
     * a provider is found.
     */
    private Timer initTimer;

    public SessionController() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first so that context() works for anything started below.
        sessionController = this;

        // Raises the flag so the first location fix computes sunrise and sunset.
        DISTIData.setCalculateSunSet(true);
        startTimer();

    }

    /**
     * Returns the application context through the singleton saved in onCreate.
     */
    public static Context context() {

        return sessionController.getApplicationContext();

    }

    /**
     * Decodes all the given bytes as ASCII, so any padding bytes in the 16-byte name field stay in
     * the stored name.
     */
    public static void grabCircuitName (byte circuitNameBytes [], int circuitNumber ){

        DISTIData.setCircuitNameSettingString(circuitNumber, new String(circuitNameBytes, StandardCharsets.US_ASCII));

    }


    /**
     * Reverse of grabCircuitName. The array is as long as the stored string, not a fixed 16 bytes,
     * and characters outside ASCII are encoded as '?'.
     */
    public static byte [] circuitNameToByteArray (int circuitNumber){

       return DISTIData.getCircuitNameSettingString(circuitNumber).getBytes(Charset.forName("US-ASCII"));

    }


    /**
     * Frame layout: bytes 0 and 1 are the sync bytes, byte 3 is the command, and the payload
     * starts at byte 4. A frame with wrong sync bytes is ignored and no flags change. A frame that
     * is too short stops at the first read past its end; fields already written to DISTIData keep
     * their new values.
     */
    public static void processInputData(byte [] inputData){
        // Starts at the first payload byte. STATUSREQCMD and PROGRELAYSENDCMD read from cnt
        // without resetting it, so they depend on this starting value.
        int cnt = 4;
        int i;
        int j;
        int datahold = 0;
        int decimal_point_flag = 0;
        short FaultStatus;

        // Guarantees that the command byte at index 3 exists before it is read.
        if (inputData == null || inputData.length < 4) {
            Log.i(TAG, "Frame too short");
            return;
        }

        if ((inputData[0] == SYNC_BYTE_1) && (inputData[1] == SYNC_BYTE_2) ) {

            CommandState commandVal;
            try {
                commandVal = CommandState.getCommandState(inputData[3]);
            } catch (RuntimeException e) {
                Log.i(TAG, "Command not recognized");
                return;
            }

            try {
            switch (commandVal) {

                case CIRCUITVSTATCMD:
                    // Six slider bytes at indexes 4–9, one for each circuit.
                    for (int x = 0; x < 6; x++)
                        DISTIData.setSliderValue(x, inputData[x+4]);

                    break;

                // Payload: 6 ASCII voltage bytes (indexes 4–9), one skipped byte, 10 temperature
                // bytes (11–20), six current fields, then a 2-byte fault word.
                case STATUSREQCMD: // status request command response
                    byte[] voltageBytes = new byte[6];
                    for (i = 0; i < 6; i++, cnt++)
                        voltageBytes[i] = inputData[cnt];

                    DISTIData.setVoltageValueString (new String(voltageBytes, StandardCharsets.US_ASCII));

                    byte temperatureBytes[] = new byte[10];

                    datahold = 0;
                    decimal_point_flag = 0;
                    // Skips the byte at index 10, between the voltage and temperature fields.
                    cnt++; //skip bytes
                    // Packs ASCII digits into BCD nibbles, and any other byte is skipped. For
                    // example, '2','3','.','5' gives 0x235. A '-' resets the value to 0 and stops
                    // further digits from counting, so a negative reading gives 0.
                    for (i = 0; i<10; i++, cnt++){
                        if (inputData[cnt] == '-') {
                            datahold = 0;
                            decimal_point_flag = 1;
                        }
                        else if ((inputData[cnt] >= '0'  ) && (inputData[cnt] <= '9') && (decimal_point_flag == 0)) {
                            datahold = datahold << 4;
                            datahold = datahold | (inputData[cnt] - '0');
                        }
                        temperatureBytes[i] = inputData[cnt];
                    }

                    // The short cast keeps the low 16 bits, which is the last four digits.
                    DISTIData.temperatureBCD = (short) datahold;

                    DISTIData.setTemperatureValueString (new String(temperatureBytes));

                    // Reused for each circuit. Every field fills all 7 slots before it is stored.
                    byte ACurrents [] = new byte[7];

                    for (j = 0; j <6; j++){
                        i = 0;

                        // Copies bytes until 7 slots are filled. When the next input byte is 'A',
                        // a space is inserted before it. A field containing one 'A' therefore uses
                        // six input bytes, for example '1','2','.','3','A',x becomes "12.3 Ax".
                        while (i < 7) {
                            ACurrents[i++] = inputData[cnt++];
                            if (inputData[cnt] == 'A') {
                                ACurrents[i++] = ' ';
                            }
                        }
                        // Skips the separator byte after each current field.
                        cnt++;

                        DISTIData.setCircuitCurrentValuesString(j, new String (ACurrents, StandardCharsets.US_ASCII));

                    }

                    // Big-endian 16-bit word. The 0xFF masks stop the signed low byte from
                    // overwriting the high bits.
                    FaultStatus = (short) (((inputData[cnt] & 0xFF) << 8 ) | (inputData[cnt+1] & 0xFF));
                    // Bit 13 sets the battery fault. The fault is cleared only when bits 12 and 13
                    // are both 0, so a word with only bit 12 set leaves the flag as it was.
                    if ((FaultStatus & 0x2000 ) == 0x2000) {
                        DISTIData.setBatteryFaultFlag(true);
                    }
                    else if ((FaultStatus & 0x3000) == 0){
                        DISTIData.setBatteryFaultFlag(false);
                    }

                    // The first time bit 15 appears, the Vstat flag is set and bit 15 is removed
                    // from the stored word. While the flag stays true, later words are stored with
                    // bit 15 intact.
                    if ( ((FaultStatus & 0x8000) == 0x8000) && !DISTIData.isVstatFlag()) {
                        DISTIData.setVstatFlag(true);
                        FaultStatus = (short) (FaultStatus & 0x7fff);
                    }
                    DISTIData.setFaultStatus(FaultStatus);

                    // Set only after every status field above has been written.
                    DISTIData.setStatusReceivedFlag(true);
                    break;

                // Payload: six 20-byte records (16 name bytes, then 4 setting bytes) at indexes
                // 4–123, memory flags at 124, PWM flags at 125, and a big-endian alarm word at
                // 126–127.
                case CKTNAMESREQCMD:
                    byte[] cktNames = new byte[16];
                    byte[] cktSettings = new byte[4];

                    cnt = 4;
                    for (j = 0; j < 6; j++) {
                        i = 0;
                        while (i < 16) {
                            cktNames[i++] = inputData[cnt++];
                        }

                        i = 0;
                        while (i < 4) {
                            cktSettings[i++] = inputData[cnt++];
                        }

                        // call name grabber routine
                        grabCircuitName(cktNames, j);

                        //grab sliders and other related values
                        DISTIData.setSliderValue(j, cktSettings[0]);
                        // Setting bytes: [0] is the slider, [1..2] the big-endian current limit,
                        // and [3] the delay index.
                        DISTIData.setCurrentLimitBCD(j,   (short) (((cktSettings[1] & 0xff) << 8) | (cktSettings[2] & 0xff)) );
                        DISTIData.setDelayValueIndex(j, cktSettings[3]);

                    }

                    byte memflags =  inputData[cnt++];
                    byte pwmflags = inputData[cnt++];
                    byte mask = 0x01;
                    // Bits 0–5 of each flag byte belong to circuits 1–6 in order. The mask moves
                    // one bit left on each pass.
                    for (j=0;j<6;j++){
                        if ((memflags & mask) == mask)
                            DISTIData.setCircuitMemoryFlag(j, true);
                        else
                            DISTIData.setCircuitMemoryFlag(j, false);
                        if ((pwmflags & mask) == mask)
                            DISTIData.setCircuitPWMFlag(j, true);
                        else
                            DISTIData.setCircuitPWMFlag(j, false);
                        mask = (byte)  (mask << 1);
                    }

                    // Bit 6 of the memory flags selects 24-hour time.
                    if ((memflags & 0x40) == 0x40 )
                        DISTIData.setClock24mode(true);
                    else
                        DISTIData.setClock24mode(false);

                    // The sense is inverted here: bit 7 set means Fahrenheit is off.
                    if ((memflags & 0x80) == 0x80)
                        DISTIData.settempFahrenheit(false);
                    else
                        DISTIData.settempFahrenheit(true);

                    // Bits 6 and 7 of the PWM flags select the elevation mode and miles per hour.
                    // The location listener shows meters when elevation mode is true.
                    if ((pwmflags & 0x40) == 0x40)
                        DISTIData.setElevationMode(true);
                    else
                        DISTIData.setElevationMode(false);

                    if ((pwmflags & 0x80) == 0x80)
                        DISTIData.setMilesPerHour(true);
                    else
                        DISTIData.setMilesPerHour(false);

                    //get alarm bytes
                    int alarmVolts = (((inputData[cnt++] & 0xff) << 8) | (inputData[cnt] & 0xff));
                    // Only the high byte read advances cnt, so the two bytes come from indexes 126
                    // and 127. The raw word is mapped to an alarm table index before setAlarm uses
                    // it.
                    setAlarm(DISTIData.getAlarmValBCDindex((short) alarmVolts));

                    DISTIData.setSendNameReceivedFlag(true);

                    break;

                // Payload bytes 4–7 overwrite positions 6–9 of "DISTI 0.00", including the '.'.
                // For example, '4','.','1','2' gives "DISTI 4.12".
                case VERSIONREQCMD:
                    byte[] tempVersion = { 'D', 'I', 'S', 'T', 'I', ' ', '0','.','0','0'};
                    int n;

                    cnt = 4;
                    for (n = 0; n < 4; n++, cnt++)
                        tempVersion[n+6] = inputData[cnt];

                    DISTIData.setDISTIVersion (new String(tempVersion , StandardCharsets.US_ASCII));

                    DISTIData.setVersionReceivedFlag(true);
                    // The element flag is true only when the first version byte is the ASCII
                    // character '4'.
                    if (inputData[4] == '4'){
                        DISTIData.setVersionElementFlag(true);
                    }
                    else{
                        DISTIData.setVersionElementFlag(false);
                    }

                    break;

                // Six big-endian set-point words at indexes 4–15, one for each circuit.
                case TEMPCTLSENDREQCMD: //data stored as big endian
                    cnt =4;

                    for (i=0; i< 6; i++){

                        DISTIData.setTemperatureIndexSetPoint(i, (short) (((inputData[cnt] & 0xff) << 8) | (inputData[cnt+1] & 0xff)));
                        // The bits selected by PWMMASK, shifted down by 7, index pwmValuesArray.
                        // An index beyond the table throws and ends the frame, leaving earlier
                        // circuits updated.
                        DISTIData.setTemperaturePwmSetPoint(i,DISTIData.pwmValuesArray[(DISTIData.getTemperatureIndexSetPoint(i) & DISTIData.PWMMASK) >> 7]);

                        cnt = cnt + 2;
                    }
                    DISTIData.setTemperatureReceivedFlag(true);

                    break;

                // cnt is still 4 from its declaration, so the six relay bytes are read from
                // indexes 4–9.
                case PROGRELAYSENDCMD:

                    for (i = 0; i< 6; i++, cnt++){
                        DISTIData.setProgRelay(i, inputData[cnt]);
                    }
                    DISTIData.setProgRelayReceivedFlag(true);

                    byte temporaryDB;
                    boolean dataCorrupt;

                    // validate relay settings against the temperature set points
                    if (DISTIData.isTemperatureReceivedFlag() && DISTIData.isDbCheckFlag()) {
                        // Cleared first, so this check runs once each time the check flag is
                        // raised.
                        DISTIData.setDbCheckFlag(false);

                        dataCorrupt = false;

                        for (i = 0; i < 6; i++) {
                            // Bits 12–15 of the set-point word select the circuit's control type.
                            // Only the relay type may have a nonzero relay byte.
                            temporaryDB = (byte) ((DISTIData.getTemperatureIndexSetPoint(i) & 0b1111000000000000) >> 12);
                            datahold = DISTIData.getProgRelay(i);

                            // A relay byte must have a nonzero low 2 bits, and bits 2–6 must index
                            // within pwmValuesArray. For example, 0b00001001 passes if the table
                            // has more than 2 entries.
                            if (temporaryDB == DISTIData.CktRELAY) {
                                temporaryDB = (byte) (datahold & 0b00000011);
                                if (temporaryDB == 0) {
                                    dataCorrupt = true;
                                } else {
                                    temporaryDB = (byte) ((datahold & 0b01111100) >> 2);
                                    if (temporaryDB > (DISTIData.pwmValuesArray.length - 1)) {
                                        dataCorrupt = true;
                                    }
                                }
                            } else if (datahold != 0) {
                                dataCorrupt = true;
                            }
                            // A bad circuit has both its set point and relay byte reset to zero,
                            // and the save flags are raised. dataCorrupt is reset so the next
                            // circuit is judged on its own.
                            if (dataCorrupt) {
                                DISTIData.setTemperatureIndexSetPoint(i ,(short) 0x0000);
                                DISTIData.setTemperatureSetPointFlag(true);
                                DISTIData.setProgRelay(i ,(byte) 0x00);
                                DISTIData.setProgRelaySaveFlag(true);
                                Log.i(TAG, "Relay Database Error: Circuit " + Integer.toString(i + 1));
                                dataCorrupt = false;
                            }
                        }
                    }
                    break;

                case GENSENDREQCMD1:
                    cnt = 4;
                    for (i=0; i<6; i++){
                        // The high byte is not masked, but the short cast drops the sign-extended
                        // bits. The result is therefore the same as with a mask: 0x80,0x12 gives
                        // 0x8012.
                        DISTIData.generalStore1[i] = (short) ((inputData[cnt] << 8) | (inputData[cnt+1] & 0xff));
                        cnt = cnt + 2;
                    }
                    break;
                case GENSENDREQCMD2:
                    cnt = 4;
                    for (i=0; i<6; i++){
                        // Same layout as the first general store: six big-endian words at indexes
                        // 4–15.
                        DISTIData.generalStore2[i] = (short) ((inputData[cnt] << 8) | (inputData[cnt+1] & 0xff));
                        cnt = cnt + 2;
                    }
                    break;
                case GENSENDREQCMD3:
                    cnt = 4;
                    for (i=0; i<6; i++){
                        // Same layout again, written into the third store.
                        DISTIData.generalStore3[i] = (short)((inputData[cnt] << 8) | (inputData[cnt+1] & 0xff));
                        cnt = cnt + 2;
                    }
                    break;

                default:
                    Log.i(TAG, "Command not recognized");
                    break;


             }; //end Switch
            } catch (ArrayIndexOutOfBoundsException e) {
                // Returns before the update flags below are set. Fields written before the short
                // read keep their new values.
                Log.i(TAG, "Frame incomplete or value out of range");
                return;
            }

            // Reached only for a fully decoded frame with valid sync bytes.
            DISTIData.allReadySentCnt = 0;
            DISTIData.setUpdateReceivedFlag(true);

        } //end if check sync


    }




    /**
     * The first run is after 1 s, then once every second. The task runs on the Timer thread, so it
     * only posts a message and lets the handler do the GPS work.
     */
    private void startTimer(){

        TimerTask InitTask =

                new TimerTask(){
                    public void run(){
                        timeHandler.sendEmptyMessage(0);
                    }
                };

        initTimer = new Timer();
        initTimer.schedule(InitTask, 1000, 1000);

    }

    /**
     * Created while the Application is being constructed, so it is bound to the main thread's
     * Looper, and setupGPS runs there.
     */
    Handler timeHandler = new Handler() {
        public void handleMessage(Message msg) {
            setupGPS();
        }
    };

    /**
     * The same index selects the alarm string, the shutdown string and the BCD value. An index
     * outside those arrays throws.
     */
    public static void setAlarm(int alarmSetting){

        DISTIData.setAlarmVoltageString(DISTIData.alarmVoltString[alarmSetting]);
        DISTIData.setShutdownVoltageString(DISTIData.shutDownVoltString[alarmSetting]);
        DISTIData.setAlarmValueBCD(DISTIData.getAlarmValBCD(alarmSetting));
        DISTIData.setalarmVoltageIndex(alarmSetting);

    }

    /**
     * Does nothing until the permission flag is set. It also returns early while no provider is
     * enabled, which leaves the timer running so the next tick tries again.
     */
    public void setupGPS(){

        if (DISTIData.isPermissionFlag())
        {
            LocationManager locationManager =
                    (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            MyLocationListener locationListener = new MyLocationListener();

            // Coarse accuracy, but altitude is required. The true argument limits the choice to
            // enabled providers.
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setAltitudeRequired(true);
            String locationProvider = locationManager.getBestProvider(criteria, true);
            if (locationProvider == null) return;       // location is off; the timer asks again

            if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                // Asks for updates at most once per 1000 ms and only after moving 3 m.
                locationManager.requestLocationUpdates(
                        locationProvider,
                        1000,
                        3,
                        locationListener);
            }

            // cancel stops future runs and purge drops the cancelled task. The null makes later
            // calls skip this block.
            if (initTimer != null) {

                initTimer.cancel();
                initTimer.purge();

                initTimer = null;
            }

            Log.i(TAG, "GPS Setup");

        }
    }


    // setup strings for all data positions in the sun/date array
    public static void setSunString()
    {

        // All sun display strings are built in sunSet2String.
        sunSet2String();

    }


    /**
     * Sun times are packed as hour<<8 | minute. The BCD value is built before the hour is changed
     * for 12-hour display, so it is always in 24-hour form: 18:07 gives 0x1807 and "Sunset 6:07
     * PM".
     */
    private static void sunSet2String() // convert sun times to BCD values and display strings
    {


        int hour;
        int minute;
        byte bytebuff[] = {0,0,0,0};
        boolean pm = false;

        // convert sunrise time to bcd
        hour =  ( DISTIData.getSunTime(0) >> 8) & 0x00ff;
        minute = ( DISTIData.getSunTime(0) ) & 0x00ff;

        // "%02d%02d" gives exactly four digits as long as hour and minute are below 100. Each
        // digit then becomes one nibble.
        bytebuff = String.format(Locale.US, "%02d%02d",  hour, minute).getBytes(Charset.forName("US-ASCII"));
        DISTIData.SunRiseBCD = (short) ( (bytebuff[0] - '0') << 12  | (bytebuff[1] - '0') << 8 | (bytebuff[2] - '0') << 4 | (bytebuff[3] - '0'));

        if (DISTIData.isClock24mode()){
            // convert time to string with 12 hour or 24 hour option selection
            DISTIData.setSunRiseStrings(0,String.format(Locale.US, "Sunrise %02d:%02d", hour, minute));
        }
        else{
            // In 12-hour mode, hour 0 prints as "0:mm AM", 12 stays "12:mm PM", and 13–23 become
            // 1–11 PM.
            if (hour >= 12) {
                pm = true;
                if (hour >= 13) {
                    hour -= 12;

                }
            }

            DISTIData.setSunRiseStrings(0,String.format(Locale.US, "Sunrise %d:%02d %s", (hour), minute, pm ? "PM" :  "AM"));

        }


        // convert sunset time to bcd
        hour =  ( DISTIData.getSunTime(1) >> 8) & 0x00ff;
        minute = ( DISTIData.getSunTime(1) ) & 0x00ff;

        bytebuff = String.format(Locale.US, "%02d%02d",  hour, minute).getBytes(Charset.forName("US-ASCII"));

        DISTIData.SunSetBCD = (short) ( (bytebuff[0] - '0') << 12  | (bytebuff[1] - '0') << 8 | (bytebuff[2] - '0') << 4 | (bytebuff[3] - '0'));

        // Reset because the sunrise branch may have set it.
        pm= false;

        if (DISTIData.isClock24mode()){
            // convert time to string with 12 hour or 24 hour option selection
            DISTIData.setSunRiseStrings(2,String.format(Locale.US, "Sunset %02d:%02d", hour, minute));
        }
        else{

            if (hour >= 12) {
                pm = true;
                if (hour >= 13) {
                    hour -= 12;

                }
            }

            DISTIData.setSunRiseStrings(2,String.format(Locale.US, "Sunset %d:%02d %s", (hour), minute, pm ? "PM" :  "AM"));

        }



        // Slot 1 holds the date: day/month/year in 24-hour mode and month/day/year otherwise,
        // taken from date slots 0, 1 and 2.
        if (DISTIData.isClock24mode())
            DISTIData.setSunRiseStrings(1,String.format("%s/%s/%s", Integer.toString(DISTIData.getSunDate(0)), Integer.toString(DISTIData.getSunDate(1)),
                    Integer.toString(DISTIData.getSunDate(2))));
        else
            DISTIData.setSunRiseStrings(1,String.format("%s/%s/%s", Integer.toString(DISTIData.getSunDate(1)), Integer.toString(DISTIData.getSunDate(0)),
                    Integer.toString(DISTIData.getSunDate(2))));


    }

    /**
     * An inner class, so it can call the outer Application's getApplicationContext for the toasts.
     */
    public class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {

            // Math.round returns a long, which Double.toString widens, so 123.4 m is shown as
            // "123.0 M".
            if (DISTIData.isElevationMode())
                DISTIData.setElevationString(Double.toString(Math.round(location.getAltitude())) + " M");
            else
                DISTIData.setElevationString(Double.toString(Math.round(location.getAltitude() * DISTIData.meterToFoot) ) + " FT");

            // Skipped in speed-test mode. speedHex keeps the low 8 bits of the rounded speed, so
            // 300 gives 44.
            if (!DISTIData.isSpeedTest()) {
                if (DISTIData.isMilesPerHour()) {
                    DISTIData.SpeedString = DISTIData.speedFormat.format(location.getSpeed() * DISTIData.metersPerSecondToMilesPerHour);
                    DISTIData.speedHex = (short) (Math.round(location.getSpeed() * DISTIData.metersPerSecondToMilesPerHour) & 0x00ff);
                } else{
                    DISTIData.SpeedString = DISTIData.speedFormat.format(location.getSpeed() * DISTIData.metersPerSecondToKilometersPerHour);
                    DISTIData.speedHex = (short) (Math.round(location.getSpeed() * DISTIData.metersPerSecondToKilometersPerHour) & 0x00ff);
                }
                // newSpeed and oldSpeed hold the raw m/s value, not the converted display speed.
                DISTIData.oldSpeed = DISTIData.newSpeed;
                DISTIData.newSpeed = (location.getSpeed());
                DISTIData.SpeedCounter = 0;
            }
            // Position is stored on every fix, even in speed-test mode. The sun calculation below
            // reads it from here.
            DISTIData.Latitude = location.getLatitude();
            DISTIData.Longitude = location.getLongitude();

            // The comparison sees the value before the increment, so a recalculation is forced on
            // every 2501st fix.
            if (locationCount++ >= 2500) {
                locationCount = 0;
                DISTIData.setCalculateSunSet(true);
            }

            // Uses the default time zone. ZONE_OFFSET and DST_OFFSET are in milliseconds, so
            // -18000000 becomes -5.0 hours.
            if (DISTIData.isCalculateSunSet()) {
                Calendar calendar = Calendar.getInstance();

                DISTIData.setCalculateSunSet(false);

                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                double timezone = (calendar.get(Calendar.ZONE_OFFSET))/3600000.0;
                double daylightOffset = (calendar.get(Calendar.DST_OFFSET))/3600000.0;

                double offset;

                int hour;
                double hoursPerDay = 24;

                // Adding 24 before fmod wraps values above -24 into 0–24. For example, -1.5
                // becomes 22.5, and 6.75 is stored as hour 6, minute 45, which is 0x062D.
                offset = fmod((calculateSunrise(year, month, day, DISTIData.Latitude, DISTIData.Longitude, timezone, daylightOffset, false) + hoursPerDay), hoursPerDay);
                hour = (int) offset;
                offset = (offset - hour) * 60;
                // The short cast drops the fractional minutes, so seconds are lost.
                offset = (short) offset & 0x00ff;
                hour = (short) (hour << 8 ) & 0xff00; //hour << 8
                DISTIData.setSunTime(0,(short) (hour | (int) offset));

                // Same conversion as above, with the sunset flag set, stored in slot 1.
                offset = fmod((calculateSunrise(year, month, day, DISTIData.Latitude, DISTIData.Longitude, timezone, daylightOffset, true) + hoursPerDay), hoursPerDay);
                hour = (int) offset;
                offset = (offset - hour) * 60;
                offset = (short) offset & 0x00ff;
                hour = (short) (hour << 8 ) & 0xff00; //hour << 8
                DISTIData.setSunTime(1,(short) (hour | (int) offset));


                // Slot order is day, month, year. sunSet2String relies on this order.
                DISTIData.setSunDate(0, day);
                DISTIData.setSunDate(1, month);
                DISTIData.setSunDate(2, year);

                DISTIData.setSunSetFlag(true);

                // Resets the tick count when new sun data is ready, then rebuilds the display
                // strings.
                DISTIData.tickCount = 0;
                setSunString();

            }

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {

            // Tells the user when the location provider is turned on or off.
            Toast.makeText(getApplicationContext(), "GPS Enabled", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProviderDisabled(String provider) {
            Toast.makeText(getApplicationContext(), "GPS Disabled", Toast.LENGTH_SHORT ).show();

        }


    }

    /**
     * Returns sunrise or sunset as local hours, which may fall outside 0–24. The caller wraps the
     * result. When |cosH| > 1, acos gives NaN, and the caller's casts then store 00:00.
     */
    double calculateSunrise(int year, int month, int day, double latitude, double longitude, double timezoneOffset, double daylightOffset, boolean sunset) {

        // The int divisions truncate before floor is applied. For 1 March 2021: 825/9 gives 91,
        // 12/12 gives 1, and the leap term gives 2, so 91 - 2 + 1 - 30 = 60.
        double dayOfYear = Math.floor(( 275 * month) / 9) - Math.floor(( month + 9) / 12 ) *
                (Math.floor((year - 4 * Math.floor(year / 4f) + 2) / 3.0f) + 1) + day - 30;

        double hoursPerDay = 24;

        //	// convert the longitude to hour value and calculate an approximate time
        double lng_hour = longitude / 15;

        // Rough event time as a fraction of a day: 06:00 for sunrise or 18:00 for sunset, shifted
        // by longitude in hours.
        double t;

        if (sunset)
            t = dayOfYear + ((18 - lng_hour) / 24);
        else
            t = dayOfYear + ((6 - lng_hour) / 24);

        //	//calculate the Sun's mean anomaly
        double M = (0.9856 * t) - 3.289;

        //	//calculate the Sun's true longitude
        double L = fmod(M + (1.916 * Math.sin(M*0.017453292519943295) ) + (0.020 * Math.sin(2* M*0.017453292519943295)) + 282.634, 360.0);

        //	//calculate the Sun's right ascension
        double RA = fmod((57.29577951308232) * Math.atan(0.91764 * Math.tan(L *0.017453292519943295)), 360.0);

        //	//right ascension value needs to be in the same quadrant as L
        double Lquadrant  =  (Math.floor(L/(90))) * 90;

        // atan returns only -90° to 90°, so RA is moved into the same 90° quadrant as L.
        double RAquadrant = (Math.floor(RA/90)) * 90;
        RA = RA + (Lquadrant - RAquadrant);

        //	//right ascension value needs to be converted into hours
        RA = RA / 15;

        //	//calculate the Sun's declination
        double sinDec = 0.39782 * Math.sin(L* 0.017453292519943295);

        // Cosine of the declination, taken from its sine.
        double cosDec = Math.cos(Math.asin(sinDec));

        //	//calculate the Sun's local hour angle
        //	// official zenith = 90.83 degrees (90 degrees 50')
        double zenith = -0.014486232791552934; // -0.83 degrees in radians
        // The sine of the -0.83° altitude stands in for the cosine of the 90.83° zenith. Latitude
        // is converted to radians by the π/180 factor.
        double cosH = (Math.sin(zenith  ) - (sinDec * Math.sin(latitude * 0.017453292519943295))) / (cosDec * Math.cos(latitude * 0.017453292519943295));

        //	//finish calculating H and convert into hours
        double H;

        // Setting uses the hour angle directly. Rising uses 360° minus it.
        if (sunset)
            H = (Math.acos(cosH)  * 57.29577951308232 ) / 15;
        else
            H = ((360 - (Math.acos(cosH)  * 57.29577951308232)) / 15); // 360 - acos  sun rises, 57.2958 converts to degrees

        //	//calculate local mean time of rising/setting
        double T = H + RA - (0.06571 * t) - 6.622;

        //	//adjust back to UTC
        double UT = fmod(T - lng_hour, hoursPerDay);
        //	//convert UT value to local time zone of latitude/longitude
        double local = UT + timezoneOffset + daylightOffset;

        // Timezone and DST offsets are added after the UT wrap, so the result can be negative or
        // above 24.
        return  local;

    }

    /**
     * Truncates toward zero, so the result keeps the sign of a: fmod(-30, 360) is -30, which is
     * why callers add 24 first.
     */
    private static double fmod (double a, double b) {
        return a - ((int)(a / b)) * b;
    }

}
