/*
 * Short-lived started service that re-registers the pending alarm and timer with AlarmManager from
 * saved preferences. onStartCommand reads the started flags and target times stored under
 * MainActivity's keys, builds a Signal for each flag that is true and starts it, then calls
 * stopSelf, so one start does one pass. On Android O and later onCreate first creates a
 * notification channel and calls startForeground with a blank notification.
 */
package monitor.kmv.crafttimer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class ReTiming extends Service {

    //----------------------------------------------------------------------------------------------
    private SharedPreferences mSettings;
    private SharedPreferences.Editor mEditor;

    private long mTimerTime;
    private long mAlarmTime;

    /**
     * Read only when the alarm flag is set; otherwise stays false.
     */
    private boolean mAlarmType;

    private boolean mStartTimer;
    private boolean mStartAlarm;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, only started.
        return null;
    }

    public ReTiming() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from O, so the channel is built through ApiModelHelper
        // behind this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "monitor.kmv.crafttimer_111";
            String channelName = "Reset CT";
            NotificationChannel chan = ApiModelHelper.createNotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager manager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setSmallIcon(R.drawable.ic_launcher).setContentTitle("")
                    .setContentText("").build();
            // Uses notification id 1 with empty title and text.
            startForeground(1, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Preferences are read on each command so the latest saved times and flags are used.
        mSettings = getSharedPreferences(MainActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
        mEditor = mSettings.edit();

        if (mSettings.contains(MainActivity.TIMER_STARTED)) {
            mStartTimer = mSettings.getBoolean(MainActivity.TIMER_STARTED, false);
        }
        if (mSettings.contains(MainActivity.ALARM_STARTED)) {
            mStartAlarm = mSettings.getBoolean(MainActivity.ALARM_STARTED, false);
        }
        if (mSettings.contains(MainActivity.CURRENT_ALARM)) {
            mAlarmTime = mSettings.getLong(MainActivity.CURRENT_ALARM, 0L);
        }
        if (mSettings.contains(MainActivity.CURRENT_TIMER)) {
            mTimerTime = mSettings.getLong(MainActivity.CURRENT_TIMER, 0L);
        }

        if (mStartAlarm) {
            // false marks the alarm slot; the stored time becomes the Signal trigger, which
            // AlarmManager treats as an RTC_WAKEUP wall-clock time in milliseconds.
            Signal alarm = new Signal(this, mAlarmTime, false);
            if (mSettings.contains(MainActivity.ALARM_TYPE)) {
                mAlarmType = mSettings.getBoolean(MainActivity.ALARM_TYPE, MainActivity.ALARM);
            }
            // Sets the Signal's alarm-type flag before Start.
            alarm.TypeAlarm(mAlarmType);
            alarm.Start();
        }
        if (mStartTimer) {
            // true marks the timer slot, registered separately from the alarm through a different
            // intent data URI.
            Signal timer = new Signal(this, mTimerTime, true);
            timer.Start();
        }

        // The registrations live on in AlarmManager, so the service can stop as soon as both are
        // made.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }

}
