/*
 * Robolectric tests of the alarm fragment. pick turns the three pickers through their change
 * listeners to the time of day that lies a given offset from now, then presses Set. armedAhead
 * measures how far the scheduled AlarmManager trigger lies beyond the moment of picking, then
 * presses reset so that the next measurement starts with no alarm. The first test covers arming,
 * showing the saved time on a fresh launch, turning off and clearing on reset. The second traces
 * an hour back, the present second and an hour ahead.
 */
package monitor.kmv.crafttimer;

import static monitor.kmv.crafttimer.LaunchTest.fragment;
import static monitor.kmv.crafttimer.LaunchTest.launch;
import static monitor.kmv.crafttimer.LaunchTest.settings;
import static monitor.kmv.crafttimer.MainScreenTest.turn;
import static monitor.kmv.crafttimer.TimerTest.alarms;
import static monitor.kmv.crafttimer.TimerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.View;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

/** Job 4: the alarm arms the next moment of the picked time of day, turns off and resets. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * DAY is computed from the long HOUR, so 24 * HOUR is long arithmetic: 86,400,000 ms.
     */
    private static final long HOUR = 3_600_000, DAY = 24 * HOUR;

    /** Picks the time of day that lies the given offset from now and presses Set. */
    private static Calendar pick(View view, long offset) {
        // The calendar uses the default zone, so the picked hour and minute are local wall-clock
        // values, just as a user would read them.
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(System.currentTimeMillis() + offset);
        turn(view, R.id.set_hour, time.get(Calendar.HOUR_OF_DAY));
        turn(view, R.id.set_minute, time.get(Calendar.MINUTE));
        turn(view, R.id.set_second, time.get(Calendar.SECOND));
        view.findViewById(R.id.start_button).performClick();
        return time;
    }

    /** How far ahead of the pick the armed moment lies, give or take the picked second's fraction. */
    private static long armedAhead(View view, long offset) {
        // The clock is read before the pick, so the result also holds the picked second's fraction
        // and the time the clicks take, both under a second.
        long picked = System.currentTimeMillis();
        pick(view, offset);
        long ahead = alarms().peekNextScheduledAlarm().getTriggerAtMs() - picked;
        // Reset removes the armed alarm, so the next call's peek finds only its own alarm.
        view.findViewById(R.id.reset_button).performClick();
        return ahead;
    }

    @Test
    public void setArmsThePickedTimeOffDisarmsResetClearsAndComingBackShowsIt() throws Exception {
        FragmentAlarm alarm = fragment(launch().get(), FragmentAlarm.class);
        View view = alarm.getView();
        Calendar time = pick(view, 2 * HOUR);
        // the clicks play at their normal rate
        assertEquals(1f, shadowOf((SoundPool) ReflectionHelpers.getField(alarm, "mSP")).getResourcePlaybacks(R.raw.click2).get(0).rate, 0f);
        // Compared in whole seconds, because the pickers carry no milliseconds.
        assertEquals(time.getTimeInMillis() / 1000, alarms().peekNextScheduledAlarm().getTriggerAtMs() / 1000);
        assertEquals("OFF", text(view, R.id.start_button));
        assertTrue(settings().getBoolean("alarm", false));

        // A second launch builds a new fragment, which must take the armed time from the saved
        // settings.
        View again = fragment(launch().get(), FragmentAlarm.class).getView();
        assertEquals(String.format("%02d:%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE),
                time.get(Calendar.SECOND)), text(again, R.id.test));
        assertEquals("OFF", text(again, R.id.start_button));
        NumberPicker hour = again.findViewById(R.id.set_hour), minute = again.findViewById(R.id.set_minute),
                second = again.findViewById(R.id.set_second);
        assertEquals(text(again, R.id.test), String.format("%02d:%02d:%02d", hour.getValue(), minute.getValue(), second.getValue()));

        // The first click turns the alarm off. The next click arms it again before reset, so reset
        // is tested against a live alarm and must clear both preference keys.
        again.findViewById(R.id.start_button).performClick();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("SET", text(again, R.id.start_button));

        again.findViewById(R.id.start_button).performClick();
        again.findViewById(R.id.reset_button).performClick();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals("00:00:00", text(again, R.id.test));
        assertFalse(settings().contains("alarm") || settings().contains("current_alarm"));
    }

    @Test
    public void aPastTimeAndThePresentSecondArmTomorrowALaterTimeToday() throws Exception {
        View view = fragment(launch().get(), FragmentAlarm.class).getView();
        // Worked values: minus an hour wraps to tomorrow, DAY - HOUR = 82,800,000 ms; the present
        // second counts as passed, giving a full DAY; plus an hour stays today, 3,600,000 ms. Each
        // is allowed 1000 ms of slack.
        long past = armedAhead(view, -HOUR), present = armedAhead(view, 0), later = armedAhead(view, HOUR);
        assertEquals(DAY - HOUR, past, 1000);
        assertEquals(DAY, present, 1000);
        assertEquals(HOUR, later, 1000);
    }
}
