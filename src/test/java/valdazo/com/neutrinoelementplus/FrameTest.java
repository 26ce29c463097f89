/*
 * Builds frames with PowerUnit.frame and feeds them straight to
 * SessionController.processInputData, with no screen running, then reads the results from
 * DISTIData. setUp clears the update flag and stores a marker voltage string before each test,
 * because DISTIData is shared static state. The last test relies on both to show that a rejected
 * frame changed nothing.
 */
package valdazo.com.neutrinoelementplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import disti.PowerUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/* The rules SessionController.processInputData applies to the unit's answers. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    @Before
    public void setUp() {
        DISTIData.setUpdateReceivedFlag(false);
        DISTIData.setVoltageValueString("-NA-");
    }

    /**
     * The status payload is the voltage text ended by a zero byte, a ten-character temperature
     * field, six current strings each ended by a zero byte, and then the two-byte fault word.
     */
    private static byte[] status(int fault) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.writeBytes("12.45V\0  23.5 C  ".getBytes(StandardCharsets.US_ASCII));
        for (String current : new String[] {"01.25A", "00.00A", "10.50A", "02.00A", "00.75A", "20.00A"}) {
            data.writeBytes((current + "\0").getBytes(StandardCharsets.US_ASCII));
        }
        // write keeps only the low 8 bits, so the fault word goes in high byte first: 0x2004
        // becomes 0x20, 0x04.
        data.write(fault >> 8);
        data.write(fault);
        return PowerUnit.frame(0xA1, data.toByteArray());
    }

    @Test
    public void statusFrameGivesVoltageTemperatureCurrentsAndBatteryFault() {
        DISTIData.setBatteryFaultFlag(false);
        SessionController.processInputData(status(0x2004));
        assertEquals("12.45V", DISTIData.getVoltageValueString());
        assertEquals("  23.5 C  ", DISTIData.getTemperatureValueString());
        // The current is stored with a space added before the unit, so 01.25A becomes 01.25 A.
        assertEquals("01.25 A", DISTIData.getCircuitCurrentValuesString(0));
        assertEquals("10.50 A", DISTIData.getCircuitCurrentValuesString(2));
        assertEquals("20.00 A", DISTIData.getCircuitCurrentValuesString(5));
        assertEquals(0x2004, DISTIData.getFaultStatus());
        assertTrue(DISTIData.isBatteryFaultFlag());
        assertTrue(DISTIData.isUpdateReceivedFlag());

        SessionController.processInputData(status(0x1000));
        assertTrue(DISTIData.isBatteryFaultFlag());
        SessionController.processInputData(status(0x0000));
        assertFalse(DISTIData.isBatteryFaultFlag());
    }

    @Test
    public void namesFrameGivesNamesCircuitSettingsModesAndAlarm() {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Each record is 20 bytes: a name padded with zeros to 16 bytes, a slider level of 10 × i,
        // the breaker BCD bytes 0x12 0x50, and delay index i. The memory and PWM flags, display
        // modes and alarm are read from four closing bytes.
        for (int i = 0; i < 6; i++) {
            data.writeBytes(Arrays.copyOf(("Name " + i).getBytes(StandardCharsets.US_ASCII), 16));
            data.writeBytes(new byte[] {(byte) (10 * i), 0x12, 0x50, (byte) i});
        }
        data.writeBytes(new byte[] {0x41, (byte) 0x82, 0x11, 0x00});
        byte[] names = PowerUnit.frame(0xA2, data.toByteArray());
        // 6 × 20 + 4 = 124 data bytes, plus the 5 bytes that frame adds, gives 129.
        assertEquals(129, names.length);

        SessionController.processInputData(names);
        assertEquals("Name 3", DISTIData.getCircuitNameSettingString(3).trim());
        // Record 4 carries a slider level of 10 × 4 = 40.
        assertEquals(40, DISTIData.getSliderValue(4));
        assertEquals(0x1250, DISTIData.getCurrentLimitBCD(5));
        assertEquals(2, DISTIData.getDelayValueIndex(2));
        assertTrue(DISTIData.isCircuitMemoryFlag(0));
        assertFalse(DISTIData.isCircuitMemoryFlag(1));
        assertTrue(DISTIData.isCircuitPWMFlag(1));
        assertFalse(DISTIData.isCircuitPWMFlag(0));
        assertTrue(DISTIData.isClock24mode());
        assertTrue(DISTIData.istempFahrenheit());
        assertFalse(DISTIData.isElevationMode());
        assertTrue(DISTIData.isMilesPerHour());
        assertEquals("11.00 V", DISTIData.getAlarmVoltageString());
        assertEquals("10.00 V", DISTIData.getShutdownVoltageString());
        assertTrue(DISTIData.isSendNameReceivedFlag());
    }

    @Test
    public void relayFrameThatContradictsTheSetPointsResetsThatCircuit() {
        // Both save flags start false, so the assertions below show that the relay frame raised
        // them.
        DISTIData.setTemperatureReceivedFlag(true);
        DISTIData.setDbCheckFlag(true);
        DISTIData.setTemperatureSetPointFlag(false);
        DISTIData.setProgRelaySaveFlag(false);
        short[] setPoints = {0x7003, 0x0000, 0x7000, 0, 0, 0};
        for (int i = 0; i < 6; i++) {
            DISTIData.setTemperatureIndexSetPoint(i, setPoints[i]);
        }

        // The relay bytes are checked against the set points. Circuit 0 has set point 0x7003 but
        // relay 0, so its set point is cleared. Circuit 1 has relay 0x05 but set point 0, so its
        // relay is cleared. Circuit 2's 0x7000 and 0x16 agree and are kept.
        SessionController.processInputData(PowerUnit.frame(0xB7, new byte[] {0x00, 0x05, 0x16, 0, 0, 0}));
        assertEquals(0, DISTIData.getTemperatureIndexSetPoint(0));
        assertEquals(0, DISTIData.getProgRelay(1));
        assertEquals(0x7000, DISTIData.getTemperatureIndexSetPoint(2));
        assertEquals(0x16, DISTIData.getProgRelay(2));
        assertTrue(DISTIData.isTemperatureSetPointFlag());
        assertTrue(DISTIData.isProgRelaySaveFlag());
    }

    @Test
    public void shortUnknownAndCutFramesChangeNothing() {
        // Covers a three-byte fragment, a command this code does not handle, and a status frame
        // cut to 30 bytes. None of them touches the voltage string or the update flag, so a short
        // frame is dropped whole rather than applied in part.
        SessionController.processInputData(new byte[] {(byte) 0xBD, (byte) 0xDB, 0x03});
        SessionController.processInputData(PowerUnit.frame(0xA3, new byte[] {0x41}));
        assertEquals("-NA-", DISTIData.getVoltageValueString());
        assertFalse(DISTIData.isUpdateReceivedFlag());

        SessionController.processInputData(Arrays.copyOf(status(0), 30));
        assertFalse(DISTIData.isUpdateReceivedFlag());
    }
}
