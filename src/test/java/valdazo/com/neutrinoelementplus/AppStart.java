package valdazo.com.neutrinoelementplus;

import disti.PowerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/*
 * The app's start on Robolectric, its Android host (see README): launches SplashActivity and
 * prints each screen and dialog as it comes up, with the power unit's stand-in in range. The person's taps come in order from
 * -Dtaps=Accept,OK (a button's text or a view's id name; "back" is the back key); then it
 * runs for -Dseconds (10 without taps, 0 with them, unless given). Not part of the plain test run.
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
