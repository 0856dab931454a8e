/*
 * Tests of the ringing screen. ring arms a Signal directly, fires the next scheduled alarm's
 * PendingIntent, and builds AlarmActivity from the intent this starts. sound registers media info
 * so that ShadowMediaPlayer can prepare a URI. player reads the screen's private MediaPlayer. The
 * tests cover which flag each signal carries, the timer's sound, volume and elapsed display, and
 * the dismissal by a full slide. They also cover a daily alarm re-arming the next day before it
 * rings, a short slide snapping back, Back, and a one-shot alarm ending on its own.
 */
package monitor.kmv.crafttimer;

import static monitor.kmv.crafttimer.LaunchTest.fragment;
import static monitor.kmv.crafttimer.LaunchTest.launch;
import static monitor.kmv.crafttimer.LaunchTest.settings;
import static monitor.kmv.crafttimer.MainScreenTest.turn;
import static monitor.kmv.crafttimer.TimerTest.after;
import static monitor.kmv.crafttimer.TimerTest.alarms;
import static monitor.kmv.crafttimer.TimerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/** Jobs 5 and 6: the armed signal opens the ringing screen, which rings, shows the time and is dismissed. */
@RunWith(RobolectricTestRunner.class)
public class RingingTest {

    /**
     * The intent extra key for the signal's kind: true for the timer, false for the alarm.
     */
    private static final String MODE_TYPE = MainActivity.MODE_TYPE;
    /**
     * 24 * 3_600_000 = 86,400,000, which fits in an int before it is widened to long.
     */
    private static final long DAY = 24 * 3_600_000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /** The device holds this sound. */
    static Uri sound(Uri uri) {
        // Registers a 60 s duration for this data source, so that playback of the URI can be
        // prepared in the shadow player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        return uri;
    }

