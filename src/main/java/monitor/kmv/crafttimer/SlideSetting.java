/*
 * Settings page where the user picks, previews and tunes the sounds for the timer and alarm slots,
 * and every choice is kept in the app's shared preferences. onCreateView reads stored values into
 * the widgets, writes a default of 1 for missing duration keys, and wires listeners that write
 * each change back through one shared editor. Picking a sound opens the system ringtone picker,
 * and onActivityResult then stores the returned URI or clears the key. Previews play through one
 * MediaPlayer on the alarm stream, and mStatus records which slot is playing so that only that
 * slot's slider changes the live volume.
 */
package monitor.kmv.crafttimer;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import java.io.IOException;

public class SlideSetting extends Fragment {

    /**
     * Request codes passed to the ringtone picker; onActivityResult compares against them to
     * decide which slot, timer or alarm, the returned URI belongs to.
     */
    public static final int PICK_SOUND_TIMER = 777;
    public static final int PICK_SOUND_ALARM = 778;
    private Context mContext;
    private Uri mUriTimer;
    private Uri mUriAlarm;
    private Ringtone mRingtone;
    private MediaPlayer mMediaPlayer;
    /**
     * 0 when no preview is playing, 1 while the timer sound plays, 2 while the alarm sound plays;
     * the play handlers set it, and the stop handlers and releaseMP clear it.
     */
    private int mStatus;
    private AudioManager audioManager;
    /**
     * Alarm-stream volume captured when the view was built; setVolume returns it as the slider
     * position for a slot that has no stored volume.
     */
    private int mSaveVol;

    /**
     * Request code for the storage permission prompt raised by either pick button.
     */
    private static final int REQUEST_STORAGE = 22;

    private TextView mNameTimerTrek;
    private TextView mNameAlarmTrek;
    private SharedPreferences mSettings;
    private ImageButton mPlayTimer;
    private ImageButton mPlayAlarm;
    private ImageButton mStopTimer;
    private ImageButton mStopAlarm;
    private ImageButton mPickTimerTrack;
    private ImageButton mPickAlarmTrack;
    private NumberPicker mSetTimerDur;
    private NumberPicker mSetAlarmDur;
    private CheckBox mSilent;
    private SeekBar mVolumeTimer;
    private SeekBar mVolumeAlarm;
    /**
     * One editor is shared by all listeners, and each put is followed by apply, which writes the
     * change in the background.
     */
    private SharedPreferences.Editor mEditor;
    private ToggleButton mAlarmType;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Each widget is filled from preferences before its listener is attached, so restoring a
     * stored value does not trigger a write back.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Вью пользовательского интерфейса
        View view = inflater.inflate(R.layout.slide_setting, container, false);

        // A player exists from the start, so the stop buttons have an object to call before any
        // preview; the play handlers replace it with a fresh one.
        mMediaPlayer = new MediaPlayer();
        audioManager = (AudioManager)
                getActivity().getSystemService(Context.AUDIO_SERVICE);
        mSaveVol = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        //Настроечные данные
        mSettings = getActivity().getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
        mEditor = mSettings.edit();

