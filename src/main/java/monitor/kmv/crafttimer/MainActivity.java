/*
 * Main screen that switches between a timer fragment and an alarm fragment with a toggle, keeping
 * the chosen mode in the shared "settings" preferences and lighting the matching LED label.
 * onCreate reads the preferences, creates or reattaches both fragments, wires the toggle and the
 * sliding settings panel, and counts launches toward opening RateActivity. resetMode is where one
 * fragment is shown and the other hidden, the LEDs are recolored and MODE is written; onResume
 * re-reads MODE and applies it again. The key constants are shared with RateActivity and ReTiming,
 * which open the same preference file.
 */
package monitor.kmv.crafttimer;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class MainActivity extends AppCompatActivity {

    //-----------------------------------------------------------
    public static final String APP_PREFERENCES = "settings";
    /**
     * Preference keys in the "settings" file; ReTiming reads TIMER_STARTED, ALARM_STARTED,
     * CURRENT_TIMER, CURRENT_ALARM and ALARM_TYPE under these same names, so renaming one breaks
     * that handoff.
     */
    public static final String MODE = "mode";
    public static final String SILENT = "silent";
    public static final String CURRENT_TIMER = "current_timer";
    public static final String CURRENT_ALARM = "current_alarm";
    public static final String SOUND_TIMER_PATH = "sound_timer";
    public static final String SOUND_ALARM_PATH = "sound_alarm";
    public static final String SOUND_VOLUME_TIMER = "volume_timer";
    public static final String SOUND_VOLUME_ALARM = "volume_alarm";
    public static final String SOUND_DUR_TIMER = "dur_timer";
    public static final String SOUND_DUR_ALARM = "dur_alarm";
    public static final String TIMER_STARTED = "timer";
    public static final String ALARM_STARTED = "alarm";

    /**
     * RATE holds either a launch count or a state from RateActivity: a negative value stops
     * counting, and 15 or more makes onCreate open RateActivity.
     */
    public static final String RATE = "rate";

    /**
     * RateActivity writes DISABLE (-1) so onCreate's "countRate >= 0" test never increments again,
     * or WAIT (0) so counting starts over.
     */
    public static final int RATE_STATE_DISABLE = -1;
    public static final int RATE_STATE_WAIT = 0;
    public static final int RATE_STATE_START = 1;
    //-----------------------------------------------------------
    public static final boolean TIMER = true;
    /**
     * Modes are booleans: true (TIMER) selects the timer fragment and lit timer LED, false (ALARM)
     * the alarm ones; ALARM is also the default passed to getBoolean for MODE.
     */
    public static final boolean ALARM = false;

    /**
     * Action put on Signal's broadcast intents; MODE_TYPE is the extra carrying that Signal's
     * timer/alarm flag.
     */
    public static final String ALARM_ACTION = "monitor.kmv.crafttimer.actions.ALARM";

    public static final String MODE_TYPE = "monitor.kmv.crafttimer.actions.MODE_TYPE";
    /**
     * Preference key whose boolean ReTiming passes to Signal.TypeAlarm when re-arming the alarm.
     */
    public static final String ALARM_TYPE = "alarm_type";
    //-----------------------------------------------------------

    private ToggleButton mType;
    //-----------------------------------------------------------
    private FragmentTimer mFragmentTimer;
    private FragmentAlarm mFragmentAlarm;
    /**
     * Settings fragment inside the sliding panel; the panel listener calls its onResume and
     * onPause by hand as the panel opens and closes.
     */
    private Fragment mSetFragment;
    //-----------------------------------------------------------
    private boolean mMode;
    /**
     * When true, the toggle click, the panel slide sound and the vibration are all skipped.
     */
    private boolean mSilent = false;
    /**
     * Cached by resetMode from CURRENT_TIMER or CURRENT_ALARM only when that key exists; otherwise
     * the previous value (0 at first) stays.
     */
    private long     mTimerTime;
    private long     mAlarmTime;
    /**
     * Loaded in onCreate from TIMER_STARTED and ALARM_STARTED when those keys exist.
     */
    private boolean mStartTimer;
    private boolean mStartAlarm;
    //-----------------------------------------------------------
    private TextView mTimerLed;
    private TextView mAlarmLed;
    //-----------------------------------------------------------
    private SharedPreferences mSettings;
    private SharedPreferences.Editor mEditor;

    /**
     * SoundPool ids returned by load; playSound ignores ids of 0 or less.
     */
    private int soundID;
    private int sl_soundID;

    private SoundPool mSP;//------------------------------------------------------------------------

    private SlidingUpPanelLayout mSettingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Preferences are opened before anything reads them; one editor is reused and each put is
        // followed by apply.
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        mEditor = mSettings.edit();
//----------------------------------------------------------------------------------
        // Mobile Ads initialization
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });
//----------------------------------------------------------------------------------

        // Read PREFERENCES: mMode, mSilent
        if (mSettings.contains(MODE)) {
            // Read only when present, so a first launch keeps the field default false, which is
            // ALARM mode.
            mMode = mSettings.getBoolean(MODE, ALARM);
        }
        if (mSettings.contains(SILENT)) {
            mSilent = mSettings.getBoolean(SILENT, false);
        }


        //Create and hide Fragments timer, alarm. A recreated activity takes back the pair that the
        // fragment manager restored.
        FragmentTransaction fragmentTransaction = getFragmentManager()
                                                 .beginTransaction();

        // On a fresh start both fragments are added under the tags "timer" and "alarm"; after
        // recreation the fragment manager has already restored them, so adding again would stack
        // duplicates and they are looked up by tag instead.
        if (savedInstanceState == null) {
            mFragmentTimer = new FragmentTimer();
            mFragmentAlarm = new FragmentAlarm();
            fragmentTransaction.add(R.id.fragment_container, mFragmentTimer, "timer");
            fragmentTransaction.add(R.id.fragment_container, mFragmentAlarm, "alarm");
        } else {
            mFragmentTimer = (FragmentTimer) getFragmentManager().findFragmentByTag("timer");
            mFragmentAlarm = (FragmentAlarm) getFragmentManager().findFragmentByTag("alarm");
        }

        // Hides whichever fragment does not match the stored mode so only one is visible.
        if (mMode) {
            fragmentTransaction.hide(mFragmentAlarm);
        }
        else{
            fragmentTransaction.hide(mFragmentTimer);
        }

        fragmentTransaction.commit();

        //-------------------------------------------------------------------------------------------------
        if (mSettings.contains(TIMER_STARTED)) {
            mStartTimer = mSettings.getBoolean(TIMER_STARTED, false);
        }
        if (mSettings.contains(ALARM_STARTED)) {
            mStartAlarm = mSettings.getBoolean(ALARM_STARTED, false);
        }
        //-------------------------------------------------------------------------------------------------
        final Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
