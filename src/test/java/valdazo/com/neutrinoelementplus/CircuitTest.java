/*
 * Drives the circuit, breaker, timer, auto, status and alarm screens through Host on a PowerUnit
 * from UnitTest.syncedUnit, whose lambda gives the unit its starting values. It then checks what
 * the screens show, what DISTIData holds and what the unit ends up holding. Each step taps a label
 * or id name, picks a spinner position or sends a touch, then runs the main looper a little.
 * Checks on the unit poll with host.runUntil for up to five seconds. Each test sets the unit
 * field, which received reads.
 */
package valdazo.com.neutrinoelementplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import disti.PowerUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/* Each circuit screen, from Home through to the frame the unit's stand-in received. */
@RunWith(RobolectricTestRunner.class)
public class CircuitTest {

    private final Host host = new Host();
    private final Context context = RuntimeEnvironment.getApplication();
    private PowerUnit unit;

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void circuitControlSendsLevelModeAndMemory() {
        // Unit arrays are zero-based, so index 1 belongs to Output 2: a level of 40 set here is
        // what the seek bar opens at.
        unit = UnitTest.syncedUnit(host, u -> u.sliders[1] = 40);
        tap("Output 2");
        assertEquals("Output 2", host.text(R.id.circuitLabelTextView).trim());
        assertEquals(40, ((SeekBar) view(R.id.circuitSeekBar)).getProgress());

        // In this mode each + moves the level by 10, so 40 becomes 50. The unit must then hold 50
        // and have received a frame with command 0xC1 and the single data byte 50.
        tap("+");
        assertEquals(50, ((SeekBar) view(R.id.circuitSeekBar)).getProgress());
        assertTrue(host.runUntil(() -> unit.sliders[1] == 50, 5));
        assertTrue(received(0xC1, 50));
        tap("-");
        assertTrue(host.runUntil(() -> unit.sliders[1] == 40, 5));

        // Mode position 1 sets bit 0x02 of the PWM flags, which is 1 shifted by circuit index 1,
        // and general word 1 to 1. From then on + and - jump straight to 100 and 0 instead of
        // stepping.
        pick(R.id.cktModeSpinner, 1);
        assertTrue(host.runUntil(() -> (unit.pwmFlags & 0x02) != 0 && unit.general[1] == 1, 5));
        tap("+");
        assertTrue(host.runUntil(() -> unit.sliders[1] == 100, 5));
        tap("-");
        assertTrue(host.runUntil(() -> unit.sliders[1] == 0, 5));
        // a switched circuit goes to the end it is let go nearer
        drag(90);
        assertTrue(host.runUntil(() -> unit.sliders[1] == 100, 5));
        drag(5);
        assertTrue(host.runUntil(() -> unit.sliders[1] == 0, 5));

        // The memory button sets the same bit position, 0x02, in the unit's memory flags.
        tap(context.getString(R.string.memory));
        assertTrue(host.runUntil(() -> (unit.memoryFlags & 0x02) != 0, 5));
    }

