/*
 * Drives the app under Robolectric to check the settings screen, the unit list, location handling
 * and the compass heading. Each test seeds the static DISTIData store, often through UnitTest's
 * freshApp, unitInRange or syncedUnit helpers. It then launches an activity in a Host, taps views
 * by their text or id name, and moves time on with run or runUntil before checking view text or
 * DISTIData. DISTIData and the default time zone are shared by the whole process, so each test
 * sets what it relies on first, and tearDown closes the Host and restores the zone. The location
 * tests share homeAskingForLocation, which leaves Home waiting on a fine-location request so that
 * each test can answer it differently.
 */
package valdazo.com.neutrinoelementplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import disti.PowerUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/* App settings, the unit list, GPS and the compass. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Not final: the persistence test closes this Host partway through and swaps in a new one to
     * act as a fresh start.
     */
    private Host host = new Host();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Captured at construction so that tearDown can put back whatever zone was in force before the
     * test.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        host.close();
        // TimeZone.setDefault is global to the JVM, so without this a later test would format its
        // times in Asia/Kolkata.
        TimeZone.setDefault(zone);
    }

    @Test
    public void settingsSwitchesAreSentAndTheSunPanelFollowsTheClock() {
        // Cleared first so the sun panel starts hidden, whatever an earlier test left in the
        // static flag.
        DISTIData.setSunSetFlag(false);
        PowerUnit unit = UnitTest.syncedUnit(host, u -> { });
        tap(context.getString(R.string.settings));
        assertEquals("APP 4.02", host.text(R.id.Version_APP));
        assertEquals("DISTI 4.02", host.text(R.id.Version_DISTI));
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.sunViewLayout).getVisibility());

        // Each tap flips one setting; nothing is checked until the screen is left.
        tap(context.getString(R.string.elevationMetres));
        tap(context.getString(R.string.speedKph));
        tap(context.getString(R.string.tempCelsius));
        tap(context.getString(R.string.clock24));
        host.back();
        // After leaving settings, the test waits until the top two bits of pwmFlags read 01 and
        // those of memoryFlags read 11 on the unit.
        assertTrue(host.runUntil(() -> (unit.pwmFlags & 0xC0) == 0x40 && (unit.memoryFlags & 0xC0) == 0xC0, 5));

        // Times are packed with hours in the high byte and minutes in the low byte, as minutes()
        // reads them. 0x062C is 6 and 0x2C = 44, shown as 06:44; 0x1530 is 21 and 48, shown as
        // 21:48 or 9:48 PM. Date slots 0, 1 and 2 hold day, month and year.
        DISTIData.setSunTime(0, (short) 0x062C);
        DISTIData.setSunTime(1, (short) 0x1530);
        DISTIData.setSunDate(0, 21);
        DISTIData.setSunDate(1, 6);
        DISTIData.setSunDate(2, 2024);
        DISTIData.setSunSetFlag(true);
        // Reopening settings after the flag is set shows the panel that stayed hidden while the
        // flag was false.
        tap(context.getString(R.string.settings));
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.sunViewLayout).getVisibility());
        assertEquals("Sunrise 06:44", host.text(R.id.sunriseTV));
        assertEquals("21/6/2024", host.text(R.id.dateTV));
        assertEquals("Sunset 21:48", host.text(R.id.sunsetTV));
        // A second tap flips the clock setting back, so the same stored values render as 12-hour
        // times and the date turns month-first.
        tap(context.getString(R.string.clock24));
        assertEquals("Sunrise 6:44 AM", host.text(R.id.sunriseTV));
        assertEquals("6/21/2024", host.text(R.id.dateTV));
        assertEquals("Sunset 9:48 PM", host.text(R.id.sunsetTV));

        tap(context.getString(R.string.unitList));
        assertTrue(host.top() instanceof NbbListActivity);
    }

    @Test
    public void unitListStepsRenamesSwitchesDeletesAndIsKept() {
        String yes = context.getString(R.string.connYES);
        String no = context.getString(R.string.connNO);
        // The list holds the disclaimer answer first, then three entries per unit: name, address
        // and connectable answer. Here Van at ADDRESS is connectable and Boat is not, so index 1
        // is Van's name and index 3 is its switch.
        PowerUnit unit = UnitTest.unitInRange(host, context.getString(R.string.disclaimerYES),
                "Van", UnitTest.ADDRESS, yes, "Boat", "00:11:22:33:44:66", no);
        host.launch(HomeActivity.class);
        // Waits for the link to Van before opening the list, so Van is the connected unit.
        assertTrue(host.runUntil(DISTIData::isBleReadyFlag, 5));
        tap(context.getString(R.string.settings));
        tap(context.getString(R.string.unitList));
        assertEquals("1 of 2", host.text(R.id.ListCount));
        // While Van is connected, its Delete button is not clickable; the same delete goes through
        // later, once the unit has dropped.
        assertFalse(host.top().findViewById(R.id.DeleteButton).isClickable());
        tap(context.getString(R.string.next));
        assertEquals("2 of 2", host.text(R.id.ListCount));
        assertEquals("Boat", host.text(R.id.NBB_Name));
        // Next wraps from the last unit back to the first.
        tap(context.getString(R.string.next));
        assertEquals("1 of 2", host.text(R.id.ListCount));

        EditText name = host.top().findViewById(R.id.NBB_Name);
        name.setText("Camper");
        // The 22-letter name turns the field red and is not stored, so index 1 keeps Camper, the
        // last accepted name.
        name.setText("ABCDEFGHIJKLMNOPQRSTUV");
        assertEquals(context.getColor(R.color.Red), name.getCurrentTextColor());
        assertEquals("Camper", DISTIData.nbbArray.get(1));
        // The switch is tapped by its id name; each tap flips Van's connectable entry, from yes to
        // no and back again.
        tap("ConnectableSW");
        assertEquals(no, DISTIData.nbbArray.get(3));
        tap("ConnectableSW");
        assertEquals(yes, DISTIData.nbbArray.get(3));

        host.back();
        unit.drop();
        // Gives the app time to notice the drop before the list is reopened.
        host.run(200);
        tap(context.getString(R.string.unitList));
        // Deleting the shown first unit removes Van's three entries, leaving Boat as 1 of 1.
        tap(context.getString(R.string.delete));
        assertEquals("1 of 1", host.text(R.id.ListCount));
        assertEquals("Boat", host.text(R.id.NBB_Name));
        ((EditText) host.top().findViewById(R.id.NBB_Name)).setText("Barque à voile");
        host.back();

        // the next start reads the list back
        List<String> kept = new ArrayList<>(DISTIData.nbbArray);
        host.close();
        host = new Host();
        // Cleared so the next start has to rebuild the list from what was saved rather than reuse
        // the copy in memory.
        DISTIData.nbbArray = null;
        host.launch(SplashActivity.class);
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 8));
        assertEquals(kept, DISTIData.nbbArray);
        // One unit is left: the disclaimer answer plus three entries.
        assertEquals(4, kept.size());
        assertEquals("Barque à voile", kept.get(1));

        tap(context.getString(R.string.settings));
        tap(context.getString(R.string.unitList));
        tap(context.getString(R.string.delete));
        // Deleting the last unit puts the emptyList text where the counter was.
        assertEquals(context.getString(R.string.emptyList), host.text(R.id.ListCount));
    }

    @Test
    public void unitListStepsToAUnitFoundWhileItWasAway() {
        // Only Boat, which is not connectable, is known, so Next has nowhere to go.
        UnitTest.freshApp(context.getString(R.string.disclaimerYES), "Boat", "00:11:22:33:44:66", context.getString(R.string.connNO));
        host.launch(HomeActivity.class);
        tap(context.getString(R.string.settings));
        tap(context.getString(R.string.unitList));
        assertFalse(host.top().findViewById(R.id.NextButton).isClickable());

        PowerUnit unit = new PowerUnit("Neutrino Element", UnitTest.ADDRESS);
        host.onEveryTick(unit::advertise);
        // A second unit found while the list is open adds three entries, taking the size from 4 to
        // 7.
        assertTrue(host.runUntil(() -> DISTIData.nbbArray.size() == 7, 5));
        // Once the screen is left and shown again, the list includes the new unit; Next reaches it
        // under the nameMe placeholder, with its switch usable.
        host.leaveAndReturn();
        assertTrue(host.top().findViewById(R.id.NextButton).isClickable());
        tap(context.getString(R.string.next));
        assertEquals("2 of 2", host.text(R.id.ListCount));
        assertEquals(context.getString(R.string.nameMe), host.text(R.id.NBB_Name));
        assertTrue(host.top().findViewById(R.id.ConnectableSW).isClickable());
    }

    @Test
    public void grantedLocationShowsSpeedElevationAndWorksOutTheSun() {
        // UTC first, so the sunrise recorded below carries no zone offset.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Activity home = homeAskingForLocation();
        // Granted in the shadow before the result is delivered, so a permission check the app
        // makes in the callback also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.onRequestPermissionsResult(123, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Permission Granted", ShadowToast.getTextOfLatestToast());
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Updates are requested some time after the grant, so the test polls for a registered
        // listener.
        assertTrue(host.runUntil(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty(), 5));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setSpeed(10f);
        fix.setAltitude(100);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        host.run(400);
        // 10 m/s shows as 22.4 MPH (10 × 2.237) and 100 m as 328.0 FT (100 × 3.281), because the
        // helper chose miles and feet.
        assertEquals("22.4", host.text(R.id.onScreenSpeedTextView));
        assertEquals("MPH", host.text(R.id.speedUnitTextView));
        assertEquals("328.0 FT", host.text(R.id.altitudeTextView));
        assertTrue(DISTIData.isSunSetFlag());
        Calendar today = Calendar.getInstance();
        // Slot 1 holds today's date as month/day/year, the same month-first order the 12-hour
        // clock gave in the settings test.
        assertEquals(today.get(Calendar.MONTH) + 1 + "/" + today.get(Calendar.DAY_OF_MONTH) + "/" + today.get(Calendar.YEAR),
                DISTIData.getSunRiseStrings(1));
        // Sunrise in minutes past midnight, UTC, kept to compare with after the zone changes.
        int sunriseUtc = minutes(DISTIData.getSunTime(0));

        // five and a half hours ahead, the sun rises five and a half hours later on the clock
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Set so that the next fix works the sun out again, this time in the new zone.
        DISTIData.setCalculateSunSet(true);

        // Units are switched directly in DISTIData, not through settings; the next fix must be
        // shown in km/h and metres.
        DISTIData.setMilesPerHour(false);
        DISTIData.setElevationMode(true);
        fix.setLatitude(40.4268);
        // Both the latitude and the elapsed time move on (by 2 s), so the second fix is a new,
        // later update.
        fix.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 2_000_000_000L);
        shadowOf(locations).simulateLocation(fix);
        host.run(400);
        // Modulo 1440 wraps past midnight: 23:00 UTC is 1380, and 1380 + 330 = 1710, which becomes
        // 270, or 04:30. One minute of slack covers the moved latitude and rounding.
        assertEquals((sunriseUtc + 330) % 1440, minutes(DISTIData.getSunTime(0)), 1);
        // 10 m/s is 36.0 km/h, and the 100 m altitude is shown unconverted.
        assertEquals("36.0", host.text(R.id.onScreenSpeedTextView));
        assertEquals("100.0 M", host.text(R.id.altitudeTextView));
    }

    @Test
    public void deniedLocationStartsNoUpdates() {
        Activity home = homeAskingForLocation();
        home.onRequestPermissionsResult(123, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permission NOT Granted", ShadowToast.getTextOfLatestToast());
        // Leaves time for a delayed request to show up before checking that none was made.
        host.run(1500);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void switchedOffLocationStartsUpdatesOnceItIsOn() {
        Activity home = homeAskingForLocation();
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With location switched off, the grant alone must not start updates; switching location
        // on afterwards must start them, without a new permission result.
        shadowOf(locations).setLocationEnabled(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        home.onRequestPermissionsResult(123, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run(1500);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        shadowOf(locations).setLocationEnabled(true);
        assertTrue(host.runUntil(() -> !shadowOf(locations).getLocationUpdateListeners().isEmpty(), 5));
    }

    @Test
    public void compassShowsTheHeadingOnHomeAndCircuitControl() {
        UnitTest.freshApp(context.getString(R.string.disclaimerYES));
        // lying flat in landscape, the top of the screen toward the east
        host.onEveryTick(Host.compass(90));
        host.launch(HomeActivity.class);
        host.run(800);
        assertEquals(context.getString(R.string.East), host.text(R.id.headingTextView));
        // The first circuit's name is trimmed to match the text of the view that is tapped.
        tap(DISTIData.getCircuitNameSettingString(0).trim());
        host.run(800);
        assertTrue(host.top() instanceof CircuitControlActivity);
        // Circuit Control shows the same heading, fed by the same ticks.
        assertEquals(context.getString(R.string.East), host.text(R.id.headingTextView));
    }

    @Test
    public void sunriseAndSunsetForMadridOnMidsummerDay() {
        SessionController session = (SessionController) RuntimeEnvironment.getApplication();
        // the caller takes the hours modulo 24
        assertEquals(6 + 44 / 60.0, (session.calculateSunrise(2024, 6, 21, 40.4168, -3.7038, 1, 1, false) + 24) % 24, 0.05);
        assertEquals(21 + 48 / 60.0, (session.calculateSunrise(2024, 6, 21, 40.4168, -3.7038, 1, 1, true) + 24) % 24, 0.05);
    }

    private Activity homeAskingForLocation() {
        UnitTest.freshApp(context.getString(R.string.disclaimerYES));
        // Denied so that Home must ask for fine location on launch. The permission flag and the
        // units are reset so each location test starts from miles, feet and a 12-hour clock.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DISTIData.setPermissionFlag(false);
        DISTIData.setMilesPerHour(true);
        DISTIData.setElevationMode(false);
        DISTIData.setClock24mode(false);
        host.launch(HomeActivity.class);
        // Home must have asked for fine location; the returned activity is where each test
        // delivers its answer.
        ShadowActivity.PermissionsRequest asked = shadowOf(host.top()).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        return host.top();
    }

    private static int minutes(short sunTime) {
        // For example, 0x1530 gives 21 × 60 + 48 = 1308. For any hour from 0 to 23 the high byte
        // stays below 0x80, so the sign of the short does not come into it.
        return (sunTime >> 8) * 60 + (sunTime & 0xFF);
    }

    private void tap(String what) {
        // The message includes the current screen, so a failed tap shows what was there; run(200)
        // lets the tap take effect before the next step.
        assertTrue("nothing to tap: " + what + " on " + host.screen(), host.tap(what));
        host.run(200);
    }
}