//-------------------------------------------------------------------------------------------------
//         Initialization SoundPool mSP
        mSP = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);

        // Both sounds are loaded once here and released in onDestroy.
        soundID = mSP.load(this, R.raw.click1, 1);
        sl_soundID = mSP.load(this, R.raw.slide2, 1);
//-------------------------------------------------------------------------------------------------
        mTimerLed = findViewById(R.id.timer_led);
        mAlarmLed = findViewById(R.id.alarm_led);

        mType = findViewById(R.id.check_type);

        // Every user flip persists the new mode through resetMode, then clicks and vibrates for 20
        // ms unless silent.
        mType.setOnCheckedChangeListener(new   CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                resetMode(isChecked);
                if (!mSilent) {
                    playSound(soundID);
                    vibrator.vibrate(20);
                }
            }
        });

        // Applies the mode directly because setChecked calls the listener only when the checked
        // state actually changes.
        resetMode(mMode);
        mType.setChecked(mMode);
//----------------------------------------------------------------------------------------------------------

        mSettingLayout = findViewById(R.id.slider);
        mSettingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {}

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // EXPANDED resumes and COLLAPSED pauses the settings fragment; other states leave
                // it alone.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) mSetFragment.onResume();
                else
                    if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) mSetFragment.onPause();
                    // Not part of the else chain above: runs on every state change and plays the
                    // slide sound whenever the panel enters DRAGGING with sound on.
                    if (newState == SlidingUpPanelLayout.PanelState.DRAGGING && !mSilent) playSound(sl_soundID);
            }
        });

        // Tapping the faded area outside the open panel collapses it, which in turn pauses the
        // settings fragment.
        mSettingLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSettingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });

        // Found in the layout as a static fragment; the panel listener above dereferences it on
        // EXPANDED and COLLAPSED.
        mSetFragment = getFragmentManager().findFragmentById(R.id.fragment_setting);

        // ---- rate this app BLOCK --------------------
        int countRate = mSettings.getInt(RATE, 0);
        if (countRate >= 15) {
            Intent intent = new Intent(this, RateActivity.class);
            startActivity(intent);
        } else {
            if (countRate >= 0) mEditor.putInt(RATE, countRate + 1).apply();
        }
        //----------------------------------------------------
    }
