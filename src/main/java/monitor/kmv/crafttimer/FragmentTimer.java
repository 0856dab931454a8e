/*
 * Runs a countdown timer screen: three pickers set hours, minutes and seconds, and a start/stop
 * button turns that duration into an absolute end time in milliseconds, stored in shared
 * preferences and handed to Signal. While the timer runs, a java.util.Timer ticks once a second on
 * a background thread and posts each step to the UI thread, which decrements the shown time and
 * resets everything at zero. Lifecycle callbacks cancel the ticker when the screen is paused,
 * stopped or hidden. On return they reload preferences and rebuild the remaining time from the
 * stored end time, so the countdown does not depend on ticks missed while away. Whether a native
 * ad has loaded decides which panel fills the space while the timer runs.
 */
package monitor.kmv.crafttimer;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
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
import java.util.Timer;
import java.util.TimerTask;

public class FragmentTimer extends Fragment {

    private Button mStartButton;
    private Button mResetButton;

    private NumberPicker mSetHour;
    private NumberPicker mSetMinute;
    private NumberPicker mSetSecond;

    private TextView mDigit;

    /**
     * Hours, minutes and seconds currently shown; the pickers write it while idle, and each tick
     * rewrites it while running.
     */
    private MyTime mMyTime = new MyTime(0, 0, 0);
    /**
     * Ticker for the running countdown; lifecycle callbacks null it so updateUI knows to start a
     * new one.
     */
    private Timer mTimer;
    /**
     * Only the calendar's hour, minute and second fields are used, as a counter that startTimer
     * steps down one second per tick.
     */
    private GregorianCalendar mTime;

    /**
     * True while a countdown runs; saved under TIMER_STARTED so it survives leaving the screen.
     */
    private boolean mStartTimer;
    private boolean mStartAlarm;
    private boolean mSilent;
    /**
     * End of the running countdown in epoch milliseconds, saved under CURRENT_TIMER; 0 after a
     * reset.
     */
    private long mTimerTime;
    /**
     * Set by the ad callbacks and read by dePickers to pick which panel to show while running.
     */
    private boolean mAdIsLoad;

    private SoundPool mSP;
    /**
     * Ids returned by SoundPool.load for the picker click, button press and per-second tick.
     */
    private int soundID, bt_soundID, tik_soundID;

    private SharedPreferences mSettings;
    private SharedPreferences.Editor mEditor;

    private Vibrator vibrator;

    private LinearLayout mLayoutAd;
    private LinearLayout mGPFragment;
    private TemplateView mTemplateView;
    private AdLoader adLoader;

    private ImageView mIconTimer;
    private ImageView mIconAlarm;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeping the instance across configuration changes keeps mMyTime, mTimer and the flags
        // instead of rebuilding them.
        setRetainInstance(true);
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        // Up to three sounds can play at once on the music stream.
        mSP = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        soundID = mSP.load(getActivity(), R.raw.click2, 1);
        bt_soundID = mSP.load(getActivity(), R.raw.button, 1);
        tik_soundID = mSP.load(getActivity(), R.raw.tik, 1);

        mSettings = getActivity().getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
        mEditor = mSettings.edit();

