/*
 * Tests how Home finds, connects to and syncs with a PowerUnit that advertises on every Host tick,
 * and provides static helpers that SettingsTest also uses. freshApp puts the static DISTIData
 * store back to a start-up state with a given list; unitInRange adds an advertising unit at
 * ADDRESS; syncedUnit launches Home and waits until the unit has received command 0xA1. commands
 * reads the command byte of every frame the unit received, so tests can check what was sent and in
 * what order. The host field is replaced partway through a test to act as a new start of the app.
 */
package valdazo.com.neutrinoelementplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ProgressBar;
import android.widget.TextView;

import disti.PowerUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/* Finding, connecting and syncing with the power unit's stand-in, as Home does it. */
@RunWith(RobolectricTestRunner.class)
public class UnitTest {

    /**
     * Address of the unit that every helper creates; list entries use it to refer to that unit.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * Not final: losesAndRegainsTheUnit closes this Host and starts a new one.
     */
    private Host host = new Host();
    private final Context context = RuntimeEnvironment.getApplication();
    private PowerUnit unit;

    /** Puts the unit's stand-in in range of an app started afresh with this unit list. */
    static PowerUnit unitInRange(Host host, String... list) {
        freshApp(list);
        PowerUnit unit = new PowerUnit("Neutrino Element", ADDRESS);
        // Advertising on every tick keeps the unit visible to scans for as long as the host runs.
        host.onEveryTick(unit::advertise);
        return unit;
    }

    /** Resets what the app keeps between screens, as a new start of the app would have it. */
    static void freshApp(String... list) {
        Host.setUpDevice();
        // A mutable copy, because the app adds and removes entries and a bare Arrays.asList list
        // is fixed-size.
        DISTIData.nbbArray = new ArrayList<>(Arrays.asList(list));
        // The sync flags are all cleared so the next launch starts the handshake from the
        // beginning.
        DISTIData.setBleReadyFlag(false);
        DISTIData.setFaultStatus((short) 0);
        DISTIData.BleScanning = false;
        DISTIData.BleScanOn = false;
        DISTIData.AlertFlag = 0;
        DISTIData.allReadySentCnt = 0;
        DISTIData.setSendNameReceivedFlag(false);
        DISTIData.setVersionReceivedFlag(false);
        DISTIData.setVersionReqSentFlag(false);
        DISTIData.setVersionElementFlag(false);
        DISTIData.setTemperatureSetPointSentFlag(false);
        DISTIData.setTemperatureReceivedFlag(false);
        DISTIData.setProgRelayReceivedFlag(false);
        DISTIData.setProgRelaySentFlag(false);
        DISTIData.setUpdateReceivedFlag(false);
        DISTIData.setVoltageValueUpdateFlag(false);
        DISTIData.setCircuitNameFlag(false);
        DISTIData.setCurrentLimitFlag(false);
        DISTIData.setDelayTimeFlag(false);
        DISTIData.setAlarmValueFlag(false);
        DISTIData.setTemperatureSetPointFlag(false);
        DISTIData.setProgRelaySaveFlag(false);
        DISTIData.setGeneralStore1Flag(false);
        DISTIData.setCktMemoryUpdateFlag(false);
        DISTIData.setCktPWMUpdateFlag(false);
        DISTIData.setVstatFlag(false);
    }

    /** Opens Home with the unit listed as connectable and waits for the whole sync. */
    static PowerUnit syncedUnit(Host host, java.util.function.Consumer<PowerUnit> state) {
        Context context = RuntimeEnvironment.getApplication();
        PowerUnit unit = unitInRange(host, context.getString(R.string.disclaimerYES), "Van", ADDRESS, context.getString(R.string.connYES));
        // Runs before launch, so the caller can set the unit's fields, such as sliders, names or
        // version, before the sync reads them.
        state.accept(unit);
        host.launch(HomeActivity.class);
        // 0xA1 is the command the app keeps repeating once synced (see the polls check below), so
        // its first arrival is taken as the end of the sync.
        assertTrue(host.runUntil(() -> commands(unit).contains(0xA1), 10));
        return unit;
    }

