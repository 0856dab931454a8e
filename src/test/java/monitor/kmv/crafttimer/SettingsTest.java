/*
 * Tests of the settings panel. drag brackets a progress change with start and stop tracking, as a
 * finger would. pick taps a pick button, checks that the ringtone picker was started for a result,
 * and returns a given result. The tests cover storing each setting, previewing a sound live at the
 * dragged volume, storage permission before picking, and how cancelled, silent and unknown picks
 * appear and are saved.
 */
package monitor.kmv.crafttimer;

import static monitor.kmv.crafttimer.LaunchTest.fragment;
import static monitor.kmv.crafttimer.LaunchTest.launch;
import static monitor.kmv.crafttimer.LaunchTest.settings;
import static monitor.kmv.crafttimer.MainScreenTest.slide;
import static monitor.kmv.crafttimer.MainScreenTest.turn;
import static monitor.kmv.crafttimer.RingingTest.player;
import static monitor.kmv.crafttimer.RingingTest.sound;
import static monitor.kmv.crafttimer.TimerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;

import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 7 and 8: the settings panel stores each setting, previews a sound and picks one. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Each test registers this URI with sound(), so the panel treats it as a sound the device
     * holds.
     */
    private static final Uri SOUND = Uri.parse("content://media/internal/audio/media/7");

    /** A user's drag of a volume bar to the given level. */
    private static void drag(View panel, int id, int level) {
        SeekBar bar = panel.findViewById(id);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // The listener is expected to save the level when tracking stops.
        bar.setProgress(level);
        listener.onStopTrackingTouch(bar);
    }

    private static View panel(Activity main) {
        return fragment(main, SlideSetting.class).getView();
    }

    /** The user taps pick, and the ringtone picker answers with the given result. */
    private static void pick(Activity main, int button, int result, Intent data) {
        panel(main).findViewById(button).performClick();
        // The next activity started for a result must be the ringtone picker; its intent is then
        // answered with the given result.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(main).receiveResult(picker, result, data);
    }

    @Test
    public void thePanelOpensStoresEachSettingPreviewsTheSoundAndCloses() throws Exception {
        // The sound is saved before launch, so the panel loads its title "7" on creation.
        settings().edit().putString("sound_timer", sound(SOUND).toString()).apply();
        Activity main = launch().get();
        slide(main, PanelState.EXPANDED);
        View panel = panel(main);
        panel.findViewById(R.id.silent).performClick();
        turn(panel, R.id.set_timer_dur, 10);
        turn(panel, R.id.set_alarm_dur, 3);
        // This check_type lies inside the panel and sets alarm_type, not the main screen's mode.
        panel.findViewById(R.id.check_type).performClick();
        drag(panel, R.id.volume_alarm, 2);
        assertEquals("7", text(panel, R.id.name_timer_trek));

        SlideSetting setting = fragment(main, SlideSetting.class);
        panel.findViewById(R.id.play_timer).performClick();
        assertEquals(DataSource.toDataSource(main, SOUND), shadowOf(player(setting)).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(setting)).getState());
        // Dragging during a preview changes the alarm stream to 6 right away, not only the stored
        // setting.
        drag(panel, R.id.volume_timer, 6);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        panel.findViewById(R.id.stop_timer).performClick();
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player(setting)).getState());
        // Collapsing the panel while a preview plays must release the player and set the field to
        // null.
        panel.findViewById(R.id.play_timer).performClick();
        slide(main, PanelState.COLLAPSED);
        assertNull(player(setting));

        assertTrue(settings().getBoolean("silent", false));
        assertEquals(10, settings().getInt("dur_timer", 0));
        assertEquals(3, settings().getInt("dur_alarm", 0));
        assertTrue(settings().getBoolean("alarm_type", false));
        assertEquals(2, settings().getInt("volume_alarm", 0));
        assertEquals(6, settings().getInt("volume_timer", 0));
    }

    @Test
    public void pickingATimerSoundAsksForStorageThenShowsAndSavesItsTitle() throws Exception {
        Activity main = launch().get();
        panel(main).findViewById(R.id.pick_timer_track).performClick();
        // Without storage permission, the first tap starts a request for a result with code 22
        // instead of the picker.
        assertEquals(22, shadowOf(main).getNextStartedActivityForResult().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        pick(main, R.id.pick_timer_track, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound(SOUND)));
        assertEquals("7", text(panel(main), R.id.name_timer_trek));
        assertTrue(panel(main).findViewById(R.id.play_timer).isEnabled());
        assertEquals(SOUND.toString(), settings().getString("sound_timer", null));
    }

    @Test
    public void aCancelledPickKeepsTheSoundTheSilentOneAndAnUnknownOneShowNone() throws Exception {
        settings().edit().putString("sound_alarm", sound(SOUND).toString()).apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity main = launch().get();
        // A launch writes 1 as the default for both durations.
        assertEquals(1, settings().getInt("dur_timer", 0));
        assertEquals(1, settings().getInt("dur_alarm", 0));

        // A cancelled pick keeps both the shown title and the saved sound.
        pick(main, R.id.pick_alarm_track, Activity.RESULT_CANCELED, null);
        assertEquals("7", text(panel(main), R.id.name_alarm_trek));
        assertEquals(SOUND.toString(), settings().getString("sound_alarm", null));

        // An OK result with no picked URI counts as the silent choice: "NONE" is shown, play is
        // disabled and the key is removed.
        pick(main, R.id.pick_alarm_track, Activity.RESULT_OK, new Intent());
        assertEquals("NONE", text(panel(main), R.id.name_alarm_trek));
        assertFalse(panel(main).findViewById(R.id.play_alarm).isEnabled());
        assertFalse(settings().contains("sound_alarm"));

        // SOUND is picked first, so the unknown URI that follows has a saved sound to replace.
        // That URI was never registered, so it also gives "NONE" and removes the key.
        pick(main, R.id.pick_alarm_track, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, SOUND));
        pick(main, R.id.pick_alarm_track, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/404")));
        assertEquals("NONE", text(panel(main), R.id.name_alarm_trek));
        assertFalse(settings().contains("sound_alarm"));
    }

    @Test
    public void savedSoundsTheDeviceNoLongerHoldsShowNone() throws Exception {
        // This URI is saved but never registered with sound(), so on launch both titles read
        // "NONE" and both play buttons are disabled.
        String gone = "content://media/internal/audio/media/404";
        settings().edit().putString("sound_timer", gone).putString("sound_alarm", gone).apply();
        View panel = panel(launch().get());
        assertEquals("NONE", text(panel, R.id.name_timer_trek));
        assertEquals("NONE", text(panel, R.id.name_alarm_trek));
        assertFalse(panel.findViewById(R.id.play_timer).isEnabled() || panel.findViewById(R.id.play_alarm).isEnabled());
    }
}
