/*
 * Tests the rate prompt's three buttons and Back. It first gets the real prompt intent from a
 * sixteenth launch, then answers a new RateActivity built from that intent once per case. Each
 * answer must close the prompt and leave a value in the launch count that MainActivity reads.
 */
package monitor.kmv.crafttimer;

import static monitor.kmv.crafttimer.LaunchTest.launch;
import static monitor.kmv.crafttimer.LaunchTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9: the rate prompt's buttons and Back, each writing the launch count that MainActivity reads. */
@RunWith(RobolectricTestRunner.class)
public class RateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The prompt that MainActivity opens, after the user answered it with the given button (0: Back). */
    private void answer(Intent prompt, int button) {
        // The count is reset to 15 before each answer, so every button's write is checked from the
        // same start.
        settings().edit().putInt(MainActivity.RATE, 15).apply();
        RateActivity rate = Robolectric.buildActivity(RateActivity.class, prompt).setup().get();
        // Button 0 stands for the Back key.
        if (button == 0) rate.onBackPressed();
        else rate.findViewById(button).performClick();
        assertTrue(rate.isFinishing());
    }

    @Test
    public void closeStopsThePromptLaterCountsAgainRateOpensTheStoreBackKeepsIt() throws Exception {
        settings().edit().putInt(MainActivity.RATE, 15).apply();
        launch();
        Intent prompt = shadowOf(app).getNextStartedActivity();

        // Close stores RATE_STATE_DISABLE, "remember" stores RATE_STATE_WAIT, and Back leaves 15
        // untouched.
        answer(prompt, R.id.alarm_close_button);
        assertEquals(MainActivity.RATE_STATE_DISABLE, settings().getInt(MainActivity.RATE, 15));
        answer(prompt, R.id.remember_button);
        assertEquals(MainActivity.RATE_STATE_WAIT, settings().getInt(MainActivity.RATE, 15));
        answer(prompt, 0);
        assertEquals(15, settings().getInt(MainActivity.RATE, 0));

        answer(prompt, R.id.rate_button);
        assertEquals(MainActivity.RATE_STATE_DISABLE, settings().getInt(MainActivity.RATE, 15));
        // Rate also disables the prompt and opens a VIEW intent whose URI ends with the app's
        // package id.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("?id=monitor.kmv.crafttimer"));
    }
}
