/*
 * Launches HomeActivity with no PowerUnit created and checks the connection status, the colours of
 * the circuit names, the clock and the speed unit. setUp passes the accepted-disclaimer string to
 * UnitTest.freshApp, sets fault status 0x0004 and names the six circuits. The screen is then
 * checked once, and again after the DISTIData settings change while it runs. tearDown closes the
 * screens.
 */
package valdazo.com.neutrinoelementplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Host host = new Host();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        UnitTest.freshApp(context.getString(R.string.disclaimerYES));
        DISTIData.setFaultStatus((short) 0x0004);
        DISTIData.setClock24mode(false);
        DISTIData.setMilesPerHour(true);
        for (int i = 0; i < 6; i++) {
            DISTIData.setCircuitNameSettingString(i, "Circuit " + (i + 1));
        }
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void homeWithNoUnitInRange() {
        host.launch(HomeActivity.class);
        TextView status = view(R.id.connectionStatus);
        assertTrue(host.runUntil(() -> status.getText().toString().equals(context.getString(R.string.noConnection)), 5));
        assertEquals(context.getColor(R.color.Red), status.getCurrentTextColor());
        assertEquals("Circuit 4", host.text(R.id.circuit4NameTextView));
        assertEquals(context.getColor(R.color.Red), view(R.id.circuit2NameTextView).getCurrentTextColor());
        assertEquals(context.getColor(R.color.Gold), view(R.id.circuit1NameTextView).getCurrentTextColor());

        // The 12-hour clock may show a one-digit hour, while the 24-hour clock below always shows
        // two digits.
        assertTrue(host.text(R.id.onScreenClockTextView).matches("\\d{1,2}:\\d\\d"));
        assertTrue(host.text(R.id.onScreenAMview).matches("AM|PM"));
        assertEquals("MPH", host.text(R.id.speedUnitTextView));

        // The screen keeps reading these settings as it runs, so changing DISTIData and running
        // 400 ms is enough to switch the clock, hide AM/PM and show KPH.
        DISTIData.setClock24mode(true);
        DISTIData.setMilesPerHour(false);
        host.run(400);
        assertTrue(host.text(R.id.onScreenClockTextView).matches("\\d\\d:\\d\\d"));
        assertEquals(View.INVISIBLE, view(R.id.onScreenAMview).getVisibility());
        assertEquals("KPH", host.text(R.id.speedUnitTextView));
    }

    private TextView view(int id) {
        return host.top().findViewById(id);
    }
}