    /** The alarm goes off: its broadcast reaches the app, and the screen that this opens is started. */
    static Intent goOff(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        // Idling delivers the broadcast that the PendingIntent sends, so the activity it starts is
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A signal armed for the given time goes off and its screen rings. */
    static ActivityController<AlarmActivity> ring(boolean timer, long at) throws Exception {
        new Signal(RuntimeEnvironment.getApplication(), at, timer).Start();
        return Robolectric.buildActivity(AlarmActivity.class, goOff(alarms().getNextScheduledAlarm())).setup();
    }

    static MediaPlayer player(Object owner) {
        // The field name "mMediaPlayer" must match the owner's private field.
        return ReflectionHelpers.getField(owner, "mMediaPlayer");
    }

    @Test
    public void theArmedTimerAndAlarmOpenTheRingingScreenWithTheirFlag() throws Exception {
        settings().edit().putBoolean(MainActivity.MODE, MainActivity.TIMER).apply();
        Activity main = launch().get();
        View timer = fragment(main, FragmentTimer.class).getView(), alarm = fragment(main, FragmentAlarm.class).getView();
        // The timer is 5 s and the alarm is set to hour 1. getNextScheduledAlarm removes each
        // alarm it returns, so the two goOff calls fire two different alarms in trigger order.
        turn(timer, R.id.set_second, 5);
        timer.findViewById(R.id.start_button).performClick();
        turn(alarm, R.id.set_hour, 1);
        alarm.findViewById(R.id.start_button).performClick();

        Intent first = goOff(alarms().getNextScheduledAlarm()), second = goOff(alarms().getNextScheduledAlarm());
        assertEquals(AlarmActivity.class.getName(), first.getComponent().getClassName());
        assertTrue(first.getBooleanExtra(MODE_TYPE, false));
        assertEquals(AlarmActivity.class.getName(), second.getComponent().getClassName());
        assertFalse(second.getBooleanExtra(MODE_TYPE, true));
        // Reset stops the running timer so it does not outlive the test.
        timer.findViewById(R.id.reset_button).performClick();
    }

    @Test
    public void theTimerRingsItsSoundShowsTheTimeSinceAndAFullSlideLeavesToTheTimer() throws Exception {
        // a zone half an hour off the hour: the time since the signal is no time of day
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).setTimeZone("Asia/Kolkata");
        Uri chosen = sound(Uri.parse("content://media/internal/audio/media/7"));
        // The stream is at 5 before ringing. The screen must use the saved 3 while it rings and
        // restore 5 after it is destroyed.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // The signal fired 95 s ago, so the display should read "01:35".
        long signal = System.currentTimeMillis() - 95_000;
        settings().edit().putString("sound_timer", chosen.toString()).putInt("volume_timer", 3)
                .putInt("dur_timer", 2).putLong("current_timer", signal).putBoolean("timer", true).apply();
        ActivityController<AlarmActivity> controller = ring(true, signal);
        AlarmActivity ringing = controller.get();

        assertEquals(DataSource.toDataSource(app, chosen), shadowOf(player(ringing)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(ringing)).getState());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        after(300);
        long since = (System.currentTimeMillis() - signal) / 1000;
        String shown = text(ringing.getWindow().getDecorView(), R.id.test);
        // The previous second is also accepted, because the display may not yet have ticked past
        // the moment the test computes.
        assertTrue(shown, shown.equals(String.format("%02d:%02d", since / 60, since % 60))
                || shown.equals(String.format("%02d:%02d", (since - 1) / 60, (since - 1) % 60)));

        ((SeekBar) ringing.findViewById(R.id.seek_off)).setProgress(100);
        assertTrue(ringing.isFinishing());
        assertFalse(settings().contains("timer") || settings().contains("current_timer"));
        // Destroying the screen is what starts MainActivity, in timer mode, and restores the
        // stream volume.
        controller.destroy();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(settings().getBoolean(MainActivity.MODE, false));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void aDailyAlarmArmsTheNextDayFirstSnapsBackAShortSlideAndBackKeepsIt() throws Exception {
        sound(Settings.System.DEFAULT_ALARM_ALERT_URI);
        long signal = System.currentTimeMillis();
        // alarm_type true marks a daily alarm.
        settings().edit().putBoolean("alarm_type", true).putBoolean("alarm", true).putLong("current_alarm", signal).apply();
        ActivityController<AlarmActivity> controller = ring(false, signal);
        AlarmActivity ringing = controller.get();

        // A daily alarm re-arms itself one day later as soon as it rings, both in settings and in
        // AlarmManager.
        assertEquals(signal + DAY, settings().getLong("current_alarm", 0));
        assertEquals(signal + DAY, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                shadowOf(player(ringing)).getDataSource());

        SeekBar slide = ringing.findViewById(R.id.seek_off);
        slide.setProgress(60);
        // Releasing at 60 is too short a slide: progress snaps back to 0 and the screen stays
        // open.
        shadowOf(slide).getOnSeekBarChangeListener().onStopTrackingTouch(slide);
        assertEquals(0, slide.getProgress());
        assertFalse(ringing.isFinishing());

        // Back closes the screen but leaves the daily alarm armed, with its next-day time.
        ringing.onBackPressed();
        assertTrue(ringing.isFinishing());
        assertTrue(settings().getBoolean("alarm", false));
        assertEquals(signal + DAY, settings().getLong("current_alarm", 0));
        controller.destroy();
    }

    @Test
    public void aOneShotAlarmEndsByItselfAfterItsMinutesAndClearsItsState() throws Exception {
        sound(Settings.System.DEFAULT_ALARM_ALERT_URI);
        // a chosen sound that can no longer be read gives way to the default tone
        Uri gone = Uri.parse("content://media/internal/audio/media/404");
        // This data source fails with an IOException on load, so the screen has to fall back to
        // the default alert.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new IOException());
        // The signal fired 61 s ago and dur_alarm is 1 minute, so the ringing time has already
        // passed when the screen opens.
        long signal = System.currentTimeMillis() - 61_000;
        settings().edit().putString("sound_alarm", gone.toString())
                .putInt("dur_alarm", 1).putBoolean("alarm", true).putLong("current_alarm", signal).apply();
        ActivityController<AlarmActivity> controller = ring(false, signal);
        assertEquals(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                shadowOf(player(controller.get())).getDataSource());
        // After 300 ms the screen finishes by itself, clears the one-shot alarm's keys and leaves
        // nothing scheduled.
        after(300);

        assertTrue(controller.get().isFinishing());
        assertFalse(settings().contains("alarm") || settings().contains("current_alarm"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        controller.destroy();
    }
}
