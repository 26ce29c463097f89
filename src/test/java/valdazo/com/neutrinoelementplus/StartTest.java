/*
 * Checks how SplashActivity handles the disclaimer, depending on what the saved list file holds.
 * setUp clears the in-memory list, so the splash has to read DISTIData.fileName. Each test either
 * writes no file, writes an empty one, or writes a one-entry JSON array holding the accepted
 * answer. Accepting stores disclaimerYES and leads to Home; declining stores disclaimerNO, shows a
 * toast and asks again.
 */
package valdazo.com.neutrinoelementplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Host host = new Host();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Null forces the splash to load the list from the file rather than keep one left by an
        // earlier test.
        DISTIData.nbbArray = null;
        Host.setUpDevice();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void firstRunAsksUntilTheDisclaimerIsAccepted() throws Exception {
        host.launch(SplashActivity.class);
        ImageView splash = host.top().findViewById(R.id.imageViewSplash);
        // The splash animation is already running before any dialog appears.
        assertTrue(((AnimationDrawable) splash.getBackground()).isRunning());
        assertTrue(host.runUntil(() -> Host.dialog() != null, 8));

        android.app.Dialog first = Host.dialog();
        assertTrue(host.tap(context.getString(R.string.decline)));
        assertTrue(stored().contains(context.getString(R.string.disclaimerNO)));
        assertEquals(context.getString(R.string.mustAccept), ShadowToast.getTextOfLatestToast());
        // The dialog that follows must be a new one, not the dismissed first dialog.
        assertTrue(host.runUntil(() -> Host.dialog() != null && Host.dialog() != first, 2));

        assertTrue(host.tap(context.getString(R.string.accept)));
        assertTrue(stored().contains(context.getString(R.string.disclaimerYES)));
        host.run(200);
        assertTrue(host.top() instanceof HomeActivity);
    }

    @Test
    public void emptySavedListAsksForTheDisclaimerAndKeepsTheAnswer() throws Exception {
        // The file exists but is empty, and the app must still treat this as a first run.
        context.openFileOutput(DISTIData.fileName, Context.MODE_PRIVATE).close();
        host.launch(SplashActivity.class);
        assertTrue(host.runUntil(() -> Host.dialog() != null, 8));
        assertTrue(host.tap(context.getString(R.string.accept)));
        assertTrue(stored().contains(context.getString(R.string.disclaimerYES)));
        host.run(200);
        assertTrue(host.top() instanceof HomeActivity);
    }

    @Test
    public void laterStartGoesStraightHome() throws Exception {
        try (FileOutputStream out = context.openFileOutput(DISTIData.fileName, Context.MODE_PRIVATE)) {
            // A one-entry JSON array holding only the accepted answer, with no units.
            out.write(("[\"" + context.getString(R.string.disclaimerYES) + "\"]").getBytes(StandardCharsets.US_ASCII));
        }
        host.launch(SplashActivity.class);
        assertTrue(host.runUntil(() -> host.top() instanceof HomeActivity, 8));
        // No disclaimer dialog may appear on this path.
        assertFalse(Host.dialog() != null);
    }

    private String stored() throws Exception {
        // Reads the whole file as text, so the checks can find either answer anywhere in it.
        try (FileInputStream in = context.openFileInput(DISTIData.fileName)) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }
}
