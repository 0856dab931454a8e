/*
 * Tests of mode switching, fragment recreation, the launch counter behind the rate prompt, and
 * silent mode. Helpers shared with the other test classes read a private SoundPool, step the
 * sliding panel's animation, and simulate a picker turn. Each test starts with fresh preferences,
 * so the first launch shows the alarm fragment and starts the rate count at 1.
 */
package monitor.kmv.crafttimer;

import static monitor.kmv.crafttimer.LaunchTest.fragment;
import static monitor.kmv.crafttimer.LaunchTest.launch;
import static monitor.kmv.crafttimer.LaunchTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Job 2, switching the mode, and the rules of the main screen: the rate count and silent mode. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Taken from the application context. The shadow reports the length of the last vibration, and
     * stays at 0 if there was none.
     */
    private final Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);

    static boolean played(Object owner, int sound) {
        // The private field name "mSP" must match the owner's SoundPool field, or reflection
        // fails.
        return shadowOf((SoundPool) ReflectionHelpers.getField(owner, "mSP")).wasResourcePlayed(sound);
    }

    /** Opens or closes the settings panel, stepping its animation as drawing would. */
    static void slide(Activity activity, PanelState state) {
        SlidingUpPanelLayout panel = activity.findViewById(R.id.slider);
        // The panel only moves when its scroller is stepped. Each pass advances the main looper by
        // one 16 ms frame and calls computeScroll, as drawing would.
        panel.setPanelState(state);
        int frames = 0;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            panel.computeScroll();
        } while (panel.getPanelState() == PanelState.DRAGGING && ++frames < 200);
        assertEquals(state, panel.getPanelState());
    }

    /** A user's turn of a picker's wheel. */
    static void turn(View root, int id, int value) {
        NumberPicker picker = root.findViewById(id);
        int old = picker.getValue();
        // setValue alone does not notify the change listener, so the listener is called with the
        // old and new values, as a real wheel turn would do.
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    @Test
    public void toggleShowsTheTimerLightsItsLampClicksAndSavesTheMode() throws Exception {
        MainActivity activity = (MainActivity) launch().get();
        assertTrue(fragment(activity, FragmentAlarm.class).isVisible());

        activity.findViewById(R.id.check_type).performClick();
        // Idling runs the posted fragment transaction and animations before visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(fragment(activity, FragmentTimer.class).isVisible());
        assertFalse(fragment(activity, FragmentAlarm.class).isVisible());
        int red = ContextCompat.getColor(activity, R.color.red_dig);
        assertEquals(red, ((TextView) activity.findViewById(R.id.timer_led)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(activity, R.color.np_light_back),
                ((TextView) activity.findViewById(R.id.alarm_led)).getCurrentTextColor());
        assertTrue(played(activity, R.raw.click1));
        // The toggle is expected to vibrate for 20 ms.
        assertEquals(20, shadowOf(vibrator).getMilliseconds());
        assertTrue(settings().getBoolean(MainActivity.MODE, false));
    }

    @Test
    public void aRecreatedScreenKeepsOneTimerAndOneAlarm() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        // The assertion counts the timer and alarm fragments after recreate. Exactly two means the
        // restored fragments were reused and not added again.
        controller.recreate();
        long pair = controller.get().getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragmentTimer || f instanceof FragmentAlarm).count();
        assertEquals(2, pair);
        assertTrue(fragment(controller.get(), FragmentAlarm.class).isVisible());
    }

    @Test
    public void launchesCountUpToFifteenTheSixteenthPromptsAndMinusOneNeverCounts() throws Exception {
        launch();
        // A first launch with no saved count stores 1.
        assertEquals(1, settings().getInt(MainActivity.RATE, 0));
        // Worked count: 14 becomes 15 on launch, with no prompt. The next launch, the sixteenth,
        // opens RateActivity and leaves 15 stored.
        settings().edit().putInt(MainActivity.RATE, 14).apply();
        launch();
        assertEquals(15, settings().getInt(MainActivity.RATE, 0));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        launch();
        Intent prompt = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RateActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(15, settings().getInt(MainActivity.RATE, 0));

        // RATE_STATE_DISABLE must be -1, since -1 is what is read back after a launch that did not
        // count.
        settings().edit().putInt(MainActivity.RATE, MainActivity.RATE_STATE_DISABLE).apply();
        launch();
        assertEquals(-1, settings().getInt(MainActivity.RATE, 0));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void silentModeMakesNoSoundOrVibration() throws Exception {
        settings().edit().putBoolean(MainActivity.SILENT, true).apply();
        MainActivity activity = (MainActivity) launch().get();
        activity.findViewById(R.id.check_type).performClick();
        slide(activity, PanelState.EXPANDED);
        FragmentTimer timer = fragment(activity, FragmentTimer.class);
        // The timer is set to 5 s. After 300 ms of real sleep and an idle of the main looper, the
        // display must read 00:00:04.
        turn(timer.getView(), R.id.set_second, 5);
        timer.getView().findViewById(R.id.start_button).performClick();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00:04", ((TextView) timer.getView().findViewById(R.id.test)).getText().toString());
        // Reset stops the running timer before the sound checks, so it cannot keep playing ticks.
        timer.getView().findViewById(R.id.reset_button).performClick();

        // In silent mode none of the activity's or timer's sounds may have played at any point,
        // and the vibrator was never used.
        assertFalse(played(activity, R.raw.click1));
        assertFalse(played(activity, R.raw.slide2));
        assertFalse(played(timer, R.raw.click2));
        assertFalse(played(timer, R.raw.button));
        assertFalse(played(timer, R.raw.tik));
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
    }
}