        // Must run after mSettings is assigned so it reads the stored timer state before any view
        // is built.
        getSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main, container, false);

        mSetHour = view.findViewById(R.id.set_hour);
        mSetMinute = view.findViewById(R.id.set_minute);
        mSetSecond = view.findViewById(R.id.set_second);

        // Hours are limited to 0..23 because startTimer stores them in HOUR_OF_DAY, which has no
        // higher value.
        mSetHour.setMinValue(0);
        mSetHour.setMaxValue(23);
        mSetMinute.setMinValue(0);
        mSetMinute.setMaxValue(59);
        mSetSecond.setMinValue(0);
        mSetSecond.setMaxValue(59);

        // Zero-pads each picker value to two digits, so 5 shows as "05".
        mSetHour.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        mSetMinute.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });
        mSetSecond.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return String.format("%02d", value);
            }
        });

        mDigit = view.findViewById(R.id.test);


        // Each picker change plays the click and a 20 ms vibration unless silent, then stores the
        // field and refreshes the display and button state.
        mSetHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                if (!mSilent) {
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
                if (!mSilent) {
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
                if (!mSilent) {
                    playSound(soundID);
                    vibrator.vibrate(20);
                }
                mMyTime.setSecond(newVal);
                updateTime();
            }
        });


        mStartButton = view.findViewById(R.id.start_button);
        mStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tests the state from before this click; mStartTimer is flipped only after both
                // branches.
                if (!mStartTimer) {

                    // End time is now plus the set duration; with 0:01:30 chosen at 10:00:00 it
                    // becomes the millisecond value of 10:01:30.
                    GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance(TimeZone.getDefault());
                    cal.add(Calendar.HOUR_OF_DAY, mMyTime.getHour());
                    cal.add(Calendar.MINUTE, mMyTime.getMinute());
                    cal.add(Calendar.SECOND, mMyTime.getSecond());
                    mTimerTime = cal.getTimeInMillis();

                    mEditor.putLong(MainActivity.CURRENT_TIMER, mTimerTime).apply();

                    // Signal receives the same end time that is saved, so the stored value and the
                    // scheduled signal agree.
                    Signal signal = new Signal(getActivity(), mTimerTime, true);
                    signal.Start();

                    startTimer();
                    mStartButton.setText(getActivity().getString(R.string.btn_stop));
                    setStartButton(true, false);
                    // Pickers stay locked while running, and the ad or the fallback panel takes
                    // the ad layout's place.
                    dePickers(false);

                } else {

                    // Built with the saved end time so Stop refers to the same signal that Start
                    // set.
                    Signal signal = new Signal(getActivity(), mTimerTime, true);
                    signal.Stop();

                    if (mTimer != null) {
                        // mMyTime keeps the remaining time, so pressing start again counts down
                        // from where it paused.
                        mTimer.cancel();
                    }
                    mStartButton.setText(getActivity().getString(R.string.btn_start));
                    setStartButton(false, true);
                    dePickers(true);

                }
                if (!mSilent) playSound(bt_soundID);
                mStartTimer = !mStartTimer;
                mEditor.putBoolean(MainActivity.TIMER_STARTED, mStartTimer).apply();
                updateIcon(mStartTimer, mStartAlarm);

            }
        });


        mResetButton = view.findViewById(R.id.reset_button);
        mResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Stops any pending signal before mTimerTime is cleared, since the stop needs the
                // old end time.
                Signal signal = new Signal(getActivity(), mTimerTime, true);
                signal.Stop();

                mTimerTime = 0;
                mStartTimer = false;

                if (!mSilent) playSound(bt_soundID);
                timeReset();
                // Removing both keys makes getSettings fall back to a stopped timer on the next
                // load.
                mEditor.remove(MainActivity.CURRENT_TIMER).apply();
                mEditor.remove(MainActivity.TIMER_STARTED).apply();
                updateIcon(mStartTimer, mStartAlarm);

            }
        });

        mGPFragment = view.findViewById(R.id.gp_panel);
        // Hidden until dePickers shows it as the fallback when no ad has loaded.
        mGPFragment.setVisibility(View.INVISIBLE);

        mIconTimer = view.findViewById(R.id.icon_timer);
        mIconAlarm = view.findViewById(R.id.icon_alarm);
        mLayoutAd = view.findViewById(R.id.ad_layout);
        mTemplateView = view.findViewById(R.id.my_template);
        mTemplateView.setVisibility(View.INVISIBLE);
        getAD();

        updateUI();
        updateIcon(mStartTimer, mStartAlarm);
        return view;
    }

    /**
     * Loads one native ad; success styles it with a transparent background and sets mAdIsLoad, and
     * failure clears the flag. The template stays invisible until dePickers shows it.
     */
    private void getAD() {

        AdLoader.Builder builder = new AdLoader.Builder(getActivity(), "ca-app-pub-0000000000000000/0000000000");
        adLoader = builder.forNativeAd(
                new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {

                        NativeTemplateStyle styles = new
                                NativeTemplateStyle.Builder().withMainBackgroundColor(new ColorDrawable(Color.TRANSPARENT)).build();
                        mTemplateView.setStyles(styles);
                        mTemplateView.setNativeAd(nativeAd);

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


    /**
     * Refreshes the digits and disables the start button for a zero duration, since starting at
     * 00:00:00 would end at once.
     */
    private void updateTime() {
        mDigit.setText(mMyTime.Disp());

        if (mMyTime.getHour() == 0 && mMyTime.getMinute() == 0 && mMyTime.getSecond() == 0) {
            setStartButton(false, false);
            mStartButton.setEnabled(false);
        } else {
            setStartButton(false, true);
            mStartButton.setEnabled(true);
        }

    }

    /**
     * enabled is true when idle: pickers unlock and the ad layout shows. When running, the native
     * ad shows if loaded, otherwise the panel in mGPFragment.
     */
    private void dePickers(boolean enabled) {
        mSetHour.setEnabled(enabled);
        mSetMinute.setEnabled(enabled);
        mSetSecond.setEnabled(enabled);

        if (enabled) {
            mTemplateView.setVisibility(View.INVISIBLE);
            mLayoutAd.setVisibility(View.VISIBLE);
            mGPFragment.setVisibility(View.INVISIBLE);

        } else {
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

    /**
     * Tints each status icon red when its flag is on and dark when off.
     */
    private void updateIcon(boolean timer, boolean alarm) {
        if (timer) {
            mIconTimer.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red_dig),
                    android.graphics.PorterDuff.Mode.SRC_IN);
        } else {
            mIconTimer.setColorFilter(ContextCompat.getColor(getActivity(), R.color.dark_digit),
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        if (alarm) {
            mIconAlarm.setColorFilter(ContextCompat.getColor(getActivity(), R.color.red_dig),
                    android.graphics.PorterDuff.Mode.SRC_IN);
        } else {
            mIconAlarm.setColorFilter(ContextCompat.getColor(getActivity(), R.color.dark_digit),
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * stop picks the running background; shadow picks red text with a centred glow of radius 10,
     * else light text with a dark shadow offset by 3, 3.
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

    /**
     * Plays at the music stream's current volume as a fraction of its maximum: 5 of 15 gives about
     * 0.33 on both channels, with priority 1, no loop and normal rate. Ids of 0 or below are
     * skipped.
     */
    protected void playSound(int sound) {
        if (sound > 0) {
            AudioManager audiomanager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            float streamVolumeCurrent = audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float streamVolumeMax = audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float streamVolume = streamVolumeCurrent / streamVolumeMax;

            mSP.play(sound, streamVolume, streamVolume, 1, 0, 1f);
        }
    }

    private void startTimer() {

        // The date part is ignored; only the three time fields, set to the remaining duration,
        // serve as the counter.
        mTime = (GregorianCalendar) GregorianCalendar.getInstance(TimeZone.getDefault());
        mTime.set(Calendar.HOUR_OF_DAY, mMyTime.getHour());
        mTime.set(Calendar.MINUTE, mMyTime.getMinute());
        mTime.set(Calendar.SECOND, mMyTime.getSecond());

        mTimer = new Timer();
        // Delay 0 and period 1000 make the first tick run at once, so 00:00:02 shows 00:00:01
        // right after start and reaches zero one second later.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity().getBaseContext() == null) return;

                // The tick runs on the Timer's thread, but views may only be changed on the UI
                // thread, so the work is posted there.
                getActivity().runOnUiThread(new Runnable() {

                    public void run() {

                        // Subtracting through the calendar handles borrows, so 01:00:00 becomes
                        // 00:59:59.
                        mTime.add(Calendar.SECOND, -1);
                        mMyTime.setHour(mTime.get(Calendar.HOUR_OF_DAY));
                        mMyTime.setMinute(mTime.get(Calendar.MINUTE));
                        mMyTime.setSecond(mTime.get(Calendar.SECOND));

                        if (!mSilent) playSound(tik_soundID);

                        // The countdown stops at 00:00:00, and the timer counts as stopped again.
                        // Without this check, subtracting further would wrap mTime to 23:59:59 of
                        // the previous day.
                        if (mMyTime.getHour() == 0 && mMyTime.getMinute() == 0 && mMyTime.getSecond() == 0) {
                            timeReset();
                            mStartTimer = false;
                            mEditor.putBoolean(MainActivity.TIMER_STARTED, false).apply();
                            updateIcon(mStartTimer, mStartAlarm);
                        }

                        // Runs after a reset too, so it shows the fresh zero time.
                        mDigit.setText(mMyTime.Disp());
                    }
                });
            }
        }, 0L, 1000L);

    }


    /**
     * Cancels the ticker and returns pickers, time, display and button to the idle zero state,
     * leaving pickers enabled. It does not touch preferences or mStartTimer.
     */
    public void timeReset() {
        if (mTimer != null) mTimer.cancel();
        mStartButton.setText(getActivity().getString(R.string.btn_start));
        mSetHour.setValue(0);
        mSetMinute.setValue(0);
        mSetSecond.setValue(0);
        mMyTime = new MyTime(0, 0, 0);
        updateTime();
        dePickers(true);
    }


    /**
     * Reloads shared state before each refresh. Both flags default to false when their keys are
     * missing, but mSilent and mTimerTime keep their previous values when absent.
     */
    private void getSettings() {
        if (mSettings == null) {
            mSettings = getActivity().getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
            mEditor = mSettings.edit();
        }

        mStartTimer = false;
        mStartAlarm = false;
        if (mSettings.contains(MainActivity.TIMER_STARTED)) {
            mStartTimer = mSettings.getBoolean(MainActivity.TIMER_STARTED, false);
        }
        if (mSettings.contains(MainActivity.ALARM_STARTED)) {
            mStartAlarm = mSettings.getBoolean(MainActivity.ALARM_STARTED, false);
        }
        if (mSettings.contains(MainActivity.SILENT)) {
            mSilent = mSettings.getBoolean(MainActivity.SILENT, false);
        }
        if (mSettings.contains(MainActivity.CURRENT_TIMER)) {
            mTimerTime = mSettings.getLong(MainActivity.CURRENT_TIMER, 0);
        }
    }

    /**
     * Rebuilds the screen from mStartTimer and mTimerTime after creation, resume or unhiding.
     */
    private void updateUI() {

        // A countdown with under a second left, or whose end passed while paused or hidden, is
        // stopped, as the tick does at zero.
        if (mStartTimer && mTimerTime - System.currentTimeMillis() < 1000) {
            mStartTimer = false;
            mEditor.putBoolean(MainActivity.TIMER_STARTED, false).apply();
        }
        if (mStartTimer) {
            // Remaining time comes from the stored end time, not from tick counts, so time spent
            // paused is accounted for: an end 90 s away gives 00:01:30.
            GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
            mMyTime.FromMillis(mTimerTime - cal.getTimeInMillis());
            mStartButton.setText(getActivity().getString(R.string.btn_stop));
            updateTime();
            // Starts a ticker only when none exists, which avoids running two ticks per second.
            if (mTimer == null) {
                startTimer();
            }
        } else {
            timeReset();
        }

        // Only the running case sets the stop style here; the idle style comes from updateTime
        // inside timeReset.
        if (mStartTimer) {
            setStartButton(true, false);
        }
        dePickers(!mStartTimer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Preferences may have changed while the screen was away, so they are reloaded before the
        // UI is rebuilt.
        getSettings();
        updateUI();
        updateIcon(mStartTimer, mStartAlarm);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling and nulling the ticker lets updateUI start a fresh one on resume; the
        // remaining time is recomputed then.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Same cancel as onPause, in case the ticker was started again before stopping.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // Frees the sounds loaded in onCreate; playSound must not run after this.
        mSP.release();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding stops the ticker; showing again reloads state and restarts it through updateUI,
        // as onResume does.
        if (hidden) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        } else {
            getSettings();
            updateUI();
            updateIcon(mStartTimer, mStartAlarm);
        }
    }


}
