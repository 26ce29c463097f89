package valdazo.com.neutrinoelementplus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import disti.PowerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/*
 * The app's start on Robolectric, its Android host (see README): launches SplashActivity and
 * prints each screen and dialog as it comes up, with the power unit's stand-in in range. The person's taps come in order from
 * -Dtaps=Accept,OK (a button's text or a view's id name; "back" is the back key); then it
 * runs for -Dseconds (10 without taps, 0 with them, unless given). "idName=value" types into a
 * text field or picks a spinner's item. -Dlocation=lat,lon,speed,altitude gives the phone's GPS a
 * fix each second, and -Dheading=degrees gives its compass readings. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final Host host = new Host();
    private String shown = ":";
    private String toast;

    @Test
    public void start() {
        Host.setUpDevice();
        PowerUnit unit = new PowerUnit("Neutrino Element", "00:11:22:33:44:55");
        host.onEveryTick(unit::advertise);
        String location = System.getProperty("location");
        if (location != null) {
            host.onEveryTick(gps(location.split(",")));
        }
        String heading = System.getProperty("heading");
        if (heading != null) {
            host.onEveryTick(Host.compass(Double.parseDouble(heading)));
        }
        host.launch(SplashActivity.class);
        print(true);
        String taps = System.getProperty("taps", "");
        for (String tap : taps.isEmpty() ? new String[0] : taps.split(",")) {
            tap = tap.trim();
            boolean tapped = false;
            long end = System.currentTimeMillis() + 20000;
            while (!tapped && System.currentTimeMillis() < end) {
                tapped = tap.equalsIgnoreCase("back") ? back() : host.tap(tap);
                if (!tapped) {
                    watch(200);
                }
            }
            System.out.println(tapped ? "> tap " + tap : "> nothing to tap: " + tap);
            watch(1500);
            print(true);
        }
        watch(Integer.parseInt(System.getProperty("seconds", taps.isEmpty() ? "10" : "0")) * 1000L);
        print(true);
        host.close();
    }

    /**
     * Once the app asks for updates, a fix each second with the given speed (metres a second) and
     * altitude (metres), moved north by the speed from the given latitude and longitude.
     */
    private static Runnable gps(String[] given) {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(given[0].trim()));
        fix.setLongitude(Double.parseDouble(given[1].trim()));
        fix.setSpeed(Float.parseFloat(given[2].trim()));
        fix.setAltitude(Double.parseDouble(given[3].trim()));
        long[] next = {0};
        return () -> {
            if (shadowOf(locations).getLocationUpdateListeners().isEmpty() || System.currentTimeMillis() < next[0]) {
                return;
            }
            next[0] = System.currentTimeMillis() + 1000;
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 1_000_000_000L);
            shadowOf(locations).simulateLocation(new Location(fix));
            // a degree of latitude is about 111 km
            fix.setLatitude(fix.getLatitude() + fix.getSpeed() / 111_320.0);
        };
    }

    private boolean back() {
        host.back();
        return true;
    }

    /** Lets time pass, printing the screen when another screen or dialog comes up. */
    private void watch(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            host.run(100);
            print(false);
        }
    }

    private void print(boolean always) {
        String screen = host.screen();
        if (!screen.equals(shown) && (always || !screen.startsWith(shown.substring(0, shown.indexOf(':') + 1)))) {
            System.out.println(screen);
            shown = screen;
        }
        String latest = ShadowToast.getTextOfLatestToast();
        if (latest != null && !latest.equals(toast)) {
            System.out.println("toast: " + latest);
            toast = latest;
        }
    }
}