        mSilent = view.findViewById(R.id.silent);
        mSilent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditor.putBoolean(MainActivity.SILENT, mSilent.isChecked());
                mEditor.apply();
            }
        });
        mSetTimerDur = view.findViewById(R.id.set_timer_dur);
        mSetAlarmDur = view.findViewById(R.id.set_alarm_dur);

        // Both durations can only be chosen from 1 to 10.
        mSetTimerDur.setMinValue(1);
        mSetTimerDur.setMaxValue(10);
        mSetAlarmDur.setMinValue(1);
        mSetAlarmDur.setMaxValue(10);

        // A missing key is written as 1, the picker's minimum, so the stored value matches what
        // the picker already shows.
        if (mSettings.contains(MainActivity.SOUND_DUR_TIMER)) {
            mSetTimerDur.setValue(mSettings.getInt(MainActivity.SOUND_DUR_TIMER, 1));
        } else {
            mEditor.putInt(MainActivity.SOUND_DUR_TIMER, 1).apply();
        }
        if (mSettings.contains(MainActivity.SOUND_DUR_ALARM)) {
            mSetAlarmDur.setValue(mSettings.getInt(MainActivity.SOUND_DUR_ALARM, 1));
        } else {
            mEditor.putInt(MainActivity.SOUND_DUR_ALARM, 1).apply();
        }
        if (mSettings.contains(MainActivity.SILENT)) {
            mSilent.setChecked(mSettings.getBoolean(MainActivity.SILENT, false));
        } else {
            mEditor.putBoolean(MainActivity.SILENT, false);
        }

        // Each step of the wheel is stored at once; for example, scrolling from 3 to 4 writes 4
        // under the timer duration key.
        mSetTimerDur.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mEditor.putInt(MainActivity.SOUND_DUR_TIMER, newVal);
                mEditor.apply();
            }
        });
        mSetAlarmDur.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mEditor.putInt(MainActivity.SOUND_DUR_ALARM, newVal);
                mEditor.apply();
            }
        });

        mPlayTimer = view.findViewById(R.id.play_timer);
        mStopTimer = view.findViewById(R.id.stop_timer);
        mPlayAlarm = view.findViewById(R.id.play_alarm);
        mStopAlarm = view.findViewById(R.id.stop_alarm);

        mNameTimerTrek = view.findViewById(R.id.name_timer_trek);

        // With no stored timer sound, the title reads NONE and play and stop stay disabled, so the
        // preview handlers do not run while mUriTimer is unset.
        if (mSettings.contains(MainActivity.SOUND_TIMER_PATH)) {
            mUriTimer = Uri.parse(mSettings.getString(MainActivity.SOUND_TIMER_PATH, null));
            // mRingtone is shared by both sound slots and holds whichever was loaded last. Here it
            // is used only for the title. A URI that it cannot resolve shows as "NONE".
            mRingtone = mUriTimer == null ? null : RingtoneManager.getRingtone(getActivity().getApplicationContext(), mUriTimer);
            if (mRingtone != null) {
                mNameTimerTrek.setText(mRingtone.getTitle(getActivity()));
            } else {
                mNameTimerTrek.setText("NONE");
                mPlayTimer.setEnabled(false);
                mStopTimer.setEnabled(false);
            }
        } else {
            mNameTimerTrek.setText("NONE");
            mPlayTimer.setEnabled(false);
            mStopTimer.setEnabled(false);
        }

        mVolumeTimer = view.findViewById(R.id.volume_timer);
        // The slider spans the alarm stream's full range. Its start position comes from setVolume,
        // which also sets the live stream to the stored volume when one exists.
        mVolumeTimer.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        mVolumeTimer.setProgress(setVolume(MainActivity.SOUND_VOLUME_TIMER));

        mNameAlarmTrek = view.findViewById(R.id.name_alarm_trek);
        // Mirrors the timer slot above, using the alarm path key, mUriAlarm and the alarm buttons.
        if (mSettings.contains(MainActivity.SOUND_ALARM_PATH)) {
            mUriAlarm = Uri.parse(mSettings.getString(MainActivity.SOUND_ALARM_PATH, null));
            mRingtone = mUriAlarm == null ? null : RingtoneManager.getRingtone(getActivity().getApplicationContext(), mUriAlarm);
            if (mRingtone != null) {
                mNameAlarmTrek.setText(mRingtone.getTitle(getActivity()));
            } else {
                mNameAlarmTrek.setText("NONE");
                mPlayAlarm.setEnabled(false);
                mStopAlarm.setEnabled(false);
            }
        } else {
            mNameAlarmTrek.setText("NONE");
            mPlayAlarm.setEnabled(false);
            mStopAlarm.setEnabled(false);
        }

        mVolumeAlarm = view.findViewById(R.id.volume_alarm);
        mVolumeAlarm.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        mVolumeAlarm.setProgress(setVolume(MainActivity.SOUND_VOLUME_ALARM));

        mPickTimerTrack = view.findViewById(R.id.pick_timer_track);
        // Any preview is released first. On Android 6 and later, without the storage permission
        // the tap only raises the permission prompt and the picker is not opened, so it opens on a
        // later tap once the permission is granted. Earlier versions open the picker directly.
        mPickTimerTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseMP();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_STORAGE);
                    } else {
                        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                        startActivityForResult(intent, PICK_SOUND_TIMER);
                    }
                } else {
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    startActivityForResult(intent, PICK_SOUND_TIMER);
                }
            }
        });

        // Moving the timer slider changes the live alarm-stream volume only while the timer
        // preview plays (mStatus 1), so the user hears the level they are setting; the position is
        // saved when the drag ends.
        mVolumeTimer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mStatus == 1) {
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, progress, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mEditor.putInt(MainActivity.SOUND_VOLUME_TIMER, seekBar.getProgress());
                mEditor.apply();
            }
        });

        // Each preview builds a new player after releasing the old one. An IOException from
        // loading or preparing ends the handler without playing, and mStatus stays as releaseMP
        // left it.
        mPlayTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                releaseMP();
                try {
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setDataSource(getActivity(), mUriTimer);
                    // The stream type is set before prepare, as MediaPlayer requires, so the
                    // preview plays on the same stream that the sliders and setVolume control.
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    // The stored timer volume is applied to the stream here; the returned slider
                    // position is not needed.
                    setVolume(MainActivity.SOUND_VOLUME_TIMER);
                    mMediaPlayer.prepare();
                    // mStatus changes only after prepare succeeds, so the slider follows the
                    // stream only for a preview that actually started.
                    mStatus = 1;
                    mMediaPlayer.start();
                } catch (IOException ex) {
                }
            }
        });

        // Stops whichever preview is playing, since both slots share one player, and resets
        // mStatus so that neither slider changes the live volume any more.
        mStopTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMediaPlayer == null) {
                } else {
                    mMediaPlayer.stop();
                    mStatus = 0;
                }
            }
        });

        mPickAlarmTrack = view.findViewById(R.id.pick_alarm_track);
        // Same flow as the timer pick button, but the picker result is tagged with
        // PICK_SOUND_ALARM.
        mPickAlarmTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                releaseMP();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_STORAGE);
                    } else {
                        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                        startActivityForResult(intent, PICK_SOUND_ALARM);
                    }
                } else {
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    startActivityForResult(intent, PICK_SOUND_ALARM);
                }
            }
        });

        // Same as the timer slider, but it changes the live volume only while the alarm preview
        // plays (mStatus 2) and saves under the alarm volume key.
        mVolumeAlarm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mStatus == 2) {
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, progress, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mEditor.putInt(MainActivity.SOUND_VOLUME_ALARM, seekBar.getProgress());
                mEditor.apply();
            }
        });

        // Same as the timer preview, but it plays mUriAlarm at the stored alarm volume and marks
        // mStatus as 2.
        mPlayAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                releaseMP();
                try {
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setDataSource(getActivity(), mUriAlarm);
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                    setVolume(MainActivity.SOUND_VOLUME_ALARM);
                    mMediaPlayer.prepare();
                    mStatus = 2;
                    mMediaPlayer.start();
                } catch (IOException ex) {
                }
            }
        });

        mStopAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMediaPlayer == null) {
                } else {
                    mMediaPlayer.stop();
                    mStatus = 0;
                }
            }
        });

        // The toggle is restored only when a value is stored; otherwise it keeps its layout
        // default, and nothing is written until the user changes it.
        mAlarmType = view.findViewById(R.id.check_type);
        if (mSettings.contains(MainActivity.ALARM_TYPE)) {
            mAlarmType.setChecked(mSettings.getBoolean(MainActivity.ALARM_TYPE, false));
        }
        mAlarmType.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mEditor.putBoolean(MainActivity.ALARM_TYPE, isChecked);
                mEditor.apply();
            }
        });

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_STORAGE) {
            if (grantResults.length > 0) {
                boolean accept = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled picker leaves the slot unchanged. For an accepted result, a URI that
        // resolves to a ringtone becomes the slot's sound: its title is shown, the buttons are
        // enabled and the URI is saved. A null or unresolvable URI resets the slot to NONE,
        // disables its buttons and removes its key.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_SOUND_TIMER) {
                mUriTimer = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (mUriTimer != null) {
                    mRingtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), mUriTimer);
                    if (mRingtone != null) {
                        mNameTimerTrek.setText(mRingtone.getTitle(getActivity()));
                        mPlayTimer.setEnabled(true);
                        mStopTimer.setEnabled(true);
                        // The URI is saved in string form; onCreateView turns it back into a Uri
                        // with Uri.parse.
                        mEditor.putString(MainActivity.SOUND_TIMER_PATH, mUriTimer.toString());
                        mEditor.apply();
                    } else {
                        mNameTimerTrek.setText("NONE");
                        mPlayTimer.setEnabled(false);
                        mStopTimer.setEnabled(false);
                        mEditor.remove(MainActivity.SOUND_TIMER_PATH);
                        mEditor.apply();
                    }
                } else {
                    mNameTimerTrek.setText("NONE");
                    mPlayTimer.setEnabled(false);
                    mStopTimer.setEnabled(false);
                    mEditor.remove(MainActivity.SOUND_TIMER_PATH);
                    mEditor.apply();
                }
            } else if (requestCode == PICK_SOUND_ALARM) {
                mUriAlarm = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                if (mUriAlarm != null) {
                    mRingtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), mUriAlarm);
                    if (mRingtone != null) {
                        mNameAlarmTrek.setText(mRingtone.getTitle(getActivity()));
                        mPlayAlarm.setEnabled(true);
                        mStopAlarm.setEnabled(true);
                        mEditor.putString(MainActivity.SOUND_ALARM_PATH, mUriAlarm.toString());
                        mEditor.apply();
                    } else {
                        mNameAlarmTrek.setText("NONE");
                        mPlayAlarm.setEnabled(false);
                        mStopAlarm.setEnabled(false);
                        mEditor.remove(MainActivity.SOUND_ALARM_PATH);
                        mEditor.apply();
                    }
                } else {
                    mNameAlarmTrek.setText("NONE");
                    mPlayAlarm.setEnabled(false);
                    mStopAlarm.setEnabled(false);
                    mEditor.remove(MainActivity.SOUND_ALARM_PATH);
                    mEditor.apply();
                }
            }
        }
    }

    /**
     * Frees the preview player and clears mStatus. Callers create a new player afterwards, and the
     * stop handlers check for null because of this.
     */
    private void releaseMP() {
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.release();
                // Nulling the field makes a second call, such as onPause after a pick, skip the
                // release.
                mMediaPlayer = null;
                mStatus = 0;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Besides returning a slider position, this sets the live alarm-stream volume to the stored
     * value under the given key. With no stored value the stream is left as it is and mSaveVol is
     * returned; for example, a stream at 5 when the view was built puts the slider at 5.
     */
    private int setVolume(String name) {
        if (mSettings.contains(name)) {
            int vol = mSettings.getInt(name, 0);
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, vol, 0);
            return vol;
        } else {
            return mSaveVol;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the page releases the player, so a preview does not keep playing after the page
        // is paused.
        releaseMP();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
