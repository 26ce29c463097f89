package valdazo.com.neutrinoelementplus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

/*
 * Does the host's part for the start and the tests: turns Bluetooth on with the LE feature,
 * grants location as the person did, gives the compass its readings, launches screens as the
 * app starts them, keeps the main looper going in real time, taps what the person taps and
 * prints what a screen shows.
 */
class Host {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Runnable> everyTick = new ArrayList<>();

    static void setUpDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The readings of a phone lying flat whose landscape screen's top points to the heading. */
    static Runnable compass(double degrees) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        // turned a quarter to the left, the screen's top is the phone's x axis, a quarter right of its y axis
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        double y = Math.toRadians(degrees - 90);
        // the earth's field, 22 microtesla toward the north and 40 down, in the phone's axes
        float[] field = {(float) (-22 * Math.sin(y)), (float) (22 * Math.cos(y)), -40f};
        return () -> {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {0f, 0f, 9.81f}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(magnetometer).setValues(field.clone()).build());
        };
    }

    Host launch(Class<? extends Activity> screen) {
        stack.add(Robolectric.buildActivity(screen).setup());
        return this;
    }

    void onEveryTick(Runnable runnable) {
        everyTick.add(runnable);
    }

    Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Lets real time pass: the screens' timers post, the main looper runs them. */
    void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            sleep(50);
            for (Runnable runnable : everyTick) {
                runnable.run();
            }
            shadowOf(Looper.getMainLooper()).idle();
            follow();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until the check holds or the seconds pass; tells whether it held. */
    boolean runUntil(java.util.function.BooleanSupplier check, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!check.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(100);
        }
        return true;
    }

    /** Starts the screens the app asked for and drops those it finished, as Android would. */
    private void follow() {
        Intent next = shadowOf(top()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            ActivityController<? extends Activity> current = stack.get(stack.size() - 1);
            current.pause();
            try {
                Class<? extends Activity> screen =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                stack.add(Robolectric.buildActivity(screen, next).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            current.stop();
        }
        boolean topFinished = top().isFinishing();
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing() && stack.size() > 1) {
                ActivityController<? extends Activity> gone = stack.remove(i);
                if (i == stack.size()) {
                    gone.pause().stop();
                }
                gone.destroy();
            }
        }
        if (topFinished && !top().isFinishing()) {
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    void back() {
        top().onBackPressed();
        run(300);
    }

    /** The person leaves the app and comes back to the same screen. */
    void leaveAndReturn() {
        stack.get(stack.size() - 1).pause().stop().restart().resume();
        run(300);
    }

    /** Closes every screen, so no timer goes on posting into the next test. */
    void close() {
        if (stack.isEmpty()) {
            return;
        }
        stack.get(stack.size() - 1).pause().stop();
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).destroy();
        }
        stack.clear();
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Taps the button of the open dialog, else the control of the screen, whose text or id name is
     * the given one; "idName=value" types the value into that text field or picks it in that
     * spinner. Tells whether there was one to tap.
     */
    boolean tap(String what) {
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        int equals = what.indexOf('=');
        String value = what.substring(equals + 1);
        View view = equals > 0 ? find(root, what.substring(0, equals), true) : find(root, what, false);
        if (view == null) {
            return false;
        }
        if (equals < 0) {
            view.performClick();
        } else if (view instanceof EditText) {
            ((EditText) view).setText(value);
        } else if (view instanceof Spinner && item((Spinner) view, value) >= 0) {
            ((Spinner) view).setSelection(item((Spinner) view, value));
        } else {
            return false;
        }
        shadowOf(Looper.getMainLooper()).idle();
        follow();
        return true;
    }

    /** The shown control whose text or id name is the given one; for a field, the view of that id name. */
    private View find(View view, String what, boolean field) {
        if (!view.isShown()) {
            return null;
        }
        boolean named = view.getId() > 0 && what.equals(idName(view));
        boolean labelled = !field && view instanceof TextView && what.equals(((TextView) view).getText().toString().trim());
        if (field && named) {
            return view;
        }
        if (named || labelled) {
            // a tap on a label lands on the control that holds it
            for (View target = view; target != null; target = target.getParent() instanceof View ? (View) target.getParent() : null) {
                if (target.isClickable()) {
                    return target.isEnabled() ? target : null;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), what, field);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The position of the spinner's item with the given text, or -1. */
    private static int item(Spinner spinner, String text) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (text.equals(String.valueOf(spinner.getItemAtPosition(i)).trim())) {
                return i;
            }
        }
        return -1;
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The text of the top screen's view of that id. */
    String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /** What the person sees: the screen or the open dialog, its texts and [buttons]. */
    String screen() {
        Dialog dialog = dialog();
        StringBuilder out = new StringBuilder(top().getClass().getSimpleName());
        if (dialog != null) {
            out.append(" + dialog");
        }
        out.append(':');
        texts(dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView field = (TextView) view;
            // an empty field shows its hint
            CharSequence shown = field.getText().length() == 0 && field.getHint() != null ? field.getHint() : field.getText();
            String text = shown.toString().replace("\0", "");
            if (view instanceof Button && !(view instanceof CompoundButton)) {
                out.append(" [").append(text).append(']');
            } else if (view instanceof CompoundButton) {
                out.append(" [").append(text).append(((CompoundButton) view).isChecked() ? ": on]" : ": off]");
            } else if (!text.isEmpty()) {
                out.append(" | ").append(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