//-------------------------------------------------------------------------------------------------------
  private void resetMode(boolean mode) {

        // Each call builds and commits its own transaction, showing one fragment and hiding the
        // other.
        if (mode) {

            // Radius-25 shadow in the same red gives the active LED a glow; the inactive one gets
            // a zero-radius transparent shadow.
            mTimerLed.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.red_dig));
            mTimerLed.setShadowLayer(25, 0, 0, ContextCompat.getColor(getBaseContext(), R.color.red_dig));
            mAlarmLed.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.np_light_back));
            mAlarmLed.setShadowLayer(0, 0, 0, Color.TRANSPARENT);

            if (mSettings.contains(CURRENT_TIMER)) {
                mTimerTime  = mSettings.getLong(CURRENT_TIMER, 0L);
            }
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            fragmentTransaction.hide(mFragmentAlarm);
            fragmentTransaction.show(mFragmentTimer);
            fragmentTransaction.commit();


        } else {

            mTimerLed.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.np_light_back));
            mTimerLed.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
            mAlarmLed.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.red_dig));
            mAlarmLed.setShadowLayer(25, 0, 0, ContextCompat.getColor(getBaseContext(), R.color.red_dig));

            if (mSettings.contains(CURRENT_ALARM)) {
                mAlarmTime  = mSettings.getLong(CURRENT_ALARM, 0L);
            }
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            fragmentTransaction.show(mFragmentAlarm);
            fragmentTransaction.hide(mFragmentTimer);
            fragmentTransaction.commit();

        }

        // Persisted so onResume and later launches restore the same mode.
        mEditor.putBoolean(MODE, mode);
        mEditor.apply();
        mMode = mode;
        }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the SoundPool loaded in onCreate.
        mSP.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads MODE on every resume and reapplies it, committing a fragment transaction each
        // time.
        if (mSettings.contains(MODE)) {
            mMode = mSettings.getBoolean(MODE, ALARM);
        }
        resetMode(mMode);

        mType.setChecked(mMode);
    }

//-------------------------------------------------------------------------------------------------------
// Play a sound through SoundPool mSP at the current music stream volume

    protected void  playSound(final int soundID){
        // SoundPool.load returns 0 on failure, so only positive ids are played.
        if (soundID > 0) {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            float streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Scales the music stream's current volume into the 0–1 range SoundPool expects;
            // example: volume 6 of max 15 gives 0.4 for both channels, played at priority 1, no
            // loop, normal rate.
            streamVolume = streamVolume/audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            mSP.play(soundID, streamVolume, streamVolume, 1, 0, 1f);
        }
    }
//------------------------------------------------------------------------------------------------------
}