    static List<Integer> commands(PowerUnit unit) {
        // Byte 3 of each frame is the command. Masking with 0xFF turns a signed byte such as
        // (byte) 0xA1 = −95 into 161, so it equals the int 0xA1.
        return unit.received.stream().map(frame -> frame[3] & 0xFF).collect(Collectors.toList());
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void findsANewUnitAndListsItUnconnected() {
        unit = unitInRange(host, context.getString(R.string.disclaimerYES));
        PowerUnit other = new PowerUnit("Lamp", "00:11:22:33:44:66");
        host.onEveryTick(other::advertise);
        host.launch(HomeActivity.class);

        // A new unit brings up NbbDialogFragment, and by then the app has already appended it with
        // the nameMe placeholder and marked it not connectable; the Lamp unit is not added.
        assertTrue(host.runUntil(() -> Host.dialog() != null, 5));
        assertTrue(((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentByTag("Alert Dialog Fragment") instanceof NbbDialogFragment);
        assertEquals(Arrays.asList(context.getString(R.string.disclaimerYES), context.getString(R.string.nameMe),
                ADDRESS, context.getString(R.string.connNO)), DISTIData.nbbArray);
        assertTrue(host.tap(context.getString(R.string.ok)));

        // After OK, the list keeps that one unit and no GATT connection is opened to it, as it is
        // listed as not connectable.
        host.run(2000);
        assertNull(Host.dialog());
        assertEquals(4, DISTIData.nbbArray.size());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts().isEmpty());
    }

    @Test
    public void connectsAndSyncsAConnectableUnit() {
        unit = unitInRange(host, context.getString(R.string.disclaimerYES), "Van", ADDRESS, context.getString(R.string.connYES));
        // sliders and names are zero-based and the views one-based: slider 2 feeds
        // circuit3ProgressBar and name 1 feeds circuit2NameTextView. The name is padded with zero
        // bytes to 16 and shown trimmed.
        unit.sliders[2] = 30;
        unit.names[1] = Arrays.copyOf("Winch".getBytes(), 16);
        host.launch(HomeActivity.class);

        TextView status = host.top().findViewById(R.id.connectionStatus);
        assertTrue(host.runUntil(() -> status.getText().toString().equals("Connected Van"), 5));
        assertEquals(context.getColor(R.color.Green), status.getCurrentTextColor());
        assertEquals("Winch", host.text(R.id.circuit2NameTextView).trim());
        assertEquals(30, ((ProgressBar) host.top().findViewById(R.id.circuit3ProgressBar)).getProgress());
        // The voltage arrives later than names and sliders, so it gets its own, longer wait.
        assertTrue(host.runUntil(() -> host.text(R.id.voltageTextView).equals("12.60V"), 8));
        assertEquals("  77.0 F  ", host.text(R.id.temperatureTextView));

        // Counting 0xA1 before and after shows the app keeps polling once synced, more than two
        // further times within the wait.
        long polls = commands(unit).stream().filter(c -> c == 0xA1).count();
        assertTrue(host.runUntil(() -> commands(unit).stream().filter(c -> c == 0xA1).count() > polls + 2, 5));
    }

    @Test
    public void bluetoothSwitchedOnFromThePromptFindsTheUnit() {
        unit = unitInRange(host, context.getString(R.string.disclaimerYES));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.launch(HomeActivity.class);
        // With the adapter off, Home launches the system request to enable Bluetooth.
        Intent prompt = shadowOf(host.top()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is switched on before the result is delivered, so the app can find the unit
        // once it sees RESULT_OK.
        shadowOf(host.top()).receiveResult(prompt, Activity.RESULT_OK, null);
        assertTrue(host.runUntil(() -> DISTIData.nbbArray.contains(ADDRESS), 5));
    }

    @Test
    public void unsupportedVersionStopsAfterNamesAndVersion() {
        unit = unitInRange(host, context.getString(R.string.disclaimerYES), "Van", ADDRESS, context.getString(R.string.connYES));
        // A version the app rejects, which brings up VersionDialogFragment.
        unit.version = "3.10";
        host.launch(HomeActivity.class);

        assertTrue(host.runUntil(() -> ((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentByTag("Alert Dialog Fragment") instanceof VersionDialogFragment, 6));
        host.run(1500);
        // distinct keeps first-seen order, so only 0xA2 and then 0xA7 were ever sent, with no
        // other command even after the dialog.
        assertEquals(Arrays.asList(0xA2, 0xA7), commands(unit).stream().distinct().collect(Collectors.toList()));
    }

    @Test
    public void losesAndRegainsTheUnit() {
        unit = syncedUnit(host, u -> { });
        unit.drop();
        TextView status = host.top().findViewById(R.id.connectionStatus);
        assertTrue(host.runUntil(() -> status.getText().toString().equals(context.getString(R.string.noConnection)), 5));
        assertEquals(context.getColor(R.color.Red), status.getCurrentTextColor());

        // the person closes Home and starts again while the unit is away
        host.close();
        // The new Host has no tick callback, so the unit stays silent until it is registered again
        // below.
        host = new Host();
        host.launch(HomeActivity.class);
        host.run(700);
        // With the unit away, the new Home is already scanning.
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        // The unit is marked in range again as well as advertising again before it can be found.
        unit.inRange = true;
        host.onEveryTick(unit::advertise);
        TextView again = host.top().findViewById(R.id.connectionStatus);
        assertTrue(host.runUntil(() -> again.getText().toString().equals("Connected Van"), 5));
        // The last 0xA1 coming after the last 0xA2 shows the reconnect ran a new sync through to
        // polling.
        assertTrue(host.runUntil(() -> commands(unit).lastIndexOf(0xA1) > commands(unit).lastIndexOf(0xA2), 8));
    }
}