    @Test
    public void servoHoldsTheFourthCircuitWhileForwardIsDown() {
        unit = UnitTest.syncedUnit(host, u -> { });
        tap("Output 3");
        // On Output 3 (index 2), mode position 3 hides the slider panel, shows the servo panel and
        // writes 6 to general word 2.
        pick(R.id.cktModeSpinner, 3);
        assertEquals(View.VISIBLE, view(R.id.servoView).getVisibility());
        assertEquals(View.GONE, view(R.id.sliderView).getVisibility());
        assertTrue(host.runUntil(() -> unit.general[2] == 6, 5));

        // The press is held across the wait, because DOWN and UP are separate events. Slider 3
        // belongs to the fourth circuit, not to Output 3 itself.
        touch(R.id.forwardButton, MotionEvent.ACTION_DOWN);
        assertTrue(host.runUntil(() -> unit.sliders[3] == 100, 5));
        touch(R.id.forwardButton, MotionEvent.ACTION_UP);
        assertTrue(host.runUntil(() -> unit.sliders[3] == 0, 5));

        // circuit 1's breaker, picked from Status, brings back circuit 1's own slider
        tap(context.getString(R.string.status));
        // The two backs leave the breaker screen and Status. The circuit screen then shows Output
        // 1 with the plain slider, so the breaker pick changed which circuit the screen controls.
        tap("circuit1BreakerButton");
        host.back();
        host.back();
        assertEquals("Output 1", host.text(R.id.circuitLabelTextView).trim());
        assertEquals(View.GONE, view(R.id.servoView).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.sliderView).getVisibility());
    }

    @Test
    public void breakerOffDimsTheControlsAndIgnoresPlusAndMinus() {
        // A breaker word of zero at index 4 turns off Output 5's breaker.
        unit = UnitTest.syncedUnit(host, u -> u.breakers[4] = 0);
        tap("Output 5");
        assertEquals(0.5f, view(R.id.sliderView).getAlpha(), 0.01);
        assertEquals(View.VISIBLE, view(R.id.onScreenCiruitDisabed).getVisibility());
        assertEquals(context.getString(R.string.breaker_off_warning), host.text(R.id.onScreenCiruitDisabed));

        // The + is ignored: after a full second the bar is still at 0, and command 0xC4 never
        // appears in the unit's command list.
        tap("+");
        host.run(1000);
        assertEquals(0, ((SeekBar) view(R.id.circuitSeekBar)).getProgress());
        assertFalse(UnitTest.commands(unit).contains(0xC4));
    }

    @Test
    public void renameKeepsAndSendsSixteenCharactersAtMost() {
        unit = UnitTest.syncedUnit(host, u -> { });
        tap("Output 1");
        tap(context.getString(R.string.edit));
        EditText name = (EditText) view(R.id.circuitNameEditText);
        name.setText("Pump");
        host.back();
        // trim removes the zero padding of the unit's name bytes as well as spaces.
        assertTrue(host.runUntil(() -> new String(unit.names[0]).trim().equals("Pump"), 5));

        tap(context.getString(R.string.edit));
        name = (EditText) view(R.id.circuitNameEditText);
        // Seventeen characters turn the field red and leave the stored name as Pump. The index of
        // the last 0xB0 command is taken before leaving, so an unchanged index 1.5 seconds later
        // shows that no new name was sent.
        name.setText("ABCDEFGHIJKLMNOPQ");
        assertEquals(context.getColor(R.color.Red), name.getCurrentTextColor());
        assertEquals("Pump", DISTIData.getCircuitNameSettingString(0));
        int sent = UnitTest.commands(unit).lastIndexOf(0xB0);
        host.back();
        host.run(1500);
        assertEquals(sent, UnitTest.commands(unit).lastIndexOf(0xB0));
        assertEquals("Pump", new String(unit.names[0]).trim());
    }

    @Test
    public void breakerPickIsStoredAndSentUnlessTheTotalPassesSixty() {
        unit = UnitTest.syncedUnit(host, u -> { });
        tap("Output 2");
        tap(context.getString(R.string.edit));
        tap("10.00 A");
        assertTrue(host.top() instanceof CircuitBreakerSetActivity);

        // Read digit by digit, 0x1000 is 10.00 A. Position 25 pushes the total past sixty and
        // shows the warning. Position 40 gives 0x0500, which is 5.00 A, and hides it.
        pick(R.id.amperageSpinner, 25);
        assertEquals(View.VISIBLE, view(R.id.OverCurrentWarningTV).getVisibility());
        assertEquals(0x1000, DISTIData.getCurrentLimitBCD(1));
        pick(R.id.amperageSpinner, 40);
        assertEquals(View.INVISIBLE, view(R.id.OverCurrentWarningTV).getVisibility());
        assertEquals(0x0500, DISTIData.getCurrentLimitBCD(1));

        host.back();
        host.back();
        assertTrue(host.runUntil(() -> unit.breakers[1] == 0x0500, 5));
        // Only the 5.00 A pick reaches the unit. No frame with command 0xC9 and data 0x12, 0x50 is
        // ever received.
        assertFalse(received(0xC9, 0x12, 0x50));
    }

    @Test
    public void offTimerPickIsStoredAndSent() {
        unit = UnitTest.syncedUnit(host, u -> { });
        tap("Output 1");
        tap(context.getString(R.string.edit));
        tap("OffTimerSettingButton");
        // Delay position 5 is shown as the fifth entry of delay_array and stored as index 5 for
        // circuit 0. It reaches the unit's delays[0] only after the screens are left.
        pick(R.id.delaySpinner, 5);
        assertEquals(context.getResources().getStringArray(R.array.delay_array)[5], host.text(R.id.circuitDelayTextView));
        assertEquals(5, DISTIData.getDelayValueIndex(0));
        host.back();
        host.back();
        assertTrue(host.runUntil(() -> unit.delays[0] == 5, 5));
    }

    @Test
    public void autoRelaySettingsAreSentOnLeavingAndClearedWhenDisabled() {
        unit = UnitTest.syncedUnit(host, u -> { });
        tap("Output 2");
        tap(context.getString(R.string.edit));
        tap("autoCircuitButton");
        tap(context.getString(R.string.relay));
        // The relay byte is 0x02 ORed with the PWM position shifted left by 2. Position 5 gives
        // 0x14 | 0x02 = 0x16, and position 3 below gives 0x0C | 0x02 = 0x0E.
        pick(R.id.autoSpinner, 2);
        pick(R.id.pwmSpinner, 5);
        assertEquals(context.getResources().getStringArray(R.array.pwm_set_array)[5], host.text(R.id.PWMsettingTextView));
        host.back();
        host.back();
        assertTrue(host.runUntil(() -> unit.setPoints[1] == 0x7000 && unit.relays[1] == 0x16, 5));

        tap(context.getString(R.string.edit));
        assertEquals(context.getString(R.string.onText), host.text(R.id.autoCircuitButton));
        tap("autoCircuitButton");
        // a change made after leaving the app and coming back is kept too
        host.leaveAndReturn();
        pick(R.id.pwmSpinner, 3);
        host.back();
        host.back();
        assertTrue(host.runUntil(() -> unit.relays[1] == 0x0E, 5));

        // Tapping Relay a second time turns it off. On leaving, both the set point and the relay
        // byte of circuit 1 go to 0.
        tap(context.getString(R.string.edit));
        tap("autoCircuitButton");
        tap(context.getString(R.string.relay));
        host.back();
        host.back();
        assertTrue(host.runUntil(() -> unit.setPoints[1] == 0 && unit.relays[1] == 0, 5));
    }

    @Test
    public void autoKeepsATemperatureSetOnTheUnit() {
        // Starting from the unit's set point 0x1003, the auto spinner opens at position 3. Leaving
        // without a change sends nothing that alters it.
        unit = UnitTest.syncedUnit(host, u -> u.setPoints[1] = 0x1003);
        tap("Output 2");
        tap(context.getString(R.string.edit));
        tap("autoCircuitButton");
        assertEquals(3, ((Spinner) view(R.id.autoSpinner)).getSelectedItemPosition());
        host.back();
        host.back();
        host.run(1500);
        assertEquals(0x1003, unit.setPoints[1]);
    }

    @Test
    public void momentaryPickIsSentAsTheGeneralWordAndKeepsTheNextPwmPick() {
        // A general word of 0x0002 on circuit index 2 makes the momentary spinner visible.
        unit = UnitTest.syncedUnit(host, u -> u.general[2] = 0x0002);
        tap("Output 3");
        tap(context.getString(R.string.edit));
        tap("autoCircuitButton");
        assertEquals(View.VISIBLE, view(R.id.momSpinner).getVisibility());
        pick(R.id.momSpinner, 3);
        tap(context.getString(R.string.relay));
        pick(R.id.autoSpinner, 2);
        pick(R.id.pwmSpinner, 5);
        host.back();
        host.back();
        // a momentary circuit is switched, so its PWM is held at the last step
        int full = DISTIData.pwmValuesArray.length - 1;
        // The 0x0F0F mask keeps only the low nibble of each byte. Momentary position 3 lands in
        // the high byte next to the existing 0x02, and the PWM pick of 5 is replaced by the last
        // step.
        assertTrue(host.runUntil(() -> (unit.general[2] & 0x0F0F) == 0x0302 && unit.relays[2] == (0x02 | full << 2), 5));
    }

    @Test
    public void statusOverviewShowsCurrentsBreakersAndAlarm() {
        // Only Outputs 1 and 3 are lit, so the total current is 05.00 + 00.50 = 05.50 A. Output
        // 1's breaker is 25 A and the other five show 10.00 A, so the breaker total is 25 + 5 × 10
        // = 75 A, which is over sixty and shown red.
        unit = UnitTest.syncedUnit(host, u -> {
            u.sliders[0] = 100;
            u.sliders[2] = 40;
            u.breakers[0] = 0x2500;
        });
        tap(context.getString(R.string.status));
        assertTrue(host.runUntil(() -> host.text(R.id.circuit1AmperageTextView).equals("05.00 A"), 5));
        assertEquals("00.50 A", host.text(R.id.circuit3AmperageTextView));
        assertEquals("05.50 A", host.text(R.id.totalCurrentTextView));
        assertEquals("25.00 A", host.text(R.id.circuit1BreakerButton));
        assertEquals("75.00 A", host.text(R.id.totalBreakerTextView));
        assertEquals(context.getColor(R.color.Red), ((TextView) view(R.id.totalBreakerTextView)).getCurrentTextColor());
        assertEquals("10.50 V", host.text(R.id.alarmVoltageButton));
        assertEquals("09.50 V", host.text(R.id.shutDownVoltage));

        // Each circuit's breaker button opens the breaker screen titled with that output's name.
        // The alarm button opens the alarm screen.
        tap("circuit3BreakerButton");
        assertTrue(host.top() instanceof CircuitBreakerSetActivity);
        assertEquals("Output 3", host.text(R.id.circuitNameTextView).trim());
        host.back();
        tap("alarmVoltageButton");
        assertTrue(host.top() instanceof VoltageAlarmSetActivity);
    }

    @Test
    public void alarmPickIsShownStoredAndSentFromTheStatusOverview() {
        unit = UnitTest.syncedUnit(host, u -> { });
        tap(context.getString(R.string.status));
        tap("alarmVoltageButton");
        // In both cases shown, shutdown is one volt below the alarm: 10.50 with 09.50, and 11.00
        // with 10.00. Going back to Status shows the new alarm at once.
        pick(R.id.voltageAlarmSpinner, 11);
        assertEquals("11.00 V", host.text(R.id.alarmVoltageTextView));
        assertEquals("10.00 V", host.text(R.id.shutdownVoltageTextView));
        assertEquals(0x1100, DISTIData.getAlarmValueBCD());
        host.back();
        assertTrue(host.runUntil(() -> unit.alarm == 0x1100, 5));
        assertEquals("11.00 V", host.text(R.id.alarmVoltageButton));
    }

    @Test
    public void breakerBcdHelpers() {
        // 0x1250 reads as 12.50 A and sits at index 25. A zero word reads OFF, and 0x1234 gives
        // index 47.
        assertEquals("12.50 A", CircuitBreakerSetActivity.breakerBCD2String((short) 0x1250));
        assertEquals("OFF", CircuitBreakerSetActivity.breakerBCD2String((short) 0x0000));
        assertEquals(25, CircuitBreakerSetActivity.getBreakerValBCDindex((short) 0x1250));
        assertEquals(47, CircuitBreakerSetActivity.getBreakerValBCDindex((short) 0x1234));
    }

    private void tap(String what) {
        // Fails the test if no shown, enabled control matches. The 200 ms run lets the app react
        // and lets Host follow any screen it started.
        assertTrue("nothing to tap: " + what, host.tap(what));
        host.run(200);
    }

    /**
     * Selects by position directly on the top screen's spinner, without matching item text the way
     * Host.tap does.
     */
    private void pick(int spinner, int position) {
        ((Spinner) view(spinner)).setSelection(position);
        host.run(200);
    }

    /** Drags the level slider to that share of its width and lets go. */
    private void drag(int percent) {
        SeekBar bar = (SeekBar) view(R.id.circuitSeekBar);
        // Aims inside the track, between the paddings. For example, a width of 200 with padding 10
        // on each side at 90% gives 10 + 180 × 0.9 = 172.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * percent / 100f;
        touch(R.id.circuitSeekBar, MotionEvent.ACTION_DOWN, x);
        touch(R.id.circuitSeekBar, MotionEvent.ACTION_UP, x);
    }

    private void touch(int id, int action) {
        // x = 10 lands near the left edge, which is enough for a button.
        touch(id, action, 10);
    }

    private void touch(int id, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, y is 10 and there is no meta state. The 100 ms
        // run lets the app act on each event before the next one.
        view(id).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
        host.run(100);
    }

    private boolean received(int command, int... data) {
        // Searches every frame the unit received, so an earlier match still counts.
        return unit.received.stream().anyMatch(frame -> matches(frame, command, data));
    }

    private static boolean matches(byte[] frame, int command, int[] data) {
        // Frames carry the command at byte 3 and data from byte 4, with five bytes besides the
        // data, so the length must match exactly. For example, command 0xC1 with data {50} needs a
        // 6-byte frame with 50 at byte 4.
        if ((frame[3] & 0xFF) != command || frame.length != data.length + 5) {
            return false;
        }
        for (int i = 0; i < data.length; i++) {
            if ((frame[4 + i] & 0xFF) != data[i]) {
                return false;
            }
        }
        return true;
    }

    private View view(int id) {
        // Looks only in the top screen, so views inside an open dialog are not found.
        return host.top().findViewById(id);
    }
}
