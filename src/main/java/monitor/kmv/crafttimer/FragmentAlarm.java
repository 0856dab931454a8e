/*
 * Lets the user pick a clock time and arm or disarm a daily alarm for it. The choice is kept in
 * the same shared preferences that AlarmActivity reads and clears. The start button works out the
 * next time the picked hour, minute and second occur, saves that instant and the armed flag, and
 * schedules it through Signal; a second press cancels it, and reset cancels it and removes both
 * keys. On creation, resume and whenever the fragment is shown again, getSettings reloads the
 * stored state and updateUI rebuilds the pickers, button and icons from it. While the alarm is
 * armed the pickers are disabled, and either a loaded native ad or a fallback panel is shown.
 */
package monitor.kmv.crafttimer;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class FragmentAlarm extends Fragment {

    /**
     * Plays the short picker click and button sounds whose ids are loaded in onCreate.
     */
    private SoundPool mSP;
    private int bt_soundID;
    private int soundID;
    private Vibrator vibrator;

    private NumberPicker mSetHour;
    private NumberPicker mSetMinute;
    private NumberPicker mSetSecond;
    private TextView mDigit;
    private MyTime mMyTime = new MyTime(0, 0, 0);
    private Button mStartButton;
    private Button mResetButton;
    private ImageView mIconTimer;
    private ImageView mIconAlarm;

    private SharedPreferences mSettings;
    private SharedPreferences.Editor mEditor;

    /**
     * Mirrors the ALARM_STARTED key; decides whether the start button arms or disarms.
     */
    private boolean mStartAlarm;
    /**
     * Read from TIMER_STARTED only to colour the timer icon.
     */
    private boolean mStartTimer;
    /**
     * When true, sounds and vibration are both suppressed.
     */
    private boolean mSilent;
    /**
     * Epoch milliseconds of the armed alarm; 0 after reset.
     */
    private long mAlarmTime;

    private TemplateView mTemplateView;
    private LinearLayout mLayoutAd;
    private LinearLayout mGPFragment;
    /**
     * Set by the ad callbacks; dePickers(false) uses it to choose between the ad and the fallback
     * panel.
     */
    private boolean     mAdIsLoad;

    private AdLoader adLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance across configuration changes, so the sound pool and state survive
        // while views are rebuilt in onCreateView.
        setRetainInstance(true);
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        mSP = new SoundPool(5,AudioManager.STREAM_MUSIC,0);
        // SoundPool.load returns a non-zero id on success, which playSound checks before playing.
        soundID = mSP.load(getActivity(),R.raw.click2,1);
        bt_soundID = mSP.load(getActivity(),R.raw.button,1);

        mSettings = getActivity().getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
        mEditor = mSettings.edit();

        // Loads the stored state before the view exists, so the first updateUI in onCreateView
        // sees it.
        getSettings();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);

        mSetHour = view.findViewById(R.id.set_hour);
        mSetMinute = view.findViewById(R.id.set_minute);
        mSetSecond = view.findViewById(R.id.set_second);

        mSetHour.setMinValue(0);
        // Hours 0 to 23 match Calendar.HOUR_OF_DAY as used when arming.
        mSetHour.setMaxValue(23);

        mSetMinute.setMinValue(0);
        mSetMinute.setMaxValue(59);

        mSetSecond.setMinValue(0);
        mSetSecond.setMaxValue(59);


        NumberPicker.Formatter formatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Pads to two digits, e.g. 7 shows as "07".
                return String.format("%02d", value);
            }
        };

        mSetHour.setFormatter(formatter);
        mSetMinute.setFormatter(formatter);
        mSetSecond.setFormatter(formatter);

        mDigit = view.findViewById(R.id.test);

        mSetHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // Gives click and vibration feedback unless silent mode is stored.
                if(!mSilent) {
                    playSound(soundID);
                    vibrator.vibrate(20);
                }
                mMyTime.setHour(newVal);
                updateTime();
            }
        });


        mSetMinute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // Same feedback as the hour picker; the value goes into the minute field.
                if(!mSilent) {
                    playSound(soundID);
                    vibrator.vibrate(20);
                }
                mMyTime.setMinute(newVal);
                updateTime();
            }
        });


        mSetSecond.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // Same feedback again; the value goes into the second field.
                if(!mSilent) {
                    playSound(soundID);
                    vibrator.vibrate(20);
                }
                mMyTime.setSecond(newVal);
                updateTime();
            }
        });

        mStartButton = view.findViewById(R.id.start_button);
        mStartButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Arming path; mStartAlarm still holds the old state here and is flipped below.
                if (!mStartAlarm) {
                    GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance(TimeZone.getDefault());
                    calendar.setTimeInMillis(System.currentTimeMillis());

                    // Sets today's date to the picked time; the milliseconds of the current time
                    // are left in place.
                    calendar.set(Calendar.HOUR_OF_DAY, mMyTime.getHour());
                    calendar.set(Calendar.MINUTE, mMyTime.getMinute());
                    calendar.set(Calendar.SECOND, mMyTime.getSecond());

                    // A time not later than now moves to tomorrow; at 22:00, picking 07:00 gives
                    // 07:00 on the next day.
                    if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                        calendar.add(Calendar.DATE, 1);
                    }

                    mAlarmTime = calendar.getTimeInMillis();
                    // set next alarm event
                    mEditor.putLong(MainActivity.CURRENT_ALARM, mAlarmTime).apply();
                    new Signal( getActivity(), mAlarmTime, false).Start();

                    mStartButton.setText(getActivity().getString(R.string.btn_off));
                    setStartButton(true, false);
                    dePickers(false);

                } else {
                    // Disarming passes the same stored mAlarmTime to Signal.Stop.
                    new Signal( getActivity(), mAlarmTime, false).Stop();

                    mStartButton.setText(getActivity().getString(R.string.btn_set));
                    setStartButton(false, true);
                    dePickers(true);
                }

                if (!mSilent) playSound(bt_soundID);
                mStartAlarm = !mStartAlarm;

                // Persisted so onResume and onHiddenChanged restore the armed state.
                mEditor.putBoolean(MainActivity.ALARM_STARTED, mStartAlarm).apply();
                updateIcon(mStartTimer, mStartAlarm);
            }
        });

        mResetButton = view.findViewById(R.id.reset_button);
        mResetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stop runs before mAlarmTime is zeroed, so it still gets the armed instant.
                new Signal( getActivity(), mAlarmTime, false).Stop();
                mAlarmTime = 0;
                mStartAlarm = false;
                if (!mSilent) playSound(bt_soundID);

                timeReset();

                mEditor.remove(MainActivity.CURRENT_ALARM).apply();
                mEditor.remove(MainActivity.ALARM_STARTED).apply();
                updateIcon(mStartTimer, mStartAlarm);
            }
        });

        mIconTimer = view.findViewById(R.id.icon_timer);
        mIconAlarm = view.findViewById(R.id.icon_alarm);


        mLayoutAd = view.findViewById(R.id.ad_layout);
        mTemplateView= view.findViewById(R.id.my_template);
        // Both ad areas start hidden; dePickers decides which panel becomes visible.
        mTemplateView.setVisibility(View.INVISIBLE);

        mGPFragment = view.findViewById(R.id.gp_panel);
        mGPFragment.setVisibility(View.INVISIBLE);

        // Loading is asynchronous, so the updateUI call below sees mAdIsLoad still false.
        getAD();
        updateUI();
        updateIcon(mStartTimer, mStartAlarm);

        return view;
    }

    private void getAD(){

        adLoader = new AdLoader.Builder(getActivity(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd ad) {
                        NativeTemplateStyle.Builder builder = new NativeTemplateStyle.Builder();
                        ColorDrawable colorDrawableBackground = new ColorDrawable(Color.TRANSPARENT);
                        // Прозрачный фон
                        builder.withMainBackgroundColor(colorDrawableBackground);

                        NativeTemplateStyle styles = builder.build();

                        mTemplateView.setStyles(styles);
                        mTemplateView.setNativeAd(ad);

                        // Only the flag changes here; the ad becomes visible at the next
                        // dePickers(false).
                        mAdIsLoad = true;

                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        mAdIsLoad = false;
                    }
                })
                .build();

        adLoader.loadAd(new AdRequest.Builder().build());

    }

    private void getSettings() {

        if (mSettings == null) {
            mSettings = getActivity().getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
            mEditor = mSettings.edit();
        }

        // Both flags are cleared first, so a missing key means "not running"; mSilent and
        // mAlarmTime keep their previous values when their keys are absent.
        mStartAlarm = false;
        mStartTimer = false;

        if (mSettings.contains(MainActivity.TIMER_STARTED)) {
            mStartTimer = mSettings.getBoolean(MainActivity.TIMER_STARTED,false);
        }

        if (mSettings.contains(MainActivity.ALARM_STARTED)) {
            mStartAlarm = mSettings.getBoolean(MainActivity.ALARM_STARTED,false);
        }

        if (mSettings.contains(MainActivity.SILENT)) {
            mSilent = mSettings.getBoolean(MainActivity.SILENT,false);
        }

        if (mSettings.contains(MainActivity.CURRENT_ALARM)) {
            mAlarmTime = mSettings.getLong(MainActivity.CURRENT_ALARM,0);
        }
    }

    private void updateTime() {
        mDigit.setText(mMyTime.Disp());

        // A time of 00:00:00 disables the start button; any non-zero field enables it.
        if (mMyTime.getHour() != 0 || mMyTime.getMinute() != 0 || mMyTime.getSecond() != 0) {
            setStartButton(false, true);
            mStartButton.setEnabled(true);

        } else {
            setStartButton(false, false);
            mStartButton.setEnabled(false);
        }

        // When armed, the armed background overrides the style chosen above.
        if (mStartAlarm) setStartButton(true, false);

    }

    private void dePickers(boolean enabled) {
        mSetHour.setEnabled(enabled);
        mSetMinute.setEnabled(enabled);
        mSetSecond.setEnabled(enabled);
        // Editing shows the ad layout; armed shows the native ad if one loaded, otherwise the
        // fallback panel.
        if (enabled) {
            mTemplateView.setVisibility(View.INVISIBLE);
            mLayoutAd.setVisibility(View.VISIBLE);
            mGPFragment.setVisibility(View.INVISIBLE);
        }
        else {
            if (mAdIsLoad) {
                mTemplateView.setVisibility(View.VISIBLE);
                mLayoutAd.setVisibility(View.INVISIBLE);
                mGPFragment.setVisibility(View.INVISIBLE);
            } else {
                mTemplateView.setVisibility(View.INVISIBLE);
                mLayoutAd.setVisibility(View.INVISIBLE);
                mGPFragment.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateIcon(boolean timer, boolean alarm) {
        if (timer) {
            // Red marks a running timer or alarm, and the dark colour marks an idle one.
            mIconTimer.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red_dig), PorterDuff.Mode.SRC_IN);
        } else {
            mIconTimer.setColorFilter(ContextCompat.getColor(getActivity(), R.color.dark_digit), PorterDuff.Mode.SRC_IN);
        }
        if (alarm) {
            mIconAlarm.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red_dig), PorterDuff.Mode.SRC_IN);
        } else {
            mIconAlarm.setColorFilter(ContextCompat.getColor(getActivity(), R.color.dark_digit), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * When armed, the displayed time and the pickers come from the stored alarm instant in local
     * time.
     */
    private void updateUI(){
        if (mStartAlarm) {

            // Uses the default time zone, the same zone the start button used to build the
            // instant.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(mAlarmTime);

            mMyTime.setHour(c.get(Calendar.HOUR_OF_DAY));
            mMyTime.setMinute(c.get(Calendar.MINUTE));
            mMyTime.setSecond(c.get(Calendar.SECOND));
            // Picker setValue does not call the change listeners, so mMyTime is filled directly
            // above.
            mSetHour.setValue(mMyTime.getHour());
            mSetMinute.setValue(mMyTime.getMinute());
            mSetSecond.setValue(mMyTime.getSecond());

            mStartButton.setText(getActivity().getString(R.string.btn_off));
            updateTime();
            dePickers(false);

        } else {

            // When disarmed, the pickers go back to zero, so an unarmed choice is not kept across
            // resume.
            timeReset();
            mStartButton.setText(getActivity().getString(R.string.btn_set));
            dePickers(true);

        }
    }

    /**
     * stop chooses the armed background. shadow chooses the highlighted red text and glow.
     */
    private void setStartButton(boolean stop, boolean shadow) {
        if (stop) {
            mStartButton.setBackgroundResource(R.drawable.button_new);
        } else {
            mStartButton.setBackgroundResource(R.drawable.button_sg);
        }
        if (shadow) {
            mStartButton.setTextColor(getActivity().getResources().getColor(R.color.red_dig));
            mStartButton.setShadowLayer(10, 0, 0, getActivity().getResources().getColor(R.color.red_dig));
        } else {
            mStartButton.setTextColor(getActivity().getResources().getColor(R.color.np_light_back));
            mStartButton.setShadowLayer(3, 3, 3, getActivity().getResources().getColor(R.color.dark_digit));
        }
    }

    protected void playSound(int id) {
        // Skips ids that did not load; a volume of 6 out of 15 on the music stream plays at 0.4,
        // once, at normal rate.
        if (id > 0) {
            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float volume = actualVolume / maxVolume;
            mSP.play(id, volume, volume, 1, 0, 1.0f);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Reloads because AlarmActivity.exit may have removed CURRENT_ALARM and ALARM_STARTED
        // while this fragment was in the background.
        getSettings();
        updateUI();
        updateIcon(mStartTimer,mStartAlarm);

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onStop() { super.onStop(); }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the retained instance this runs on final destruction, not on rotation, so the pool
        // lives as long as the fragment.
        mSP.release();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {

        // Runs when the fragment is shown again through show/hide, which does not call onResume.
        if (!hidden) {
            getSettings();
            updateUI();
            updateIcon(mStartTimer,mStartAlarm);
        }

    }

    /**
     * Zeroing mMyTime through updateTime disables the start button, and the pickers are enabled
     * again.
     */
    public void timeReset() {

        mStartButton.setText(getActivity().getString(R.string.btn_set));
        mSetHour.setValue(0);
        mSetMinute.setValue(0);
        mSetSecond.setValue(0);
        mMyTime = new MyTime(0, 0, 0);
        updateTime();
        dePickers(true);

    }

}
