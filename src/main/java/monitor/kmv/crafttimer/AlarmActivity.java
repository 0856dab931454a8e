/*
 * Shows the full-screen ringing screen for a finished timer or alarm, and can appear over the lock
 * screen. onCreate uses the boolean mode extra to choose the timer or alarm keys in shared
 * preferences: sound, volume, ring length and signal instant. For a repeating alarm it also moves
 * the stored instant one day ahead and schedules it again. It then starts a one-second ticker that
 * shows the time since the signal, and plays the sound on the alarm stream. Sliding the bar to its
 * end, pressing back or reaching mDur minutes calls exit(), and onDestroy then stops playback,
 * restores the saved alarm volume and reopens MainActivity.
 */
package monitor.kmv.crafttimer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmActivity extends AppCompatActivity {

    private SeekBar mSeekOff;
    private TextView mDigit;
    /**
     * Elapsed minutes and seconds since the signal, refreshed each tick and shown through Disp1().
     */
    private MyTime mMyTime = new MyTime(0, 0, 0);
    /**
     * UTC calendar reused on every tick to split the elapsed milliseconds into minutes and
     * seconds.
     */
    private GregorianCalendar mTime;
    private Timer mTimer;
    private MediaPlayer mMediaPlayer;
    /**
     * Stored sound URI string; null selects the default tone from getAlarmUri().
     */
    private String mPath = null;
    /**
     * True for a repeating alarm; it is read only in alarm mode, so in timer mode it stays false.
     */
    private boolean mAlarmType = false;
    /**
     * Epoch milliseconds of the signal; stays 0 when the matching key is absent.
     */
    private long mSigTime;
    private Uri mUri;
    /**
     * Ringing minutes before the ticker calls exit(); 1 when nothing is stored.
     */
    private long mDur;
    /**
     * True means timer and false means alarm; it chooses every preference key used here and in
     * exit().
     */
    private boolean mMode;
    private SharedPreferences.Editor mEditor;
    private SharedPreferences mSettings;
    private int mVol;
    /**
     * Alarm-stream volume seen on entry, written back in onDestroy.
     */
    private int mSaveVol;
    private AudioManager audioManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);

        Intent intent = getIntent();
        // A missing extra gives false, so the alarm settings are used.
        mMode = intent.getBooleanExtra(MainActivity.MODE_TYPE, false);

        // setShowWhenLocked exists from API 27; older versions depend on the window flags added
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        }

        mSettings = getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
        mEditor = mSettings.edit();
        audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        // Captured before playSound changes the volume, so onDestroy can put it back.
        mSaveVol = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        mVol = mSaveVol;
        mDur = 1;

        if (mMode) {
            if (mSettings.contains(MainActivity.SOUND_TIMER_PATH)) {
                mPath = mSettings.getString(MainActivity.SOUND_TIMER_PATH, null);
            }
            if (mSettings.contains(MainActivity.SOUND_VOLUME_TIMER)) {
                mVol = mSettings.getInt(MainActivity.SOUND_VOLUME_TIMER, mSaveVol);
            }
            if (mSettings.contains(MainActivity.SOUND_DUR_TIMER)) {
                mDur = mSettings.getInt(MainActivity.SOUND_DUR_TIMER, 1);
            }
            if (mSettings.contains(MainActivity.CURRENT_TIMER)) {
                mSigTime = mSettings.getLong(MainActivity.CURRENT_TIMER, 0);
            }
        } else {
            if (mSettings.contains(MainActivity.SOUND_ALARM_PATH)) {
                mPath = mSettings.getString(MainActivity.SOUND_ALARM_PATH, null);
            }
            if (mSettings.contains(MainActivity.SOUND_VOLUME_ALARM)) {
                mVol = mSettings.getInt(MainActivity.SOUND_VOLUME_ALARM, mSaveVol);
            }
            if (mSettings.contains(MainActivity.SOUND_DUR_ALARM)) {
                mDur = mSettings.getInt(MainActivity.SOUND_DUR_ALARM, 1);
            }
            if (mSettings.contains(MainActivity.CURRENT_ALARM)) {
                mSigTime = mSettings.getLong(MainActivity.CURRENT_ALARM, 0);
            }
            if (mSettings.contains(MainActivity.ALARM_TYPE)) {
                mAlarmType = mSettings.getBoolean(MainActivity.ALARM_TYPE, false);
            }
        }

        // Adds one calendar day rather than a fixed count of milliseconds, so the local clock time
        // is kept; for example 07:00 today becomes 07:00 tomorrow. exit() keeps this saved value
        // because it removes nothing for a repeating alarm.
        if (mAlarmType){
            GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance(TimeZone.getDefault());
            calendar.setTimeInMillis(mSigTime);
            calendar.add(Calendar.DATE,1);
            mSigTime = calendar.getTimeInMillis();

            // update next alarm event
            mEditor.putLong(MainActivity.CURRENT_ALARM,mSigTime).apply();
            new Signal( this, mSigTime, false).Start();
        }

        // Wakes the screen, shows this window over the keyguard and keeps the screen on while
        // ringing.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mSeekOff = findViewById(R.id.seek_off);
        // With a maximum of 100, only a slide to the far end dismisses.
        mSeekOff.setMax(100);
        mSeekOff.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(progress==100) exit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Letting go before the end snaps the bar back to 0, so a partial slide does
                // nothing.
                if (seekBar.getProgress() < 100) seekBar.setProgress(0);
            }
        });

        mDigit = findViewById(R.id.test);

        if (mPath != null) {
            mUri = Uri.parse(mPath);
        } else {
            // Used when no sound path was stored.
            mUri = getAlarmUri();
        }

        startTimer();
        // playSound reads mUri, so the URI must be chosen first.
        playSound();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing the player here stops the sound whatever way the screen was closed.
        mMediaPlayer.stop();
        mMediaPlayer.release();
        mTimer.cancel();
        // Restores the volume saved in onCreate, undoing the mVol applied by playSound.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM,mSaveVol,0);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking another; the mode
        // extra tells it which mode just rang.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(MainActivity.MODE_TYPE, mMode);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // exit() clears the stored state for this mode and removes the task.
        exit();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Nothing plays while the alarm stream is muted, because the check reads the current volume
     * before mVol is applied. A stored sound that can no longer be read gives way to the default
     * tone.
     */
    public void playSound() {
        mMediaPlayer = new MediaPlayer();
        try {

            mMediaPlayer.setDataSource(this, mUri);
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, mVol, 0);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
        } catch (IOException e) {
            // Setting mPath to null first means a failing default tone does not recurse again: the
            // retry happens at most once.
            if (mPath != null) {
                mPath = null;
                mMediaPlayer.release();
                mUri = getAlarmUri();
                playSound();
            }
        }
    }

    /**
     * Tries the default alarm tone, then the notification tone, then the ringtone; returns null if
     * all three are null.
     */
    private Uri getAlarmUri() {
        // получаем URI по установленному у нас звуку будильника
        Uri setRTUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        if (setRTUri == null) {
            // если к нам пришел null, запрашиваем URI уведомления
            setRTUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (setRTUri == null) {
                // если к нам пришел null, запрашиваем URI звонка
                setRTUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
        }
        return setRTUri;
    }

    /**
     * Ticks every second on the UI thread and shows the time elapsed since mSigTime. Example: 95 s
     * after the signal, it shows minute 1, second 35. The elapsed time is read in UTC, so that no
     * zone offset is added to it.
     */
    private void startTimer() {

        mTime = (GregorianCalendar) GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Skips a tick when the activity has no base context.
                if (getBaseContext() == null) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTime.setTimeInMillis(System.currentTimeMillis() - mSigTime);

                        // Only minute and second are taken, so the count wraps every hour; 3,725 s
                        // shows minute 2, second 5.
                        mMyTime.setMinute(mTime.get(Calendar.MINUTE));
                        mMyTime.setSecond(mTime.get(Calendar.SECOND));

                        // With mDur 1 this fires on the tick at 60 s elapsed.
                        if (mMyTime.getMinute() == mDur) {
                            exit();
                        }
                        mDigit.setText(mMyTime.Disp1());
                    }
                });
            }
        }, 0, 1000);

    }

    private void exit(){
        // Records which mode ended, in the MODE key.
        mEditor.putBoolean(MainActivity.MODE,mMode).apply();
        if (mMode) {
            mEditor.remove(MainActivity.CURRENT_TIMER).apply();
            mEditor.remove(MainActivity.TIMER_STARTED).apply();
        } else {
            // A repeating alarm keeps its rescheduled instant and started flag; a one-shot alarm
            // has both removed.
            if (!mAlarmType) {
                mEditor.remove(MainActivity.CURRENT_ALARM).apply();
                mEditor.remove(MainActivity.ALARM_STARTED).apply();
            }
        }

        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Finishing leads to onDestroy, which stops the sound, restores the volume and relaunches
        // MainActivity.
        finishAndRemoveTask();

    }
}
