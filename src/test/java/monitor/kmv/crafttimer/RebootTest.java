/*
 * Tests that a boot broadcast re-arms the saved timer and alarm. boot sends ACTION_BOOT_COMPLETED
 * to the receiver declared in the manifest and checks that ReTiming was started. It then creates
 * that service, requires a foreground notification with an icon, and runs one start command. The
 * tests write the preference keys directly and compare what AlarmManager then holds.
 */
package monitor.kmv.crafttimer;

import static monitor.kmv.crafttimer.LaunchTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.HashSet;
import java.util.Set;

/** Job 10: after a reboot the boot broadcast re-arms the saved timer and alarm through ReTiming. */
@RunWith(RobolectricTestRunner.class)
public class RebootTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /** The device boots: the broadcast reaches the manifest's receiver, which starts ReTiming. */
    private void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling delivers the broadcast, and the receiver's startForegroundService call is
        // recorded as a started service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ReTiming.class.getName(), started.getComponent().getClassName());
        // The service is only created at this point. The notification check comes before
        // startCommand, so it shows that startForeground was called in onCreate.
        ServiceController<ReTiming> service = Robolectric.buildService(ReTiming.class, started).create();
        // a foreground notification without an icon is refused on a device
        assertNotEquals(0, shadowOf(service.get()).getLastForegroundNotification().icon);
        // Start command with flags 0 and start id 1.
        service.startCommand(0, 1);
    }

    @Test
    public void rearmsTheRunningTimerAndAlarmAtTheirSavedTimes() {
        // Both times lie in the future: 60 s and one hour ahead.
        long timer = System.currentTimeMillis() + 60_000, alarm = System.currentTimeMillis() + 3_600_000;
        settings().edit()
                .putBoolean("timer", true).putLong("current_timer", timer)
                .putBoolean("alarm", true).putLong("current_alarm", alarm).apply();
        boot();

        Set<Long> times = new HashSet<>();
        for (ScheduledAlarm a : shadowOf(alarmManager).getScheduledAlarms()) times.add(a.getTriggerAtMs());
        // Set equality requires exactly the two saved trigger times, with no extra or shifted
        // alarm.
        assertEquals(Set.of(timer, alarm), times);
    }

    @Test
    public void armsNothingWhenNeitherWasRunning() {
        // The timer flag is false and the alarm flag is never written, so nothing is armed, even
        // though saved times are present.
        settings().edit()
                .putBoolean("timer", false).putLong("current_timer", 1000)
                .putLong("current_alarm", 2000).apply();
        boot();
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
    }
}
