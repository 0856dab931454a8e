/*
 * Robolectric tests of the timer screen: a spun-in duration is started, and the tests check the
 * armed AlarmManager alarm, the ticking hh:mm:ss label, the start button's caption and the stored
 * preferences. The helpers are shared by both tests: alarms() reads scheduled alarms through the
 * shadow, text() reads any TextView by id, and after() lets real time pass before running the main
 * looper. The first test covers start, leaving and returning, stop and reset in that order. The
 * second seeds a countdown that has already ended.
 */
package monitor.kmv.crafttimer;

import static monitor.kmv.crafttimer.LaunchTest.fragment;
import static monitor.kmv.crafttimer.LaunchTest.launch;
import static monitor.kmv.crafttimer.LaunchTest.settings;
import static monitor.kmv.crafttimer.MainScreenTest.turn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 3: the timer counts down to an armed Signal, stops, resets and shows the time left. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    /**
     * Reading through the shadow lets tests list the scheduled alarms without any alarm going off.
     */
    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lets the timer's ticks that are due by then reach the screen. */
    static void after(long ms) throws InterruptedException {
        // Real sleep is needed because the alarm's trigger time and the assertions use
        // System.currentTimeMillis; idle() then runs the ticks queued on the main looper.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startCountsDownToTheArmedSignalStopDisarmsResetZeroes() throws Exception {
        settings().edit().putBoolean(MainActivity.MODE, MainActivity.TIMER).apply();
        ActivityController<? extends Activity> controller = launch();
        View view = fragment(controller.get(), FragmentTimer.class).getView();
        turn(view, R.id.set_minute, 1);
        turn(view, R.id.set_second, 5);
        // One minute and five seconds reads 00:01:05 before starting.
        assertEquals("00:01:05", text(view, R.id.test));

        long before = System.currentTimeMillis();
        view.findViewById(R.id.start_button).performClick();
        long armed = alarms().peekNextScheduledAlarm().getTriggerAtMs();
        // 1 × 60 + 5 = 65 s, so with before = 1,000,000 the trigger must fall between 1,065,000
        // and the clock after the click plus 65,000.
        assertTrue(armed >= before + 65_000 && armed <= System.currentTimeMillis() + 65_000);
        assertEquals("STOP", text(view, R.id.start_button));
        assertEquals(View.VISIBLE, view.findViewById(R.id.gp_panel).getVisibility());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.my_template).getVisibility());
        after(300);
        // 300 ms in, the first tick has taken off one second; 1.5 s in, a second tick has.
        assertEquals("00:01:04", text(view, R.id.test));
        after(1200);
        assertEquals("00:01:03", text(view, R.id.test));

        controller.pause().stop();
        after(1000);
        long back = System.currentTimeMillis();
        controller.restart().resume();
        after(300);
        // the time left when it came back, less the first tick
        String[] shown = text(view, R.id.test).split(":");
        // Only the minute and second fields are read. One is added back for the first tick, so
        // 00:00:58 gives 59.
        long left = Integer.parseInt(shown[1]) * 60 + Integer.parseInt(shown[2]) + 1;
        // The shown time must lie between the whole seconds left at return and those left now,
        // with one second of slack.
        assertTrue(left <= (armed - back) / 1000 && left >= (armed - System.currentTimeMillis()) / 1000 - 1);

        view.findViewById(R.id.start_button).performClick();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("START", text(view, R.id.start_button));
        // The default of true means this fails unless stop actually stored false.
        assertFalse(settings().getBoolean("timer", true));

        view.findViewById(R.id.start_button).performClick();
        assertEquals(1, alarms().getScheduledAlarms().size());
        view.findViewById(R.id.reset_button).performClick();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("00:00:00", text(view, R.id.test));
        // Reset removes the stored end time rather than zeroing it.
        assertFalse(settings().contains("current_timer"));
    }

    @Test
    public void aCountdownThatEndedShowsZeroAndTheNextStartCountsAgain() throws Exception {
        // it ended while the app was away
        settings().edit().putBoolean(MainActivity.MODE, MainActivity.TIMER).putBoolean("timer", true)
                .putLong("current_timer", System.currentTimeMillis() - 5_000).apply();
        // The stored end time lies 5 s in the past, so on launch the screen must show zero and
        // offer START.
        View view = fragment(launch().get(), FragmentTimer.class).getView();
        after(300);
        assertEquals("00:00:00", text(view, R.id.test));
        assertEquals("START", text(view, R.id.start_button));

        turn(view, R.id.set_second, 1);
        view.findViewById(R.id.start_button).performClick();
        after(300);
        // A 1 s countdown shows 00:00:00 after its first tick.
        assertEquals("00:00:00", text(view, R.id.test));
        turn(view, R.id.set_second, 2);
        view.findViewById(R.id.start_button).performClick();
        assertEquals("STOP", text(view, R.id.start_button));
        assertEquals(1, alarms().getScheduledAlarms().size());
        view.findViewById(R.id.reset_button).performClick();
    }
}
